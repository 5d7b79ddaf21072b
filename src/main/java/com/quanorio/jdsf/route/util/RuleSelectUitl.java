/*
 * Chooses the route rule for an outgoing call and then a weighted destination rule.
 * getCurrentRouteRule takes the cached groups for the target instance's "appId" and hands them to
 * selectRouteRule. That method sorts them and returns the first group whose every from-rule
 * matches. A from-rule is checked against one of two sources, chosen by its tag type: system tags
 * come from the caller's Metadata or from the downstream HTTP method and path held by
 * JdsfRequestContextCore, and customer tags come from that context's ROUTE-scene tags.
 * operatorUtil does the string comparison for each relation. getRouteToRule picks a destination by
 * weight, and verifyRouteToRuleAndConsulServer checks an instance's metadata against it.
 */
package com.quanorio.jdsf.route.util;

import com.quanorio.jdsf.core.JdsfRequestContextCore;
import com.quanorio.jdsf.core.model.Metadata;
import com.quanorio.jdsf.core.model.Tag;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.consul.discovery.ConsulServer;
import org.springframework.util.StringUtils;

public class RuleSelectUitl {
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleSelectUitl.class);

    /**
     * 按照优先级list选择第一个能使用的路由规则
     * @param routeGroupList
     * @param metadata
     * @return
     */
    public static RouteGroup selectRouteRule(List<RouteGroup> routeGroupList, Metadata metadata){
        if (null == routeGroupList) {
            return null;
        }
        RouteGroup resultRule = null;
        // Sorts the given list itself by RouteGroup's natural ordering, so that order sets the
        // priority used by the first-match scan below.
        Collections.sort(routeGroupList);
        for (RouteGroup routeGroup : routeGroupList){
            // A group with no from-rules, read back as null, stays a full match and is selected for
            // every request.
            boolean isAllMatch = true;
            // An empty from-rule list matches in the same way.
            List<RouteFromRule> routeFromRuleList = routeGroup.getRouteFromRules() == null ? Collections.emptyList() : routeGroup.getRouteFromRules();
            for (RouteFromRule routeFromRule : routeFromRuleList){
                if (!verifyFromRule(routeFromRule,metadata)){
                    isAllMatch = false;
                    break;
                }
            }
            if (isAllMatch){
                resultRule = routeGroup;
                break;
            }
        }
        if (null != resultRule){
            return resultRule;
        }
        return null;

    }

    /**
     * 判断服务实例元数据是否匹配路由目标规则
     * @param serviceMetadata
     * @param routeToRule
     * @return
     */
    public static boolean verifyRouteToRuleAndConsulServer(Map<String, String> serviceMetadata, RouteToRule routeToRule) {
        // A match needs the instance metadata to hold the rule's tag name with a value equal to
        // the tag value; operatorUtil rejects an empty value.
        if (serviceMetadata != null) {
            String key = routeToRule.getTagName();
            String value = routeToRule.getTagValue();
            if(serviceMetadata.containsKey(key)) {
                return operatorUtil(serviceMetadata.get(key), value, RouteRelation.EQ);
            }else {
                return false;
            }
        }
        return false;
    }

    /**
     * A tag type that FromTagType does not recognise gives false, which makes the whole group fail
     * to match.
     */
    private static boolean verifyFromRule(RouteFromRule routeFromRule,Metadata metadata){
        Integer tagType = routeFromRule.getTagType();
        FromTagType fromTagType = FromTagType.getInstance(tagType);
        if(fromTagType==null){
            return false;
        }
        switch (fromTagType){
            case SYSTEM:
                return verifySystemRule(routeFromRule,metadata);
            case CUSTOMER:
                return verifyUserRule(routeFromRule);
        }
        return false;
    }


    private static boolean verifySystemRule(RouteFromRule routeFromRule, Metadata currentServiceMetaData) {
        String key = routeFromRule.getTagName();
        String value = routeFromRule.getTagValue();

        // Only tag names known to FromTagName are checked; unknown names never match.
        FromTagName fromTagName = FromTagName.getInstance(key);
        if(fromTagName!=null) {
            switch (fromTagName) {
                case CLIENT_IP:
                case CLIENT_APP:
                case CLIENT_APP_NAME:
                case CLIENT_DEPLOY_GROUP_NAME:
                case CLIENT_APP_VERSION:
                    //从元数据对象中看是否可以匹配到key 如果有，则直接取值
                    if (currentServiceMetaData != null) {
                        Map<String, String> metadataMap = currentServiceMetaData.getMetadataMap();
                        // For the five client tags, the metadata map is looked up under the tag
                        // name itself, and it must not be null.
                        if (metadataMap.size() > 0 && metadataMap.containsKey(key)) {
                            Object objValue = metadataMap.get(key);
                            if (objValue != null) {
                                //判断关系
                                RouteRelation routeRelation = RouteRelation.getInstance(routeFromRule.getTagRelation());
                                // A rule with an unknown relation fails, which also keeps a null
                                // relation out of operatorUtil's switch.
                                if (routeRelation == null) {
                                    return false;
                                }
                                return operatorUtil(objValue.toString(), value, routeRelation);
                            }
                        }
                    }
                    return false;
                case SERVER_API_HTTP_METHOD:
                    // The HTTP method is compared case-insensitively with plain equality, and the
                    // rule's relation is not used; "get" matches "GET". The request path on the
                    // next branch is compared case-sensitively and exactly, also ignoring the
                    // relation.
                    String requestMethod = JdsfRequestContextCore.getDownstreamHttpMethod();
                    LOGGER.info("getRequestMethod is :" + requestMethod);
                    if (!StringUtils.isEmpty(requestMethod)) {
                        return requestMethod.equalsIgnoreCase(value);
                    } else {
                        return false;
                    }
                case SERVER_API_PATH:
                    String requestApiPath = JdsfRequestContextCore.getDownstreamApi();
                    if (!StringUtils.isEmpty(requestApiPath)) {
                        return requestApiPath.equals(value);
                    }
                    return false;
                default:
                    return false;
            }
        }
        return false;
    }

    private static boolean verifyUserRule(RouteFromRule routeFromRule){
        String key = routeFromRule.getTagName();
        String value = routeFromRule.getTagValue();
        // Tags are read from the request context for the ROUTE scene, and the loop below iterates
        // them directly, so this call must not return null.
        List<Tag> tags = JdsfRequestContextCore.getCurrentTags(Tag.Scene.ROUTE);
        //将标签转为map格式
        Map<String,String> tagMap = new HashMap<>();
        for(Tag tag:tags){
            if(tag.getKey()!=null) {
                // Tags with a null key are dropped; if two tags share a key, the later one wins.
                tagMap.put(tag.getKey(),tag.getValue());
            }
        }
        if(tagMap.size()>0&&tagMap.containsKey(key)){
            String tagValue = tagMap.get(key);
            // A tag that is present but has a null value counts as no match.
            if(tagValue!=null){
                //判断关系
                RouteRelation routeRelation = RouteRelation.getInstance(routeFromRule.getTagRelation());
                if(routeRelation==null){
                    return false;
                }
                return operatorUtil(tagValue,value,routeRelation);
            }
        }
        return false;
    }

    /**
     * 根据元数据和服务数据获取当前命中路由规则
     * @param metadata
     * @return
     */
    public static RouteGroup getCurrentRouteRule(Metadata metadata, ConsulServer consulServer) {
        // An instance without metadata cannot be tied to an application, so no rule applies.
        Map<String, String> serverMetadata = consulServer.getMetadata();
        if (serverMetadata == null) {
            return null;
        }
        //根据应用信息获取路由规则列表
        CacheRouteRuleGroup cacheRouteRuleGroup = RouteClientCache.getCacheRouteGroup(serverMetadata.get("appId"));
        // The cached group is passed on as the List<RouteGroup> that selectRouteRule sorts and
        // scans.
        if (cacheRouteRuleGroup != null && cacheRouteRuleGroup.size()>0) {
            RouteGroup routeGroup = RuleSelectUitl.selectRouteRule(cacheRouteRuleGroup, metadata);
            if (routeGroup != null) {
                return routeGroup;
            }
        }
        return null;
    }



    /**
     * 判断规则是否满足
     * @param metaValue
     * @param ruleValue
     * @param routeRelation
     * @return
     */
    public static boolean operatorUtil(String metaValue,String ruleValue,RouteRelation routeRelation){
        // A null or empty value fails every relation, including NOT_EQ and NOT_CONTAIN, so a
        // missing tag never matches.
        if(StringUtils.isEmpty(metaValue)){
            return false;
        }
        switch (routeRelation){
            case EQ:
                return metaValue.equals(ruleValue);
            case NOT_EQ:
                return !metaValue.equals(ruleValue);
            case CONTAIN:
                return metaValue.contains(ruleValue);
            case NOT_CONTAIN:
                return !metaValue.contains(ruleValue);
            case REGULAR:
                // Pattern.matches needs the whole value to match; rule "v1.*" matches "v1.2", but
                // rule "1" does not match "v1". An invalid pattern throws PatternSyntaxException.
                return Pattern.matches(ruleValue,metaValue);
            default:
                return false;
        }
    }

    /**
     * 根据权重比例随机获取路由接口规则
     * @param routeToRules
     * @return
     */
    public static RouteToRule getRouteToRule(List<RouteToRule> routeToRules){
        // Returns null when there is no list, when the list is empty, or when every weight is
        // zero.
        if (routeToRules == null) {
            return null;
        }
        if(routeToRules.size()>0){
            List<RandomRule> randomRuleList = new ArrayList<>();
            int number = 0;
            for (RouteToRule routeToRule : routeToRules) {
                // Zero-weight rules get no range and can never be picked.
                if (routeToRule.getWeight() != 0) {
                    RandomRule randomRule = new RandomRule();
                    randomRule.setRouteToRule(routeToRule);
                    randomRule.setMini(number);
                    // Each rule owns the half-open range [mini, max). For weights 30, 0 and 70,
                    // the ranges are [0,30) and [30,100), and number ends at 100.
                    number += routeToRule.getWeight();
                    randomRule.setMax(number);
                    randomRuleList.add(randomRule);
                }
            }
            if(number>0){
                // nextInt(number) draws from 0 to number-1; a draw of 45 in the example falls in
                // [30,100) and picks the third rule, so picks follow a 30:70 ratio.
                int sourceIndex = ThreadLocalRandom.current().nextInt(number);
                RouteToRule routeToRule = null;
                for(RandomRule item:randomRuleList){
                    if(item.getMini()<=sourceIndex&&item.getMax()>sourceIndex){
                        routeToRule = item.getRouteToRule();
                        break;
                    }
                }
                if(routeToRule!=null){
                    return routeToRule;
                }
            }
        }
        return null;
    }
}
