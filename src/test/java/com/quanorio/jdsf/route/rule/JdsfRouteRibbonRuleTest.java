/*
 * Runs each scenario against both route rules. Each rule is built by Ribbon through
 * createLoadBalancer inside a fresh Spring context that holds the caller's Metadata. Before each
 * test, stock-app gets one route group and the namespace gets affinity 0 and fallback 1 in the
 * shared static RouteClientCache, and some tests overwrite that. Each check asks the load balancer
 * for six servers and compares the set of hosts chosen, so every allowed host must turn up at
 * least once and no other host may.
 */
package com.quanorio.jdsf.route.rule;

import static com.quanorio.jdsf.route.example.RouteRuleExample.caller;
import static com.quanorio.jdsf.route.example.RouteRuleExample.createLoadBalancer;
import static com.quanorio.jdsf.route.example.RouteRuleExample.fromRule;
import static com.quanorio.jdsf.route.example.RouteRuleExample.publishNamespaceConfig;
import static com.quanorio.jdsf.route.example.RouteRuleExample.publishRouteGroups;
import static com.quanorio.jdsf.route.example.RouteRuleExample.routeGroup;
import static com.quanorio.jdsf.route.example.RouteRuleExample.server;
import static com.quanorio.jdsf.route.example.RouteRuleExample.startContext;
import static com.quanorio.jdsf.route.example.RouteRuleExample.toRule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.netflix.client.ClientException;
import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.Server;
import com.quanorio.jdsf.core.model.Metadata;
import com.quanorio.jdsf.route.config.RouteClientCache;
import com.quanorio.jdsf.route.model.RouteRelation;
import com.quanorio.jdsf.route.predicate.AbstractJdsfPredicate;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.springframework.cloud.consul.discovery.ConsulServer;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Both rules, created by Ribbon from their class names. The callee has one v1 and two v2 instances;
 * affinity is off, and order-service callers go to v1 with weight 0 and to v2 with weight 100.
 */
@RunWith(Parameterized.class)
public class JdsfRouteRibbonRuleTest {
    /**
     * Counts the load balancers created across all tests, so that each registers under a name not
     * used before: stock-app-1, stock-app-2 and so on.
     */
    private static int clients;

    @Parameterized.Parameters(name = "{0}")
    public static List<Class<?>> rules() {
        // Every test below runs once with the plain rule and once with the reactive rule, and {0}
        // names each run by its class.
        return Arrays.asList(JdsfRouteRibbonRule.class, com.quanorio.jdsf.route.rule.reactive.JdsfRouteRibbonRule.class);
    }

    @Parameterized.Parameter
    public Class<?> ruleClass;

    @Before
    public void publishConfig() {
        // The from-rule matches on serviceName, so only callers whose Metadata sets it, as
        // orderService does, fall under this group.
        publishRouteGroups(routeGroup(1, fromRule("serviceName", RouteRelation.EQ, "order-service"), toRule("v1", 0), toRule("v2", 100)));
        publishNamespaceConfig(0, 1);
    }

    /**
     * A caller in region-a and zone-1 whose service name is order-service, the value the group's
     * from-rule matches.
     */
    private static Metadata orderService(String applicationId) {
        Metadata metadata = caller(applicationId, "region-a", "zone-1");
        metadata.setServiceName("order-service");
        return metadata;
    }

    private Set<String> chosenHosts(Metadata metadata, Object... beans) throws ClientException {
        // One v1 host in zone-1 and two v2 hosts in zone-2; with affinity off, the zone difference
        // does not keep the v2 hosts out.
        return chosenHosts(metadata, Arrays.asList(
                server("127.0.0.1", "stock-app", "region-a", "zone-1", "v1"),
                server("127.0.0.2", "stock-app", "region-a", "zone-2", "v2"),
                server("127.0.0.3", "stock-app", "region-a", "zone-2", "v2")), beans);
    }

    private Set<String> chosenHosts(Metadata metadata, List<Server> servers, Object... beans) throws ClientException {
        // The context is started first, so JdsfSpringContextAware already holds it when Ribbon
        // creates the rule.
        GenericApplicationContext context = startContext(metadata, beans);
        try {
            // The prefix increment makes the first name stock-app-1.
            ILoadBalancer loadBalancer = createLoadBalancer("stock-app-" + ++clients, ruleClass);
            loadBalancer.addServers(servers);
            Set<String> hosts = new HashSet<>();
            // Six picks are twice the three default servers, so round robin over all three reaches
            // each host.
            for (int i = 0; i < 6; i++) {
                hosts.add(loadBalancer.chooseServer(null).getHost());
            }
            return hosts;
        } finally {
            // The context is closed even when a choice throws.
            context.close();
        }
    }

    @Test
    public void theRouteGroupSendsTheCallerToOneVersionAndNeverToAZeroWeight() throws ClientException {
        // The v1 host at weight 0 is never chosen, and both v2 hosts are.
        assertEquals(new HashSet<>(Arrays.asList("127.0.0.2", "127.0.0.3")), chosenHosts(orderService("order-app")));
    }

    @Test
    public void anEmptyApplicationIdSkipsTheRouteRulesForRoundRobin() throws ClientException {
        // With an empty applicationId all three hosts come back, v1 included, although the service
        // name still matches the from-rule.
        assertEquals(new HashSet<>(Arrays.asList("127.0.0.1", "127.0.0.2", "127.0.0.3")), chosenHosts(orderService("")));
    }

    @Test
    public void aNamespaceWithoutConfigHasAffinityOffAndKeepsTheRouteGroup() throws ClientException {
        // With no namespace config, affinity is unset and the route group still sends the caller
        // to v2 only.
        RouteClientCache.updateNamespaceConfig("demo-namespace", null);
        assertEquals(new HashSet<>(Arrays.asList("127.0.0.2", "127.0.0.3")), chosenHosts(orderService("order-app")));
    }

    @Test
    public void aCalleeWithoutRouteGroupsOrToRulesGetsRoundRobin() throws ClientException {
        // Null text removes the callee's groups, so all three hosts are chosen.
        RouteClientCache.updateRouteGroup("stock-app", null);
        assertEquals(new HashSet<>(Arrays.asList("127.0.0.1", "127.0.0.2", "127.0.0.3")), chosenHosts(orderService("order-app")));
        // A group whose from-rule matches but which has no to-rules also leaves all three hosts in
        // play.
        publishRouteGroups(routeGroup(1, fromRule("serviceName", RouteRelation.EQ, "order-service")));
        assertEquals(new HashSet<>(Arrays.asList("127.0.0.1", "127.0.0.2", "127.0.0.3")), chosenHosts(orderService("order-app")));
    }

    @Test
    public void affinityHoldsWhereTheFullLevelLeavesNoServer() throws ClientException {
        // Affinity is on for both cases below, and fallback stays at 1 from publishConfig.
        publishNamespaceConfig(1, 1);
        // No v2 instance in the caller's zone: the region-and-version level keeps it in region-a.
        assertEquals(Collections.singleton("127.0.0.1"), chosenHosts(caller("order-app", "region-a", "zone-3"), Arrays.asList(
                server("127.0.0.1", "stock-app", "region-a", "zone-1", "v2"),
                server("127.0.0.2", "stock-app", "region-b", "zone-2", "v2"))));
        // No instance of a routed version: fallback keeps the caller's zone.
        assertEquals(Collections.singleton("127.0.0.1"), chosenHosts(orderService("order-app"), Arrays.asList(
                server("127.0.0.1", "stock-app", "region-a", "zone-1", "v3"),
                server("127.0.0.2", "stock-app", "region-a", "zone-2", "v3"),
                server("127.0.0.3", "stock-app", "region-b", "zone-1", "v3"))));
    }

    @Test
    public void aFailingReactiveLookupReleasesTheWaitAtOnce() throws ClientException {
        // Only the reactive rule runs this test; the plain run is skipped, not failed.
        assumeTrue(ruleClass != JdsfRouteRibbonRule.class);
        // "order-[" has an unclosed bracket, so compiling it as a Java regular expression throws,
        // and the lookup fails for this caller.
        publishRouteGroups(routeGroup(1, fromRule("serviceName", RouteRelation.REGULAR, "order-[")));
        long start = System.nanoTime();
        // After the failure all three hosts are chosen, and the whole run must take under two
        // seconds.
        assertEquals(new HashSet<>(Arrays.asList("127.0.0.1", "127.0.0.2", "127.0.0.3")), chosenHosts(orderService("order-app")));
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(2));
    }

    @Test
    public void aPredicateBeanInTheContextFilters() throws ClientException {
        AbstractJdsfPredicate notTwo = new AbstractJdsfPredicate() {
            @Override
            public boolean apply(ConsulServer consulServer) {
                return !"127.0.0.2".equals(consulServer.getHost());
            }

            @Override
            public int order() {
                return 2;
            }
        };
        assertEquals(Collections.singleton("127.0.0.3"), chosenHosts(orderService("order-app"), notTwo));
    }
}
