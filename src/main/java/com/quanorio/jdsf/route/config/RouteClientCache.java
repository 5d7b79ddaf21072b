package com.quanorio.jdsf.route.config;

import com.quanorio.jdsf.route.config.remote.CacheNamespaceRouteConfig;
import com.quanorio.jdsf.route.config.remote.CacheRouteRuleGroup;
import com.quanorio.jdsf.route.model.NamespaceRouteConfig;
import com.quanorio.jdsf.route.model.RouteGroup;
import com.quanorio.jdsf.route.util.RouteConfigUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds each callee's route groups, by its appId, and each namespace's config, filled from the
 * gzip + Base64 text that the config centre publishes.
 */
public class RouteClientCache {
    private static final Map<String, CacheRouteRuleGroup> ROUTE_GROUPS = Collections.synchronizedMap(new HashMap<>());
    private static final Map<String, CacheNamespaceRouteConfig> NAMESPACE_CONFIGS = Collections.synchronizedMap(new HashMap<>());
    private static final CacheNamespaceRouteConfig UNSET_NAMESPACE_CONFIG = new CacheNamespaceRouteConfig(new NamespaceRouteConfig());

    public static CacheRouteRuleGroup getCacheRouteGroup(String appId) {
        return ROUTE_GROUPS.get(appId);
    }

    /**
     * A namespace with nothing held gets both switches unset: affinity off and fallback open.
     */
    public static CacheNamespaceRouteConfig getCacheNamespaceConfig(String namespaceId) {
        return NAMESPACE_CONFIGS.getOrDefault(namespaceId, UNSET_NAMESPACE_CONFIG);
    }

    /**
     * Text that decodes to no route group removes the callee's entry.
     */
    public static void updateRouteGroup(String appId, String gzipBase64String) {
        List<RouteGroup> routeGroups = RouteConfigUtils.getRouteGroupFromBase64GZipString(gzipBase64String);
        if (routeGroups == null) {
            ROUTE_GROUPS.remove(appId);
        } else {
            ROUTE_GROUPS.put(appId, new CacheRouteRuleGroup(routeGroups));
        }
    }

    /**
     * Text that decodes to no config removes the namespace's entry.
     */
    public static void updateNamespaceConfig(String namespaceId, String gzipBase64String) {
        NamespaceRouteConfig namespaceRouteConfig = RouteConfigUtils.getNamespaceRouteConfigFromBase64GZipString(gzipBase64String);
        if (namespaceRouteConfig == null) {
            NAMESPACE_CONFIGS.remove(namespaceId);
        } else {
            NAMESPACE_CONFIGS.put(namespaceId, new CacheNamespaceRouteConfig(namespaceRouteConfig));
        }
    }
}
