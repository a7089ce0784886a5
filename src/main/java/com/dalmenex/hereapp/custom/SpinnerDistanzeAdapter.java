package com.dalmenex.hereapp.custom;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalmenex.hereapp.MainActivity;
import com.dalmenex.hereapp.R;
import com.dalmenex.hereapp.models.RadiusSpinnerItem;
import com.dalmenex.hereapp.utils.CSUtil;

import java.util.ArrayList;

/**
 * Spinner adapter that shows each RadiusSpinnerItem's descri in both the closed view and the
 * dropdown, using one row layout.
 */
public class SpinnerDistanzeAdapter extends ArrayAdapter<String> {
         
               private Activity activity;
               private ArrayList data;
               public Resources res;
               RadiusSpinnerItem tempValues=null;
               LayoutInflater inflater;
                Typeface typeface;
         
              /*************  SpinnerDistanzeAdapter Constructor *****************/
              public SpinnerDistanzeAdapter(MainActivity pActivity, int textViewResourceId, ArrayList objects,Resources resLocal) {
                     super(pActivity, textViewResourceId, objects);
         
                     /********** Take passed values **********/
                     activity = pActivity;
                     // Rows are read from data. The row count is ArrayAdapter's own, taken from
                     // the list passed to super, which setData refills.
                     data     = objects;
                     res        = resLocal;
         
                    /***********  Layout inflator to call external xml layout () **********************/
                     inflater = ( LayoutInflater )activity.
                                                 getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // The typeface is loaded once here and shared by every row.
                    typeface = CSUtil.getTypefaceFiraSansRegular(activity.getApplicationContext());
                    }
         
            // This funtion called for each row ( Called data.size() times )
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                   return getCustomView(position, convertView, parent);
                 }
         
               // This funtion called for each row ( Called data.size() times )
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                   return getCustomView(position, convertView, parent);
                 } 

                /**
                 * Inflates a new row on every call, without reusing convertView. Every element
                 * must be a RadiusSpinnerItem, or the cast throws ClassCastException.
                 */
                public View getCustomView(int position, View convertView, ViewGroup parent) {
         
                    /********** Inflate spinner_distanze_row.xml file for each row ************/
                   View row = inflater.inflate(R.layout.spinner_distanze_row, parent, false);
         
                   /***** Get each Model object from Arraylist ********/
                   tempValues = (RadiusSpinnerItem) data.get(position);
                  
                   TextView label = (TextView) row.findViewById(R.id.textLabel);
         
                   // Set values for spinner each row 
                   label.setText(tempValues.descri);
                   label.setTypeface(typeface);

                   return row;
                 }
           
               /**
                * ArrayAdapter's own list takes a copy of the new data, so the row count and the
                * selected item follow it. Invalidation makes the spinner rebuild its views.
                */
               public void setData(ArrayList<RadiusSpinnerItem> pData) {
                   data = new ArrayList(pData);
                   clear();
                   addAll(data);
                   notifyDataSetInvalidated();
                }
    }
