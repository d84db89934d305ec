/*
 * Turns the caller's ids and token into a header map of the kind the API client's requests take.
 * The constructor argument is ignored, and a fresh map is built on every call.
 */
package com.gallanor.xprint.api;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the authentication headers of GallanorApiFacade requests. Absent values are left out.
 */
public class GallanorHttpWraper {

    public GallanorHttpWraper(Object unused) {
    }

    public Map<String, String> generateRequestHeaderParams(String gallanorId, String unionId, String token) {
        Map<String, String> headers = new HashMap<>();
        if (gallanorId != null) {
            headers.put("X-Gallanor-Id", gallanorId);
        }
        if (unionId != null) {
            headers.put("X-Union-Id", unionId);
        }
        if (token != null) {
            // The token goes out after the word Token, e.g. abc is sent as "Token abc".
            headers.put("Authorization", "Token " + token);
        }
        return headers;
    }
}
