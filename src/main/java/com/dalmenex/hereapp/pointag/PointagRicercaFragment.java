/*
 * Runs a pointag search form, fills it from saved settings, reverse geocoding or map picks, and
 * sends the search request. The fields for address, locality and country, plus the shared
 * `position`, mark the search centre. A radius spinner, a checkbox list of categories and an
 * optional date set the filters. Pressing search saves a non-empty form to MyAppSettings, and
 * onCreateView restores it next time; an empty saved form instead makes the activity request a
 * single position update. ricercaPointag copies the selected category ids, radius, date, token and
 * position into an ApiPointagSearch. returnFromPointagGet shows the results on a map, and it also
 * handles a result passed as JSON in the launching intent.
 */
package com.dalmenex.hereapp.pointag;

import android.Manifest;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.facebook.FacebookSdk;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.dalmenex.hereapp.MainActivity;
import com.dalmenex.hereapp.R;
import com.dalmenex.hereapp.api.ApiPointagSearch;
import com.dalmenex.hereapp.apimodels.PassaPointagFound;
import com.dalmenex.hereapp.apimodels.PointagListResult;
import com.dalmenex.hereapp.custom.SpinnerCategAdapter;
import com.dalmenex.hereapp.custom.SpinnerDistanzeAdapter;
import com.dalmenex.hereapp.models.CategorieChecked;
import com.dalmenex.hereapp.models.Category;
import com.dalmenex.hereapp.models.DataIntero;
import com.dalmenex.hereapp.models.RadiusSpinnerItem;
import com.dalmenex.hereapp.perdemo.PerDemoMapsActivity;
import com.dalmenex.hereapp.utils.CSUtil;
import com.dalmenex.hereapp.utils.MyAppSettings;
import com.dalmenex.hereapp.utils.csConst;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PointagRicercaFragment extends Fragment
{
    /**
     * Request code used by checkPosition when it asks for fine and coarse location on Android M
     * and later; the other branch uses a csConst code instead.
     */
    public static final int MY_PERMISSION_REQUEST_GPS_LOCATION = 1;

    /**
     * After updateCategories runs, this refers to the activity's own `elenco_categorie` list
     * object rather than a separate list.
     */
    ArrayList<Category>         categorie = new ArrayList<>();
    /**
     * Backs the checkbox list: one entry per category with id 1 or more, whose `isSelected` flags
     * are read by the search, the save step and the restore step; list row indexes equal indexes
     * here.
     */
    ArrayList<CategorieChecked> categorieConCheck = new ArrayList<>();
    /**
     * Radius choices in spinner order; the saved distance setting is an index into this order.
     */
    ArrayList<RadiusSpinnerItem> distanze = new ArrayList<>();
    SpinnerCategAdapter     spinnerCategAdapter;
    SpinnerDistanzeAdapter  spinnerDistanzeAdapter;
    double                  radius = csConst.radius_standard;
    Spinner                 spinnerDistanze;
    Spinner                 spinnerCat;
    View                    view;
    EditText editEvIndirizzo;
    EditText editEvLocalita;
    EditText editEvNazione;
    Button buttonCerca;
    ImageButton buttonEventoMap;
    ImageButton buttonEventoMarker;
    PointagRicercaFragment frag;
    BaseAdapter listAdapter;
    ListView listview;
    /**
     * Step counter for the help overlay; it is incremented before the switch, so the first tap
     * shows step 1 and the tap that reaches 4 closes the overlay.
     */
    int help_current = 0;
    /**
     * Set by the date dialog in year-month-day form, for example picker month index 2 and day 7
     * give "-03-07" after the year.
     */
    String dataRicerca = "";

    /**
     * Centre of the search; null until a restore, a location callback, setCurrentLocation or
     * setLocation sets it, and sent as is to the API and to the results map.
     */
    LatLng        position;
    Address       address;
    ProgressBar   progressWaiting;
    Typeface      typeface;
    Typeface      typefaceLabel;
    TextView      textDataRicerca;
    /**
     * Kept apart from `position` so a device location survives when the user later picks another
     * place; it is set only when setCurrentLocation is told the position is current.
     */
    LatLng        posizioneCorrente;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_pointag_ricerca, container, false);
        typeface = CSUtil.getTypefaceFiraSansMedium(FacebookSdk.getApplicationContext());
        typefaceLabel = CSUtil.getTypefaceFiraSansRegular(FacebookSdk.getApplicationContext());

        setHasOptionsMenu(true);

        frag = this;
        // The adapter must exist before updateCategories, because that method calls
        // notifyDataSetChanged on it.
        listview = (ListView) view.findViewById(R.id.listView);
        defAdapter();
        listview.setAdapter(listAdapter);

        // If the activity has not loaded categories yet, the list stays empty and spinnerCat unset
        // until updateCategories is called later.
        if ( getAct().elenco_categorie.size() > 0)
        {
            updateCategories();
        }

        // Must run before the settings restore below, which calls setSelection on the spinner this
        // creates.
        loadRadiusSpinner();

        //region Load Progress
        progressWaiting = (ProgressBar)view.findViewById(R.id.progressWaiting);
        // The spinner starts hidden; callers show it around network work through the public
        // show/hide methods.
        hideProgressWaiting();

        //endregion

        //region Imposta campi testo

        editEvIndirizzo = (EditText) view.findViewById(R.id.editIndirizzo);
        editEvLocalita = (EditText) view.findViewById(R.id.editLocalita);
        editEvNazione = (EditText) view.findViewById(R.id.editNazione);

        editEvIndirizzo.setTypeface(typeface);
        editEvLocalita.setTypeface(typeface);
        editEvNazione.setTypeface(typeface);

        buttonCerca = (Button) view.findViewById(R.id.buttonCerca);
        buttonCerca.setTypeface(typeface);
        buttonCerca.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Settings are saved only when some field or a position is present, so an empty
                // form does not wipe the last saved search; the search itself runs in either case.
                if ( !editEvLocalita.getText().toString().equals("") ||
                     !editEvIndirizzo.getText().toString().equals("") ||
                     !editEvNazione.getText().toString().equals("")   ||
                      position != null)
                {
                    MyAppSettings sett = new MyAppSettings(getAct().getApplicationContext());

                    sett.set_ric_distanza(spinnerDistanze.getSelectedItemPosition());
                    sett.set_ric_indirizzo(editEvIndirizzo.getText().toString());
                    sett.set_ric_localita(editEvLocalita.getText().toString());
                    sett.set_ric_nazione(editEvNazione.getText().toString());
                    // With a null position the stored coordinates are not written by this click.
                    if ( position != null)
                    {
                        sett.set_ric_lat(position.latitude);
                        sett.set_ric_long(position.longitude);
                    }
                    // Selected ids are joined with ";", for example ids 3 and 7 checked give
                    // "3;7", and none checked gives an empty string.
                    String categ = "";
                    for ( int i = 0; i < categorieConCheck.size(); i++)
                    {
                        if (categorieConCheck.get(i).isSelected)
                        {
                            if ( !categ.equals(""))
                            {
                                categ += ";";
                            }
                            categ += categorieConCheck.get(i).idcat;
                        }
                    }
                    sett.set_ric_categorie(categ);

                    sett.save();
                }

                // Runs whether or not anything was saved above.
                ricercaPointag();
            }
        });

        Button buttonTutteCat = (Button) view.findViewById(R.id.buttonTutteCategorie);
        buttonTutteCat.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Only sets selections; there is no matching action to clear them.
                for ( int i = 0; i < categorieConCheck.size(); i++)
                {
                    categorieConCheck.get(i).isSelected = true;
                    listAdapter.notifyDataSetChanged();
                }
            }
        });


        //endregion

        //region Pulsanti dettaglio marker
        buttonEventoMap = (ImageButton) view.findViewById(R.id.buttonMap);
        buttonEventoMap.setOnClickListener(buttonEventoMap_OnClick);

        buttonEventoMarker = (ImageButton) view.findViewById(R.id.buttonPosition);
        buttonEventoMarker.setOnClickListener(buttonEventoMarker_OnClick);
        //endregion

        //region  Ripristina Menu
        getAct().changeMenu("POINTAGCERCA");

        //endregion

        //region  azzera pointag corrente
        getAct().currentMioPointag = null;

        //endregion

        //region  Se è arrivato un messaggio di risposta lo elabora
        String textjson = getAct().getIntent().getStringExtra("EXTNOTRES");
        // The intent carries a JSON PointagListResult when the screen was opened with a result
        // already available.
        if ( textjson != null)
        {
            // Read once: a later visit of this screen is a new search, not the notification again.
            getAct().getIntent().removeExtra("EXTNOTRES");
            Gson gson = new Gson();

            final PointagListResult risposta = gson.fromJson(textjson, PointagListResult.class);

            // Posted 500 ms later on the main looper, so the result is handled after onCreateView
            // has returned and the form is fully set up.
            Handler refresh = new Handler(Looper.getMainLooper());
            refresh.postDelayed(
                    new Runnable()
                    {
                        public void run()
                        {
                            returnFromPointagGet(risposta);
                        }
                    }, 500);

        }
        //endregion

        //region  help

        final MyAppSettings sett = new MyAppSettings(getAct().getApplicationContext());
        // The overlay shows until the user has tapped through all steps once; the finished flag is
        // then stored in settings.
        if ( sett.isHelp_cerca() == false)
        {
            final RelativeLayout rootv = (RelativeLayout) view.findViewById(R.id.helpRoot);
            rootv.setVisibility(View.VISIBLE);

            view.findViewById(R.id.helpRoot).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // `view` here is the tapped helpRoot, shadowing the field, so these lookups
                    // search inside the overlay.
                    ImageView    image = (ImageView) view.findViewById(R.id.helpBaloon);
                    TextView textHelp = (TextView) view.findViewById(R.id.textHelp);
                    textHelp.setTypeface(typeface);

                    help_current++;

                    switch (help_current)
                    {
                        case 0:

                            RelativeLayout.LayoutParams param00 =
                                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            param00.setMargins(0,getResources().getDimensionPixelSize(R.dimen.help_cerca_margin_top_00),0,0);
                            textHelp.setLayoutParams(param00);
                            break;
                        case 1:

                            RelativeLayout.LayoutParams param01 =
                                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            param01.setMargins(getResources().getDimensionPixelSize(R.dimen.help_cerca_margin_left_01),0,getResources().getDimensionPixelSize(R.dimen.help_cerca_margin_right_01),0);
                            textHelp.setLayoutParams(param01);

                            // The two-argument getDrawable with a theme exists only from Lollipop,
                            // so older devices use the one-argument form.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                            {
                                image.setImageDrawable(getResources().getDrawable(R.drawable.baloon_tp, null));
                            }
                            else
                            {
                                image.setImageDrawable(getResources().getDrawable(R.drawable.baloon_tp));
                            }
                            textHelp.setText(getString(R.string.help_cerca_miei));

                            break;
                        case 2:

                            RelativeLayout.LayoutParams param02 =
                                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            param02.setMargins(getResources().getDimensionPixelSize(R.dimen.help_cerca_margin_left_02),0,getResources().getDimensionPixelSize(R.dimen.help_cerca_margin_right_02),0);
                            textHelp.setLayoutParams(param02);

                            textHelp.setText(getString(R.string.help_cerca_impostazioni));
                            break;
                        case 3:

                            RelativeLayout.LayoutParams param03 =
                                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            param03.setMargins(getResources().getDimensionPixelSize(R.dimen.help_cerca_margin_left_03),0,getResources().getDimensionPixelSize(R.dimen.help_cerca_margin_right_03),0);
                            textHelp.setLayoutParams(param03);

                            textHelp.setText(getString(R.string.help_cerca_menu));
                            break;
                        case 4:

                            // Storing the flag keeps the overlay hidden the next time this screen
                            // is created; taps after this match no case.
                            MyAppSettings sett = new MyAppSettings(getAct().getApplicationContext());
                            sett.setHelp_cerca(true);
                            sett.save();

                            rootv.setVisibility(View.GONE);
                            break;
                    }
                }
            });
        }
        else
        {
            view.findViewById(R.id.helpRoot).setVisibility(View.GONE);
        }

        //endregion

        //region se ripristina da sett i dati salvati, altrimenti vado in posizione
        if ( sett.get_ric_indirizzo().equals("") &&
             sett.get_ric_localita().equals("") &&
             sett.get_ric_nazione().equals("") )
        {
            getAct().richiediSingoloAggiornamentoPosizione();
        }
        else
        {
            editEvIndirizzo.setText(sett.get_ric_indirizzo());
            editEvLocalita.setText(sett.get_ric_localita());
            editEvNazione.setText(sett.get_ric_nazione());

            // The stored index refers to the fixed order built by loadRadiusSpinner, so reordering
            // that list changes what saved searches mean.
            spinnerDistanze.setSelection(sett.get_ric_distanza());
            position = new LatLng( sett.get_ric_lat(), sett.get_ric_long());

            // Splitting an empty string yields one empty element, which the check below skips;
            // "3;7" marks categories 3 and 7.
            String[]  categorieSalvate = sett.get_ric_categorie().split(";");

            if ( categorieSalvate.length > 0)
            {
                for (int i = 0; i < categorieSalvate.length; i++)
                {
                    if ( categorieSalvate[i].equals("")) {continue;}
                    // Integer.decode throws NumberFormatException on a non-numeric piece, which
                    // this loop does not catch.
                    int idCategoria = Integer.decode(categorieSalvate[i]);
                    // Only categories already in categorieConCheck can be marked, so if categories
                    // have not loaded yet no saved choice is applied.
                    for (int y = 0; y < categorieConCheck.size(); y++)
                    {
                        if ( categorieConCheck.get(y).idcat == idCategoria)
                        {
                            categorieConCheck.get(y).isSelected = true;
                            break;
                        }
                    }
                }
            }

        }


        //endregion

        textDataRicerca = (TextView) view.findViewById(R.id.textDataRicerca);
        textDataRicerca.setTypeface(typeface);
        textDataRicerca.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showDialogDate();
            }
        });

        return view;
    }

    /**
     * Opens a date dialog preset to the shown date or to today, and accepts only a date that is
     * not in the past.
     */
    private  void showDialogDate()
    {
        final DataIntero dataIntero = new DataIntero();

        final Dialog dlgDate = new Dialog(getAct(), R.style.CustomDialog);

        dlgDate.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlgDate.setContentView(R.layout.dlg_date);
        dlgDate.setCancelable(true);

        TextView tvHeader = (TextView) dlgDate.findViewById(R.id.textHeader);
        tvHeader.setText(getString(R.string.pointtag_ricerca_dialog_header));
        final DatePicker dp = (DatePicker) dlgDate.findViewById(R.id.datePicker);

        try
        {
            Calendar cal = Calendar.getInstance();

            // The label is shown as dd/MM/yyyy, so its parts are reordered to yyyy-MM-dd for
            // CSUtil.stringToDate.
            if ( textDataRicerca.getText().toString().equals("") == false)
            {
                String[] mom = textDataRicerca.getText().toString().split("/");
                cal.setTime( CSUtil.stringToDate( mom[2] + "-" + mom[1] + "-" + mom[0]));
            }
            // Months from Calendar and DatePicker are zero-based, so these fields hold the same
            // numbering as the picker.
            dataIntero.anno  = cal.get(Calendar.YEAR);
            dataIntero.mese  = cal.get(Calendar.MONTH);
            dataIntero.giorno= cal.get(Calendar.DAY_OF_MONTH);
            dp.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
                new DatePicker.OnDateChangedListener() {
                    @Override public void onDateChanged(DatePicker datePicker, int selY, int selM, int selD)
                    {
                        dataIntero.anno  = selY;
                        dataIntero.mese  = selM;
                        dataIntero.giorno= selD;
                    }
                } );

        }
        catch (Exception e)
        {

        }

        Button button = (Button)dlgDate.findViewById(R.id.buttonConferma);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                // devo controllare che non sia una data passata
                Date oggi = Calendar.getInstance().getTime();
                Calendar c = Calendar.getInstance();
                c.set(dp.getYear(),dp.getMonth(), dp.getDayOfMonth());
                if ( oggi.after(c.getTime()))
                {
                    Toast.makeText(getAct(), getString(R.string.pointtag_ricerca_data_errata), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // The month is shifted by one for display, so picker month index 2 shows as
                    // 03.
                    textDataRicerca.setText(String.format("%02d/%02d/%04d",dp.getDayOfMonth(), (dp.getMonth()+1),dp.getYear()  ));
                    dataRicerca = String.format("%04d-%02d-%02d", dp.getYear(), (dp.getMonth() + 1), dp.getDayOfMonth());
                    dlgDate.dismiss();
                }
            }
        } );

        dlgDate.show();
    }

    /**
     * Without fine or coarse permission it only requests it and returns, so the fields fill only
     * on a later call after the grant.
     */
    private void checkPosition()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            if ( ActivityCompat.checkSelfPermission(getAct(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                 ActivityCompat.checkSelfPermission(getAct(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions (getAct(), new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, csConst.MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
               return;
            }
        }
        else
        {
            if ( ContextCompat.checkSelfPermission(getAct(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                 ContextCompat.checkSelfPermission(getAct(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(getAct(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSION_REQUEST_GPS_LOCATION);
                return;
            }
        }

        LocationManager locManager = (LocationManager)getAct().getSystemService(Context.LOCATION_SERVICE);
        // Called once on the main looper when a GPS fix arrives; it sets `position` and, when a
        // geocoder match exists, overwrites the three text fields.
        LocationListener listener = new LocationListener()
        {
            @Override public void onLocationChanged(Location location)
            {
                if ( location != null)
                {
                    double latitude = location.getLatitude(); // returns latitude
                    double longitude = location.getLongitude(); // returns longitude
                    position = new LatLng(latitude, longitude);
                    Geocoder coder = new Geocoder(getAct(), Locale.getDefault());
                    try
                    {
                        // Asks for at most one address; on IOException `position` is still updated
                        // but the fields keep their previous text.
                        List<Address> address = coder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                        if ( address.size() >= 1)
                        {
                            editEvIndirizzo.setText( address.get(0).getAddressLine(0));
                            editEvLocalita.setText( address.get(0).getLocality());
                            editEvNazione.setText( address.get(0).getCountryName());
                        }
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            @Override public void onStatusChanged(String s,int i,Bundle b)
            {
            }
            @Override public void onProviderEnabled(String s)
            {
            }
            @Override public void onProviderDisabled(String s)
            {
            }
        };

        // The GPS request finishes later, so the last known network location is applied at once;
        // when both exist the fields are filled twice, the GPS result last.
        locManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, listener, Looper.getMainLooper());
        Location location = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if ( location != null)
        {
            double latitude = location.getLatitude(); // returns latitude
            double longitude = location.getLongitude(); // returns longitude
            position = new LatLng(latitude, longitude);
            Geocoder coder = new Geocoder(getAct(), Locale.getDefault());
            try
            {
                List<Address> address = coder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if ( address.size() >= 1)
                {
                    editEvIndirizzo.setText( address.get(0).getAddressLine(0));
                    editEvLocalita.setText( address.get(0).getLocality());
                    editEvNazione.setText( address.get(0).getCountryName());
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }




    }

    /**
     * Builds the checkbox list adapter over categorieConCheck, recycling row views between
     * positions.
     */
    private void defAdapter()
    {
        listAdapter = new BaseAdapter()
        {
            @Override
            public int getCount()
            {
                return categorieConCheck.size();
            }

            @Override
            public CategorieChecked getItem(int i)
            {
                return categorieConCheck.get(i);
            }

            @Override
            public long getItemId(int i)
            {
                // Row ids are positions, matching the indexes stored in each checkbox tag.
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup)
            {
                CategorieChecked cat = categorieConCheck.get(i);

                if (view == null)
                {
                    // The check listener is attached once per inflated row and finds its entry
                    // through the tag, so a recycled row updates whichever category it currently
                    // shows.
                    view = getAct().getLayoutInflater().inflate(R.layout.row_categ_con_check, null);
                    ((CheckBox) view.findViewById(R.id.checkBox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                    {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b)
                        {
                            int ida = (Integer) compoundButton.getTag();
                            categorieConCheck.get(ida).isSelected = b;
                        }
                    });
                }


                ImageView img = (ImageView) view.findViewById(R.id.imageType);
                img.setImageDrawable(CSUtil.drawablePeCategoria(getAct().getApplicationContext(), cat.idcat,true));

                TextView txt = (TextView) view.findViewById(R.id.textNome);
                txt.setText(cat.descri);

                ((CheckBox)view.findViewById(R.id.checkBox)).setTag(i);

                ((CheckBox)view.findViewById(R.id.checkBox)).setChecked(cat.isSelected);

                // The tag is set before setChecked because setChecked can fire the listener; with
                // the old tag it would write this row's state into the previous category.
                return view;
            }
        };
    }

    /**
     * Collects the form into an ApiPointagSearch and starts it; the results are handled outside
     * this method.
     */
    private void ricercaPointag()
    {
        MyAppSettings sett = new MyAppSettings(getAct().getApplicationContext());

        // The radius sent is the `radius` field of the selected entry, for example 5000 for the
        // third entry.
        RadiusSpinnerItem item = (RadiusSpinnerItem) spinnerDistanze.getSelectedItem();

        Answers.getInstance().logContentView(new ContentViewEvent()
               .putContentName("Pointag Ricerca")
               .putContentType("Tracking")
               .putContentId("Ricerca")
               .putCustomAttribute("Località", editEvNazione.getText().toString() + " " + editEvLocalita.getText().toString() +  " " + item.radius));

        ApiPointagSearch api = new ApiPointagSearch();

        for (int ix = 0; ix < categorieConCheck.size(); ix++)
        {
            // When no category is checked a single id 0 is sent, so the request never carries an
            // empty id list.
            if ( categorieConCheck.get(ix).isSelected ) {api.ids.add( categorieConCheck.get(ix).idcat);}
        }
        if ( api.ids.size() == 0) {api.ids.add( 0); }

        // The dd/MM/yyyy label is reordered into year-month-day for the filter; an empty label
        // sends no date filter.
        if ( textDataRicerca.getText().toString().equals("") == false)
        {
            String[] mom = textDataRicerca.getText().toString().split("/");
            api.datafiltro =  mom[2] + "-" + mom[1] + "-" + mom[0];
        }

        api.token  = sett.get_token();
        // The request gets the hosting activity and the fragment's current `position`, which may
        // still be null.
        api.act    = getAct();
        api.radius = item.radius;
        api.posizione = position;
        api.isfromnotif = false;
        api.tiporicerca = csConst.TIPO_RICERCA_POINTAGS;

        api.execute();
    }

    /**
     * Casts the host to MainActivity; the result is null when the fragment is detached, and the
     * cast fails under any other host.
     */
    MainActivity getAct()
    {
        return (MainActivity)getActivity();
    }

    /**
     * isCurrent true marks pPos as the device's own position; in every case pPos becomes the
     * search centre and pAdd, which must not be null, fills the fields.
     */
    public void setCurrentLocation(LatLng pPos, Address pAdd, boolean isCurrent)
    {
        if ( isCurrent) {posizioneCorrente = pPos;}

        position = pPos;
        address  = pAdd;
        fillControls(address);
    }
    private void fillControls(Address pAdd)
    {
        editEvIndirizzo.setText( pAdd.getAddressLine(0));
        editEvLocalita.setText(pAdd.getLocality());
        editEvNazione.setText(pAdd.getCountryName());
    }

    /**
     * Checked for null because it can be called before onCreateView has found the view.
     */
    public void showProgressWaiting()
    {
        if (progressWaiting != null)
        {
            progressWaiting.setVisibility(View.VISIBLE);
        }
    }
    public void hideProgressWaiting()
    {
        if ( progressWaiting != null)
        {
            // INVISIBLE keeps the spinner's space in the layout so the form does not shift.
            progressWaiting.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Opens the map to define the place from the typed address, only when that text geocodes to at
     * least one match.
     */
    View.OnClickListener buttonEventoMap_OnClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            String indirizzo = editEvIndirizzo.getText().toString();
            String localita = editEvLocalita.getText().toString();
            String nazione = editEvNazione.getText().toString();

            // Geocoding runs before the empty check, so it is attempted even when all three fields
            // are blank.
            List<Address> eleindirizzi = CSUtil.decodeAddress(getAct().getApplicationContext(), indirizzo,localita,nazione);

            if ( (indirizzo.equals("") && localita.equals("") && nazione.equals(""))  ||
                    (eleindirizzi.size() == 0) )
            {
                CSUtil.showAlertDialogSimple(getAct(), getString(R.string.dialog_address_error_title),
                                                         getString(R.string.dialog_address_error_message),
                                                         getString(R.string.dialog_address_error_button));
            }
            else
            {
                Intent intent = new Intent(getAct(), MapsDefinitionActivity.class);
                intent.putExtra("ADDTYPE", csConst.MAP_FOR_EVENT);
                intent.putExtra("MAPSOURCE", "MAP");
                intent.putExtra("ADDRESS", indirizzo);
                intent.putExtra("LOCATION", localita);
                intent.putExtra("NATION", nazione);
                intent.putExtra("HIDERADIUS",true);

                // Started through the activity with MAP_FOR_SEARCH, so the map result is delivered
                // to the activity, not to this fragment.
                getAct().startActivityForResult(intent, csConst.MAP_FOR_SEARCH);
            }
        }
    };

    /**
     * Opens the same map screen in "POINT" mode, with no address text, so the user picks a spot
     * directly.
     */
    View.OnClickListener buttonEventoMarker_OnClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            Intent intent = new Intent(getAct(), MapsDefinitionActivity.class);
            intent.putExtra("ADDTYPE", csConst.MAP_FOR_EVENT);
            intent.putExtra("MAPSOURCE", "POINT");
            intent.putExtra("HIDERADIUS",true);

            //lancio
            getAct().startActivityForResult(intent, csConst.MAP_FOR_SEARCH);
        }
    };
    /**
     * Rebuilds the checklist from the activity's categories; clearing first discards any current
     * check states, and only ids 1 and up are listed, so ids 0, 3 and 7 give rows 3 and 7.
     */
    public void updateCategories()
    {
        categorie = getAct().elenco_categorie;

        categorieConCheck.clear();
        for (int i = 0; i < categorie.size(); i++)
        {
            if ( categorie.get(i).idcat >= 1)
            {
                CategorieChecked item = new CategorieChecked();
                item.descri   = categorie.get(i).descri;
                item.idcat    = categorie.get(i).idcat;
                item.country  = categorie.get(i).country;

                categorieConCheck.add(item);
            }
        }

        // The category spinner gets the full list, including any id 0 entry left out of the
        // checklist.
        spinnerCategAdapter    = new SpinnerCategAdapter   (getAct(),R.layout.spinner_categ_row,categorie,  getResources());
        spinnerCat  = (Spinner) view.findViewById(R.id.spinnerCateg);
        spinnerCat.setAdapter(spinnerCategAdapter);

        listAdapter.notifyDataSetChanged();
    }
    /**
     * Puts an entry with id 0 at the head of `categorie`; after updateCategories that is the
     * activity's list, so the insert would land there too.
     */
    private void loadCategoriaScelta()
    {
        Category c = new Category();
        c.idcat    = 0;
        c.descri   = getString(R.string.spinner_row_zero);

        categorie.add(0, c);
    }

    /**
     * Fills the nine radius entries from 500 to 500000 and binds them to the spinner, selecting
     * the first.
     */
    private void loadRadiusSpinner()
    {
        // A view rebuilt from the back stack runs this again on the same fragment.
        distanze.clear();
        // The `radius` values are what the search sends; the `descri` strings are only labels for
        // the spinner.
        RadiusSpinnerItem item = new RadiusSpinnerItem();
        item.radius = 500;              item.descri = getString(R.string.spinner_ragius_500mt);
        distanze.add(item);
        RadiusSpinnerItem item1 = new RadiusSpinnerItem();
        item1.radius = 1000;            item1.descri = getString(R.string.spinner_ragius_1km);
        distanze.add(item1);
        RadiusSpinnerItem item2 = new RadiusSpinnerItem();
        item2.radius = 5000;            item2.descri = getString(R.string.spinner_ragius_5km);
        distanze.add(item2);
        RadiusSpinnerItem item3 = new RadiusSpinnerItem();
        item3.radius = 10000;           item3.descri = getString(R.string.spinner_ragius_10km);
        distanze.add(item3);
        RadiusSpinnerItem item4 = new RadiusSpinnerItem();
        item4.radius = 20000;           item4.descri = getString(R.string.spinner_ragius_20km);
        distanze.add(item4);
        RadiusSpinnerItem item5 = new RadiusSpinnerItem();
        item5.radius = 50000;           item5.descri = getString(R.string.spinner_ragius_50km);
        distanze.add(item5);
        RadiusSpinnerItem item6 = new RadiusSpinnerItem();
        item6.radius = 100000;          item6.descri = getString(R.string.spinner_ragius_100km);
        distanze.add(item6);
        RadiusSpinnerItem item7 = new RadiusSpinnerItem();
        item7.radius = 200000;          item7.descri = getString(R.string.spinner_ragius_200km);
        distanze.add(item7);
        RadiusSpinnerItem item8 = new RadiusSpinnerItem();
        item8.radius = 500000;          item8.descri = getString(R.string.spinner_ragius_500km);
        distanze.add(item8);

        spinnerDistanzeAdapter = new SpinnerDistanzeAdapter(getAct(),R.layout.spinner_distanze_row,distanze,getResources());

        spinnerDistanze  =  (Spinner) view.findViewById(R.id.spinnerRadius);

        spinnerDistanzeAdapter.setData(distanze);

        spinnerDistanze.setAdapter(spinnerDistanzeAdapter);
        // Passing true animates the change; the restore step in onCreateView may override this
        // selection right after.
        spinnerDistanze.setSelection(0,true);
    }

    public void setLocation(double pLat, double pLng, int pRadius, Address pAddress)
    {
        position = new LatLng(pLat,pLng);
        address  = pAddress;

        editEvIndirizzo.setText(pAddress.getAddressLine(0));
        editEvLocalita.setText (pAddress.getAddressLine(1));
        editEvNazione.setText  (pAddress.getAddressLine(2));
    }

    /**
     * A true result with points opens the results map; a true result with no points shows a toast.
     */
    public void returnFromPointagGet(PointagListResult pRisposta)
    {
        if ( pRisposta.result == true)
        {
            //region result true (risposta corretta)
            if ( pRisposta.elenco.size() > 0)
            {
                Intent intent = new Intent(getAct(), PerDemoMapsActivity.class);

                Gson gson = new Gson();
                PassaPointagFound passa = new PassaPointagFound();
                // Points are wrapped in PassaPointagFound and sent as JSON, since the intent
                // carries them as one string.
                passa.points = pRisposta.elenco;
                String punti = gson.toJson(passa);
                intent.putExtra("PUNTI",punti);
                // An empty string stands for no position, because `position` may still be null
                // here.
                intent.putExtra("POSIZIONEATTUALE",
                                        position == null ? "" : gson.toJson(position));

                getAct().startActivityForResult(intent, csConst.MAP_FOR_SEARCH);

            }
            else
            {
                // Posted with runOnUiThread so the toast is shown on the main thread whichever
                // thread calls this method.
                getAct().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText( getAct().getApplicationContext(), getString(R.string.pointag_ricerca_nessuno_trovato), Toast.LENGTH_LONG).show();
                    }
                });
            }
            //endregion
        }
    }
}
