/*
 * Names the two target tag kinds, version and deploy group, each with a string key and an int
 * code, and converts between them in both directions; RouteToRule stores the key and writes the
 * code under "k".
 */
package com.quanorio.jdsf.route.model;

public enum ToTagName {
    VERSION("appVersion", 1),
    DEPLOY_GROUP("groupId", 2);

    private ToTagName(String toTagValue, int toTagIntValue) {
        this.toTagValue = toTagValue;
        this.toTagIntValue = toTagIntValue;
    }

    public void setToTagValue(String toTagValue) {
        this.toTagValue = toTagValue;
    }

    private String toTagValue;
    private int toTagIntValue;

    /**
     * Matching is exact and case-sensitive, unlike the name lookup in FromTagType; a null key
     * throws NullPointerException.
     */
    public static ToTagName getInstance(String toTagValue) {
        switch (toTagValue) {
            case "appVersion":
                return VERSION;
            case "groupId":
                return DEPLOY_GROUP;
            default:
                return null;
        }
    }

    /**
     * Code 1 gives VERSION with key "appVersion", 2 gives DEPLOY_GROUP with key "groupId", and any
     * other code gives null.
     */
    public static ToTagName getInstance(int toTagValue) {
        switch (toTagValue) {
            case 1:
                return VERSION;
            case 2:
                return DEPLOY_GROUP;
            default:
                return null;
        }
    }

    public static boolean valueIsAllow(int value) {
        ToTagName toTagName = getInstance(value);
        if(toTagName != null){
            return true;
        }
        return false;
    }

    public static boolean valueIsAllow(String value) {
        ToTagName toTagName = getInstance(value);
        if(toTagName != null){
            return true;
        }
        return false;
    }

    public String getToTagValue() {
        return toTagValue;
    }

    public int getToTagIntValue() {
        return toTagIntValue;
    }
}
