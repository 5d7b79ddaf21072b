/*
 * Tests how route groups and the namespace route config are written to YAML and to gzip-compressed
 * Base64 strings, and how they are read back. The first test converts two groups and one namespace
 * config in both directions and compares their map views. The second expects null for empty config
 * and for text that is blank, not Base64, or Base64 of uncompressed YAML.
 */
package com.quanorio.jdsf.route.util;

import static com.quanorio.jdsf.route.example.RouteRuleExample.fromRule;
import static com.quanorio.jdsf.route.example.RouteRuleExample.routeGroup;
import static com.quanorio.jdsf.route.example.RouteRuleExample.toRule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quanorio.jdsf.route.model.NamespaceRouteConfig;
import com.quanorio.jdsf.route.model.RouteGroup;
import com.quanorio.jdsf.route.model.RouteRelation;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class RouteConfigUtilsTest {

    @Test
    public void routeGroupsAndNamespaceConfigRoundTripThroughYamlAndGzipBase64() {
        List<RouteGroup> groups = Arrays.asList(
                routeGroup(5, fromRule("appId", RouteRelation.EQ, "order-app"), toRule("v2", 80), toRule("v1", 20)),
                routeGroup(1, fromRule("serviceName", RouteRelation.REGULAR, "order.*"), toRule("v1", 100)));
        // The generated YAML must start with the key c on its own line, so the group list is
        // nested under that key.
        assertTrue(RouteConfigUtils.getRouteConfigYaml(groups).startsWith("c:\n"));

        List<RouteGroup> read = RouteConfigUtils.getRouteGroupFromBase64GZipString(RouteConfigUtils.getRouteConfigGZipBase64String(groups));
        assertEquals(2, read.size());
        for (int i = 0; i < groups.size(); i++) {
            // Groups are compared through getMap by index, so the round trip must keep the groups
            // in the order they were given.
            assertEquals(groups.get(i).getMap(), read.get(i).getMap());
        }

        NamespaceRouteConfig namespaceRouteConfig = new NamespaceRouteConfig();
        // Affinity 1 and protection 0 make a non-empty config, while a fresh config with neither
        // value set is expected to encode to null.
        namespaceRouteConfig.setAffinity(1);
        namespaceRouteConfig.setFaultTolerantProtect(0);
        NamespaceRouteConfig readConfig = RouteConfigUtils.getNamespaceRouteConfigFromBase64GZipString(
                RouteConfigUtils.getNamespaceRouteConfigBase64GZipString(namespaceRouteConfig));
        assertEquals(namespaceRouteConfig.getMap(), readConfig.getMap());
    }

    @Test
    public void emptyConfigOrBlankOrUndecodableTextGivesNull() {
        assertNull(RouteConfigUtils.getRouteConfigGZipBase64String(Collections.emptyList()));
        assertNull(RouteConfigUtils.getNamespaceRouteConfigBase64GZipString(new NamespaceRouteConfig()));
        // This is valid Base64 of uncompressed YAML, so the Base64 decoding passes but
        // decompression fails, and both readers must return null rather than throw.
        String notGzip = Base64.getEncoder().encodeToString("c: []".getBytes(StandardCharsets.UTF_8));
        for (String text : Arrays.asList(null, " ", "not base64!", notGzip)) {
            assertNull(RouteConfigUtils.getRouteGroupFromBase64GZipString(text));
            assertNull(RouteConfigUtils.getNamespaceRouteConfigFromBase64GZipString(text));
        }
        // YAML without the c key is expected to give null rather than an empty list.
        assertNull(RouteConfigUtils.getRouteGroupFromYaml("other: 1"));
    }
}
