/*
 * Describes one condition on the calling side of a route: a tag type, a tag name, a relation and a
 * value to compare. The map constructor and getMap convert between this object and a compact map
 * keyed "tt", "tn", "tv" and "tr". System tag names travel in the map as FromTagName int codes,
 * and customer tag names travel as plain strings.
 */
package com.quanorio.jdsf.route.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.Map;

import org.springframework.util.StringUtils;

public class RouteFromRule {
    public RouteFromRule(){
    }

    /**
     * A null map leaves every field at its default. Numeric fields are parsed from their string
     * form, and a non-numeric value throws NumberFormatException out of the constructor.
     */
    public RouteFromRule(Map<String, Object> map){

        if(map != null){
            // A non-null map always overwrites the SYSTEM default of tagType: a missing, null or
            // unknown "tt" code leaves it null.
            if(map.containsKey("tt")){
                Object value = map.get("tt");
               if(value != null){
                   int ruleTypeValue = Integer.parseInt(value.toString());
                   if(FromTagType.valueIsAllow(ruleTypeValue)){
                       tagType = ruleTypeValue;
                   } else {
                       tagType = null;
                   }
               } else {
                   tagType = null;
               }
            } else {
                tagType = null;
            }

            // Only for system tags is "tn" an int code, which is turned into its string key. For
            // example, {"tt":1,"tn":3} gives tagName "serviceName", while an unknown code leaves
            // tagName null. Any other type, or no type, keeps "tn" as text.
            if(tagType != null && tagType == FromTagType.SYSTEM.getTypeValue()){
                if(map.containsKey("tn")){
                    Object value = map.get("tn");
                    if(value != null){
                        int ruleNameValue = Integer.parseInt(value.toString());
                        if(FromTagName.valueIsAllow(ruleNameValue)){
                            FromTagName fromTagName = FromTagName.getInstance(ruleNameValue);
                            tagName = fromTagName.getTagValue();
                        }
                    }
                }

            } else if(map.containsKey("tn")){
                Object value = map.get("tn");
                if(value != null){
                    tagName = value.toString();
                }
            }

            if(map.containsKey("tv")){
                Object value = map.get("tv");
                if(value != null){
                    tagValue = value.toString();
                }
            }
            if(map.containsKey("tr")){
                Object value = map.get("tr");
                if(value != null){
                    int routeOperatorValue = Integer.parseInt(value.toString());
                    // Unknown relation codes are dropped, leaving tagRelation null.
                    RouteRelation routeRelation = RouteRelation.getInstance(routeOperatorValue);
                    if(routeRelation != null){
                        tagRelation = routeRelation.getRelationValue();
                    }
                }
            }
        }
    }

    @JsonIgnore
    public Map<String, Object> getMap(){
        Map<String, Object> map = new HashMap<>();
        if(tagType != null){
            map.put("tt", tagType);
        }
        // Mirrors the constructor: a system tag name is written back as its int code, so
        // "serviceName" becomes 3, and a name that is not a known key is left out. Names for other
        // types are written as given.
        if(tagType != null && tagType == FromTagType.SYSTEM.getTypeValue()){
            if(!StringUtils.isEmpty(tagName) && FromTagName.valueIsAllow(tagName)){
                FromTagName fromTagName = FromTagName.getInstance(tagName);
                map.put("tn", fromTagName.getTagIntValue());
            }
        } else if(!StringUtils.isEmpty(tagName)){
            map.put("tn", tagName);
        }
        if(!StringUtils.isEmpty(tagValue)){
            map.put("tv", tagValue);
        }
        if(tagRelation != null){
            map.put("tr", tagRelation);
        }
        return map;
    }
    private Integer tagType = FromTagType.SYSTEM.getTypeValue();

    private String tagName;

    public Integer getTagType() {
        return tagType;
    }

    public void setTagType(Integer tagType) {
        this.tagType = tagType;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public Integer getTagRelation() {
        return tagRelation;
    }

    public void setTagRelation(Integer tagRelation) {
        this.tagRelation = tagRelation;
    }

    public String getTagValue() {
        return tagValue;
    }

    public void setTagValue(String tagValue) {
        this.tagValue = tagValue;
    }

    private Integer tagRelation;
    private String tagValue;
}
