package com.dalmenex.hereapp.apimodels;

public class LoginDataResult extends ApiResult {












    //rappresenta il risultato di una chiamata a GetUtenteList

	
	public LoginData loginData = new LoginData();
	
	
	
}
