package com.quanorio.jdsf.route.config.remote;

import com.quanorio.jdsf.route.model.RouteGroup;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The route groups held for one callee.
 */
public class CacheRouteRuleGroup extends ArrayList<RouteGroup> {
    public CacheRouteRuleGroup(Collection<RouteGroup> routeGroups) {
        super(routeGroups);
    }
}
