/*
 * Holds one read-only string field, which stays null when nothing fills it.
 */
package com.talnono.bean;

/**
 * assets/info.json：{"sub_bundle": "..."}
 */
public class LocalInfo {
    private String sub_bundle;

    public String getSub_bundle() {
        return sub_bundle;
    }
}
