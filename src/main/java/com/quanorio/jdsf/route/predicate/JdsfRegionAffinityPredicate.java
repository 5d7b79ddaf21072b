/*
 * Filters Consul servers by region when the namespace config from RouteClientCache turns affinity
 * on. A server is dropped only when affinity is on, the local region is non-empty, the server's
 * metadata has a jdsfRegion key, and that value differs from the local region. Every other case
 * keeps the server.
 */
package com.quanorio.jdsf.route.predicate;

import com.quanorio.jdsf.core.model.Metadata;
import com.quanorio.jdsf.route.config.RouteClientCache;
import com.quanorio.jdsf.route.config.remote.CacheNamespaceRouteConfig;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.consul.discovery.ConsulServer;
import org.springframework.util.StringUtils;

/**
 * @description 做群组亲合
 */
public class JdsfRegionAffinityPredicate extends AbstractJdsfPredicate {

    private final static Logger logger = LoggerFactory.getLogger(JdsfRegionAffinityPredicate.class);

    private Metadata metadata;

    public JdsfRegionAffinityPredicate() {
    }

    public JdsfRegionAffinityPredicate(Metadata metadata) {
        this.metadata = metadata;
    }

    @Override
    public boolean apply(ConsulServer consulServer) {
        //根据命名空间缓存，获取亲合或不亲合信息，然后进行是否亲合；
        CacheNamespaceRouteConfig cacheNamespaceRouteConfig = RouteClientCache.getCacheNamespaceConfig(metadata.getNamespaceId());
        // A null flag counts as off, so the Boolean is only unboxed when it is present.
        if (cacheNamespaceRouteConfig.getUseAffinity() != null && cacheNamespaceRouteConfig.getUseAffinity()) {
            Map<String, String> consulServerMetadata = consulServer.getMetadata();
            String currentServiceRegion = metadata.getRegion();
            if (consulServerMetadata != null &&
                    !StringUtils.isEmpty(currentServiceRegion) &&
                    consulServerMetadata.containsKey("jdsfRegion")) {
                // Example: local region "a" keeps a server whose jdsfRegion is "a" and drops one
                // with "b"; a null value stored under the key also drops it, since equals(null) is
                // false.
                return currentServiceRegion.equals(consulServerMetadata.get("jdsfRegion"));
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    @Override
    public int order() {
        return 0;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }
}
