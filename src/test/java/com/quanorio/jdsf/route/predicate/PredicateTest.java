/*
 * Checks the route predicates one Consul server at a time, using servers built by
 * RouteRuleExample. Before each step, namespace switches or route groups are published into the
 * shared RouteClientCache. Region and zone affinity filter only while affinity is 1. The plain and
 * reactive metadata predicates keep the versions named by the selected group's to-rules, whatever
 * their weight. Fallback stays open unless fault-tolerant protect is 0.
 */
package com.quanorio.jdsf.route.predicate;

import static com.quanorio.jdsf.route.example.RouteRuleExample.caller;
import static com.quanorio.jdsf.route.example.RouteRuleExample.fromRule;
import static com.quanorio.jdsf.route.example.RouteRuleExample.publishNamespaceConfig;
import static com.quanorio.jdsf.route.example.RouteRuleExample.publishRouteGroups;
import static com.quanorio.jdsf.route.example.RouteRuleExample.routeGroup;
import static com.quanorio.jdsf.route.example.RouteRuleExample.server;
import static com.quanorio.jdsf.route.example.RouteRuleExample.toRule;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quanorio.jdsf.core.model.Metadata;
import com.quanorio.jdsf.route.config.RouteClientCache;
import com.quanorio.jdsf.route.model.RouteRelation;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.springframework.cloud.consul.discovery.ConsulServer;

public class PredicateTest {

    @Test
    public void regionAndZoneAffinityFollowTheNamespaceSwitch() {
        // Both predicates share this Metadata, so the later setZone calls change what they compare
        // against.
        Metadata metadata = caller("order-app", "region-a", "zone-1");
        JdsfRegionAffinityPredicate region = new JdsfRegionAffinityPredicate(metadata);
        JdsfZoneAffinityPredicate zone = new JdsfZoneAffinityPredicate(metadata);
        ConsulServer sameZone = server("127.0.0.1", "stock-app", "region-a", "zone-1", "v1");
        ConsulServer otherZone = server("127.0.0.2", "stock-app", "region-a", "zone-2", "v1");
        ConsulServer otherRegion = server("127.0.0.3", "stock-app", "region-b", "zone-3", "v1");

        // Affinity 1 turns both predicates on: region affinity passes any zone of region-a, and
        // zone affinity passes only zone-1.
        publishNamespaceConfig(1, null);
        assertTrue(region.apply(sameZone) && region.apply(otherZone) && zone.apply(sameZone));
        assertFalse(region.apply(otherRegion));
        assertFalse(zone.apply(otherZone));
        // An empty caller zone lets zone affinity pass every server, even with affinity on.
        metadata.setZone("");
        assertTrue(zone.apply(otherZone));

        // Affinity 0 turns both predicates off, so the other region and the other zone pass.
        publishNamespaceConfig(0, null);
        assertTrue(region.apply(otherRegion));
        metadata.setZone("zone-1");
        assertTrue(zone.apply(otherZone));
    }

    @Test
    public void consulMetadataAgainstTheSelectedGroupsToRulesPlainAndReactive() {
        // The v3 to-rule has weight 0, yet its server still passes below, so matching here goes by
        // version alone.
        publishRouteGroups(routeGroup(1, fromRule("appId", RouteRelation.EQ, "order-app"), toRule("v2", 100), toRule("v3", 0)));
        ConsulServer v1 = server("127.0.0.1", "stock-app", "region-a", "zone-1", "v1");
        ConsulServer v2 = server("127.0.0.2", "stock-app", "region-a", "zone-1", "v2");
        ConsulServer v3 = server("127.0.0.3", "stock-app", "region-a", "zone-1", "v3");
        Metadata metadata = caller("order-app", "region-a", "zone-1");
        // The plain and reactive predicates must give the same answer for the same server.
        for (AbstractJdsfPredicate predicate : Arrays.asList(new JdsfConsulMetadataPredicate(metadata),
                new com.quanorio.jdsf.route.predicate.reactive.JdsfConsulMetadataPredicate(metadata))) {
            assertFalse(predicate.apply(v1));
            assertTrue(predicate.apply(v2));
            assertTrue(predicate.apply(v3));
        }
        // pay-app matches no from-rule, so no group applies and even v1 passes.
        assertTrue(new JdsfConsulMetadataPredicate(caller("pay-app", "region-a", "zone-1")).apply(v1));
        // The reactive predicate must also answer within one second when no group matches the
        // caller.
        long start = System.nanoTime();
        assertTrue(new com.quanorio.jdsf.route.predicate.reactive.JdsfConsulMetadataPredicate(caller("pay-app", "region-a", "zone-1")).apply(v1));
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(1));
    }

    @Test
    public void fallbackIsOnUnlessTheNamespaceTurnsItOff() {
        JdsfFallbackPredicate fallback = new JdsfFallbackPredicate(caller("order-app", "region-a", "zone-1"));
        // Null text removes any namespace config, and the unset config leaves fallback open.
        RouteClientCache.updateNamespaceConfig("demo-namespace", null);
        assertTrue(fallback.apply(server("127.0.0.1", "stock-app", "region-a", "zone-1", "v1")));
        publishNamespaceConfig(1, null);
        assertTrue(fallback.apply(server("127.0.0.1", "stock-app", "region-a", "zone-1", "v1")));
        // Only fault-tolerant protect 0 closes fallback, and isOpen then reports false as well.
        publishNamespaceConfig(1, 0);
        assertFalse(fallback.apply(server("127.0.0.1", "stock-app", "region-a", "zone-1", "v1")));
        assertFalse(fallback.isOpen());
        // A null affinity has no effect on fallback, which opens again at 1.
        publishNamespaceConfig(null, 1);
        assertTrue(fallback.apply(server("127.0.0.1", "stock-app", "region-a", "zone-1", "v1")));
    }
}
