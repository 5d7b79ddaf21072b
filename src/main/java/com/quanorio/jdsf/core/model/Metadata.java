/*
 * Holds the caller's namespace, region, zone and identity strings as plain settable fields, and
 * builds a name-to-value map from five of them for matching route rules. Namespace, region and
 * zone are read through their getters. The four fields that have no getter are read only through
 * that map.
 */
package com.quanorio.jdsf.core.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The calling service's own description, configured by the application as a Spring bean.
 */
public class Metadata {
    private String namespaceId;
    private String region;
    private String zone;
    private String applicationId;
    /**
     * localIp, serviceName, groupId and applicationVersion have setters but no getters, so
     * getMetadataMap is their only reader.
     */
    private String localIp;
    private String serviceName;
    private String groupId;
    private String applicationVersion;

    /**
     * Keyed by the FromTagName values that system from-rules look up; unset values stay null.
     */
    public Map<String, String> getMetadataMap() {
        // A new HashMap is built on each call, so a caller that changes it leaves these fields as
        // they are, and HashMap accepts the nulls of unset fields. namespaceId, region and zone
        // are not put in it.
        Map<String, String> map = new HashMap<>();
        map.put("localIp", localIp);
        // The applicationId field goes under the key "appId", the one key that differs from its
        // field name.
        map.put("appId", applicationId);
        map.put("serviceName", serviceName);
        map.put("groupId", groupId);
        map.put("applicationVersion", applicationVersion);
        return map;
    }

    public String getNamespaceId() {
        return namespaceId;
    }

    public void setNamespaceId(String namespaceId) {
        this.namespaceId = namespaceId;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public void setLocalIp(String localIp) {
        this.localIp = localIp;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }
}
