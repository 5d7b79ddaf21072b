/*
 * Maps each allowed source tag to a string key and an integer code, and converts between the two
 * forms in both directions. The int code is the compact form stored under "tn" in rule maps, while
 * the string key is what rule objects keep in memory. valueIsAllow checks a key or a code by
 * attempting the lookup.
 */
package com.quanorio.jdsf.route.model;

/**
 * 源key可选值
 */
public enum FromTagName {
    CLIENT_IP("localIp", 1),
    CLIENT_APP("appId", 2),
    CLIENT_APP_NAME("serviceName", 3),
    CLIENT_DEPLOY_GROUP_NAME("groupId", 4),
    CLIENT_APP_VERSION("applicationVersion", 5),
    SERVER_API_PATH("serverApiPath", 6),
    SERVER_API_HTTP_METHOD("serverHttpMethod", 7);

    private FromTagName(String tagValue, int tagIntValue) {
        this.tagValue = tagValue;
        this.tagIntValue = tagIntValue;
    }


    private String tagValue;

    public String getTagValue() {
        return tagValue;
    }

    /**
     * Resolves a string key to its constant, or returns null when the key is unknown. The key must
     * not be null, since switching on a null String throws NullPointerException.
     */
    public static FromTagName getInstance(String tagValue) {
        switch (tagValue) {
            case "localIp":
                return CLIENT_IP;
            case "serviceName":
                return CLIENT_APP_NAME;
            case "groupId":
                return CLIENT_DEPLOY_GROUP_NAME;
            case "appId":
                return CLIENT_APP;
            case "applicationVersion":
                return CLIENT_APP_VERSION;
            case "serverApiPath":
                return SERVER_API_PATH;
            case "serverHttpMethod":
                return SERVER_API_HTTP_METHOD;
            default:
                return null;
        }
    }

    /**
     * Reverse of getTagIntValue: for example, 3 gives CLIENT_APP_NAME, whose key is "serviceName".
     * Codes outside 1 to 7 give null.
     */
    public static FromTagName getInstance(int tagIntValue){
        switch (tagIntValue) {
            case 1:
                return CLIENT_IP;
            case 2:
                return CLIENT_APP;
            case 3:
                return CLIENT_APP_NAME;
            case 4:
                return CLIENT_DEPLOY_GROUP_NAME;
            case 5:
                return CLIENT_APP_VERSION;
            case 6:
                return SERVER_API_PATH;
            case 7:
                return SERVER_API_HTTP_METHOD;
            default:
                return null;
        }
    }

    /**
     * True exactly when the string lookup finds a constant, so the same non-null requirement
     * applies.
     */
    public static boolean valueIsAllow(String value) {
        FromTagName fromTagName = FromTagName.getInstance(value);
        if (fromTagName != null) {
            return true;
        }
        return false;
    }

    public static boolean valueIsAllow(int value) {
        FromTagName fromTagName = FromTagName.getInstance(value);
        if (fromTagName != null) {
            return true;
        }
        return false;
    }

    private int tagIntValue;

    public int getTagIntValue() {
        return tagIntValue;
    }
}
