package com.quanorio.jdsf.core.model;

/**
 * A key and value carried by the current request, kept under a Scene.
 */
public class Tag {
    public enum Scene {
        ROUTE
    }

    private final String key;
    private final String value;

    public Tag(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
