package com.quanorio.jdsf.core.reactive;

import com.quanorio.jdsf.core.model.Tag;

import java.util.Collections;
import java.util.List;

import reactor.core.publisher.Mono;

/**
 * The current request's downstream HTTP method, downstream API path and tags, read from Reactor's
 * subscriber Context. The request's code writes them with subscriberContext under the keys below;
 * the tags of a scene are kept under the Tag.Scene itself. Each Mono emits "" or an empty list
 * when nothing is set, so a rule that reads it always gets an answer.
 */
public class JdsfRequestContextCore {
    public static final String DOWNSTREAM_HTTP_METHOD = "jdsf.downstreamHttpMethod";
    public static final String DOWNSTREAM_API = "jdsf.downstreamApi";

    public static Mono<String> getDownstreamHttpMethod() {
        return Mono.subscriberContext().map(context -> context.getOrDefault(DOWNSTREAM_HTTP_METHOD, ""));
    }

    public static Mono<String> getDownstreamApi() {
        return Mono.subscriberContext().map(context -> context.getOrDefault(DOWNSTREAM_API, ""));
    }

    public static Mono<List<Tag>> getCurrentTags(Tag.Scene scene) {
        return Mono.subscriberContext().map(context -> context.<List<Tag>>getOrDefault(scene, Collections.emptyList()));
    }
}
