package com.dalmenex.hereapp.apimodels;

public class PointagDeleteResult extends ApiResult {
	
	//rappresenta il risultato di una chiamata a delete point

	public long pointagid = 0; //se result è true 
	 
}
