package com.dalmenex.hereapp.apimodels;

public class ValutazionePointagResult extends ApiResult  {


	//rappresenta il risultato di una chiamata a ValutaPointag
	
	public double valutazione = -1; //se result è true 
	 
}
