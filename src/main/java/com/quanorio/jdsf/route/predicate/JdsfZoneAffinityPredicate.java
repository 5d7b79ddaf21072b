/*
 * Filters Consul servers by zone when the namespace config from RouteClientCache turns affinity
 * on. A server is dropped only when affinity is on, the local zone is non-empty, the server's
 * metadata has a jdsfZone key, and that value differs from the local zone. Every other case,
 * including missing metadata, keeps the server.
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
 * @description 做可用区亲合
 */
public class JdsfZoneAffinityPredicate extends AbstractJdsfPredicate {

    private final static Logger logger = LoggerFactory.getLogger(JdsfZoneAffinityPredicate.class);

    private Metadata metadata;

    public JdsfZoneAffinityPredicate() {
    }

    public JdsfZoneAffinityPredicate(Metadata metadata) {
        this.metadata = metadata;
    }

    @Override
    public boolean apply(ConsulServer consulServer) {
        //根据命名空间缓存，获取亲合或不亲合信息，然后进行是否亲合；
        CacheNamespaceRouteConfig cacheNamespaceRouteConfig = RouteClientCache.getCacheNamespaceConfig(metadata.getNamespaceId());
        // A null flag counts as off, so the Boolean is only unboxed when it is present.
        if (cacheNamespaceRouteConfig.getUseAffinity() != null && cacheNamespaceRouteConfig.getUseAffinity()) {
                Map<String, String> consulServerMetadata = consulServer.getMetadata();
                String currentServiceZone = metadata.getZone();
                if (consulServerMetadata != null &&
                        !StringUtils.isEmpty(currentServiceZone) &&
                        consulServerMetadata.containsKey("jdsfZone")) {
                    // Example: local zone "z1" keeps a server whose jdsfZone is "z1" and drops one
                    // with "z2"; a null value stored under the key also drops it, since
                    // equals(null) is false.
                    return currentServiceZone.equals(consulServerMetadata.get("jdsfZone"));
                } else {
                    return true;
                }
        } else {
            return true;
        }
    }

    @Override
    public int order() {
        return 1;
    }


    public Metadata getMetadata() {
        return metadata;
    }

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }
}
