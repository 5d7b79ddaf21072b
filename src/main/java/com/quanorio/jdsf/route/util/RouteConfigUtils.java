/*
 * Converts route configuration between objects, YAML text and the compressed Base64 string form
 * produced and read by GzipUtil. A list of RouteGroup objects is written as one YAML mapping whose
 * key "c" holds a list of each group's map; a NamespaceRouteConfig is written as its own map.
 * Writing goes object, then getMap, then block-style YAML, then GzipUtil. Reading runs the other
 * way: GzipUtil, then YAML loaded with SafeConstructor, then the constructors that take a Map.
 * Blank or empty input at each stage is answered with null rather than an empty value.
 */
package com.quanorio.jdsf.route.util;

import com.quanorio.jdsf.core.util.GzipUtil;
import com.quanorio.jdsf.route.model.NamespaceRouteConfig;
import com.quanorio.jdsf.route.model.RouteGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class RouteConfigUtils {

    /**
     * 将路由配置对象序列化后， 再用GZip压缩，进行BASE64处理
     * @param routeGroupList
     * @return
     */
    public static String getRouteConfigGZipBase64String(List<RouteGroup> routeGroupList) {
        // A null or empty list gives null, so callers must read null as "no route config" and not
        // expect an empty string.
        if (null == routeGroupList || routeGroupList.size() == 0) {
            return null;
        }
        String yamlString = getRouteConfigYaml(routeGroupList);
        // Guards against getRouteConfigYaml returning null, which it does when the stream yields
        // no maps.
        if (StringUtils.isNotBlank(yamlString)) {
            return GzipUtil.convertStringToGzipBase64(yamlString);
        }
        return null;
    }

    /**
     * 将GZip压缩后进行BASE64处理的路由配置还原成路由配置
     * @param gzipString
     * @return
     */
    public static List<RouteGroup> getRouteGroupFromBase64GZipString(String gzipString) {
        if (StringUtils.isBlank(gzipString)) {
            return null;
        }
        String yamlString = GzipUtil.convertGzipBase64ToString(gzipString);
        // A blank decode result stops here instead of handing an empty document to the YAML
        // parser.
        if (StringUtils.isNotBlank(yamlString)) {
            return getRouteGroupFromYaml(yamlString);
        }
        return null;
    }

    /**
     * 将根据GZip压缩。BASE64加密后的字符串还原成NamespaceRouteConfig对象
     * @param gzipBase64String
     * @return
     */
    public static NamespaceRouteConfig getNamespaceRouteConfigFromBase64GZipString(String gzipBase64String) {
        if (StringUtils.isBlank(gzipBase64String)) {
            return null;
        }
        String yamlString = GzipUtil.convertGzipBase64ToString(gzipBase64String);
        // Same guard as the route-group reader: nothing is parsed unless the decoded text has
        // visible content.
        if (StringUtils.isBlank(yamlString)) {
            return null;
        }
        return getNamespaceRouteConfigFromYaml(yamlString);
    }

    /**
     * 将NamespaceRouteConfig对象转成 GZip并BASE64加密的字符串返回
     * @param namespaceRouteConfig
     * @return
     */
    public static String getNamespaceRouteConfigBase64GZipString(NamespaceRouteConfig namespaceRouteConfig) {
        if (null == namespaceRouteConfig) {
            return null;
        }
        String value = getNamespaceRouteConfigYaml(namespaceRouteConfig);
        if (StringUtils.isBlank(value)) {
            return null;
        }
        return GzipUtil.convertStringToGzipBase64(value);
    }

    /**
     * 将YamlString还原成 NamespaceRouteConfig对象
     * @param yamlString
     * @return
     */
    public static NamespaceRouteConfig getNamespaceRouteConfigFromYaml(String yamlString) {
        if (StringUtils.isBlank(yamlString)) {
            return null;
        }
        // SafeConstructor builds only standard YAML types such as maps, lists, strings and
        // numbers, not Java classes named by tags in the text.
        Yaml yaml = new Yaml(new SafeConstructor());
        // The document root must be a mapping; a root list or scalar fails this assignment with a
        // ClassCastException.
        Map<String, Object> map = yaml.load(yamlString);
        return new NamespaceRouteConfig(map);
    }

    /**
     * 将 NamespaceRouteConfig 序列化成 YamlString
     * @param namespaceRouteConfig
     * @return
     */
    public static String getNamespaceRouteConfigYaml(NamespaceRouteConfig namespaceRouteConfig) {
        if (null == namespaceRouteConfig) {
            return null;
        }
        Map<String, Object> map = namespaceRouteConfig.getMap();
        // An empty map yields null rather than a dumped "{}", matching the null-for-empty rule of
        // the other writers.
        if (null == map || map.size() == 0) {
            return null;
        }
        DumperOptions options = new DumperOptions();
        // Block style writes nested maps and lists as indented lines instead of inline braces and
        // brackets.
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Yaml yaml = new Yaml(options);
        return yaml.dump(map);
    }





    /**
     * The list must not be null, since it is streamed directly; the result has the form "c:"
     * followed by one "- " entry per group map, and the key "c" must stay in step with
     * getRouteGroupFromYaml.
     */
    public static String getRouteConfigYaml(List<RouteGroup> routeGroupList) {
        List<Map<String, Object>> maps = routeGroupList.stream().map(RouteGroup::getMap).collect(Collectors.toList());
        if (maps.size() > 0) {
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("c", maps);
            DumperOptions options = new DumperOptions();
            options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
            Yaml yaml = new Yaml(options);
            return yaml.dump(resultMap);
        } else {
            return null;
        }

    }


    /**
     * Reverses getRouteConfigYaml and returns null rather than an empty list when no group can be
     * built.
     */
    public static List<RouteGroup> getRouteGroupFromYaml(String yamlString) {
        List<RouteGroup> result = new ArrayList<>();
        Yaml yaml = new Yaml(new SafeConstructor());
        Map<String, Object> map = yaml.load(yamlString);
        if (map.containsKey("c")) {
            Object values = map.get("c");
            if (values == null) {
                return null;
            }
            // The value under "c" may be a List or an array; any other type, such as a single map,
            // falls through to null.
            if (values instanceof List || values.getClass().isArray()) {
                List<Map<String, Object>> resultList = null;
                try {
                    if (values.getClass().isArray()) {
                        resultList = Arrays.asList((Map<String, Object>[])values);
                    } else {
                        resultList = (List<Map<String, Object>>) values;
                    }
                    // Null entries are skipped; an entry that is not a map fails the unchecked
                    // cast here and is handled by the catch below.
                    for (Map<String, Object> resultMap: resultList) {
                        if (resultMap != null) {
                            RouteGroup routeGroup = new RouteGroup(resultMap);
                            result.add(routeGroup);
                        }
                    }
                    // A "c" list holding only nulls ends as null, so callers never receive an
                    // empty list from this method.
                    if (result.size() <= 0) {
                        return null;
                    }
                    return result;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                }
            }
            return null;
        }
        return null;
    }
}
