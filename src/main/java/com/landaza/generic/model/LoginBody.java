/*
 * Sign-in request body; Gson turns the fields into the JSON keys username and password, and
 * password holds whatever the caller passes as passwordSHA512.
 */
package com.landaza.generic.model;

public class LoginBody {
    private final String username;
    private final String password;

    public LoginBody(String username, String passwordSHA512) {
        this.username = username;
        this.password = passwordSHA512;
    }
}
