/*
 * API result carrying login data and a token, both pre-created.
 */
package com.dalmenex.hereapp.apimodels;

public class UserRegistrationResult extends ApiResult {

    public LoginData loginData = new LoginData();
    public Token token = new Token();
}
