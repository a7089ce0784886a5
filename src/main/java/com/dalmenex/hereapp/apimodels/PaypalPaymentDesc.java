package com.dalmenex.hereapp.apimodels;

/**
 * Links one PayPal payment id and date to a single pointag through pointagId.
 */
public class PaypalPaymentDesc {

    public String payDate = ""; //data  risposta di paypal
    public String payId = ""; //id assegnato da paypal
    public long pointagId = 0; //id del pointag
}
