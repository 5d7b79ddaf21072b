package com.quanorio.jdsf.route.config.remote;

import com.quanorio.jdsf.route.model.NamespaceRouteConfig;

/**
 * A namespace's switches as the predicates read them: "af" and "fp" of 1 mean on, unset stays null.
 */
public class CacheNamespaceRouteConfig {
    private final Boolean useAffinity;
    private final Boolean useFallback;

    public CacheNamespaceRouteConfig(NamespaceRouteConfig namespaceRouteConfig) {
        useAffinity = isOn(namespaceRouteConfig.getAffinity());
        useFallback = isOn(namespaceRouteConfig.getFaultTolerantProtect());
    }

    private static Boolean isOn(Integer value) {
        return value == null ? null : value == 1;
    }

    public Boolean getUseAffinity() {
        return useAffinity;
    }

    public Boolean getUseFallback() {
        return useFallback;
    }
}
