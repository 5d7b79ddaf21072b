/*
 * Groups the source conditions and target rules of one route with an ordering number, and converts
 * the group to and from a map keyed "ro", "fr" and "tr". Each entry of "fr" and "tr" is itself a
 * map handed to RouteFromRule or RouteToRule, and getMap calls their getMap in turn. A whole group
 * therefore round-trips through nested maps and lists. compareTo lets groups be sorted by
 * ruleOrder.
 */
package com.quanorio.jdsf.route.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class RouteGroup implements Comparable{
    public Integer getRuleOrder() {
        return ruleOrder;
    }

    public void setRuleOrder(Integer ruleOrder) {
        this.ruleOrder = ruleOrder;
    }

    private Integer ruleOrder;

    public List<RouteFromRule> getRouteFromRules() {
        return routeFromRules;
    }

    public void setRouteFromRules(List<RouteFromRule> routeFromRules) {
        this.routeFromRules = routeFromRules;
    }

    private List<RouteFromRule> routeFromRules;

    public RouteGroup(){}

    /**
     * The map must not be null. A "ro" that cannot be parsed prints its stack trace and leaves
     * ruleOrder null.
     */
    public RouteGroup(Map<String, Object> map){
        if(map.containsKey("ro")){
            Object value = map.get("ro");
            if(value != null){
                try {
                    ruleOrder = Integer.parseInt(value.toString());
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        if(map.containsKey("fr")){
            Object value = map.get("fr");
            if(value != null){
                // Accepts either a List or an array of maps; any other value type is ignored. Null
                // entries are skipped, and if no entries remain the field stays null rather than
                // becoming an empty list.
                if(value instanceof List || value.getClass().isArray()){
                    List<Map<String, Object>> frMapList;
                    if(value.getClass().isArray()){
                        frMapList = Arrays.asList(((Map<String,Object>[])value));
                    } else {
                        frMapList = (List<Map<String, Object>>)value;
                    }
                    List<RouteFromRule> routeFromRules = new ArrayList<>();
                    for(Map<String, Object> frMap : frMapList){
                        if(frMap != null){
                            RouteFromRule routeFromRule = new RouteFromRule(frMap);
                            routeFromRules.add(routeFromRule);
                        }
                    }
                    if(routeFromRules.size() > 0){
                        this.routeFromRules = routeFromRules;
                    }
                }

            }
        }
        if(map.containsKey("tr")){
            Object value = map.get("tr");
            if(value != null){
                // Same handling as "fr": a list or an array is accepted, null entries are skipped,
                // and the field stays null instead of holding an empty list.
                if(value instanceof List || value.getClass().isArray()) {
                    List<Map<String, Object>> trMapList;
                    if(value.getClass().isArray()){
                        trMapList = Arrays.asList(((Map<String,Object>[])value));
                    } else {
                        trMapList = (List<Map<String, Object>>)value;
                    }
                    List<RouteToRule> routeToRules = new ArrayList<>();
                    for(Map<String, Object> trMap : trMapList){
                        if(trMap != null){
                            RouteToRule routeToRule = new RouteToRule(trMap);
                            routeToRules.add(routeToRule);
                        }
                    }
                    if(routeToRules.size() > 0){
                        this.routeToRules = routeToRules;
                    }
                }
            }
        }
    }

    /**
     * Empty or null rule lists are left out entirely, so a group with only ruleOrder 2 becomes
     * {"ro":2}.
     */
    @JsonIgnore
    public Map<String, Object> getMap(){
        Map<String, Object> map = new HashMap<>();
        if(ruleOrder != null){
            map.put("ro", ruleOrder);
        }
        List<Map<String, Object>> routeFromRuleList;
        if(routeFromRules != null && routeFromRules.size() > 0){
            routeFromRuleList = routeFromRules.stream().map(RouteFromRule::getMap).collect(Collectors.toList());
            if(routeFromRuleList.size() > 0){
                map.put("fr", routeFromRuleList);
            }
        }
        List<Map<String, Object>> routeToRuleList;
        if(routeToRules != null && routeToRules.size() > 0){
            routeToRuleList = routeToRules.stream().map(RouteToRule::getMap).collect(Collectors.toList());
            if(routeToRuleList.size() > 0){
                map.put("tr", routeToRuleList);
            }
        }
        return map;
    }

    public List<RouteToRule> getRouteToRules() {
        return routeToRules;
    }

    public void setRouteToRules(List<RouteToRule> routeToRules) {
        this.routeToRules = routeToRules;
    }

    private List<RouteToRule> routeToRules;

    /**
     * Sorts groups by descending ruleOrder: comparing a group of order 3 with one of order 5 gives
     * 5 - 3 = 2, so the order-5 group comes first. Both orders must be set, since unboxing a null
     * Integer throws NullPointerException.
     */
    @Override
    public int compareTo(Object o) {
        return ((RouteGroup)o).getRuleOrder() - getRuleOrder();
    }
}
