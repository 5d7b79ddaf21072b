/*
 * Picks the route group that applies to an outgoing call and then picks one weighted target rule
 * inside it. getCurrentRouteRule looks up the callee's cached groups by its "appId" metadata and
 * hands them to selectRouteRule. That method keeps a group only when each of its from-rules passes
 * verifyFromRule. verifyFromRule sends system tags to the caller's metadata or the request
 * context, and custom tags to the request's route tags. operatorUtil applies the rule's relation
 * to the two strings, and getRouteToRule then draws a target rule by weight.
 */
package com.quanorio.jdsf.route.util.reactive;

import com.quanorio.jdsf.core.model.Metadata;
import com.quanorio.jdsf.core.model.Tag;
import com.quanorio.jdsf.core.reactive.JdsfRequestContextCore;
import com.quanorio.jdsf.route.config.RouteClientCache;
import com.quanorio.jdsf.route.config.remote.CacheRouteRuleGroup;
import com.quanorio.jdsf.route.model.FromTagName;
import com.quanorio.jdsf.route.model.FromTagType;
import com.quanorio.jdsf.route.model.RandomRule;
import com.quanorio.jdsf.route.model.RouteFromRule;
import com.quanorio.jdsf.route.model.RouteGroup;
import com.quanorio.jdsf.route.model.RouteRelation;
import com.quanorio.jdsf.route.model.RouteToRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.cloud.consul.discovery.ConsulServer;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public class RuleSelectUitl {

    /**
     * 验证路由规则To与被调方的TAG
     * @return
     */
    public static boolean verifyRouteToRuleAndConsulServer(Map<String, String> serviceMetadata, RouteToRule routeToRule){
        // A null metadata map or a missing tag key means the instance cannot carry the target tag,
        // so it is rejected. A present key is always compared with EQ, whatever relation the rule
        // holds.
        if (serviceMetadata != null) {
            String key = routeToRule.getTagName();
            String value = routeToRule.getTagValue();
            if (serviceMetadata.containsKey(key)) {
                // Delegates to the same-named class in the parent util package, not to this
                // class's operatorUtil.
                return com.quanorio.jdsf.route.util.RuleSelectUitl
                    .operatorUtil(serviceMetadata.get(key), value, RouteRelation.EQ);
            }
        }
        return false;
    }

    /**
     * 获取被请求的from规则
     * @param routeGroups
     * @param metadata
     * @return
     */
    public static Mono<RouteGroup> selectRouteRule(List<RouteGroup> routeGroups, Metadata metadata) {
        // This returns a null reference, not an empty Mono, so callers must check for null before
        // subscribing.
        if(routeGroups == null){
            return null;
        }
        //对fromrule进行校验，若可以被处理则返回true，否则返回false
        //  若组内全为true 返回group
        // A group with no from-rules, read back as null, is a full match.
        return Flux.fromIterable(routeGroups)
            .flatMap(routeGroup -> Flux
                .concat((routeGroup.getRouteFromRules() == null ? Collections.<RouteFromRule>emptyList() : routeGroup.getRouteFromRules()).stream().map(routeFromRule -> verifyFromRule(routeFromRule, metadata)).collect(Collectors.toList()))
                .all(matched -> matched)
                .filter(allMatched -> allMatched)
                .map(allMatched -> routeGroup)).collectList().flatMap(matchedGroups -> {
                    // Sorted by RouteGroup's natural order, and the first, highest ruleOrder wins,
                    // as in the plain selection.
                    List<RouteGroup> resultList = matchedGroups.stream().sorted().collect(Collectors.toList());
                    // Sorts the caller's list in place; the selection below uses only resultList.
                    Collections.sort(routeGroups);
                    if(resultList.size() > 0) {
                        return Mono.just(resultList.get(0));
                    }
                    return Mono.empty();
        });
    }

    /**
     * 验证路由规则是否匹配
     * @param routeFromRule
     * @return
     */
    private static Mono<Boolean> verifyFromRule(RouteFromRule routeFromRule, Metadata metadata){
        // The integer tag type picks the source of the value to compare. An unknown type makes the
        // rule, and so its whole group, fail.
        Integer tagType = routeFromRule.getTagType();
        FromTagType fromTagType = FromTagType.getInstance(tagType);
        if (fromTagType == null) {
            return Mono.just(false);
        }
        switch (fromTagType) {
            case SYSTEM:
                return verifySystemRule(routeFromRule, metadata);
            case CUSTOMER:
                return verifyUserRule(routeFromRule);
            default:
                return Mono.just(false);
        }
    }

    /**
     * 验证系统内置tag规则
     * @param routeFromRule
     * @param currentServiceMetaData
     * @return
     */
    private static Mono<Boolean> verifySystemRule(RouteFromRule routeFromRule,
        Metadata currentServiceMetaData) {
        // The tag name must be one of the built-in names; anything else fails the rule.
        String key = routeFromRule.getTagName();
        String value = routeFromRule.getTagValue();
        FromTagName fromTagName = FromTagName.getInstance(key);
        // 不在系统内置tag内
        if(fromTagName == null){
            return Mono.just(false);
        }
        switch (fromTagName) {
            case CLIENT_IP:
            case CLIENT_APP:
            case CLIENT_APP_NAME:
            case CLIENT_DEPLOY_GROUP_NAME:
            case CLIENT_APP_VERSION:
                // These client tags are read from the current service's metadata map under the
                // rule's own tag name. A missing, null or unknown-relation value yields false.
                if (currentServiceMetaData != null) {
                    Map<String, String> metadataMap = currentServiceMetaData.getMetadataMap();
                    if (metadataMap.size() > 0 && metadataMap.containsKey(key)) {
                        Object objValue = metadataMap.get(key);
                        if (objValue != null) {
                            RouteRelation routeRelation = RouteRelation.getInstance(routeFromRule.getTagRelation());
                            if(routeRelation == null) {
                                return Mono.just(false);
                            }
                            return Mono.just(operatorUtil(objValue.toString(), value, routeRelation));
                        }
                    }
                }
                return Mono.just(false);
            case SERVER_API_HTTP_METHOD:
                // The HTTP method and the path are compared by exact equality with the rule value;
                // the rule's relation is not consulted for these two.
                return JdsfRequestContextCore.getDownstreamHttpMethod().map(method -> {
                    if(!StringUtils.isEmpty(method)) {
                        return method.equals(value);
                    }
                    return false;
                });
            case SERVER_API_PATH:
                return JdsfRequestContextCore.getDownstreamApi().map(path -> {
                    if(!StringUtils.isEmpty(path)) {
                        return path.equals(value);
                    }
                    return false;
                });
            default:
                Mono.just(false);
        }
        // Any tag name that falls through the switch ends here as a mismatch.
        return Mono.just(false);
    }

    /**
     * 验证用户自定义tag规则
     * @param routeFromRule
     * @return
     */
    private static Mono<Boolean> verifyUserRule(RouteFromRule routeFromRule){
        String key = routeFromRule.getTagName();
        String value = routeFromRule.getTagValue();
        // Tags with a null key are dropped. If two tags share a key, the later one in the list
        // overwrites the earlier in the map.
        return JdsfRequestContextCore.getCurrentTags(Tag.Scene.ROUTE).map(tags -> {
            Map<String, String> tagMap = new HashMap<>();
            for (Tag tag : tags) {
                if(tag.getKey() != null){
                    tagMap.put(tag.getKey(), tag.getValue());
                }
            }
            if (tagMap.size() > 0 && tagMap.containsKey(key)) {
                String tagValue = tagMap.get(key);
                if (tagValue != null) {
                    // An unrecognised relation fails the rule rather than defaulting to equality.
                    RouteRelation routeRelation = RouteRelation.getInstance(routeFromRule.getTagRelation());
                    if(routeRelation == null){
                        return false;
                    }
                    return operatorUtil(tagValue, value, routeRelation);
                }
            }
            return false;
        });
    }

    /**
     * 根据信息获取当前的 getRoute rule
     * @return
     */
    public static Mono<RouteGroup> getCurrentRouteRule(Metadata metadata, ConsulServer consulServer){
        //获取被调服务的 appId
        Map<String, String> serverMetadata = consulServer.getMetadata();
        // Rules are cached per callee, keyed by its "appId" metadata entry. With no metadata or no
        // cached groups, this returns an empty Mono, and the caller takes the default path.
        if (serverMetadata != null) {
            //从缓存中获取当前的fromrule规则列表
            CacheRouteRuleGroup cacheRouteRuleGroup = RouteClientCache
                .getCacheRouteGroup(serverMetadata.get("appId"));
            // A cached group list that is present but empty is treated like no cache, so
            // selectRouteRule is never reached with null from here.
            if (cacheRouteRuleGroup != null && cacheRouteRuleGroup.size() > 0) {
                return selectRouteRule(cacheRouteRuleGroup, metadata);
            }
        }
        return Mono.empty();
    }

    /**
     * 逻辑运算
     * @param metaValue
     * @param ruleValue
     * @param routeRelation
     * @return
     */
    public static boolean operatorUtil(String metaValue, String ruleValue, RouteRelation routeRelation){
        // An empty or null metadata value fails every relation, including NOT_EQ and NOT_CONTAIN.
        // A caller without the tag therefore never matches a negative rule. The relation must be
        // non-null, since switching on null throws.
        if (StringUtils.isEmpty(metaValue)) {
            return false;
        }
        switch (routeRelation) {
            case EQ:
                return metaValue.equals(ruleValue);
            case NOT_EQ:
                return !metaValue.equals(ruleValue);
            case CONTAIN:
                return metaValue.contains(ruleValue);
            case NOT_CONTAIN:
                return !metaValue.contains(ruleValue);
            case REGULAR:
                // Pattern.matches needs the whole value to match, so "ab.*" matches "abc" but not
                // "xabc". The pattern is compiled again on every call, and an invalid pattern
                // throws.
                return Pattern.matches(ruleValue, metaValue);
            default:
                return false;
        }
    }

    /**
     * 随机、取重规则
     * @param routeToRules
     * @return
     */
    public static RouteToRule getRouteToRule(List<RouteToRule> routeToRules) {
        if(routeToRules == null){
            return null;
        }
        if(routeToRules.size() > 0) {
            // Each non-zero weight gets a half-open slot [mini, max) on a running total. For
            // weights 3, 0 and 2 the slots are [0,3) and [3,5), and the total is 5.
            int number = 0;
            List<RandomRule> randomRuleList = new ArrayList<>();
            for (RouteToRule routeToRule : routeToRules) {
                // Zero-weight rules get no slot and can never be chosen.
                if(routeToRule.getWeight() != 0) {
                    RandomRule randomRule = new RandomRule();
                    randomRule.setRouteToRule(routeToRule);
                    randomRule.setMini(number);
                    number = number + routeToRule.getWeight();
                    randomRule.setMax(number);
                    randomRuleList.add(randomRule);
                }
            }

            // When no rule has weight, the total stays 0. That returns null, as an empty list
            // does.
            if(number > 0) {
                // The draw lies in 0..number-1. In the example above, 0 to 2 picks the first rule
                // and 3 or 4 picks the third, so the chances are 3/5 and 2/5.
                int sourceIndex = ThreadLocalRandom.current().nextInt(number);
                RouteToRule routeToRule = null;
                for (RandomRule item : randomRuleList) {
                    if (item.getMini() <= sourceIndex && item.getMax() > sourceIndex) {
                        routeToRule = item.getRouteToRule();
                        break;
                    }
                }
                return routeToRule;
            }
        }
        return null;
    }
}
