/*
 * Tests the plain route selection. It picks the callee's group for a caller from published groups,
 * checks from-rules against the caller's metadata or the thread's request context, and compares
 * values by relation. It also draws a to-rule by weight and matches an instance's metadata against
 * a to-rule. The helpers group and customerRule build single-group inputs and are reused by the
 * reactive test. The context tests set the route tags, downstream API and HTTP method before each
 * call, because selection reads them at call time.
 */
package com.quanorio.jdsf.route.util;

import static com.quanorio.jdsf.route.example.RouteRuleExample.caller;
import static com.quanorio.jdsf.route.example.RouteRuleExample.fromRule;
import static com.quanorio.jdsf.route.example.RouteRuleExample.publishRouteGroups;
import static com.quanorio.jdsf.route.example.RouteRuleExample.routeGroup;
import static com.quanorio.jdsf.route.example.RouteRuleExample.server;
import static com.quanorio.jdsf.route.example.RouteRuleExample.toRule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.quanorio.jdsf.core.JdsfRequestContextCore;
import com.quanorio.jdsf.core.model.Metadata;
import com.quanorio.jdsf.core.model.Tag;
import com.quanorio.jdsf.route.model.FromTagType;
import com.quanorio.jdsf.route.model.RouteFromRule;
import com.quanorio.jdsf.route.model.RouteGroup;
import com.quanorio.jdsf.route.model.RouteRelation;
import com.quanorio.jdsf.route.model.RouteToRule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.springframework.cloud.consul.discovery.ConsulServer;

public class RuleSelectUitlTest {

    /**
     * One group whose from-rules must all match.
     */
    public static List<RouteGroup> group(RouteFromRule... fromRules) {
        // The first from-rule only seeds the builder. The next line replaces the list with all the
        // given rules, so every one of them must match for the group to be selected.
        RouteGroup routeGroup = routeGroup(1, fromRules[0], toRule("v2", 100));
        routeGroup.setRouteFromRules(Arrays.asList(fromRules));
        return Collections.singletonList(routeGroup);
    }

    public static RouteFromRule customerRule(String tagName, RouteRelation relation, String tagValue) {
        RouteFromRule routeFromRule = fromRule(tagName, relation, tagValue);
        // The customer tag type makes the value be looked up among the request's route tags
        // instead of the caller's metadata, as the context tests rely on.
        routeFromRule.setTagType(FromTagType.CUSTOMER.getTypeValue());
        return routeFromRule;
    }

    @Test
    public void selectsTheCalleesGroupForTheCallerFromTheCache() {
        // Order 1 matches every appId except order-app, and order 5 matches only order-app, so the
        // caller's appId decides which group comes back for stock-app.
        publishRouteGroups(routeGroup(1, fromRule("appId", RouteRelation.NOT_EQ, "order-app"), toRule("v1", 100)),
                routeGroup(5, fromRule("appId", RouteRelation.EQ, "order-app"), toRule("v2", 100)));

        RouteGroup selected = RuleSelectUitl.getCurrentRouteRule(caller("order-app", "region-a", "zone-1"),
                server("127.0.0.1", "stock-app", "region-a", "zone-1", "v2"));
        assertEquals(Integer.valueOf(5), selected.getRuleOrder());
        assertEquals(Integer.valueOf(1), RuleSelectUitl.getCurrentRouteRule(caller("pay-app", "region-a", "zone-1"),
                server("127.0.0.1", "stock-app", "region-a", "zone-1", "v2")).getRuleOrder());
        // No group was published for other-app, so there is nothing to select and the result is
        // null.
        assertNull(RuleSelectUitl.getCurrentRouteRule(caller("order-app", "region-a", "zone-1"),
                server("127.0.0.1", "other-app", "region-a", "zone-1", "v2")));
    }

    @Test
    public void aPublishedGroupWithoutFromRulesMatchesEveryCallerPlainAndReactive() {
        // A group with an empty from-rule list matches any caller, and both the plain and the
        // reactive selection are expected to return it.
        RouteGroup everyone = routeGroup(1, null, toRule("v2", 100));
        everyone.setRouteFromRules(Collections.emptyList());
        publishRouteGroups(everyone);
        Metadata caller = caller("pay-app", "region-a", "zone-1");
        ConsulServer callee = server("127.0.0.1", "stock-app", "region-a", "zone-1", "v2");
        assertNotNull(RuleSelectUitl.getCurrentRouteRule(caller, callee));
        assertNotNull(com.quanorio.jdsf.route.util.reactive.RuleSelectUitl.getCurrentRouteRule(caller, callee).block());
    }

    @Test
    public void eachRelation() {
        assertTrue(RuleSelectUitl.operatorUtil("v1", "v1", RouteRelation.EQ));
        assertFalse(RuleSelectUitl.operatorUtil("v1", "v2", RouteRelation.EQ));
        assertTrue(RuleSelectUitl.operatorUtil("v1", "v2", RouteRelation.NOT_EQ));
        assertFalse(RuleSelectUitl.operatorUtil("v1", "v1", RouteRelation.NOT_EQ));
        assertTrue(RuleSelectUitl.operatorUtil("order-app", "der", RouteRelation.CONTAIN));
        assertFalse(RuleSelectUitl.operatorUtil("order-app", "pay", RouteRelation.CONTAIN));
        assertTrue(RuleSelectUitl.operatorUtil("order-app", "pay", RouteRelation.NOT_CONTAIN));
        assertFalse(RuleSelectUitl.operatorUtil("order-app", "der", RouteRelation.NOT_CONTAIN));
        // The pattern must match from the start of the value, so v1.* fails on xv1.2 even though
        // the rest of that value fits.
        assertTrue(RuleSelectUitl.operatorUtil("v1.2", "v1.*", RouteRelation.REGULAR));
        assertFalse(RuleSelectUitl.operatorUtil("xv1.2", "v1.*", RouteRelation.REGULAR));
        for (RouteRelation relation : RouteRelation.values()) {
            // An empty tag value is expected to fail under every relation, including NOT_EQ and
            // NOT_CONTAIN, which would otherwise hold for x.
            assertFalse(RuleSelectUitl.operatorUtil("", "x", relation));
        }
    }

    @Test
    public void systemTagsAreReadFromTheCallersMetadata() {
        Metadata metadata = caller("order-app", "region-a", "zone-1");
        metadata.setLocalIp("127.0.0.9");
        metadata.setServiceName("order-service");
        metadata.setGroupId("group-1");
        metadata.setApplicationVersion("1.2");
        // Each system tag name reads the metadata field of the same name, and all five rules must
        // pass for the group to come back.
        assertNotNull(RuleSelectUitl.selectRouteRule(group(
                fromRule("localIp", RouteRelation.EQ, "127.0.0.9"),
                fromRule("serviceName", RouteRelation.CONTAIN, "order"),
                fromRule("groupId", RouteRelation.NOT_EQ, "group-2"),
                fromRule("applicationVersion", RouteRelation.REGULAR, "1\\..*"),
                fromRule("appId", RouteRelation.NOT_CONTAIN, "pay")), metadata));

        // Relation 9 and type 3 are expected to make a rule fail. So are groupId and localIp rules
        // when the fresh caller has neither field set, and a tag name the selection does not know.
        RouteFromRule unknownRelation = fromRule("appId", RouteRelation.EQ, "order-app");
        unknownRelation.setTagRelation(9);
        RouteFromRule unknownType = fromRule("appId", RouteRelation.EQ, "order-app");
        unknownType.setTagType(3);
        for (RouteFromRule rule : Arrays.asList(unknownRelation, unknownType, fromRule("groupId", RouteRelation.EQ, "group-1"),
                fromRule("localIp", RouteRelation.EQ, "127.0.0.9"), fromRule("unknown", RouteRelation.EQ, "x"))) {
            assertNull(RuleSelectUitl.selectRouteRule(group(rule), caller("order-app", "region-a", "zone-1")));
        }
        // Null caller metadata gives null instead of a match.
        assertNull(RuleSelectUitl.selectRouteRule(group(fromRule("appId", RouteRelation.EQ, "order-app")), null));
    }

    @Test
    public void customerTagsApiPathAndHttpMethodAreReadFromTheRequestContext() {
        Metadata metadata = caller("order-app", "region-a", "zone-1");
        List<RouteGroup> groups = group(customerRule("env", RouteRelation.EQ, "gray"),
                fromRule("serverApiPath", RouteRelation.EQ, "/stock"), fromRule("serverHttpMethod", RouteRelation.EQ, "GET"));

        // The tag with a null name is skipped and the env tag supplies the customer value. The
        // HTTP method is compared without case, so get matches GET.
        JdsfRequestContextCore.setCurrentTags(Tag.Scene.ROUTE, Arrays.asList(new Tag(null, "x"), new Tag("env", "gray")));
        JdsfRequestContextCore.setDownstreamApi("/stock");
        JdsfRequestContextCore.setDownstreamHttpMethod("get");
        assertSame(groups.get(0), RuleSelectUitl.selectRouteRule(groups, metadata));

        // The API path is compared exactly, so the longer path /stock/1 fails the /stock rule.
        JdsfRequestContextCore.setDownstreamApi("/stock/1");
        assertNull(RuleSelectUitl.selectRouteRule(groups, metadata));
        JdsfRequestContextCore.setDownstreamApi("/stock");
        // A missing downstream HTTP method fails the serverHttpMethod rule.
        JdsfRequestContextCore.setDownstreamHttpMethod(null);
        assertNull(RuleSelectUitl.selectRouteRule(groups, metadata));
        JdsfRequestContextCore.setDownstreamHttpMethod("GET");
        // With env set to both gray and blue the rule is expected to fail, so having the gray tag
        // first is not enough for a match.
        JdsfRequestContextCore.setCurrentTags(Tag.Scene.ROUTE, Arrays.asList(new Tag("env", "gray"), new Tag("env", "blue")));
        assertNull(RuleSelectUitl.selectRouteRule(groups, metadata));
        // With no route tags at all, the customer rule has no value to compare and fails.
        JdsfRequestContextCore.setCurrentTags(Tag.Scene.ROUTE, null);
        assertNull(RuleSelectUitl.selectRouteRule(groups, metadata));
    }

    @Test
    public void theWeightedPickNeverTakesAZeroWeight() {
        // A zero weight is never drawn: against a weight of 100, all 50 draws return the full
        // rule. A list holding only a zero weight, or an empty list, gives null.
        RouteToRule zero = toRule("v1", 0);
        RouteToRule full = toRule("v2", 100);
        for (int i = 0; i < 50; i++) {
            assertSame(full, RuleSelectUitl.getRouteToRule(Arrays.asList(zero, full)));
        }
        assertNull(RuleSelectUitl.getRouteToRule(Collections.singletonList(zero)));
        assertNull(RuleSelectUitl.getRouteToRule(Collections.emptyList()));
    }

    @Test
    public void anInstanceMatchesAToRuleByItsTagValue() {
        RouteToRule toRule = toRule("v2", 100);
        assertTrue(RuleSelectUitl.verifyRouteToRuleAndConsulServer(server("127.0.0.1", "stock-app", "r", "z", "v2").getMetadata(), toRule));
        assertFalse(RuleSelectUitl.verifyRouteToRuleAndConsulServer(server("127.0.0.1", "stock-app", "r", "z", "v1").getMetadata(), toRule));
        // After the rename, the instance's v2 is not found under groupId, so the same instance no
        // longer matches.
        toRule.setTagName("groupId");
        assertFalse(RuleSelectUitl.verifyRouteToRuleAndConsulServer(server("127.0.0.1", "stock-app", "r", "z", "v2").getMetadata(), toRule));
        // Null instance metadata never matches.
        assertFalse(RuleSelectUitl.verifyRouteToRuleAndConsulServer(null, toRule));
    }
}
