/*
 * Sign-in answer read by Gson; getToken returns the token field, or null when the answer has none.
 */
package com.landaza.generic.model;

public class LoginResponse {
    private String token;

    public String getToken() {
        return token;
    }
}
