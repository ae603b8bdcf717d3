/*
 * Shared string constants: a file URL scheme prefix and a root page id.
 */
package com.ixbetia.wfiot.model;

public class Config {
    public static final String SCHEME = "file://";
    public static final String ROOT_PAGE_ID = "__root__page___";
}
