/*
 * Names the two kinds of source tag, system and customer, each with an integer code, and looks
 * them up by name or by code; the code is what rule maps store under "tt".
 */
package com.quanorio.jdsf.route.model;

public enum FromTagType {
    SYSTEM(1),
    CUSTOMER(2);
    private FromTagType(int typeValue) {
        this.typeValue = typeValue;
    }

    /**
     * Matching ignores case because the name is upper-cased first, so "system" gives SYSTEM; a
     * null name throws NullPointerException.
     */
    public static FromTagType getInstance(String name){
        switch (name.toUpperCase()){
            case "SYSTEM":
                return SYSTEM;
            case "CUSTOMER":
                return CUSTOMER;
            default:
                return null;
        }
    }
    /**
     * Code 1 gives SYSTEM, 2 gives CUSTOMER, and any other code gives null.
     */
    public static FromTagType getInstance(int typeValue){
        switch (typeValue){
            case 1:
                return SYSTEM;
            case 2:
                return CUSTOMER;
            default:
                return null;
        }
    }

    public static boolean valueIsAllow(String value){
        FromTagType fromTagType = getInstance(value);
        if(fromTagType != null){
            return true;
        }
        return false;
    }
    public static boolean valueIsAllow(int value){
        FromTagType fromTagType = getInstance(value);
        if(fromTagType != null){
            return true;
        }
        return false;
    }

    private int typeValue;

    public int getTypeValue() {
        return typeValue;
    }
}
