package com.quanorio.jdsf.route.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.Map;

import org.springframework.util.StringUtils;

/**
 * 路由到的规则
 */
public class RouteToRule implements Comparable{

    public RouteToRule(){

    }

    /**
     * Describes one routing target: a target tag name and value, an application instance id and a
     * weight, converted to and from a map keyed "k", "v", "a" and "w". The tag name is kept as a
     * ToTagName string key but travels in the map as its int code. compareTo orders targets by
     * weight.
     */
    public RouteToRule(Map<String,Object> map){
        if(map == null){
            return;
        }
        // For example, "k":1 gives tagName "appVersion". An unknown code is ignored, and a
        // non-numeric one prints its stack trace; either way tagName stays null.
        if(map.containsKey("k")){
            Object value = map.get("k");
            if(value != null){
                try{
                    if(ToTagName.valueIsAllow(Integer.parseInt(value.toString()))){
                        ToTagName toTagName = ToTagName.getInstance(Integer.parseInt(value.toString()));
                        tagName = toTagName.getToTagValue();
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        if(map.containsKey("v")){
            Object value = map.get("v");
            tagValue = value != null ? value.toString() : null;
        }
        if(map.containsKey("a")){
            Object value = map.get("a");
            appInstanceId = value != null ? value.toString() : null;
        }
        // Only positive weights are kept, so 0 or -5 leave the default 0. Unlike "k", a
        // non-numeric weight throws NumberFormatException out of the constructor.
        if(map.containsKey("w")){
            Object value = map.get("w");
            if(value != null){
                String valueStr = value.toString();
                int valueInt = Integer.parseInt(valueStr);
                if(valueInt > 0 ){
                    weight = valueInt;
                }
            }
        }
    }

    /**
     * Tag names that are not ToTagName keys are dropped, and a weight of 0 is omitted, so a
     * default target with only the value "v1" maps to {"v":"v1"}.
     */
    @JsonIgnore
    public Map<String, Object> getMap(){
        Map<String, Object> map = new HashMap<>();
        if(!StringUtils.isEmpty(tagName)){
            ToTagName toTagName = ToTagName.getInstance(tagName);
            if(toTagName != null){
                map.put("k",toTagName.getToTagIntValue());
            }
        }
        if(!StringUtils.isEmpty(tagValue)){
            map.put("v", tagValue);
        }
        if(appInstanceId != null){
            map.put("a", appInstanceId);
        }
        if(weight > 0){
            map.put("w", weight);
        }
        return map;
    }


    public String getAppInstanceId() {
        return appInstanceId;
    }

    public void setAppInstanceId(String appInstanceId) {
        this.appInstanceId = appInstanceId;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public String getTagValue() {
        return tagValue;
    }

    public void setTagValue(String tagValue) {
        this.tagValue = tagValue;
    }

    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    private String tagName;
    private String tagValue;
    private String appInstanceId;
    private Integer weight = 0;

    /**
     * Ascending by weight: weights 10 and 30 give 10 - 30 = -20, so the lighter target sorts
     * first.
     */
    @Override
    public int compareTo(Object o) {
        return getWeight() - ((RouteToRule)o).getWeight();
    }
}
