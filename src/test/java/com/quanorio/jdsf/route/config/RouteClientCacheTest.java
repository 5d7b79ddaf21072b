package com.quanorio.jdsf.route.config;

import static com.quanorio.jdsf.route.example.RouteRuleExample.fromRule;
import static com.quanorio.jdsf.route.example.RouteRuleExample.routeGroup;
import static com.quanorio.jdsf.route.example.RouteRuleExample.toRule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quanorio.jdsf.route.config.remote.CacheNamespaceRouteConfig;
import com.quanorio.jdsf.route.model.NamespaceRouteConfig;
import com.quanorio.jdsf.route.model.RouteRelation;
import com.quanorio.jdsf.route.util.RouteConfigUtils;

import java.util.Collections;

import org.junit.Test;

public class RouteClientCacheTest {

    @Test
    public void holdsWhatTheConfigCentrePublishesAndDropsWhatDecodesToNothing() {
        RouteClientCache.updateRouteGroup("cache-app", RouteConfigUtils.getRouteConfigGZipBase64String(
                Collections.singletonList(routeGroup(3, fromRule("appId", RouteRelation.EQ, "order-app"), toRule("v2", 100)))));
        assertEquals(1, RouteClientCache.getCacheRouteGroup("cache-app").size());
        assertEquals("v2", RouteClientCache.getCacheRouteGroup("cache-app").get(0).getRouteToRules().get(0).getTagValue());
        RouteClientCache.updateRouteGroup("cache-app", "not base64!");
        assertNull(RouteClientCache.getCacheRouteGroup("cache-app"));

        NamespaceRouteConfig namespaceRouteConfig = new NamespaceRouteConfig();
        namespaceRouteConfig.setAffinity(1);
        namespaceRouteConfig.setFaultTolerantProtect(0);
        RouteClientCache.updateNamespaceConfig("cache-namespace", RouteConfigUtils.getNamespaceRouteConfigBase64GZipString(namespaceRouteConfig));
        CacheNamespaceRouteConfig cached = RouteClientCache.getCacheNamespaceConfig("cache-namespace");
        assertTrue(cached.getUseAffinity());
        assertFalse(cached.getUseFallback());

        namespaceRouteConfig.setFaultTolerantProtect(null);
        RouteClientCache.updateNamespaceConfig("cache-namespace", RouteConfigUtils.getNamespaceRouteConfigBase64GZipString(namespaceRouteConfig));
        assertNull(RouteClientCache.getCacheNamespaceConfig("cache-namespace").getUseFallback());
        RouteClientCache.updateNamespaceConfig("cache-namespace", "");
        assertNull(RouteClientCache.getCacheNamespaceConfig("cache-namespace").getUseAffinity());
    }
}
