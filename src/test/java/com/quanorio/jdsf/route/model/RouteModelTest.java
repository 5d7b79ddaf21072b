/*
 * Checks the route model classes against the short-keyed maps they are read from. RouteGroup,
 * RouteFromRule, RouteToRule and NamespaceRouteConfig read keys such as "ro", "fr" and "tr" and
 * write the same maps back through getMap. Unknown codes read as null and are not written back,
 * and a negative weight reads as 0. The name, relation and type enums must convert to and from
 * both their text and their integer codes.
 */
package com.quanorio.jdsf.route.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class RouteModelTest {

    /**
     * Pairs alternating keys and values. An odd count throws ArrayIndexOutOfBoundsException at the
     * last key, and a key that is not a String throws ClassCastException.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void routeGroupReadsTheShortKeysAndWritesThemBack() {
        // tt 1 marks a system from-rule whose name is given as the code tn 3, and tt 2 marks a
        // customer rule whose name is the text itself. In the to-rules, k gives the tag name as a
        // code and "a" gives the instance id.
        Map<String, Object> groupMap = map("ro", 5,
                "fr", Arrays.asList(map("tt", 1, "tn", 3, "tv", "order-service", "tr", 1),
                        map("tt", 2, "tn", "env", "tv", "gray", "tr", 3)),
                "tr", Arrays.asList(map("k", 1, "v", "v2", "w", 80), map("k", 2, "v", "g1", "a", "instance-1", "w", 20)));
        RouteGroup group = new RouteGroup(groupMap);

        assertEquals(Integer.valueOf(5), group.getRuleOrder());
        RouteFromRule system = group.getRouteFromRules().get(0);
        assertEquals("serviceName", system.getTagName());
        assertEquals(Integer.valueOf(RouteRelation.EQ.getRelationValue()), system.getTagRelation());
        RouteFromRule customer = group.getRouteFromRules().get(1);
        assertEquals("env", customer.getTagName());
        assertEquals("gray", customer.getTagValue());
        RouteToRule toGroup = group.getRouteToRules().get(1);
        assertEquals("groupId", toGroup.getTagName());
        assertEquals("instance-1", toGroup.getAppInstanceId());
        assertEquals(Integer.valueOf(20), toGroup.getWeight());
        // The written map equals the input, so names read from codes, such as serviceName from tn
        // 3, are written back as those codes.
        assertEquals(groupMap, group.getMap());

        // The string "1" under af is read as a number, so getMap gives back the integer 1.
        NamespaceRouteConfig namespaceRouteConfig = new NamespaceRouteConfig(map("af", "1", "fp", 0));
        assertTrue(namespaceRouteConfig.isLoadByMap());
        assertEquals(map("af", 1, "fp", 0), namespaceRouteConfig.getMap());
    }

    @Test
    public void unknownCodesAndNonPositiveWeightsAreDropped() {
        // tn 99 and tr 9 match no code, so both read as null and are left out of the written map,
        // while tt and tv are kept.
        RouteFromRule fromRule = new RouteFromRule(map("tt", 1, "tn", 99, "tv", "x", "tr", 9));
        assertNull(fromRule.getTagName());
        assertNull(fromRule.getTagRelation());
        assertEquals(map("tt", 1, "tv", "x"), fromRule.getMap());
        // tt 7 is not a FromTagType code, so the tag type is null.
        assertNull(new RouteFromRule(map("tt", 7, "tn", "env")).getTagType());

        // k 3 gives no tag name here, and weight -5 reads as 0; neither is written back, which
        // leaves only v.
        RouteToRule toRule = new RouteToRule(map("k", 3, "v", "v1", "w", -5));
        assertNull(toRule.getTagName());
        assertEquals(Integer.valueOf(0), toRule.getWeight());
        assertEquals(map("v", "v1"), toRule.getMap());
    }

    @Test
    public void namesAndCodesConvertBothWays() {
        // Each constant must come back as the same instance from both its text form and its
        // integer code.
        for (FromTagName name : FromTagName.values()) {
            assertSame(name, FromTagName.getInstance(name.getTagValue()));
            assertSame(name, FromTagName.getInstance(name.getTagIntValue()));
        }
        for (ToTagName name : ToTagName.values()) {
            assertSame(name, ToTagName.getInstance(name.getToTagValue()));
            assertSame(name, ToTagName.getInstance(name.getToTagIntValue()));
        }
        for (RouteRelation relation : RouteRelation.values()) {
            assertSame(relation, RouteRelation.getInstance(relation.name().toLowerCase()));
            assertSame(relation, RouteRelation.getInstance(relation.getRelationValue()));
        }
        for (FromTagType type : FromTagType.values()) {
            assertSame(type, FromTagType.getInstance(type.name().toLowerCase()));
            assertSame(type, FromTagType.getInstance(type.getTypeValue()));
        }
        // Unknown text and the codes 0, 6 and 3 give null, not an exception.
        assertNull(FromTagName.getInstance("unknown"));
        assertNull(ToTagName.getInstance(0));
        assertNull(RouteRelation.getInstance(6));
        assertNull(FromTagType.getInstance(3));
    }
}
