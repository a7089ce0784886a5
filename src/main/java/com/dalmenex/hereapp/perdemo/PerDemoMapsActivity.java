/*
 * Shows events passed in the launching intent as map markers and as a list that the logo icon
 * toggles over the map. onCreate finds the views, builds the adapter and handlers, and asks for
 * the map; onMapReady later parses the intent's JSON, replaces points and adds one marker per
 * point, each tagged with its Pointag, so list taps and marker taps reach the same objects. A
 * marker tap opens a DialogPointagDetail kept in dialogDetail, and the public return methods
 * update it only while it is open. Two more methods share an event to Facebook and Google+.
 */
package com.dalmenex.hereapp.perdemo;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.plus.PlusShare;
import com.google.gson.Gson;
import com.dalmenex.hereapp.R;
import com.dalmenex.hereapp.apimodels.LoginData;
import com.dalmenex.hereapp.apimodels.PassaPointagFound;
import com.dalmenex.hereapp.apimodels.ValutazionePointagResult;
import com.dalmenex.hereapp.custom.DialogPointagDetail;
import com.dalmenex.hereapp.models.Pointag;
import com.dalmenex.hereapp.utils.CSUtil;
import com.dalmenex.hereapp.utils.MyAppSettings;
import com.dalmenex.hereapp.viewers.ImagePreviewActivity;
import com.dalmenex.hereapp.viewers.PdfViewersActivity;

import java.util.ArrayList;

public class PerDemoMapsActivity extends FragmentActivity implements OnMapReadyCallback {

    /**
     * Assigned in onMapReady just before points is filled, so the list rows and markers whose
     * handlers use it exist only once it is set.
     */
    private GoogleMap mMap;
    /**
     * Starts empty and is replaced in onMapReady; the adapter, the row click handler and the
     * marker tags all refer to the same Pointag objects.
     */
    ArrayList<Pointag> points = new ArrayList<>();
    /**
     * One marker per point, in the order of points; searched by pointagId when a list row is
     * tapped.
     */
    ArrayList<Marker> markers= new ArrayList<>();
    ListView listPoints;
    ImageView imageList;
    ImageView imageCerca;
    /**
     * Stays null unless the POSIZIONEATTUALE extra is non-empty; while null, the detail dialog
     * opens without documents.
     */
    LatLng posizioneCorrente;
    /**
     * This activity, kept for the anonymous listeners and runnables below.
     */
    PerDemoMapsActivity thisactivity;
    BaseAdapter adapterPoints;
    /**
     * The open detail dialog, or null once dismissed; each marker tap replaces it with a new one.
     */
    DialogPointagDetail dialogDetail;
    /**
     * Counts taps on the help overlay: the first moves the hint and changes its text, the second
     * saves the seen flag and hides the overlay.
     */
    int help_current=0;

    /**
     * Read once here; only its UserType is passed on, to each detail dialog.
     */
    LoginData loginData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_per_demo_maps);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives later in onMapReady, after the views and adapter below are set up.
        mapFragment.getMapAsync(this);

        thisactivity=this;
        imageList= (ImageView) findViewById(R.id.image_logo);
        imageCerca= (ImageView) findViewById(R.id.image_ricerca);
        listPoints=(ListView) findViewById(R.id.list_pt);

        // Both use listPoints found above; the adapter must exist before onMapReady calls
        // notifyDataSetChanged on it.
        defineAdapter();
        defineBehavior();

        MyAppSettings sett=new MyAppSettings(getApplicationContext());
        loginData=sett.get_loginData();

        // The overlay shows each time this screen is created until isHelp_mappa is saved as true,
        // which the second tap does.
        if (!sett.isHelp_mappa()) {
            final RelativeLayout rootv=(RelativeLayout) findViewById(R.id.helpRoot);

            rootv.setVisibility(View.VISIBLE);
            findViewById(R.id.helpRoot).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TextView textHelp=(TextView) view.findViewById(R.id.textHelp);
                    // Incremented before the switch, so the first tap hits case 1; taps past 2
                    // match no case.
                    help_current++;
                    switch (help_current) {
                        case 1:
                            // Fresh WRAP_CONTENT params carry no layout rules, only left, top and
                            // right margins from dimension resources, so the hint's earlier
                            // placement is dropped.
                            RelativeLayout.LayoutParams param=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            param.setMargins(getResources().getDimensionPixelSize(R.dimen.help_mappa_margin_left_01), getResources().getDimensionPixelSize(R.dimen.help_mappa_margin_top_01),
                                    getResources().getDimensionPixelSize(R.dimen.help_mappa_margin_right_01), 0);
                            textHelp.setLayoutParams(param);
                            textHelp.setText(getString(R.string.help_mappa_elenco));
                            break;
                        case 2:
                            // The flag is saved, not only set, so it holds on later launches.
                            MyAppSettings sett=new MyAppSettings(getApplicationContext());
                            sett.setHelp_mappa(true);
                            sett.save();

                            rootv.setVisibility(View.GONE);
                            break;
                }
                }
            });
        } else {
            findViewById(R.id.helpRoot).setVisibility(View.GONE);
        }
    }

    private void defineBehavior() {
        imageList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // INVISIBLE rather than GONE, so the list keeps its place in the layout while
                // hidden.
                if (listPoints.getVisibility()==View.VISIBLE) {
                    listPoints.setVisibility(View.INVISIBLE);
                } else {
                    listPoints.setVisibility(View.VISIBLE);
                }
            }
        });

        imageCerca.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The search icon only closes this screen.
                finish();
            }
        });

        listPoints.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Row position i indexes points directly, as getItem does.
                Pointag pt=points.get(i);
                LatLng ptPos=new LatLng(pt.eveLat, pt.eveLon);
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(ptPos, 15));
                listPoints.setVisibility(View.INVISIBLE);
                // Matches markers by pointagId, not by object, and opens each match's info window;
                // with duplicate ids the last match's window stays, as the map shows one at a
                // time.
                for (int numero=0; numero<markers.size(); numero++) {
                    Pointag pmar = (Pointag) markers.get(numero).getTag();
                    if (pmar.pointagId==pt.pointagId) {
                        markers.get(numero).showInfoWindow();
                    }
                }
            }
        });
    }

    private void defineAdapter() {
        // Rows read the points field at call time, so after onMapReady swaps the list,
        // notifyDataSetChanged is enough to show the new one.
        adapterPoints=new BaseAdapter() {
            @Override
            public int getCount() {
                return points.size();
            }

            @Override
            public Pointag getItem(int i) {
                return points.get(i);
            }

            @Override
            public long getItemId(int i) {
                // Item ids are plain positions, so they change when the list does.
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {


                // Each call inflates a new row and fills a new holder; the view passed in is not
                // reused.
                view=getLayoutInflater().inflate(R.layout.row_pointagfound, null);
                HolderPointagFound holder=new HolderPointagFound();
                holder.textNome=(TextView) view.findViewById(R.id.textNome);
                holder.textNome.setTypeface(CSUtil.getTypefaceFiraSansMedium(getApplicationContext()));
                holder.textDescri=(TextView) view.findViewById(R.id.textDescri);
                holder.textDescri.setTypeface(CSUtil.getTypefaceFiraSansRegular(getApplicationContext()));
                holder.image=(ImageView) view.findViewById(R.id.imageCat);

                Pointag pt=getItem(i);

                holder.textNome.setText(pt.eveNome);
                holder.textDescri.setText(pt.eveDettagli);

                // The row icon depends on both the category id and the paid flag.
                holder.image.setImageDrawable(CSUtil.drawablePeCategoria(getApplicationContext(), pt.idCategoria, pt.paid));
                return view;
            }
        };
        listPoints.setAdapter(adapterPoints);
    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // Zooms to 16 on the tapped point and opens its detail dialog; returning false keeps the
        // map's default marker handling, such as the info window.
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                if (marker != null) {
                    Pointag pf = (Pointag) marker.getTag();
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(pf.eveLat, pf.eveLon), 16));
                    showPopupPointagfound(pf);
                }
                return false;
            }
        });


        Gson gson=new Gson();
        PassaPointagFound passa=new PassaPointagFound();

        // Both extras must be present, since equals is called on them; an empty string means no
        // data.
        String punti = getIntent().getStringExtra("PUNTI");
        String poscorr = getIntent().getStringExtra("POSIZIONEATTUALE");

        if (!poscorr.equals("")) {
            // Gson fills LatLng by its field names, e.g. {"latitude":45.0,"longitude":9.0} gives
            // the position 45.0, 9.0.
            posizioneCorrente=gson.fromJson(poscorr, LatLng.class);
        }
        if (!punti.equals("")) {
            // passa.getClass() is PassaPointagFound, so Gson builds that type with its points
            // list.
            passa = gson.fromJson(punti, passa.getClass());
            // Replaces the list built at construction; the adapter and the item click handler read
            // this new list, and the list view is told of it.
            points=passa.points;
            adapterPoints.notifyDataSetChanged();
        }

        // Add a marker for each point and move the camera to the first one
        if (points.size()>0) {
            for (int i=0; i<points.size(); i++) {
                Pointag pf=points.get(i);
                LatLng lastpos = new LatLng(pf.eveLat, pf.eveLon);
                MarkerOptions markerOptions=new MarkerOptions()
                        .position(lastpos)
                        .title(pf.eveNome)
                        .icon(CSUtil.bitmapDescriptorPeCategoria(pf.idCategoria));
                Marker marker=mMap.addMarker(markerOptions);
                // The tag is the same Pointag as in points; the marker and list handlers read it
                // back by casting.
                marker.setTag(points.get(i));
                markers.add(marker);

                if (i == 0) {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(lastpos, 15));
                }
            }
        }
    }

    /**
     * Documents are allowed only with a known current position and a straight-line distance in
     * metres below eveRadius. With the default radius 100.0, a user 80 m away gets showDoc true,
     * and one at exactly 100 m gets false.
     */
    private void showPopupPointagfound(final Pointag pf) {
        boolean showDoc=false;
        if (posizioneCorrente!=null) {
            Location locpos = new Location("posizione");
            locpos.setLatitude(posizioneCorrente.latitude);
            locpos.setLongitude(posizioneCorrente.longitude);
            Location loceve = new Location("evento");
            loceve.setLatitude(pf.eveLat);
            loceve.setLongitude(pf.eveLon);
            float distance = Math.abs(locpos.distanceTo(loceve));
            if (distance < pf.eveRadius) {
                showDoc = true;
            }

        }

        // showDoc is fixed at construction, so moving closer while the dialog is open changes
        // nothing until the marker is tapped again.
        dialogDetail=new DialogPointagDetail(this, R.style.CustomDialog, showDoc);
        dialogDetail.setUserType(loginData.UserType);
        dialogDetail.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Clearing the field makes later rating and download callbacks skip the closed
                // dialog.
                dialogDetail=null;
            }
        });

        dialogDetail.setPointag(pf);
        // No window background and zero margins, so only the dialog's own layout is drawn.
        dialogDetail.getWindow().setBackgroundDrawable(null);
        WindowManager.LayoutParams params = dialogDetail.getWindow().getAttributes();
        params.horizontalMargin=0;
        params.verticalMargin=0;
        dialogDetail.getWindow().setAttributes(params);
        dialogDetail.show();

   }

    private void setValuation(double iValue) {
    }


    /**
     * Acts only while a detail dialog is open and the result flag is true; otherwise the returned
     * rating is dropped.
     */
    public void returnApiFromValutaPointag(ValutazionePointagResult risposta) {
        if (dialogDetail!=null) {

            if (risposta.result) {
                dialogDetail.setNewValue(risposta.valutazione);
            }
        }
    }

    /**
     * Hides the dialog's wait indicator, then takes one of three paths: a detail logo goes to the
     * dialog, a preview opens a viewer chosen by file type, and a plain download only shows a
     * toast naming pNuovoNome.
     */
    public void returnFromDownloadFile(String pNome, String pNuovoNome, boolean isDetailLogo, boolean isForDownload) {
        if (dialogDetail!=null) {
            dialogDetail.hideWait();
        }

        String tipo;
        // The type comes from the extension of pNuovoNome; a code other than MOV, IMG, MP3 or PDF
        // opens nothing.
        tipo=CSUtil.getFileType(CSUtil.getFileExtension(pNuovoNome));

        if (isDetailLogo) {
            if (dialogDetail!=null) {
                // Logo results never reach the viewer paths, even when no dialog is open.
                dialogDetail.setLogo(pNuovoNome);
            }
        } else {
                if (!isForDownload) {
                switch (tipo) {
                    // MOV, IMG and MP3 all open ImagePreviewActivity with the file name under
                    // PREVNMF.
                    case "MOV":
                        Intent intent = new Intent();
                        intent.setClass(this.getApplicationContext(), ImagePreviewActivity.class);
                        intent.putExtra("PREVNMF", pNuovoNome);
                        this.startActivity(intent);
                        break;
                    case "IMG":
                        Intent intent1 = new Intent();
                        intent1.setClass(this.getApplicationContext(), ImagePreviewActivity.class);
                        intent1.putExtra("PREVNMF", pNuovoNome);
                        this.startActivity(intent1);
                        break;
                    case "MP3":
                        Intent intent2 = new Intent();
                        intent2.setClass(this.getApplicationContext(), ImagePreviewActivity.class);
                        intent2.putExtra("PREVNMF", pNuovoNome);
                        this.startActivity(intent2);
                        break;
                    case "PDF":
                        // The PDF viewer gets the file name twice, under its own PDFFILENAME extra
                        // key and under PREVNMF.
                        Intent intent3 = new Intent(getApplication(), PdfViewersActivity.class);
                        intent3.putExtra("net.sf.andpdf.extra.PDFFILENAME", pNuovoNome);
                        intent3.putExtra("PREVNMF", pNuovoNome);
                        startActivity(intent3);
                        break;
                }

            } else {
                Toast.makeText(this, getString(R.string.scaricato_file1) + " " + pNuovoNome + " " + getString(R.string.scaricato_file2), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Posts a link share through the Facebook ShareApi. The title is eveNome; the description
     * joins a localised lead with the hashtag, then on new lines the details and a date label, the
     * date formatted by CSUtil.stringToDateStringIta, a time label and oraInizio.
     */
    public void publishStory(final Pointag pPointag) {

        ShareLinkContent content = new ShareLinkContent.Builder().
                setContentUrl(Uri.parse("http://www.shareapp.example")).
                setContentTitle(pPointag.eveNome).
                setImageUrl(Uri.parse("http://www.shareapp.example/logosharefb.png")).
                setContentDescription(getString(R.string.share_su_apphere_trovi)+pPointag.hashtag+"\n"+pPointag.eveDettagli+"\n"+
                                        getString(R.string.share_in_data)+" "+ CSUtil.stringToDateStringIta(pPointag.dataEvento)+" "+
                                        getString(R.string.share_alle)+" "+pPointag.oraInizio).build();

        if (content !=null ) {

            ShareApi.share(content, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    // Toasts go through runOnUiThread, so they run on the UI thread whichever
                    // thread delivers the callback.
                    thisactivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(thisactivity, getResources().getString(R.string.facebook_msg_pubblicato_ok), Toast.LENGTH_SHORT).show();
                        }
                    });

                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onError(final FacebookException error) {
                    thisactivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The error message is logged and also appended to the failure toast.
                            Log.i("DEBUGHEREAPP", error.getMessage());
                            Toast.makeText(thisactivity, getResources().getString(R.string.facebook_msg_pubblicato_error)+"\n"+error.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });


        }
    }

    /**
     * Opens a Google+ share with the same text as the Facebook share, the app's share image as a
     * stream and the same content link, started for result with request code 0.
     */
    public void publishStoryOnGoogle(Pointag pPointag) {

        // The shared image is a raw resource of this app; its MIME type comes from the content
        // resolver, which knows none for a resource URI, and then the plain-text type stays.
        Uri selectedImage = Uri.parse("android.resource://com.dalmenex.hereapp/raw/logosharefb");

        ContentResolver cr = getContentResolver();
        String mime = cr.getType(selectedImage);

        Intent shareIntent = new PlusShare.Builder(thisactivity)
                .setType("text/plain")
                .addStream(selectedImage)
                .setType(mime != null ? mime : "text/plain")
                .setText(getString(R.string.share_su_apphere_trovi)+pPointag.hashtag+"\n"+pPointag.eveDettagli+"\n"+
                        getString(R.string.share_in_data)+" "+ CSUtil.stringToDateStringIta(pPointag.dataEvento)+" "+
                        getString(R.string.share_alle)+" "+pPointag.oraInizio)
                .setContentUrl(Uri.parse("http://www.shareapp.example"))
                .getIntent();

        thisactivity.startActivityForResult(shareIntent, 0);
    }

}
