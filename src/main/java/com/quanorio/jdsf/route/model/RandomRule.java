/*
 * Plain holder of two integer bounds, mini and max, together with a RouteToRule; the setters store
 * values as given, with no check that mini is at most max.
 */
package com.quanorio.jdsf.route.model;

public class RandomRule {
    public int getMini() {
        return mini;
    }

    public void setMini(int mini) {
        this.mini = mini;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public RouteToRule getRouteToRule() {
        return routeToRule;
    }

    public void setRouteToRule(RouteToRule routeToRule) {
        this.routeToRule = routeToRule;
    }

    private int mini;
    private int max;
    private RouteToRule routeToRule;
}
