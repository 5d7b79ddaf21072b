package com.quanorio.jdsf.core;

import com.quanorio.jdsf.core.model.Tag;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The current request's downstream HTTP method, downstream API path and tags, kept per thread.
 * The code that handles the request sets them before the call is routed.
 */
public class JdsfRequestContextCore {
    private static final ThreadLocal<String> DOWNSTREAM_HTTP_METHOD = new ThreadLocal<>();
    private static final ThreadLocal<String> DOWNSTREAM_API = new ThreadLocal<>();
    private static final ThreadLocal<Map<Tag.Scene, List<Tag>>> CURRENT_TAGS =
            ThreadLocal.withInitial(() -> new EnumMap<>(Tag.Scene.class));

    public static String getDownstreamHttpMethod() {
        return DOWNSTREAM_HTTP_METHOD.get();
    }

    public static void setDownstreamHttpMethod(String downstreamHttpMethod) {
        DOWNSTREAM_HTTP_METHOD.set(downstreamHttpMethod);
    }

    public static String getDownstreamApi() {
        return DOWNSTREAM_API.get();
    }

    public static void setDownstreamApi(String downstreamApi) {
        DOWNSTREAM_API.set(downstreamApi);
    }

    /**
     * The tags of that scene, or an empty list, never null.
     */
    public static List<Tag> getCurrentTags(Tag.Scene scene) {
        return CURRENT_TAGS.get().getOrDefault(scene, Collections.emptyList());
    }

    public static void setCurrentTags(Tag.Scene scene, List<Tag> tags) {
        CURRENT_TAGS.get().put(scene, tags == null ? Collections.emptyList() : tags);
    }
}
