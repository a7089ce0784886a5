/*
 * Plain string holder; every field starts empty rather than null.
 */
package com.dalmenex.hereapp.apimodels;

public class Token {
	public String token = "";
	public String tokenrefresh = "";
	public String expiration = "";
	public String email = "";
}
