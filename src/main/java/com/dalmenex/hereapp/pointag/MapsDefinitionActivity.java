/*
 * Lets the user pick a point and radius on a map and returns them to the caller as an activity
 * result. The start point comes either from the device position (MAPSOURCE "POINT", through
 * network location updates and, once the map is ready, the fused last location) or from geocoding
 * address extras; a long press replaces it. Every position goes through setMarker, which stores it
 * in lastpos, moves the camera and redraws the radius circle, and does nothing before onMapReady
 * sets mMap. The radius spinner and the radius seekbar both redraw the circle, but OK returns the
 * spinner's radius. onDestroy stops location updates and disconnects the client.
 */
package com.dalmenex.hereapp.pointag;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dalmenex.hereapp.R;
import com.dalmenex.hereapp.utils.CSUtil;
import com.dalmenex.hereapp.utils.csConst;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MapsDefinitionActivity extends FragmentActivity  implements  OnMapReadyCallback,
                                                                    GoogleMap.OnMapClickListener,
                                                                    GoogleMap.OnMapLongClickListener,
                                                                    GoogleApiClient.ConnectionCallbacks,
                                                                    GoogleApiClient.OnConnectionFailedListener
{

    /**
     * Null until onMapReady; setMarker, drawCircle and the zoom seekbar all check it, so nothing
     * is drawn before the map exists.
     */
    private GoogleMap mMap;
    Spinner spinnerRadius;
    LocationManager locationManager;
    GoogleApiClient mGoogleApiClient;
    LocationListener locationListener;
    Marker marker;
    MarkerOptions markerOptions;
    Circle circle;
    CircleOptions circleOptions;
    /**
     * Position of the current marker, set only by setMarker; while null, OK shows a toast instead
     * of returning, and circle and zoom changes are ignored.
     */
    LatLng lastpos;
    SeekBar seekbarRadius, seekbarZoom;
    Button buttonCancel, buttonOk;
    String tipoRicerca;                     //Indica se arriva dalla geo localizzazione o da indirizzo
    /**
     * Any value other than MAP_FOR_EVENT, including a missing ADDTYPE extra being replaced by it,
     * decides event versus notification for header, radius list and seekbar scale.
     */
    int tipoMappa;                          //tipo mappa (MAP_FOR_EVENT evento, altrimenti notifica)
    int maxSeekBarValue;                    //max value SeekBar

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps_definition);
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives asynchronously in onMapReady, after the rest of onCreate has wired the
        // views that onMapReady then updates.
        mapFragment.getMapAsync(this);
        //prende il tipo di mappa da visualizzare
        tipoMappa=getIntent().getIntExtra("ADDTYPE",csConst.MAP_FOR_EVENT);
        tipoRicerca=getIntent().getStringExtra("MAPSOURCE");                    //POINT o ADDRESS
        // INVISIBLE rather than GONE, so the radius controls keep their space in the layout while
        // hidden.
        if (getIntent().getBooleanExtra("HIDERADIUS",false)){
            findViewById(R.id.zoneRadius).setVisibility(View.INVISIBLE);
        }
        TextView th=(TextView) findViewById(R.id.textHeader);               //Titolo pagina
        th.setText(  tipoMappa==csConst.MAP_FOR_EVENT  ?
                     getString(R.string.map_definitions_header_evento)     :
                     getString(R.string.map_definitions_header_notifica));
        //SPINNER Radius
        spinnerRadius=(Spinner) findViewById(R.id.spinnerRadius);
        // The list shown depends on tipoMappa, and getRadiusFromItem and getItemFromRadius read
        // the same mode, so spinner positions and radii stay matched.
        String [] radiusArray=getResources().getStringArray(tipoMappa==csConst.MAP_FOR_EVENT ?
                                                            R.array.radius_evento                  :
                                                            R.array.radius_notifiche);
        ArrayList<String> itemsRadius = new ArrayList<String>(Arrays.asList(radiusArray));
        ArrayAdapter<String> rad_adp = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, itemsRadius);
        rad_adp.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spinnerRadius.setAdapter(rad_adp);
        // The listener attached next may be called for this selection, but drawCircle ignores it
        // until both the map and a position exist.
        spinnerRadius.setSelection(0);
        spinnerRadius.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The radius comes from the selected item through CSUtil, not from the seekbar, so
                // the seekbar thumb is not moved to match.
                drawCircle(getRadiusFromItem(i));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        //seekbarRadius
        seekbarRadius=(SeekBar)findViewById(R.id.mapSeekBar);
        seekbarZoom=(SeekBar)findViewById(R.id.seekBarZoom);
        // The maximum progress sets the largest radius: with the formula in onProgressChanged, max
        // M gives M*100+100 meters for events and M*1000+100 for notifications.
        if (tipoMappa==csConst.MAP_FOR_EVENT)  { seekbarRadius.setMax(csConst.MAX_RADIUS_EVENT);  }        //EVENTO
        else                 { seekbarRadius.setMax(csConst.MAX_RADIUS_NOTIFICATION); }        //NOTIFICA
        seekbarRadius.setThumbOffset(0);
        seekbarRadius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is converted to meters with steps of 100 m (event) or 1000 m
                // (notification) above a 100 m floor; for example progress 5 gives 600 m for an
                // event and 5100 m for a notification.
                int nz=tipoMappa==csConst.MAP_FOR_EVENT ? 100 : 1000;
                int value=progress*nz+100; //raggio in metri
                drawCircle(value);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        //seekbarZoom
        seekbarZoom.setMax(160);   //Zoom da 2 a 18
        seekbarZoom.setProgress(120);
        seekbarZoom.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                //nessuna posizione ancora selezionata
                if (mMap==null || lastpos==null) return;
                // The division is done on ints before conversion to float, so zoom changes only in
                // whole levels: progress 125 and 129 both give 14.
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(lastpos, (progress+20)/10));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        //Button BACK
        buttonCancel=(Button) findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish(); //Chiude l'activity e ritorna alla pagina chiamante Pointag Definition
            }
        });
        //Button OK
        buttonOk=(Button) findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReturnToPointTag();
            }
        });
        //Permessi se utente non li ha Accordati tornano a PointTag per richiederli
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            // Permission is accepted when at least one of fine or coarse location is granted; only
            // when both are missing is it requested.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED ) {
                ActivityCompat.requestPermissions( this, new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION }, csConst.MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION );
                // The activity closes right after asking, so the caller has to open it again once
                // permission is granted; the return also keeps location updates from being
                // requested without permission.
                finish();
                return;
            }
        }
        else if (ContextCompat.checkSelfPermission( this,android.Manifest.permission.ACCESS_FINE_LOCATION )        != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission( this,android.Manifest.permission.ACCESS_COARSE_LOCATION )        != PackageManager.PERMISSION_GRANTED ) {
            ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION }, PointagRicercaFragment.MY_PERMISSION_REQUEST_GPS_LOCATION);
            finish();
            return;
        }
        //Riceve la posizione dall'activity
        if (tipoRicerca.equals("POINT") ) {
            // Network-provider updates are requested with no minimum time or distance, so every
            // fix moves the marker, until a long press removes this listener or the activity is
            // destroyed.
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // Fixes that arrive before the map is ready are dropped by setMarker, not queued; a
            // later fix or the fused last location from onConnected places the first marker.
            locationListener = new LocationListener() {
                public void onLocationChanged(Location location) {
                    Log.i("DEBUGHEREAPP", "onLocationChanged");
                    makeUseOfNewLocation(location);
                }
                public void onStatusChanged(String provider, int status, Bundle extras) { }
                public void onProviderEnabled(String provider) { }
                public void onProviderDisabled(String provider) { }
            };
            //richiesta updates
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
            //update last location
            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, null);
        }
    }

    //Restitusce il raggio dato dalla posizione dell'item
    int getRadiusFromItem(int pPos) { return (tipoMappa==csConst.MAP_FOR_EVENT ?
            CSUtil.getEventRadiusFromItemNumber(getApplicationContext(), pPos)   :
            CSUtil.getNotificheRadiusFromItemNumber(getApplicationContext(), pPos)); }

    //Restitusce la posizione dell'item  dato dal raggio piu vicino
    int getItemFromRadius(int pRadius) { return (tipoMappa==csConst.MAP_FOR_EVENT ?
            CSUtil.getEventItemNumberFromRadius(getApplicationContext(), pRadius)   :
            CSUtil.getNotificheItemNumberFromRadius(getApplicationContext(), pRadius)); }

    //disegna un cerchio al punto dato con un determinato raggio
    private void drawCircle( int pValue ){
        // Without a map or a position there is nothing to center on, so radius changes made
        // earlier are lost until the next setMarker, which redraws from the seekbar.
        if (mMap!=null && lastpos!=null) {

            // Removing the old circle first keeps at most one circle on the map.
            if (circle!=null) {
                circle.remove();
            }
            circle=mMap.addCircle(new CircleOptions()
                    .center(lastpos)                                /* dallo stesso centro del maker*/
                    .radius(pValue)                                 /* raggio in metri     */
                    .strokeColor(ContextCompat.getColor(this, R.color.map_stroke_circle))         /* colore del bordo    */
                    .fillColor(ContextCompat.getColor(this, R.color.map_fill_circle)));            /* colore interno      */
        }
    }

    //mette un marker alla posizione ricevuta
    private void makeUseOfNewLocation(Location pLoc){
        LatLng position = new LatLng(pLoc.getLatitude(),pLoc.getLongitude());
        setMarker(position);
    }

    //mette un marker nella mappa
    private void setMarker(LatLng point) {
        // The position is stored only when the map exists, so lastpos never points to a location
        // without a marker.
        if (mMap!=null) {
            lastpos = point;
            // The old marker is removed so that only the latest position is shown.
            if (marker!=null) marker.remove();
            markerOptions = new MarkerOptions().position(lastpos).title(getResources().getString(R.string.map_definitions_your_position));
            marker = mMap.addMarker(markerOptions);
            // The camera uses the zoom seekbar's current level, computed the same way as in its
            // listener.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(lastpos, (seekbarZoom.getProgress() + 20) / 10));
            //disegna cerchio
            int s=seekbarRadius.getProgress();
            // The circle is drawn from the seekbar progress, with the same 100 m or 1000 m step
            // and 100 m floor as in its listener, not from the spinner item.
            int nz=tipoMappa==csConst.MAP_FOR_EVENT ? 100 : 1000;
            int value=s*nz+100;
            drawCircle(value);
        }
    }

    //Torna al chiamante (PointTag)
    void ReturnToPointTag(){
        // OK does nothing but show a toast until a marker has been placed.
        if (lastpos!=null){
             //recupera i dati (lat,lng,Radius) dati
            Intent returnIntent = new Intent();
            // RETEVTYPE carries a radius in the units CSUtil returns for the selected spinner
            // item; the seekbar radius drawn on the map is not returned.
            returnIntent.putExtra("RETEVTYPE", tipoMappa==csConst.MAP_FOR_EVENT ? CSUtil.getEventRadiusFromItemNumber(getApplicationContext(),spinnerRadius.getSelectedItemPosition())
                                                              : CSUtil.getNotificheRadiusFromItemNumber(getApplicationContext(),spinnerRadius.getSelectedItemPosition()));
            returnIntent.putExtra("LAT", lastpos.latitude);
            returnIntent.putExtra("LNG", lastpos.longitude);
            setResult(RESULT_OK, returnIntent);
            finish();
        }
        else{
            Toast.makeText(this,getString(R.string.pt_mappa_def_no_selection),Toast.LENGTH_LONG).show();
        }
    }

    //Sono nella mappa inizio caricamento dati
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is kept before anything else, because setMarker and drawCircle do nothing while
        // mMap is null.
        mMap = googleMap;
        mMap.setOnMapClickListener(this);
        mMap.setOnMapLongClickListener(this);
        //aggiorna le view con dati ricevuti
        int itempos=getItemFromRadius(getIntent().getIntExtra("RADIUS",100)); //recupera l'item dato dal radius
        spinnerRadius.setSelection(itempos);                        //aggiorna la spinner
        // This reverses the seekbar formula: RADIUS 2100 for a notification gives (2100-100)/1000
        // = 2, and with the default 100 it gives 0. Integer division drops remainders, so 650 for
        // an event gives 5, that is 600 m.
        seekbarRadius.setProgress((getIntent().getIntExtra("RADIUS",100)-100)/(tipoMappa==csConst.MAP_FOR_EVENT ? 100 : 1000)); //aggiorna la seekbar
        //Mette un punto nella mappa
        if (tipoRicerca.equals("POINT")){
            // The null check ensures only one client is built and connected, even if onMapReady
            // runs again.
            if (mGoogleApiClient == null) {
                mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
                mGoogleApiClient.connect();
            }
        }
        else{
            String indirizzo=getIntent().getStringExtra("ADDRESS");
            String localita=getIntent().getStringExtra("LOCATION");
            String nazione=getIntent().getStringExtra("NATION");
            List<Address> address;
            address = CSUtil.decodeAddress(getApplicationContext(),indirizzo,localita,nazione);
            // A marker is placed only when the address decodes to exactly one result; zero or
            // several matches leave the map empty, so OK shows the no-selection toast.
            if (address.size()==1) {
                LatLng position = new LatLng(address.get(0).getLatitude(), address.get(0).getLongitude());
                setMarker(position);
            }
        }
    }

    //gestisce Click map
    @Override
    public void onMapClick(LatLng point) {                      }
    //gestisce Long Click map
    @Override
    public void onMapLongClick(LatLng point) {
        // The point picked by hand stays: the device's position no longer moves it.
        if (locationManager != null) locationManager.removeUpdates(locationListener);
        setMarker(point);
    }

    //Su connessione riusciata
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Same permission rule as onCreate, but here the activity stays open; without permission
        // no position is taken from the fused provider.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, csConst.MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            }
        }
        else if (ContextCompat.checkSelfPermission(this,android.Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED &&
                 ContextCompat.checkSelfPermission(this,android.Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions( this,new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION }, PointagRicercaFragment.MY_PERMISSION_REQUEST_GPS_LOCATION );
        }
        else {
            // The last known fused location may be null, for example when no fix has been made
            // yet; then only the network updates requested in onCreate can place the marker.
            Location mLastLocation= LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (mLastLocation != null) {
                LatLng position = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
                setMarker(position);
            }
        }
    }
    @Override
    public void onConnectionSuspended(int cause) {    }
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {  }

    @Override
    protected void onDestroy() {
        // Both location sources are stopped here, so neither one calls setMarker after the
        // activity is gone.
        if (locationManager != null) locationManager.removeUpdates(locationListener);
        if (mGoogleApiClient != null) mGoogleApiClient.disconnect();
        super.onDestroy();
    }
}
