/*
 * Lists the relations a source condition can use (EQ, NOT_EQ, CONTAIN, NOT_CONTAIN and REGULAR),
 * each with an integer code from 1 to 5 that rule maps store under "tr". Lookups work by
 * upper-cased name or by code, and return null when nothing matches.
 */
package com.quanorio.jdsf.route.model;

public enum RouteRelation {
    EQ(1),
    NOT_EQ(2),
    CONTAIN(3),
    NOT_CONTAIN(4),
    REGULAR(5);
    private RouteRelation(int relationValue) {
        this.relationValue = relationValue;
    }


    private int relationValue;

    /**
     * The name is upper-cased first, so "not_eq" gives NOT_EQ; a null name throws
     * NullPointerException.
     */
    public static RouteRelation getInstance(String str) {
        switch (str.toUpperCase()) {
            case "EQ":
                return EQ;
            case "NOT_EQ":
                return NOT_EQ;
            case "CONTAIN":
                return CONTAIN;
            case "NOT_CONTAIN":
                return NOT_CONTAIN;
            case "REGULAR":
                return REGULAR;
            default:
                return null;
        }
    }

    public static boolean valueIsAllow(int value) {
        RouteRelation routeRelation = getInstance(value);
        if(routeRelation != null){
            return true;
        }
        return false;
    }

    public static boolean valueIsAllow(String value) {
        RouteRelation routeRelation = getInstance(value);
        if(routeRelation != null){
            return true;
        }
        return false;
    }

    /**
     * For example, 3 gives CONTAIN, while 0 or 6 gives null.
     */
    public static RouteRelation getInstance(int value) {
        switch (value) {
            case 1:
                return EQ;
            case 2:
                return NOT_EQ;
            case 3:
                return CONTAIN;
            case 4:
                return NOT_CONTAIN;
            case 5:
                return REGULAR;
            default:
                return null;
        }
    }

    public int getRelationValue() {
        return relationValue;
    }
}
