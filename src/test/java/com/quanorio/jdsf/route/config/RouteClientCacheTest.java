/*
 * Checks that RouteClientCache keeps what RouteRuleExample publishes for stock-app and
 * demo-namespace, and drops an entry once its text decodes to nothing. The cache is static and
 * shared, so each assertion depends on the publish just before it.
 */
package com.quanorio.jdsf.route.config;

import static com.quanorio.jdsf.route.example.RouteRuleExample.fromRule;
import static com.quanorio.jdsf.route.example.RouteRuleExample.publishNamespaceConfig;
import static com.quanorio.jdsf.route.example.RouteRuleExample.publishRouteGroups;
import static com.quanorio.jdsf.route.example.RouteRuleExample.routeGroup;
import static com.quanorio.jdsf.route.example.RouteRuleExample.toRule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quanorio.jdsf.route.config.remote.CacheNamespaceRouteConfig;
import com.quanorio.jdsf.route.model.RouteRelation;

import org.junit.Test;

public class RouteClientCacheTest {

    @Test
    public void holdsWhatTheConfigCentrePublishesAndDropsWhatDecodesToNothing() {
        publishRouteGroups(routeGroup(3, fromRule("appId", RouteRelation.EQ, "order-app"), toRule("v2", 100)));
        assertEquals(1, RouteClientCache.getCacheRouteGroup("stock-app").size());
        assertEquals("v2", RouteClientCache.getCacheRouteGroup("stock-app").get(0).getRouteToRules().get(0).getTagValue());
        // Text that is not Base64 removes stock-app's groups, so the lookup gives null instead of
        // the earlier list.
        RouteClientCache.updateRouteGroup("stock-app", "not base64!");
        assertNull(RouteClientCache.getCacheRouteGroup("stock-app"));

        // Affinity 1 and fault-tolerant protect 0 are held as true and false.
        publishNamespaceConfig(1, 0);
        CacheNamespaceRouteConfig cached = RouteClientCache.getCacheNamespaceConfig("demo-namespace");
        assertTrue(cached.getUseAffinity());
        assertFalse(cached.getUseFallback());

        // A null switch stays null, not false, while the other switch keeps its value.
        publishNamespaceConfig(1, null);
        assertNull(RouteClientCache.getCacheNamespaceConfig("demo-namespace").getUseFallback());
        // Empty text removes the namespace entry, so the lookup falls back to the unset config,
        // whose switches are both null.
        RouteClientCache.updateNamespaceConfig("demo-namespace", "");
        assertNull(RouteClientCache.getCacheNamespaceConfig("demo-namespace").getUseAffinity());
    }
}
