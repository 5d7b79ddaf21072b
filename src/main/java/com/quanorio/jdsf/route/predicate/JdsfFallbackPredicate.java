/*
 * Reports whether fallback is enabled for the namespace of the configured Metadata, reading the
 * namespace route config from RouteClientCache. The server argument is not consulted, so every
 * server in a namespace gets the same answer.
 */
package com.quanorio.jdsf.route.predicate;

import com.quanorio.jdsf.core.model.Metadata;
import com.quanorio.jdsf.route.config.RouteClientCache;
import com.quanorio.jdsf.route.config.remote.CacheNamespaceRouteConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.consul.discovery.ConsulServer;

/**
 * @description 做fallback兜底
 */
public class JdsfFallbackPredicate extends AbstractJdsfPredicate {

    private final static Logger logger = LoggerFactory.getLogger(JdsfFallbackPredicate.class);

    private Metadata metadata;

    /**
     * Overwritten by each apply call; isOpen() returns the value from the latest call, not a
     * per-server value.
     */
    private boolean isOpen;

    public JdsfFallbackPredicate() {
    }

    public JdsfFallbackPredicate(Metadata metadata) {
        this.metadata = metadata;
    }

    @Override
    public boolean apply(ConsulServer consulServer) {
        CacheNamespaceRouteConfig cacheNamespaceRouteConfig = RouteClientCache.getCacheNamespaceConfig(metadata.getNamespaceId());
        //没找到配置认为降级已开启也就是可以进行降级处理
        isOpen = cacheNamespaceRouteConfig != null && cacheNamespaceRouteConfig.getUseFallback() != null ?
                cacheNamespaceRouteConfig.getUseFallback() : true;
        // Example: a config with useFallback FALSE gives false for every server, while a missing
        // config or a null flag keeps the default true.
        return isOpen;
    }

    @Override
    public int order() {
        return 1000;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }

    public boolean isOpen() {
        return isOpen;
    }
}
