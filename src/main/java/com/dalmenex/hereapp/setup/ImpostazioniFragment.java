/*
 * Builds the settings screen with three spinners whose choices are written to MyAppSettings and
 * saved at once: the search category, the notification interval and the notification radius.
 * Categories come from the activity's shared list, and an all-categories row with id 0 is kept at
 * its head. The category spinner stores a category id, while the other two store the selected
 * position. Choosing an interval first removes any alarm through csAlarmUtil, then sets a new one
 * only for a position above zero. Each stored value is applied with setSelection before that
 * spinner's listener is attached.
 */
package com.dalmenex.hereapp.setup;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalmenex.hereapp.MainActivity;
import com.dalmenex.hereapp.R;
import com.dalmenex.hereapp.custom.SpinnerCategAdapter;
import com.dalmenex.hereapp.models.Category;
import com.dalmenex.hereapp.utils.CSUtil;
import com.dalmenex.hereapp.utils.MyAppSettings;
import com.dalmenex.hereapp.utils.csAlarmUtil;

import java.util.ArrayList;
import java.util.Arrays;

public class ImpostazioniFragment extends Fragment {

    /**
     * Replaced in onCreateView by the activity's elenco_categorie, so it becomes the same list
     * object as the activity's, not a copy.
     */
    ArrayList<Category> categorie = new ArrayList<Category>();
    SpinnerCategAdapter spinnerCategAdapter;
    Spinner spinnerCat;
    Spinner spinnerDelay;
    Spinner spinnerRadius;
    MyAppSettings sett;

    TextView labelHeader, labelSelezionaCategoria, labelIntervalloNotifiche, labelZonaVerifica;

    /**
     * Inserts the all-categories row (id 0, label from spinner_row_tutte) at index 0, shifting
     * every other row down by one.
     */
    private void loadCategoriaScelta() {
        Category c = new Category();
        c.idcat = 0;
        c.descri = getString(R.string.spinner_row_tutte);
        categorie.add(0, c);
    }

    public ImpostazioniFragment() {
    }

    Typeface typeface, typefaceLabel;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_impostazioni, container, false);

        typeface=CSUtil.getTypefaceFiraSansMedium(getAct().getApplicationContext());
        typefaceLabel=CSUtil.getTypefaceFiraSansLight(getAct().getApplicationContext());

        labelHeader = (TextView) view.findViewById(R.id.labelHeader);
        labelHeader.setTypeface(typefaceLabel);

        labelSelezionaCategoria = (TextView) view.findViewById(R.id.labelSelezionaCategoria);
        labelSelezionaCategoria.setTypeface(typefaceLabel);

        labelIntervalloNotifiche = (TextView) view.findViewById(R.id.labelIntervalloNotifiche);
        labelIntervalloNotifiche.setTypeface(typefaceLabel);

        labelZonaVerifica = (TextView) view.findViewById(R.id.labelZonaVerifica);
        labelZonaVerifica.setTypeface(typefaceLabel);

        sett=new MyAppSettings(getAct().getApplicationContext());

        // Both checks below change the activity's own list. Because that list outlives this
        // fragment, the id check keeps a second all-categories row from being added when the
        // screen is built again.
        categorie = getAct().elenco_categorie;
        // On an empty list the row is added here first, so get(0) below has an element, finds id 0
        // and adds nothing more.
        if (categorie.size() == 0) {
            loadCategoriaScelta();
        }
        // A list whose first row has a nonzero id, for example ids [3, 7], becomes [0, 3, 7].
        if (categorie.get(0).idcat != 0) {
            loadCategoriaScelta();
        }

        spinnerCategAdapter = new SpinnerCategAdapter(getAct(), R.layout.spinner_categ_row, categorie, getResources());

        spinnerCat = (Spinner) view.findViewById(R.id.spinnerCateg);
        spinnerCat.setAdapter(spinnerCategAdapter);

        // The stored value is a category id, so the row holding that id is selected.
        for (int i=0 ; i < categorie.size() ; ++i) {
            // If no row has the stored id, no selection is made and the spinner keeps its first
            // row, the all-categories entry. If several rows match, the last one wins.
            if (categorie.get(i).idcat == sett.getCategoria_ricerca()) spinnerCat.setSelection(i);
        }
        spinnerCat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // pos indexes categorie directly, so the adapter rows must follow the list order.
                // The id, not the position, is what gets saved.
                sett.setCategoria_ricerca(categorie.get(pos).idcat);
                sett.save();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Passes the screen key "IMPOSTAZIONI" to the activity's changeMenu.
        getAct().changeMenu("IMPOSTAZIONI");

        // inizializzo spinner timing intervallo notifiche
        spinnerDelay = (Spinner) view.findViewById(R.id.spinnerNotifiche);

        // Positions in impostazioni_timing_notifiche are what get saved, so reordering or
        // inserting entries in that array changes the meaning of values already stored. Position 0
        // is the one that leaves no alarm set.
        String[] timingArray = getResources().getStringArray(R.array.impostazioni_timing_notifiche);
        ArrayList<String> items = new ArrayList<String>(Arrays.asList(timingArray));
        ArrayAdapter<String> timing_adp = new ArrayAdapter<String>(getAct(), R.layout.spinner_row_01, items);
        timing_adp.setDropDownViewResource(R.layout.spinner_row_01);
        spinnerDelay.setAdapter(timing_adp);

        // spinner raggio notifiche

        spinnerRadius=(Spinner)view.findViewById(R.id.spinnerRadius);
        // As with the interval, the saved radius is an index into radius_notifiche, so the array
        // order must stay stable.
        String[] radiusArray = getResources().getStringArray(R.array.radius_notifiche);
        ArrayList<String> itemsRadius = new ArrayList<String>(Arrays.asList(radiusArray));
        ArrayAdapter<String> rad_adp = new ArrayAdapter<String>(getAct(), R.layout.spinner_row_01, itemsRadius);
        rad_adp.setDropDownViewResource(R.layout.spinner_row_01);
        spinnerRadius.setAdapter(rad_adp);

        // The stored indexes are used as positions unchanged, so they must lie within the bounds
        // of the two arrays.
        spinnerDelay.setSelection(sett.getTimer_delay());
        spinnerRadius.setSelection(sett.getRadius_notification());

        // gestisco selezione

        spinnerDelay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The position itself is saved: picking the third entry stores 2.
                sett.setTimer_delay(pos);
                sett.save();

                // cancello alarm (se esiste)
                csAlarmUtil.deleteAlarms(getAct().getApplicationContext());

                // definisco alarm solo se diverso da zero
                if (pos>0) {
                    // Because the old alarm is deleted first, choosing position 0 ends with no
                    // alarm set, and any other position replaces the old alarm with a new one.
                    csAlarmUtil.setAlarm(getAct().getApplicationContext());
                }

            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spinnerRadius.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                sett.setRadius_notification(pos);
                sett.save();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        return view;
    }

    /**
     * Casts the host to MainActivity. getActivity returns null when the fragment is not attached,
     * and a host of another type would throw ClassCastException.
     */
    MainActivity getAct() {
        return ((MainActivity) getActivity());
    }

}
