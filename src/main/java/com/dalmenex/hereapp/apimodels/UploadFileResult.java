package com.dalmenex.hereapp.apimodels;

/**
 * Adds nothing to ApiResult; success is read from result and message alone.
 */
public class UploadFileResult extends ApiResult {
	
	
	//rappresenta il risultato di una chiamata a uploadFIle
	
	
	//non ci sono dati, basta sapere se è ok o no
 
}
