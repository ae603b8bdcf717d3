/*
 * Empty interface with no methods to implement.
 */
package com.ixbetia.wfiot.model;

public interface IWFWebViewClient {
}
