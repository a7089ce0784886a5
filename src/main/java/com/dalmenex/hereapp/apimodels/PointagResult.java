package com.dalmenex.hereapp.apimodels;

public class PointagResult extends ApiResult {

	//rappresenta il risultato di una chiamata a addoreditpoint


	
	public long nuovoid = -1; //se result è true 
	
	
}
