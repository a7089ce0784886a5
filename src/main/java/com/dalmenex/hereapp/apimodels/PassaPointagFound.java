package com.dalmenex.hereapp.apimodels;

import com.dalmenex.hereapp.models.Pointag;

import java.util.ArrayList;

/**
 * Not an ApiResult: it has no result flag or message, only the list.
 */
public class PassaPointagFound  {
	
//class per la lettura del passa point

    public ArrayList<Pointag> points = new ArrayList<Pointag>();
 
 
}
