/*
 * Tests the reactive route selection, which returns a Mono and reads route tags, the downstream
 * API path and the HTTP method from the Reactor subscriber context instead of thread state. It
 * checks selection from published groups and expects the same group object that the plain
 * selection picks. It also checks that each context value must be present and must match.
 */
package com.quanorio.jdsf.route.util.reactive;

import static com.quanorio.jdsf.route.example.RouteRuleExample.caller;
import static com.quanorio.jdsf.route.example.RouteRuleExample.fromRule;
import static com.quanorio.jdsf.route.example.RouteRuleExample.publishRouteGroups;
import static com.quanorio.jdsf.route.example.RouteRuleExample.routeGroup;
import static com.quanorio.jdsf.route.example.RouteRuleExample.server;
import static com.quanorio.jdsf.route.example.RouteRuleExample.toRule;
import static com.quanorio.jdsf.route.util.RuleSelectUitlTest.customerRule;
import static com.quanorio.jdsf.route.util.RuleSelectUitlTest.group;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.quanorio.jdsf.core.model.Metadata;
import com.quanorio.jdsf.core.model.Tag;
import com.quanorio.jdsf.core.reactive.JdsfRequestContextCore;
import com.quanorio.jdsf.route.model.RouteGroup;
import com.quanorio.jdsf.route.model.RouteRelation;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import reactor.util.context.Context;

public class ReactiveRuleSelectUitlTest {

    @Test
    public void selectsTheCalleesGroupForTheCallerFromTheCache() {
        // Only order-app has a group here, so the pay-app call completes empty and block returns
        // null.
        publishRouteGroups(routeGroup(5, fromRule("appId", RouteRelation.EQ, "order-app"), toRule("v2", 100)));
        RouteGroup selected = RuleSelectUitl.getCurrentRouteRule(caller("order-app", "region-a", "zone-1"),
                server("127.0.0.1", "stock-app", "region-a", "zone-1", "v2")).block();
        assertEquals("v2", selected.getRouteToRules().get(0).getTagValue());
        assertNull(RuleSelectUitl.getCurrentRouteRule(caller("pay-app", "region-a", "zone-1"),
                server("127.0.0.1", "stock-app", "region-a", "zone-1", "v2")).block());
    }

    @Test
    public void theHighestOrderedMatchingGroupWinsAsInThePlainSelection() {
        Metadata metadata = caller("order-app", "region-a", "zone-1");
        // Both groups match order-app. Order 5 is expected to win over order 1, and it must be the
        // same instance the plain selection returns.
        List<RouteGroup> groups = Arrays.asList(
                routeGroup(1, fromRule("appId", RouteRelation.EQ, "order-app"), toRule("v1", 100)),
                routeGroup(5, fromRule("appId", RouteRelation.CONTAIN, "order"), toRule("v2", 100)));
        RouteGroup reactive = RuleSelectUitl.selectRouteRule(groups, metadata).block();
        assertSame(com.quanorio.jdsf.route.util.RuleSelectUitl.selectRouteRule(groups, metadata), reactive);
        assertEquals(Integer.valueOf(5), reactive.getRuleOrder());
    }

    @Test
    public void customerTagsApiPathAndHttpMethodAreReadFromTheSubscriberContext() {
        Metadata metadata = caller("order-app", "region-a", "zone-1");
        List<RouteGroup> groups = group(customerRule("env", RouteRelation.EQ, "gray"),
                fromRule("serverApiPath", RouteRelation.EQ, "/stock"), fromRule("serverHttpMethod", RouteRelation.EQ, "GET"));
        // Route tags go under Tag.Scene.ROUTE, and the path and method go under the
        // JdsfRequestContextCore keys, which mirrors the thread-state setters in the plain test.
        Context request = Context.of(Tag.Scene.ROUTE, Arrays.asList(new Tag(null, "x"), new Tag("env", "gray")),
                JdsfRequestContextCore.DOWNSTREAM_API, "/stock", JdsfRequestContextCore.DOWNSTREAM_HTTP_METHOD, "GET");

        assertSame(groups.get(0), RuleSelectUitl.selectRouteRule(groups, metadata).subscriberContext(request).block());
        // With no subscriber context, the customer tag, path and method are all missing, so
        // nothing matches.
        assertNull(RuleSelectUitl.selectRouteRule(groups, metadata).block());
        // Reactor's Context put and delete return a new context, so request stays unchanged and
        // each call alters only one value.
        assertNull(RuleSelectUitl.selectRouteRule(groups, metadata)
                .subscriberContext(request.put(JdsfRequestContextCore.DOWNSTREAM_API, "/stock/1")).block());
        assertNull(RuleSelectUitl.selectRouteRule(groups, metadata)
                .subscriberContext(request.put(Tag.Scene.ROUTE, Collections.singletonList(new Tag("env", "blue")))).block());
        assertNull(RuleSelectUitl.selectRouteRule(groups, metadata)
                .subscriberContext(request.delete(JdsfRequestContextCore.DOWNSTREAM_HTTP_METHOD)).block());
    }
}
