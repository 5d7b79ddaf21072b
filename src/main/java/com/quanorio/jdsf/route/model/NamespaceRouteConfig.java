/*
 * Holds two integer settings for a namespace, affinity and fault-tolerant protection, and converts
 * them to and from a map keyed "af" and "fp". A null setting is left out of the map.
 */
package com.quanorio.jdsf.route.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.Map;

public class NamespaceRouteConfig {
    private Integer affinity;
    private Integer faultTolerantProtect;

    public NamespaceRouteConfig(){}

    /**
     * Values are parsed from their string form, so 1 and "1" both give 1. The load flag is set
     * only when every step succeeds. A non-numeric value or a null map throws inside the try; the
     * stack trace is printed and the flag stays false, while any field already parsed keeps its
     * value.
     */
    public NamespaceRouteConfig(Map<String, Object> map){
        try{
            if(map.containsKey("af")){
                Object value = map.get("af");
                if(value != null){
                    affinity = Integer.parseInt(value.toString());
                }
            }
            if(map.containsKey("fp")){
                Object value = map.get("fp");
                if(value != null){
                    faultTolerantProtect = Integer.parseInt(value.toString());
                }
            }
            isLoadByMap = true;
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @JsonIgnore
    public Map<String, Object> getMap(){
        Map<String, Object> resultMap = new HashMap<>();
        if(affinity != null){
            resultMap.put("af", affinity);
        }
        if(faultTolerantProtect != null){
            resultMap.put("fp", faultTolerantProtect);
        }

        return resultMap;
    }

    private boolean isLoadByMap = false;

    public boolean isLoadByMap() {
        return isLoadByMap;
    }

    public void setLoadByMap(boolean loadByMap) {
        isLoadByMap = loadByMap;
    }

    public Integer getAffinity() {
        return affinity;
    }

    public void setAffinity(Integer affinity) {
        this.affinity = affinity;
    }

    public Integer getFaultTolerantProtect() {
        return faultTolerantProtect;
    }

    public void setFaultTolerantProtect(Integer faultTolerantProtect) {
        this.faultTolerantProtect = faultTolerantProtect;
    }
}
