/*
 * Stand-in for the framework library's request type (the library is not served anywhere).
 */
package com.elvano.android.framework.http.client;

public class HttpRequest {
    public enum HttpMethod {
        POST
    }
}
