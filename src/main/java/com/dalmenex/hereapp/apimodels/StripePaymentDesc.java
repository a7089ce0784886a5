package com.dalmenex.hereapp.apimodels;

/**
 * Ties a Stripe token and the charged total to the pointag just created.
 */
public class StripePaymentDesc {
	
	public String token = ""; //token restituito da stripe
	public double amount = 0; //totale del costo
	public long pointagid = 0; //id del point creato
	public String description = "";
	
}
