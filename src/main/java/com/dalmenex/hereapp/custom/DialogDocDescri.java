/*
 * Shows a titleless popup for editing a document's description. The three-argument constructor
 * fills the text field and filename label from the given PointagDoc. The confirm button writes the
 * edited text back into that same object and sets result to true, while the cancel button only
 * dismisses, so a caller can check result and pd once the dialog closes.
 */
package com.dalmenex.hereapp.custom;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmenex.hereapp.MainActivity;
import com.dalmenex.hereapp.R;
import com.dalmenex.hereapp.models.PointagDoc;

public class DialogDocDescri extends Dialog {

	/**
	 * Only the confirm button sets this; cancel, back press or any other dismissal leaves it
	 * false.
	 */
	public boolean result = false; //true: confermato
    MainActivity mainact = null;  
	public PointagDoc pd = null;
	
	
	
	public DialogDocDescri(Context context, int theme,PointagDoc pd) {
        super(context, theme);
        // The context must be a MainActivity, otherwise this cast throws ClassCastException.
        this.mainact = (MainActivity)context;
        this.pd = pd;
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dlg_popup_docdescri);
        setCancelable(true);
        
		//prendere l'edit
        final EditText editText = (EditText) findViewById(R.id.editDescri);
        editText.setText(pd.Descrizione);
        
        final TextView textNomefile = (TextView) findViewById(R.id.dlg_docd_filename);
        textNomefile.setText(pd.Name);
        
        //prendere il bottone allega
        Button buttonAllega = (Button) findViewById(R.id.button_allega);
        buttonAllega.setOnClickListener(new View.OnClickListener() {                 
            @Override
            public void onClick(View v) {
               // Writes into the caller's object in place, so no copy needs returning.
               DialogDocDescri.this.pd.Descrizione = editText.getText().toString();
               result = true;
               dismiss();
            }
        });
        
        //prendere il bottone chiudi
        Button buttonChiudi = (Button) findViewById(R.id.button_annulla);
        buttonChiudi.setOnClickListener(new View.OnClickListener() {                 
            @Override
            public void onClick(View v) {
            	
                dismiss();
            }
        });
        
	}

	/**
	 * Sets no layout or listeners and leaves pd null.
	 */
	public DialogDocDescri(Context context, int theme_holo_light_dialog_no_title) {
		super(context, theme_holo_light_dialog_no_title);
      
	}
    
}
