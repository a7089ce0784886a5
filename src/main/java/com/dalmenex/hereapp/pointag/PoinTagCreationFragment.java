/*
 * Runs the screen where a user creates or edits a pointag: an event with a place, a notification
 * place, two radii, dates, times, a category, an image and attached documents, together with its
 * price. The pointag object is shared with MainActivity through currentMioPointag. The fragment
 * fills its controls from that object when the view is created, and each user action writes back
 * into the same object. Map picking, file choosing, downloads, saving and payment go through the
 * activity or async API classes, and the public methods here take their results and update state.
 * calcolaCosto recomputes the price after every change that affects it. The save button geocodes
 * both places, then hands the pointag and its document list to ApiPointagSalva.
 */
package com.dalmenex.hereapp.pointag;

import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Address;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.google.android.gms.maps.model.LatLng;
import com.dalmenex.hereapp.MainActivity;
import com.dalmenex.hereapp.R;
import com.dalmenex.hereapp.api.ApiPointagDownloadFile;
import com.dalmenex.hereapp.api.ApiPointagSalva;
import com.dalmenex.hereapp.apimodels.PointagResult;
import com.dalmenex.hereapp.apimodels.PriceListResult;
import com.dalmenex.hereapp.apimodels.UploadFileResult;
import com.dalmenex.hereapp.custom.DialogDocDescri;
import com.dalmenex.hereapp.custom.SpinnerCategAdapter;
import com.dalmenex.hereapp.models.Category;
import com.dalmenex.hereapp.models.DataIntero;
import com.dalmenex.hereapp.models.Pointag;
import com.dalmenex.hereapp.models.PointagDoc;
import com.dalmenex.hereapp.strypepay.StrypePayActivity;
import com.dalmenex.hereapp.utils.CSUtil;
import com.dalmenex.hereapp.utils.MyAppSettings;
import com.dalmenex.hereapp.utils.csConst;
import com.dalmenex.hereapp.viewers.ImagePreviewActivity;
import com.dalmenex.hereapp.viewers.PdfViewersActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PoinTagCreationFragment extends Fragment {

    /**
     * Loaded in onCreateView before any control is bound: the medium face goes on inputs and
     * buttons, the regular face on labels and radius texts.
     */
    Typeface typeface, typefaceLabel;
    View view;

    EditText editEvNome, editDettagli, editEvIndirizzo, editEvLocalita, editEvNazione, editNotIndirizzo, editNotLocalita, editNotNazione, editHashtag;
    Spinner spinnerCat;
    ImageButton buttonAddFile, buttonAddImage, buttonEventoMap, buttonEventoMarker, buttonNotificaMap, buttonNotificaMarker, buttonNotificaCopy;
    TextView textEvData, textDataNotifica, textEvOraInizio, textEvOraFine, textNrFiles, textWaiting;
    Button buttonSalva;
    TextView labelCosto, labelEvento, labelDataEvento, labelNotifica, labelInizioNotifica, labelImmagineEvento, textEvRadius, textNotRadius;
    TextView labelAddImage;
    ImageView imageHelpPrezzo;
    NumberPicker numberPicker2;

    View zoneWaiting;
    ProgressBar progressWaiting;

    BaseAdapter adapterFiles;
    ListView listFiles;
    /**
     * The event image. When an existing pointag is edited it is replaced by pointag.fileImmagine,
     * and it is written back into the pointag on save. calcolaCosto calls equals on its Name, so
     * Name must not be null.
     */
    PointagDoc fileImage = new PointagDoc();
    ImageView imageEvent;

    Pointag pointag;
    ArrayList<Category> categorie;
    SpinnerCategAdapter spinnerCategAdapter;

    /**
     * Documents currently attached, newest first because addFile inserts at index 0. The list
     * adapter reads this list directly, so every change must be followed by a notify on
     * adapterFiles.
     */
    ArrayList<PointagDoc> elencoDocs = new ArrayList<>();
    /**
     * Web documents the user removed. They are flagged PleaseDelete and kept here so that the save
     * request still carries them after the remaining documents.
     */
    ArrayList<PointagDoc> elencoDocsEliminati = new ArrayList<>();

    /**
     * Set only by setEventLocation and setNotificationLocation; the positions saved to the server
     * come from pointag.eveLat/notLat instead.
     */
    LatLng eventPosition;
    LatLng notificationPosition;
    /**
     * Radii in metres, since the labels show them divided by 1000 as kilometres. These defaults
     * are overwritten in onCreateView from the pointag, and both values are passed to the map
     * screen as RADIUS.
     */
    int eventRadius = 100;
    int notificationRadius = 0;
    Address eventAddress;
    Address notificationAddress;
    /**
     * True while the pointag has no server id (pointagId is 0).
     */
    boolean isNuovo = true;
    /**
     * Index in elencoDocs of the document whose action dialog is open. It is -1 when none is open,
     * and it is reset after the edit dialog closes.
     */
    int currentIdFileEdit = -1;
    /**
     * Step counter for the first-run help overlay. Each tap advances one step, and step 5 closes
     * the overlay.
     */
    int help_current = 0;
    /**
     * Set from the price-list result in returnFromCheckCost. While true, calcolaCosto forces the
     * price to 0 and the save sends a price of -1.
     */
    boolean canMakeFreeEvent = false;


    /**
     * Replaced in onCreateView by the login data's SempreGratis flag. While true, calcolaCosto
     * always yields a price of 0.
     */
    boolean sempreGratis = true;


    /**
     * Starts with an empty category list so the spinner code has a list before updateCategories
     * replaces it with the activity's list.
     */
    public PoinTagCreationFragment()
    {
        categorie = new ArrayList<>();
    }


    /**
     * Builds the view and loads the pointag into it. The order matters: views are bound, then the
     * adapter is created, then categories are loaded before loadPointagDataToControl so that the
     * category spinner can find its index. Read-only state is applied after the controls exist.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.setHasOptionsMenu(true);
        typeface = CSUtil.getTypefaceFiraSansMedium(FacebookSdk.getApplicationContext());
        typefaceLabel = CSUtil.getTypefaceFiraSansRegular(FacebookSdk.getApplicationContext());

        view = inflater.inflate(R.layout.fragment_pointag_creation, container, false);

        // Fields live on the fragment instance, so both lists are emptied here to keep a second
        // view creation on the same instance from duplicating documents.
        this.elencoDocs.clear();
        this.elencoDocsEliminati.clear();

        // A null shared pointag means a new one. It is created and stored back on the activity so
        // later callbacks there see the same object. Otherwise the image and documents are taken
        // from the existing pointag.
        if (getAct().currentMioPointag == null)
        {
            this.pointag = new Pointag();
            getAct().currentMioPointag = this.pointag;
        }
        else
        {
            this.pointag = getAct().currentMioPointag;
            this.fileImage = this.pointag.fileImmagine;
            this.elencoDocs.addAll(this.pointag.documenti);
        }
        isNuovo = pointag.pointagId == 0;

        // AssegnaControlli must run first, because DefinisciAdapter sets the adapter on listFiles
        // and sizes it.
        AssegnaControlli(view);
        DefinisciAdapter();
        adapterFiles.notifyDataSetInvalidated();
        adapterFiles.notifyDataSetChanged();

        this.updateCategories();

        // The pointag keeps radii as floating values; they are truncated to whole metres for the
        // fields used by the map buttons.
        this.eventRadius = (int) this.pointag.eveRadius;
        this.notificationRadius = (int) this.pointag.notRadius;

        // Tapping a document opens a dialog with view, edit, delete and cancel actions. The index
        // is remembered in currentIdFileEdit because the edit and delete handlers run later and
        // read it back.
        listFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {

                currentIdFileEdit = i;

                final PointagDoc pd = elencoDocs.get(i);

                final Dialog dialog = new Dialog(getAct());
                dialog.setContentView(R.layout.dialog_file_pointag);
                dialog.setTitle(pd.Descrizione);

                final TextView text = (TextView) dialog.findViewById(R.id.textMessage);
                text.setText(pd.Descrizione);
                text.setTypeface(CSUtil.getTypefaceFiraSansMedium(FacebookSdk.getApplicationContext()), Typeface.NORMAL);

                Button buttonVisualizza = (Button) dialog.findViewById(R.id.buttonVisualizza);
                buttonVisualizza.setTypeface(CSUtil.getTypefaceFiraSansMedium(FacebookSdk.getApplicationContext()), Typeface.NORMAL);

                buttonVisualizza.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // A document already on the server is downloaded first, with the waiting
                        // overlay shown meanwhile. A local file is opened at once by
                        // showDocInActivity, which also hides the overlay.
                        if (pd.isFromWeb) {

                            ApiPointagDownloadFile api = new ApiPointagDownloadFile();
                            api.isDetailLogo = false;
                            api.actMain = getAct();
                            api.nomefile = pd.Name;
                            api.execute();

                            showProgressWaiting(getString(R.string.pointag_attendi_scaricamento_documento));

                        } else {

                            showDocInActivity(pd.Path);


                        }


                        dialog.cancel();

                    }
                });

                Button buttonModifica = (Button) dialog.findViewById(R.id.buttonModifica);
                // A paid pointag cannot have its document descriptions edited, so the button is
                // hidden.
                if (getAct().currentMioPointag.paid) {
                    buttonModifica.setVisibility(View.GONE);
                }
                else {
                    buttonModifica.setTypeface(CSUtil.getTypefaceFiraSansMedium(FacebookSdk.getApplicationContext()), Typeface.NORMAL);
                    buttonModifica.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            final DialogDocDescri dlg = new DialogDocDescri(getAct(), R.style.CustomDialog, pd);
                            dlg.setCancelable(false);

                            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    if (dlg.result) {

                                        // The edited copy from the dialog replaces the entry at
                                        // the remembered index, and the list is redrawn. The cost
                                        // is not recomputed, because only the description changes.
                                        PoinTagCreationFragment.this.elencoDocs.set(currentIdFileEdit, dlg.pd);
                                        PoinTagCreationFragment.this.setListViewHeight();
                                        adapterFiles.notifyDataSetInvalidated();
                                        adapterFiles.notifyDataSetChanged();
                                        ShowNrFiles();
                                    }
                                    currentIdFileEdit = -1;

                                }
                            });

                            dlg.show();
                            dialog.cancel();

                        }
                    });
                }

                Button buttonElimina = (Button) dialog.findViewById(R.id.buttonElimina);

                // Deletion is blocked only for a paid pointag whose event date is today or later.
                // The two dates are compared as strings produced by CSUtil.dateToString.
                if ((getAct().currentMioPointag.paid) && ( getAct().currentMioPointag.dataEvento.compareTo(CSUtil.dateToString(Calendar.getInstance().getTime())) >= 0)) {
                    buttonElimina.setVisibility(View.GONE);

                }
                else {
                    buttonElimina.setTypeface(CSUtil.getTypefaceFiraSansMedium(FacebookSdk.getApplicationContext()), Typeface.NORMAL);
                    buttonElimina.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            PointagDoc pd = elencoDocs.get(currentIdFileEdit);
                            // Only server-side documents need a record of their removal. A local
                            // file that was never uploaded is simply dropped from the list.
                            if (pd.isFromWeb) {
                                pd.PleaseDelete = true;
                                elencoDocsEliminati.add(pd);
                            }

                            elencoDocs.remove(currentIdFileEdit);

                            adapterFiles.notifyDataSetInvalidated();
                            adapterFiles.notifyDataSetChanged();
                            setListViewHeight();
                            ShowNrFiles();
                            // File sizes count toward the price, so removing a document can lower
                            // it.
                            calcolaCosto();
                            dialog.dismiss();
                        }
                    });

                }

                Button buttonAnnulla = (Button) dialog.findViewById(R.id.buttonAnnulla);
                buttonAnnulla.setTypeface(CSUtil.getTypefaceFiraSansMedium(FacebookSdk.getApplicationContext()), Typeface.NORMAL);
                buttonAnnulla.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });

        ShowNrFiles();

        if (getAct().getQuantiPointag() > 0) {
            getAct().changeMenu("POINTAGCREA");
        }
        else {
            getAct().changeMenu("POINTAGCREA");
        }

        loadPointagDataToControl();

        // Requests the price list that applies to the event date; calcolaCosto reads it from
        // getAct().priceList.
        getAct().getPriceList(pointag.dataEvento);

        // Enables the controls unless the pointag is already paid, and relabels the save button as
        // pay for a saved, unpaid pointag.
        setReadOnlyControls(true);

        MyAppSettings sett = new MyAppSettings(getAct().getApplicationContext());
        this.sempreGratis = sett.get_loginData().SempreGratis;

        // The help overlay shows until the user has stepped through it once. That is recorded by
        // setHelp_add(true) at the last step.
        if (!sett.isHelp_add()) {
            final RelativeLayout rootv = (RelativeLayout) view.findViewById(R.id.helpRoot);
            rootv.setVisibility(View.VISIBLE);
            view.findViewById(R.id.helpRoot).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Here view is the tapped help root, so the balloon and text are looked up
                    // inside it.
                    ImageView image = (ImageView) view.findViewById(R.id.helpBaloon);
                    TextView textHelp = (TextView) view.findViewById(R.id.textHelp);
                    textHelp.setTypeface(typeface);

                    // Each tap moves the balloon text to the next hint with its own margins. Only
                    // step 1 swaps the balloon drawable, using the two-argument getDrawable from
                    // Lollipop on.
                    help_current++;
                    switch (help_current) {
                        case 1:
                            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                            param.setMargins(getResources().getDimensionPixelSize(R.dimen.help_add_margin_left_01), 0, getResources().getDimensionPixelSize(R.dimen.help_add_margin_right_01), 0);
                            textHelp.setLayoutParams(param);
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                                image.setImageDrawable(getResources().getDrawable(R.drawable.baloon_tp, null));
                            else
                                image.setImageDrawable(getResources().getDrawable(R.drawable.baloon_tp));
                            textHelp.setText(getString(R.string.help_nuovo_pointag_miei));
                            break;
                        case 2:
                            param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                            param.setMargins(getResources().getDimensionPixelSize(R.dimen.help_add_margin_left_02), 0, getResources().getDimensionPixelSize(R.dimen.help_add_margin_right_02), 0);
                            textHelp.setLayoutParams(param);
                            textHelp.setText(getString(R.string.help_nuovo_pointag_cerca));
                            break;
                        case 3:
                            param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                            param.setMargins(getResources().getDimensionPixelSize(R.dimen.help_add_margin_left_03), 0, getResources().getDimensionPixelSize(R.dimen.help_add_margin_right_03), 0);
                            textHelp.setLayoutParams(param);
                            textHelp.setText(getString(R.string.help_nuovo_pointag_salva));
                            break;
                        case 4:
                            param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                            param.setMargins(getResources().getDimensionPixelSize(R.dimen.help_add_margin_left_04), 0, getResources().getDimensionPixelSize(R.dimen.help_add_margin_right_04), 0);
                            textHelp.setLayoutParams(param);
                            textHelp.setText(getString(R.string.help_nuovo_pointag_menu));
                            break;
                        // The fifth tap saves the setting and hides the overlay, so the hints are
                        // not shown on later visits.
                        case 5:
                            MyAppSettings sett = new MyAppSettings(getAct().getApplicationContext());
                            sett.setHelp_add(true);
                            sett.save();
                            rootv.setVisibility(View.GONE);
                            break;
                    }

                }
            });
        }
        else {
            view.findViewById(R.id.helpRoot).setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Makes sure the list holds the "select a category" row with idcat 0. Without it, checkFields
     * would treat the first real category as the placeholder.
     */
    private void CheckCategoriaSeleziona() {
        boolean found = false;

        for (int i=0 ; i < this.categorie.size() ; ++i) {
            if (this.categorie.get(i).idcat == 0) {
                found = true;
                break;
            }
        }

        if (! found) {
            this.insertCategoriaScelta();
        }
    }

    /**
     * The placeholder goes at index 0, which checkFields relies on by rejecting any selection
     * below position 1.
     */
    private void insertCategoriaScelta() {
        Category c = new Category();
        c.idcat = 0;
        c.descri = getString(R.string.spinner_row_zero);
        this.categorie.add(0,c);
    }




    /**
     * With pNotReadonly true, the controls are enabled unless the pointag is paid; with false, all
     * are disabled. Saving calls it with false to lock the form during the request.
     */
    private void setReadOnlyControls(boolean pNotReadonly)
    {
        boolean z;
        z = !pointag.paid && pNotReadonly;

        this.editEvNome.setEnabled(z);
        this.editHashtag.setEnabled(z);
        this.editDettagli.setEnabled(z);
        this.editEvIndirizzo.setEnabled(z);
        this.editEvLocalita.setEnabled(z);
        this.editEvNazione.setEnabled(z);
        this.editNotIndirizzo.setEnabled(z);
        this.editNotLocalita.setEnabled(z);
        this.editNotNazione.setEnabled(z);
        this.buttonEventoMap.setEnabled(z);
        this.buttonEventoMarker.setEnabled(z);
        this.buttonNotificaCopy.setEnabled(z);
        this.buttonNotificaMap.setEnabled(z);
        this.buttonNotificaMarker.setEnabled(z);
        this.textEvData.setEnabled(z);
        this.textEvOraInizio.setEnabled(z);
        this.textEvOraFine.setEnabled(z);
        this.textDataNotifica.setEnabled(z);
        this.buttonAddImage.setEnabled(z);
        this.buttonAddFile.setEnabled(z);
        this.spinnerCat.setEnabled(z);
        this.buttonSalva.setEnabled(z);

        // A saved but unpaid pointag keeps its main button active, relabelled for payment. That
        // happens even when every other control was just disabled by a call with false.
        if (pointag.pointagId > 0 && !pointag.paid) {
            this.buttonSalva.setText(getString(R.string.pointtag_button_paga));
            this.buttonSalva.setEnabled(true);
        }
    }

    /**
     * Copies every pointag field into its control. It also formats dates as dd/MM/yyyy and radii
     * as kilometres, and starts a download of the event image when it is stored on the server.
     */
    private void loadPointagDataToControl() {

        // isDetailLogo true marks this download as the event image rather than a document the user
        // asked to view.
        if (this.fileImage.isFromWeb) {

            ApiPointagDownloadFile api = new ApiPointagDownloadFile();
            api.actMain = getAct();
            api.nomefile = fileImage.Name;
            api.isDetailLogo = true;
            api.execute();
        }


        editEvNome.setText(pointag.eveNome);
        Log.i("DEBUGHEREAPP", "hashtag = "+ pointag.hashtag);
        editHashtag.setText(pointag.hashtag);
        editEvIndirizzo.setText(pointag.eveIndirizzo);
        editEvLocalita.setText(pointag.eveLocalita);
        editEvNazione.setText(pointag.eveNazione);

        // Finds the spinner row whose idcat matches the pointag's category. The index stays -1
        // when none matches, and is then passed to setSelection as is.
        int indexsp = -1;
        for (int i=0 ; i < categorie.size() ; ++i)
            if (categorie.get(i).idcat == pointag.idCategoria) {
                indexsp = i;
                break;
            }

        spinnerCat.setSelection(indexsp, true);

        editDettagli.setText(pointag.eveDettagli);
        textEvOraInizio.setText(pointag.oraInizio);
        textEvOraFine.setText(pointag.oraFine);
        Calendar cal = Calendar.getInstance();
        cal.setTime(pointag.getDataEvento());
        // Calendar months are 0-based, hence the +1: month index 0 is shown as 01.
        textEvData.setText(String.format("%02d/%02d/%04d", cal.get(Calendar.DAY_OF_MONTH) , cal.get(Calendar.MONTH) + 1 , cal.get(Calendar.YEAR)));
        cal.setTime(pointag.getDataNotifica());
        textDataNotifica.setText(String.format("%02d/%02d/%04d", cal.get(Calendar.DAY_OF_MONTH) , cal.get(Calendar.MONTH) + 1 , cal.get(Calendar.YEAR)));
        editNotIndirizzo.setText(pointag.notIndirizzo);
        editNotLocalita.setText(pointag.notLocalita);
        editNotNazione.setText(pointag.notNazione);
        // Radii are stored in metres and shown in kilometres: 1500 becomes 1.5 in the distance
        // string.
        textEvRadius.setText(String.format(getString(R.string.pointag_new_distance_string), pointag.eveRadius/1000.0));
        textNotRadius.setText(String.format(getString(R.string.pointag_new_distance_string), pointag.notRadius/1000.0));

        updateLabelCosto();

        // A grey camera placeholder is shown in either case, with a web variant while a server
        // image is being fetched. The real bitmap arrives later through setImage or setImageEvent.
        if (this.fileImage.isFromWeb) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)
                imageEvent.setImageDrawable(getResources().getDrawable(R.mipmap.camera_gray_web, null));
            else
                imageEvent.setImageDrawable(getResources().getDrawable(R.mipmap.camera_gray_web));
        }
        else
        {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)
                imageEvent.setImageDrawable(getResources().getDrawable(R.mipmap.camera_gray, null));
            else
                imageEvent.setImageDrawable(getResources().getDrawable(R.mipmap.camera_gray));
        }
    }

    /**
     * A zero price shows the free label; any other value is formatted into the price label.
     */
    private void updateLabelCosto() {

        labelCosto.setText((pointag.price == 0) ?
                getString(R.string.pointag_new_label_costo_zero) :
                String.format(getString(R.string.pointag_new_label_costo_nozero), pointag.price));
    }

    /**
     * Recomputes pointag.price from the activity's price list and the current form. The price is
     * the base cost plus a surcharge for a separate notification place, plus charges for radius
     * beyond the free areas and for file megabytes beyond the free size; commission is then added
     * and VAT applied. A paid pointag is never repriced.
     */
    void calcolaCosto() {

        if (pointag.paid)
            return;

        // Accounts that are always free, and a pointag still entitled to the free event, get price
        // 0 and skip the whole calculation.
        if (sempreGratis || canMakeFreeEvent) {
            pointag.price = 0;

            updateLabelCosto();

            return;
        }

        double costo = getAct().priceList.costoBase;

        // ------- verrifico se verranno inviate le notifiche in un luogo diverso dall'evento
        if (
            editEvIndirizzo.getText().toString().equals(editNotIndirizzo.getText().toString()) &&
            editEvLocalita.getText().toString().equals(editNotLocalita.getText().toString()) &&
            editEvNazione.getText().toString().equals(editNotNazione.getText().toString())) {
            costo += 0;
        }
        else {
            costo += getAct().priceList.przLocDiversa;
        }

        // ------------ area evento

        final double przRaggioEvento100mt = getAct().priceList.przRaggioEvento100mt;
        // Each 100 m beyond the free radius is charged. For example, eveRadius 500 with
        // areaEveGratis 200 gives (500-200)/100 = 3.0 units times przRaggioEvento100mt, and a
        // radius within the free area adds nothing.
        costo += ((pointag.eveRadius > getAct().priceList.areaEveGratis) ? (pointag.eveRadius - getAct().priceList.areaEveGratis)/100.0 : 0) * przRaggioEvento100mt;

        // ---------- area notifica
        final double przRaggioNotifica100mt = getAct().priceList.przRaggioNotifica100mt;

        costo += ((pointag.notRadius > getAct().priceList.areaNotGratis) ? (pointag.notRadius - getAct().priceList.areaNotGratis)/100.0 : 0) * przRaggioNotifica100mt;

        // -------- Prezzo sullo spazio file
        long dimensionefiles = 0;

        // A server image counts with its recorded Size. A local image counts with its file length
        // on disk, and only if a name is set and the file exists.
        if (fileImage.isFromWeb) {
            dimensionefiles += fileImage.Size;
        }
        else
        {
            if (!fileImage.Name.equals(""))
            {
                try
                {
                    File imgFile = new  File(fileImage.Path);

                    if(imgFile.exists())
                        dimensionefiles += imgFile.length();

                } catch (Exception ex) {}
            }
        }

        // Documents are measured the same way. A local file that is missing or unreadable adds
        // nothing instead of failing the calculation.
        for (int ix=0 ; ix < elencoDocs.size() ; ix++) {

            if (this.elencoDocs.get(ix).isFromWeb)
                dimensionefiles += this.elencoDocs.get(ix).Size;
            else
            {
                try
                {
                    File filedoc = new  File(elencoDocs.get(ix).Path);

                    if (filedoc.exists())
                        dimensionefiles += filedoc.length();
                }
                catch (Exception e) {
                }
            }
        }

        // Integer division turns bytes into whole megabytes and drops the remainder: 2,621,440
        // bytes (2.5 MB) count as 2.
        dimensionefiles /= (1024 * 1024);

        // Only megabytes beyond the free allowance are charged. With dimensioneGratis 5 and 8 MB
        // of files, 3 MB are billed at przFilesMByte.
        if (dimensionefiles > getAct().priceList.dimensioneGratis) {
            costo += (dimensionefiles - getAct().priceList.dimensioneGratis)  * getAct().priceList.przFilesMByte;
        }

        // Commission is added before VAT. For example, costo 10, commissioni 1 and iva 22 give
        // (10+1)*122/100 = 13.42 before rounding to two decimals.
        costo = (costo + getAct().priceList.commissioni) * (100.0 + getAct().priceList.iva) / 100.0;
        // ----------

        pointag.price = CSUtil.roundTwoDecimals(costo);

        updateLabelCosto();
    }

    /**
     * Shows the "add files" hint when the list is empty, otherwise the count followed by the files
     * label.
     */
    private void ShowNrFiles() {
        if (this.elencoDocs.size() == 0)
            this.textNrFiles.setText(getString(R.string.pointag_new_aggiungi_files));
        else
            this.textNrFiles.setText(this.elencoDocs.size() + " " + getString(R.string.pointag_new_nr_files));
    }

    /**
     * The adapter is a live view over elencoDocs: count and items are read from the list at each
     * call, with the position used as the id.
     */
    private void DefinisciAdapter() {
        this.adapterFiles = new BaseAdapter() {

            @Override
            public int getCount() {
                return PoinTagCreationFragment.this.elencoDocs.size();
            }

            @Override
            public PointagDoc getItem(int i) {
                return elencoDocs.get(i);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                PointagDoc ftu = getItem(i);

                // A fresh row is inflated on every call and the recycled view is ignored, so the
                // holder set as tag is never read back here.
                HolderRowElenco holder = new HolderRowElenco();

                View view1 = getActivity().getLayoutInflater().inflate(R.layout.row_elenco_files, null);
                holder.textNome = (TextView) view1.findViewById(R.id.textNome);
                holder.textNome.setTypeface(typeface);
                holder.textNome.setText(ftu.Descrizione);

                holder.image = (ImageView) view1.findViewById(R.id.imageType);

                // The icon depends on the document's type, with a cloud variant for server files
                // of type image, movie, PDF and MP3. Excel and Word use one icon either way, and
                // other types keep the layout's default image.
                switch (ftu.Extension()) {
                    case "IMG":
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            holder.image.setImageDrawable(getResources().getDrawable(ftu.isFromWeb ? R.drawable.image02_cloud : R.drawable.image02, null));
                        else
                            holder.image.setImageDrawable(getResources().getDrawable(ftu.isFromWeb ? R.drawable.image02_cloud : R.drawable.image02));
                        break;
                    case "MOV":
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            holder.image.setImageDrawable(getResources().getDrawable(ftu.isFromWeb ? R.drawable.movie_cloud : R.drawable.movie, null));
                        else
                            holder.image.setImageDrawable(getResources().getDrawable(ftu.isFromWeb ? R.drawable.movie_cloud : R.drawable.movie));
                        break;
                    case "PDF":
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            holder.image.setImageDrawable(getResources().getDrawable(ftu.isFromWeb ? R.drawable.pdf_cloud : R.drawable.pdf, null));
                        else
                            holder.image.setImageDrawable(getResources().getDrawable(ftu.isFromWeb ? R.drawable.pdf_cloud : R.drawable.pdf));
                        break;
                    case "EXCEL":
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            holder.image.setImageDrawable(getResources().getDrawable(R.drawable.excel, null));
                        else
                            holder.image.setImageDrawable(getResources().getDrawable(R.drawable.excel));
                        break;
                    case "WORD":
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            holder.image.setImageDrawable(getResources().getDrawable(R.drawable.word, null));
                        else
                            holder.image.setImageDrawable(getResources().getDrawable(R.drawable.word));
                        break;
                    case "MP3":
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            holder.image.setImageDrawable(getResources().getDrawable(ftu.isFromWeb ? R.drawable.mp3_cloud : R.drawable.mp3, null));
                        else
                            holder.image.setImageDrawable(getResources().getDrawable(ftu.isFromWeb ? R.drawable.mp3_cloud : R.drawable.mp3));
                        break;
                }

                view1.setTag(holder);

                return view1;
            }
        };

        this.listFiles.setAdapter(adapterFiles);
        this.setListViewHeight();
    }

    /**
     * The list height is set by hand to the row count times the row dimension plus 2 px per row,
     * so every row is visible without scrolling the list. For example, 3 documents with 48 px rows
     * give 150 px.
     */
    private void setListViewHeight() {
        int totalHeight = (this.elencoDocs.size() * (getResources().getDimensionPixelSize(R.dimen.tag_creation_row_files) + 2));

        ViewGroup.LayoutParams params = this.listFiles.getLayoutParams();
        params.height = totalHeight;
        this.listFiles.setLayoutParams(params);

        adapterFiles.notifyDataSetInvalidated();
        adapterFiles.notifyDataSetChanged();

        this.listFiles.requestLayout();

    }

    /**
     * Binds every control, applies typefaces and wires the listeners. It runs after this.pointag
     * is set, because it reads pointag.paid and the dates, and before the adapter is created.
     */
    private void AssegnaControlli(View pV) {

        textEvData = (TextView) pV.findViewById(R.id.editData);
        textEvData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showDialogDate(0);
            }
        });

        progressWaiting = (ProgressBar) pV.findViewById(R.id.progressWaiting);
        zoneWaiting = pV.findViewById(R.id.zoneWaiting);
        textWaiting = (TextView) pV.findViewById(R.id.textWaiting);
        textWaiting.setTypeface(this.typeface);

        editDettagli = (EditText) pV.findViewById(R.id.editDettagli);
        editDettagli.setTypeface(typeface);

        this.editEvIndirizzo = (EditText) pV.findViewById(R.id.editIndirizzo);
        editEvIndirizzo.setTypeface(typeface);

        this.editEvLocalita = (EditText) pV.findViewById(R.id.editLocalita);
        editEvLocalita.setTypeface(typeface);

        this.editEvNazione = (EditText) pV.findViewById(R.id.editNazione);
        editEvNazione.setTypeface(typeface);

        this.textEvOraInizio = (TextView) pV.findViewById(R.id.editOraInizio);
        textEvOraInizio.setTypeface(typeface);

        this.textEvOraFine = (TextView) pV.findViewById(R.id.editOraFine);
        textEvOraFine.setTypeface(typeface);

        this.textEvRadius = (TextView) pV.findViewById(R.id.textEvRadius);
        textEvRadius.setTypeface(typefaceLabel);

        // The time fields swallow every key so they cannot be typed into; times change only
        // through the picker dialog opened on click.
        textEvOraInizio.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {



                return true;
            }
        });

        textEvOraFine.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                return true;
            }
        });

        this.textEvOraInizio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialogTime(0, PoinTagCreationFragment.this.textEvOraInizio.getText().toString());
            }
        });

        this.textEvOraFine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialogTime(1, PoinTagCreationFragment.this.textEvOraFine.getText().toString());
            }
        });

        this.editNotIndirizzo = (EditText) pV.findViewById(R.id.editIndirizzoNotifica);
        editNotIndirizzo.setTypeface(typeface);

        this.editNotLocalita = (EditText) pV.findViewById(R.id.editLocalitaNotifica);
        editNotLocalita.setTypeface(typeface);

        this.editNotNazione = (EditText) pV.findViewById(R.id.editNazioneNotifica);
        editNotNazione.setTypeface(typeface);

        this.textNotRadius = (TextView) pV.findViewById(R.id.textNotRadius);
        textNotRadius.setTypeface(typefaceLabel);

        editEvNome = (EditText) pV.findViewById(R.id.editNome);
        editEvNome.setTypeface(typeface);
        editHashtag = (EditText) pV.findViewById(R.id.editHashtag);
        editHashtag.setTypeface(typeface);

        // When the name field loses focus, an empty hashtag is filled in from the name.
        editEvNome.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    PoinTagCreationFragment.this.setHashTag();
                }


            }
        });


        this.textDataNotifica = (TextView) pV.findViewById(R.id.textDataNotifica);
        textDataNotifica.setTypeface(typeface);
        textDataNotifica.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showDialogDate(1);
            }
        });

        imageHelpPrezzo = (ImageView) pV.findViewById(R.id.imageHelpPrezzo);
        imageHelpPrezzo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMessaggioPrezzi();
            }
        });

        labelCosto = (TextView) pV.findViewById(R.id.labelCosto);
        labelCosto.setTypeface(CSUtil.getTypefaceFiraSansSemiBold(FacebookSdk.getApplicationContext()));
        labelCosto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMessaggioPrezzi();
            }
        });

        labelEvento = (TextView) pV.findViewById(R.id.labelEvento);
        labelEvento.setTypeface(typefaceLabel);
        labelDataEvento = (TextView) pV.findViewById(R.id.labelDataEvento);
        labelDataEvento.setTypeface(typefaceLabel);
        labelNotifica = (TextView) pV.findViewById(R.id.labelNotifica);
        labelNotifica.setTypeface(typefaceLabel);
        labelInizioNotifica = (TextView) pV.findViewById(R.id.labelInizioNotifica);
        labelInizioNotifica.setTypeface(typefaceLabel);
        labelImmagineEvento = (TextView) pV.findViewById(R.id.labelImmagineEvento);
        labelImmagineEvento.setTypeface(typefaceLabel);

        this.listFiles = (ListView) pV.findViewById(R.id.listFiles);

        this.buttonAddFile = (ImageButton) pV.findViewById(R.id.buttonAddFile);
        this.buttonAddFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getAct().showFileChooser();
            }
        });

        this.buttonAddImage = (ImageButton) pV.findViewById(R.id.buttonAddImage);
        this.buttonAddImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getAct().showImageChooser();
            }
        });

        textNrFiles = (TextView) pV.findViewById(R.id.textNrFiles);
        textNrFiles.setTypeface(typefaceLabel);

        this.buttonEventoMap = (ImageButton) pV.findViewById(R.id.buttonMap);
        this.buttonEventoMarker = (ImageButton) pV.findViewById(R.id.buttonPosition);

        this.buttonNotificaMap = (ImageButton) pV.findViewById(R.id.buttonMapNotifica);
        this.buttonNotificaMarker = (ImageButton) pV.findViewById(R.id.buttonPositionNotifica);

        this.buttonNotificaCopy = (ImageButton) pV.findViewById(R.id.buttonCopyNotifica);
        // The click listeners are instance fields initialised at construction, so they exist
        // before this method attaches them.
        this.buttonNotificaCopy.setOnClickListener(buttonNotificaCopy_OnClick);
        this.buttonEventoMap.setOnClickListener(buttonEventoMap_OnClick);
        this.buttonNotificaMap.setOnClickListener(buttonNotificaMap_OnClick);
        this.buttonEventoMarker.setOnClickListener(buttonEventoMarker_OnClick);
        this.buttonNotificaMarker.setOnClickListener(buttonNotificaMarker_OnClick);

        this.spinnerCat = (Spinner) pV.findViewById(R.id.spinnerCateg);
        imageEvent = (ImageView) pV.findViewById(R.id.imageEvent);

        buttonSalva = (Button) pV.findViewById(R.id.buttonCrea);
        // The save button is hidden outright for a paid pointag; setReadOnlyControls later also
        // disables it.
        if (this.pointag.paid)
            buttonSalva.setVisibility(View.INVISIBLE);
        buttonSalva.setOnClickListener(buttonSalvaClick);
        buttonSalva.setTypeface(typeface);

        // Date labels are filled here and again in loadPointagDataToControl; both format the same
        // way.
        this.caricaDate();
        this.ShowNrFiles();
        // The overlay starts hidden; showProgressWaiting shows it during downloads and saving.
        hideProgressWaiting();

    }

    /**
     * Fills the hashtag only when it is empty. The event name is used with spaces and '#' removed
     * and a single '#' prefixed, so "Sagra del Pesce" becomes "#SagradelPesce". An empty name
     * leaves the hashtag empty instead of a lone "#".
     */
    private void setHashTag() {
        String ha = editHashtag.getText().toString();
        if (ha.isEmpty()) {
            ha = editEvNome.getText().toString().replace(" ", "").replace("#", "");

            editHashtag.setText( ha.isEmpty() ? ha : "#" + ha);
        }
    }

    private void showMessaggioPrezzi() {
        CSUtil.showAlertDialogSimple(getAct(), "Costi Pointag", getString(R.string.pointag_messaggio_prezzo), "OK");
    }


    /**
     * Copies the event place into the notification fields and coordinates. The cost is then
     * recomputed, and the surcharge for a different notification place drops because the three
     * text pairs now match.
     */
    View.OnClickListener buttonNotificaCopy_OnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            editNotIndirizzo.setText(editEvIndirizzo.getText().toString());
            editNotLocalita.setText(editEvLocalita.getText().toString());
            editNotNazione.setText(editEvNazione.getText().toString());
            // uguali
            pointag.notIndirizzo = editEvIndirizzo.getText().toString();
            pointag.notLocalita = editEvLocalita.getText().toString();
            pointag.notNazione = editEvNazione.getText().toString();
            pointag.notLat = pointag.eveLat;
            pointag.notLon = pointag.eveLon;
            calcolaCosto();
        }
    };

    /**
     * Geocodes the typed event address before opening the map. The map screen starts from that
     * address and the current radius, and the request code tells the activity the result is for
     * the event.
     */
    View.OnClickListener buttonEventoMap_OnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String indirizzo = editEvIndirizzo.getText().toString();
            String localita = editEvLocalita.getText().toString();
            String nazione = editEvNazione.getText().toString();

            List<Address> eleindirizzi = CSUtil.decodeAddress(getAct().getApplicationContext(), indirizzo, localita, nazione);

            // The map is opened only when at least one field is filled and geocoding finds
            // something; otherwise an error dialog is shown.
            if ((indirizzo.equals("") && localita.equals("") && nazione.equals("")) || eleindirizzi.size() == 0)
            {
                CSUtil.showAlertDialogSimple(getAct(),
                        PoinTagCreationFragment.this.getString(R.string.dialog_address_error_title),
                        PoinTagCreationFragment.this.getString(R.string.dialog_address_error_message),
                        PoinTagCreationFragment.this.getString(R.string.dialog_address_error_button));
            }
            else {
                Intent intent = new Intent(getAct(), MapsDefinitionActivity.class);
                // ADDTYPE and request code MAP_FOR_EVENT mark the event place. The notification
                // buttons use MAP_FOR_NOTIFICATION.
                intent.putExtra("ADDTYPE", csConst.MAP_FOR_EVENT);
                intent.putExtra("MAPSOURCE", "MAP");
                intent.putExtra("ADDRESS", indirizzo);
                intent.putExtra("LOCATION", localita);
                intent.putExtra("NATION", nazione);
                intent.putExtra("RADIUS", eventRadius);
                getAct().startActivityForResult(intent, csConst.MAP_FOR_EVENT);
            }
        }
    };

    /**
     * Opens the map in POINT mode with no address, so the user places the event marker freely.
     */
    View.OnClickListener buttonEventoMarker_OnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getAct(), MapsDefinitionActivity.class);
            intent.putExtra("ADDTYPE", csConst.MAP_FOR_EVENT);
            intent.putExtra("MAPSOURCE", "POINT");
            intent.putExtra("RADIUS", eventRadius);
            getAct().startActivityForResult(intent, csConst.MAP_FOR_EVENT);
        }
    };

    /**
     * Same as the event map button, but for the notification place, its radius and request code.
     */
    View.OnClickListener buttonNotificaMap_OnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String indirizzo = editNotIndirizzo.getText().toString();
            String localita = editNotLocalita.getText().toString();
            String nazione = editNotNazione.getText().toString();
            List<Address> eleindirizzi = CSUtil.decodeAddress(getAct().getApplicationContext(), indirizzo, localita, nazione);

            if ((indirizzo.equals("") && localita.equals("") && nazione.equals("")) || eleindirizzi.size() == 0)
            {
                CSUtil.showAlertDialogSimple(getAct(),
                        PoinTagCreationFragment.this.getString(R.string.dialog_address_error_title),
                        PoinTagCreationFragment.this.getString(R.string.dialog_address_error_message),
                        PoinTagCreationFragment.this.getString(R.string.dialog_address_error_button));
            }
            else {


                Intent intent = new Intent(getAct(), MapsDefinitionActivity.class);
                intent.putExtra("ADDTYPE", csConst.MAP_FOR_NOTIFICATION);
                intent.putExtra("MAPSOURCE", "MAP");
                intent.putExtra("ADDRESS", indirizzo);
                intent.putExtra("LOCATION", localita);
                intent.putExtra("NATION", nazione);
                intent.putExtra("RADIUS", notificationRadius);
                getAct().startActivityForResult(intent, csConst.MAP_FOR_NOTIFICATION);
            }
        }
    };

    /**
     * Free marker placement for the notification place, using the notification radius.
     */
    View.OnClickListener buttonNotificaMarker_OnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getAct(), MapsDefinitionActivity.class);
            intent.putExtra("ADDTYPE", csConst.MAP_FOR_NOTIFICATION);
            intent.putExtra("MAPSOURCE", "POINT");
            intent.putExtra("RADIUS", notificationRadius);
            getAct().startActivityForResult(intent, csConst.MAP_FOR_NOTIFICATION);
        }
    };


    /**
     * Validates the fields, checks that the price rule allows saving, geocodes both places, locks
     * the form and sends the pointag with its documents to the server. Nothing happens for a paid
     * pointag.
     */
    View.OnClickListener buttonSalvaClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (checkFields()) {

                if (!pointag.paid) {

                    // A zero price goes ahead only while the free event is still available, or for
                    // an account that never pays. Otherwise the user is told the free pointag was
                    // already used.
                    if ((pointag.price != 0 || canMakeFreeEvent || sempreGratis)) {

                        // A place with any blank field is marked so that, once geocoded, all three
                        // of its fields are replaced by the geocoder's address line, locality and
                        // country.
                        boolean calcoloIndirizziEventoManuale = false;
                        boolean calcoloIndirizziNotificaManuale = false;
                        List<Address> indirizzi;

                        if (editEvIndirizzo.getText().toString().equals("") || editEvLocalita.getText().toString().equals("") || editEvNazione.getText().toString().equals("")) {
                            calcoloIndirizziEventoManuale = true;
                        }

                        if (editNotIndirizzo.getText().toString().equals("") || editNotLocalita.getText().toString().equals("") || editNotNazione.getText().toString().equals("")) {
                            calcoloIndirizziNotificaManuale = true;
                        }

                        // The event place is geocoded again from its text fields even if it was
                        // picked on the map, and the first match overwrites the stored
                        // coordinates. With no match, the save stops here.
                        indirizzi = CSUtil.decodeAddress(FacebookSdk.getApplicationContext(), editEvIndirizzo.getText().toString(), editEvLocalita.getText().toString(), editEvNazione.getText().toString());
                        if (indirizzi.size() == 0) {
                            CSUtil.showMessage(getAct(), "Il luogo dell'evento non è stato verificato.\nUtilizzare il pulsante Mappa o Pinpoint per cercare sulla mappa.\nSalvataggio annullato", "Attenzione");

                            return;
                        } else {
                            pointag.eveLat = indirizzi.get(0).getLatitude();
                            pointag.eveLon = indirizzi.get(0).getLongitude();


                            // Fields the user left blank are filled from the geocoded result, and
                            // the fields are then copied into the pointag, so the saved text
                            // matches the coordinates.
                            if (calcoloIndirizziEventoManuale) {
                                editEvIndirizzo.setText(indirizzi.get(0).getAddressLine(0));
                                editEvLocalita.setText(indirizzi.get(0).getLocality());
                                editEvNazione.setText(indirizzi.get(0).getCountryName());
                            }
                            pointag.eveIndirizzo = editEvIndirizzo.getText().toString();
                            pointag.eveLocalita = editEvLocalita.getText().toString();
                            pointag.eveNazione = editEvNazione.getText().toString();
                        }

                        // The notification place follows the same rule, and a failure stops the
                        // save after the event place was already written into the pointag.
                        indirizzi = CSUtil.decodeAddress(FacebookSdk.getApplicationContext(), editNotIndirizzo.getText().toString(), editNotLocalita.getText().toString(), editNotNazione.getText().toString());
                        if (indirizzi.size() == 0) {
                            CSUtil.showMessage(getAct(), "Il luogo della notifica non è stato verificato.\nUtilizzare il pulsante Mappa o Pinpoint per cercare sulla mappa.\nSalvataggio annullato", "Attenzione");

                            return;
                        } else {
                            pointag.notLat = indirizzi.get(0).getLatitude();
                            pointag.notLon = indirizzi.get(0).getLongitude();

                            if (calcoloIndirizziNotificaManuale) {
                                editNotIndirizzo.setText(indirizzi.get(0).getAddressLine(0));
                                editNotLocalita.setText(indirizzi.get(0).getLocality());
                                editNotNazione.setText(indirizzi.get(0).getCountryName());
                            }
                            pointag.notIndirizzo = editNotIndirizzo.getText().toString();
                            pointag.notLocalita = editNotLocalita.getText().toString();
                            pointag.notNazione = editNotNazione.getText().toString();

                        }
                        // The button is disabled before the request so a second tap cannot send a
                        // duplicate save. returnFromSavePointag or returnFromUploadFilesErrore
                        // turns it back on after a failure.
                        buttonSalva.setEnabled(false);

                        showProgressWaiting(getString(R.string.pointag_memorizzazione_pointag));

                        MyAppSettings sett = new MyAppSettings(getAct().getApplicationContext());

                        // The document list is rebuilt from scratch on each save, so repeated
                        // saves do not pile up entries.
                        PoinTagCreationFragment.this.pointag.documenti.clear();


                        // elencoDocs is newest first, so walking it backwards sends documents in
                        // the order they were added.
                        for (int i = PoinTagCreationFragment.this.elencoDocs.size() - 1; i >= 0; i--) {
                            PoinTagCreationFragment.this.pointag.documenti.add(PoinTagCreationFragment.this.elencoDocs.get(i));
                        }

                        // Removed server documents go after the remaining ones, each with
                        // PleaseDelete set.
                        if (PoinTagCreationFragment.this.elencoDocsEliminati.size() > 0) {
                            PoinTagCreationFragment.this.pointag.documenti.addAll(PoinTagCreationFragment.this.elencoDocsEliminati);
                        }

                        pointag.fileImmagine = fileImage;

                        ApiPointagSalva api = new ApiPointagSalva();
                        api.act = getAct();

                        // A free event is sent with price -1; returnFromSavePointag turns it back
                        // to 0 after a successful save.
                        if (canMakeFreeEvent) {
                            pointag.price = -1;
                        }
                        api.pointag = pointag;
                        api.token = sett.get_token();
                        api.execute();

                        // Locks every control while the request runs. For an existing unpaid
                        // pointag the main button stays enabled as the pay button.
                        setReadOnlyControls(false);
                    } else Toast.makeText(getAct(), getString(R.string.pointag_gratuita_gia_inserita), Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(getAct().getApplicationContext(), "Compila correttamente i campi", Toast.LENGTH_LONG).show();
            }


        }
    };

    /**
     * Rimuove dai documenti del pointag quelli marcati da eliminare.
     */
    private void removeDeleted() {

        // Walking from the end keeps removals from shifting the indices still to be checked.
        for (int a=this.pointag.documenti.size() - 1 ; a >= 0 ; a--) {
            if (this.pointag.documenti.get(a).PleaseDelete)
                this.pointag.documenti.remove(a);
        }
    }

    /**
     * Returns false when no real category is chosen. Otherwise it copies the category id, name,
     * details and a completed hashtag into the pointag. Nothing else is validated here.
     */
    private boolean checkFields() {
        boolean risposta = true;

        // la posizione 0 e' la voce "seleziona categoria"
        if (spinnerCat.getSelectedItemPosition() < 1)
            risposta = false;
        else {
            Category cat;

                cat = (Category) spinnerCat.getSelectedItem();

                pointag.idCategoria = cat.idcat;

                pointag.eveNome = editEvNome.getText().toString();
                pointag.eveDettagli = editDettagli.getText().toString();
                setHashTag(); // sistemo l'hashtag
                pointag.hashtag = editHashtag.getText().toString();
        }

        return risposta;
    }


    /**
     * Adds a local file the user picked. It gets the next free id and opens the description
     * dialog, and the document is added only if that dialog is confirmed.
     */
    public void addFile(String pFilename, String pPath, long size) {
        PointagDoc fu = new PointagDoc();

        fu.Id = this.nextIdDoc();
        fu.Name = pFilename;
        fu.Path = pPath;
        fu.isFromWeb = false;

        final DialogDocDescri dlg = new DialogDocDescri(getAct(), R.style.CustomDialog, fu);
        dlg.setCancelable(false);

        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (dlg.result)
                {
                    // New documents go to the top of the list. The list height, count label and
                    // price are all refreshed, since the file's size can change the cost.
                    PoinTagCreationFragment.this.elencoDocs.add(0, dlg.pd);
                    PoinTagCreationFragment.this.setListViewHeight();
                    adapterFiles.notifyDataSetInvalidated();
                    adapterFiles.notifyDataSetChanged();
                    ShowNrFiles();
                    currentIdFileEdit = -1;
                    calcolaCosto();
                }
            }
        });

        dlg.show();

    }

    /**
     * Returns one more than the highest id among current and removed documents, so a new id never
     * collides with either. Ids 1 and 3 plus a removed 4 give 5, and empty lists give 1.
     */
    private int nextIdDoc() {
        int imax = 0;

        for (int aa=0 ; aa < this.elencoDocs.size() ; aa++)
            if (this.elencoDocs.get(aa).Id > imax)
                imax = this.elencoDocs.get(aa).Id;

        for (int bb=0 ; bb < this.elencoDocsEliminati.size() ; bb++)
            if (this.elencoDocsEliminati.get(bb).Id > imax)
                imax = this.elencoDocsEliminati.get(bb).Id;

        return imax + 1;
    }


    /**
     * Casts the host activity to MainActivity. getActivity returns null while the fragment is
     * detached, and so does this.
     */
    MainActivity getAct() {
        return ((MainActivity) getActivity());
    }


    public void setEventLocation(double pLat, double pLng, int radius, Address pAddress) {
        eventRadius = radius;
        eventPosition = new LatLng(pLat, pLng);
        eventAddress = pAddress;
        editEvIndirizzo.setText(eventAddress.getAddressLine(0));
        editEvLocalita.setText(eventAddress.getAddressLine(1));
        editEvNazione.setText(eventAddress.getAddressLine(2));
        textEvRadius.setText(String.format(getString(R.string.pointag_new_distance_string), (double) eventRadius/1000));

        pointag.eveIndirizzo = eventAddress.getAddressLine(0);
        pointag.eveLocalita = eventAddress.getAddressLine(1);
        pointag.eveNazione = eventAddress.getAddressLine(2);
        pointag.eveRadius = eventRadius;
        pointag.eveLat = pLat;
        pointag.eveLon = pLng;

        // The notification place is reset to the event place at the same time. The notification
        // radius is left as it was.
        editNotIndirizzo.setText(eventAddress.getAddressLine(0));
        editNotLocalita.setText(eventAddress.getAddressLine(1));
        editNotNazione.setText(eventAddress.getAddressLine(2));

        pointag.notIndirizzo = eventAddress.getAddressLine(0);
        pointag.notLocalita = eventAddress.getAddressLine(1);
        pointag.notNazione = eventAddress.getAddressLine(2);
        pointag.notLat = pLat;
        pointag.notLon = pLng;
        notificationPosition = new LatLng(pLat, pLng);

        calcolaCosto();
    }

    /**
     * Applies a place chosen on the map to the notification only, including its radius, and
     * reprices.
     */
    public void setNotificationLocation(double pLat, double pLng, int radius, Address pAddress) {
        notificationRadius = radius;
        notificationPosition = new LatLng(pLat, pLng);
        notificationAddress = pAddress;
        editNotIndirizzo.setText(notificationAddress.getAddressLine(0));
        editNotLocalita.setText(notificationAddress.getAddressLine(1));
        editNotNazione.setText(notificationAddress.getAddressLine(2));

        textNotRadius.setText(String.format(getString(R.string.pointag_new_distance_string), (double) notificationRadius/1000));
        pointag.notIndirizzo = notificationAddress.getAddressLine(0);
        pointag.notLocalita = notificationAddress.getAddressLine(1);
        pointag.notNazione = notificationAddress.getAddressLine(2);
        pointag.notRadius = notificationRadius;
        pointag.notLat = pLat;
        pointag.notLon = pLng;

        calcolaCosto();
    }

    /**
     * Opens a time picker for the start (pTipo 0) or end time. The picker is preset from sTime
     * when it has the HH:MM form, and on confirm the time is written to both the field and the
     * pointag.
     */
    private void showDialogTime(final int pTipo, String sTime) {

        final Dialog dlgTime;
        TimePicker tp;
        Button button;


        dlgTime = new Dialog(getAct(), R.style.CustomDialog);
        dlgTime.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlgTime.setContentView(R.layout.dlg_time);
        dlgTime.setCancelable(true);

        TextView tvHeader = (TextView) dlgTime.findViewById(R.id.textHeader);
        tvHeader.setText((pTipo == 0) ? getString(R.string.dlg_time_header_inizio) : getString(R.string.dlg_time_header_fine));

        tp = (TimePicker) dlgTime.findViewById(R.id.timePicker);

        try {
            // Only a 5-character value is parsed. Anything else, or a parse error, leaves the
            // picker at its default time.
            if (sTime.length() == 5) { // HH:MM
                String[] parti = sTime.split(":");
                int ore = Integer.parseInt(parti[0]);
                int minuti = Integer.parseInt(parti[1]);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    tp.setHour(ore);
                    tp.setMinute(minuti);
                } else {
                    tp.setCurrentHour(ore);
                    tp.setCurrentMinute(minuti);
                }
            }
        }
        catch (Exception ex) {
            // do nothing
        }

        button = (Button) dlgTime.findViewById(R.id.buttonConferma);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Times are stored zero-padded: 9 hours and 5 minutes become "09:05". The getter
                // used depends on the API level, the same as the setters above.
                String tempo = "";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    tempo = String.format("%02d:%02d", tp.getHour(), tp.getMinute());
                }
                else {
                    tempo = String.format("%02d:%02d", tp.getCurrentHour(), tp.getCurrentMinute());
                }

                if (pTipo == 0) {
                    textEvOraInizio.setText(tempo);
                    pointag.oraInizio = tempo;
                }
                else {
                    textEvOraFine.setText(tempo);
                    pointag.oraFine = tempo;
                }
                dlgTime.dismiss();
                calcolaCosto();
            }
        });

        dlgTime.show();

    }

    /**
     * Opens a date picker for the event date (pTipo 0) or the notification date. It starts from
     * the pointag's stored date and applies the choice on confirm.
     */
    private void showDialogDate(final int pTipo) {
        // Holds the picked day, 0-based month and year. It is preset from the stored date, so
        // confirming without touching the picker keeps that date.
        DataIntero dataIntero = new DataIntero();

        final Dialog dlgDate;
        DatePicker dp;
        Button button;


        dlgDate = new Dialog(getAct(), R.style.CustomDialog);
        dlgDate.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlgDate.setContentView(R.layout.dlg_date);
        dlgDate.setCancelable(true);

        TextView tvHeader = (TextView) dlgDate.findViewById(R.id.textHeader);
        tvHeader.setText((pTipo == 0) ? getString(R.string.dlg_date_header_evento) : getString(R.string.dlg_date_header_notifica));

        dp = (DatePicker) dlgDate.findViewById(R.id.datePicker);

        try {

            Calendar calendar = Calendar.getInstance();

            if (pTipo == 0)
                calendar.setTime(pointag.getDataEvento());
            else
                calendar.setTime(pointag.getDataNotifica());

            dataIntero.anno = calendar.get(Calendar.YEAR);
            dataIntero.mese = calendar.get(Calendar.MONTH);
            dataIntero.giorno = calendar.get(Calendar.DAY_OF_MONTH);

            dp.init(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker datePicker, int selY, int selM, int selD) {
                        dataIntero.anno = selY;
                        dataIntero.mese = selM;
                        dataIntero.giorno = selD;
                    }
                });
        }
        catch (Exception ex) {
            // do nothing
        }

        button = (Button) dlgDate.findViewById(R.id.buttonConferma);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // setTextDataAll writes the date to the label and the pointag. For the event it
                // also moves the notification date.
                setTextDataAll(pTipo, dataIntero);

                if (pTipo == 0) {
                    // A new event date may fall under a different price list, so the list is
                    // requested again for it.
                    getAct().getPriceList(pointag.dataEvento);
                }

                dlgDate.dismiss();
                calcolaCosto();
            }
        });

        dlgDate.show();

    }

    /**
     * Shows both stored dates as dd/MM/yyyy, adding 1 to Calendar's 0-based month.
     */
    private void caricaDate() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(pointag.getDataEvento());
        textEvData.setText(String.format("%02d/%02d/%04d", cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR)));
        cal.setTime(pointag.getDataNotifica());
        textDataNotifica.setText(String.format("%02d/%02d/%04d", cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR)));
    }

    /**
     * Builds the date from DataIntero, shows it and stores it through CSUtil.dateToString. The
     * time of day comes from the current clock, since only year, month and day are set.
     */
    private void setTextDataAll(int pTipo, DataIntero dataIntero) {
        Calendar cal = Calendar.getInstance();
        cal.set(dataIntero.anno, dataIntero.mese, dataIntero.giorno);

        if (pTipo == 0)
        {

            textEvData.setText(String.format("%02d/%02d/%04d", cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR)));
            pointag.dataEvento = CSUtil.dateToString(cal.getTime());
            // Choosing the event date also sets the notification date seven days earlier; Calendar
            // carries the shift across month and year ends.
            cal.add(Calendar.DAY_OF_YEAR, -7);
            textDataNotifica.setText(String.format("%02d/%02d/%04d", cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR)));
            pointag.dataNotifica = CSUtil.dateToString(cal.getTime());
        }
        else {
            textDataNotifica.setText(String.format("%02d/%02d/%04d", cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR)));
            pointag.dataNotifica = CSUtil.dateToString(cal.getTime());
        }
    }

    /**
     * Records a local event image and shows its bitmap, then reprices, since the file's size
     * counts toward the cost. An empty path still stores the name but shows nothing.
     */
    public void setImage(String pFileName, String pPath, Uri uri, Bitmap pBitmap, long size) {
        fileImage.Path = pPath;
        fileImage.Name = pFileName;
        fileImage.isFromWeb = false;

        if (!pPath.equals(""))
        {
            try
            {
                // The view is pinned to its measured size before the bitmap is set, so a large
                // image does not resize the layout. Any failure here is ignored.
                ViewGroup.LayoutParams params = imageEvent.getLayoutParams();
                params.height = imageEvent.getMeasuredHeight();
                params.width = imageEvent.getMeasuredWidth();
                imageEvent.setLayoutParams(params);

                imageEvent.setImageBitmap(pBitmap);
            }
            catch (Exception ex)
            {
            }
        }

        calcolaCosto();
    }

    /**
     * Decodes a bitmap from the app's private file storage by name. It returns null when the file
     * cannot be opened or read.
     */
    Bitmap getBitmapFromName(String pName) {
        Bitmap bitmap = null;

        try {
            InputStream istr = getAct().getApplicationContext().openFileInput(pName);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (IOException e) {
            Log.e("EEE",e.getMessage());
        }

        return bitmap;
    }

    /**
     * The null check lets this run before AssegnaControlli has bound the overlay.
     */
    public void showProgressWaiting(String pTesto) {
        if (zoneWaiting != null) {
            zoneWaiting.setVisibility(View.VISIBLE);
            this.textWaiting.setText(pTesto);
        }
    }

    public void hideProgressWaiting() {
        if (zoneWaiting != null)
            zoneWaiting.setVisibility(View.INVISIBLE);
    }

    /**
     * Takes the activity's category list itself and not a copy, so the placeholder row is inserted
     * into the activity's list. The spinner gets a new adapter each time.
     */
    public void updateCategories() {
        this.categorie = this.getAct().elenco_categorie;
        this.CheckCategoriaSeleziona();

        this.spinnerCategAdapter = new SpinnerCategAdapter(this.getAct(), R.layout.spinner_categ_row, this.categorie, getResources());
        this.spinnerCat.setAdapter(spinnerCategAdapter);

    }


    /**
     * Handles the save result. On success a new pointag receives its server id and the waiting
     * overlay stays up with a success text. On failure the save button is re-enabled and an error
     * message is shown.
     */
    public void returnFromSavePointag(PointagResult pRisposta) {
        if (pRisposta.result) {
            if (pointag.pointagId == 0)
                pointag.pointagId = pRisposta.nuovoid;

            // Turns the -1 price marker used for free events back into 0.
            if (canMakeFreeEvent && pointag.price == -1)
                pointag.price = 0;

            showProgressWaiting(getString(R.string.pointag_creato_correttamente));
        }
        else {
            buttonSalva.setEnabled(true);
            hideProgressWaiting();
            CSUtil.showMessage(getAct(), getString(R.string.pointag_creato_problemi_salvataggio), getString(R.string.app_name));
        }
    }

    /**
     * Runs after the files upload succeeds. It unlocks the form, shows a toast on the main thread,
     * and either returns to the user's pointag list or starts payment.
     */
    public void returnFromUploadFiles(UploadFileResult pRisposta) {
        if (pRisposta.result) {
            hideProgressWaiting();
            // With the server id now set, an unpaid pointag gets its main button back as the pay
            // button.
            setReadOnlyControls(false);

            // The toast is posted to the main looper so it shows even if this callback runs on
            // another thread.
            Handler refresh = new Handler(Looper.getMainLooper());
            refresh.post(new Runnable() {
                public void run() {
                    Toast.makeText(getAct(), getString(R.string.pointag_caricamento_file_ok), Toast.LENGTH_SHORT).show();
                }
            });

            // Payment starts only for an unpaid, non-free pointag with a non-zero price. The
            // result arrives in the activity with request code PAYEMENT.
            if (pointag.paid || canMakeFreeEvent || pointag.price == 0)
                getAct().displayViewNoAppend(csConst.fragmentMieiPointag);
            else {
                Log.i("DEBUGHEREAPP", "Effettuo il pagamento");

                Intent intent = new Intent();
                intent.setClass(getAct().getApplicationContext(), StrypePayActivity.class);
                intent.putExtra("importo", pointag.price);
                intent.putExtra("pointagid", pointag.pointagId);
                intent.putExtra("nome", pointag.eveNome);

                getAct().startActivityForResult(intent, csConst.PAYEMENT);

            }

        }
    }

    /**
     * Shows the downloaded event image from the given file path, if it exists. Decoding errors are
     * ignored and leave the placeholder.
     */
    public void setImageEvent(String pNuovoNome) {
        if (!pNuovoNome.equals(""))
        {
            try
            {
                File imgFile = new  File(pNuovoNome);

                if(imgFile.exists()){

                    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    imageEvent.setImageBitmap(myBitmap);
                }

            } catch (Exception ex) {}
        }
    }

    /**
     * Records the payment outcome on the shared pointag and returns to the user's pointag list.
     */
    public void setPayment(boolean bValue) {
        pointag.paid = bValue;
        getAct().displayViewNoAppend(csConst.fragmentMieiPointag);
    }

    /**
     * After an upload error the save button comes back, unless the pointag is paid.
     */
    public void returnFromUploadFilesErrore() {
        buttonSalva.setEnabled(!pointag.paid);
    }

    /**
     * Both menu actions just press the main button. Payment itself starts only after the upload
     * succeeds in returnFromUploadFiles.
     */
    public void payFromMenu() {
        buttonSalva.performClick();
    }

    public void saveFromMenu() {
        buttonSalva.performClick();
    }

    /**
     * Applies the free-event flag from the price-list result and reprices with it, then tells the
     * user whether a free event is still available.
     */
    public void returnFromCheckCost(PriceListResult pRisposta) {

        // isFirst means no free event has been published yet. The cost is recomputed at once with
        // the flag and the price list just loaded.
        canMakeFreeEvent = pRisposta.isFirst;
        calcolaCosto();

        if (canMakeFreeEvent)
          Toast.makeText(FacebookSdk.getApplicationContext(), "Puoi inserire un evento gratuito", Toast.LENGTH_LONG).show();
        else
          Toast.makeText(FacebookSdk.getApplicationContext(), "Evento gratuito già pubblicato", Toast.LENGTH_LONG).show();
    }

    /**
     * Opens a document by type: images, MP3 and movies in the image preview screen, PDFs in the
     * PDF viewer. Other types open nothing.
     */
    public void showDocInActivity(String pNuovoNome) {
        if (!pNuovoNome.equals(""))
        {
            String tipo = CSUtil.getFileType(CSUtil.getFileExtension(pNuovoNome));

            switch (tipo)
            {
                case "IMG":
                    Intent intent = new Intent();
                    intent.setClass(FacebookSdk.getApplicationContext(), ImagePreviewActivity.class);
                    intent.putExtra("PREVNMF", pNuovoNome);
                    startActivity(intent);

                    break;
                case "MP3":
                case "MOV":
                    Intent intent2 = new Intent();
                    intent2.setClass(FacebookSdk.getApplicationContext(), ImagePreviewActivity.class);
                    intent2.putExtra("PREVNMF", pNuovoNome);
                    startActivity(intent2);
                    break;
                case "PDF":
                    final Intent intent3 = new Intent(FacebookSdk.getApplicationContext(), PdfViewersActivity.class);
                    // The PDF viewer gets the path under both its own extra key and PREVNMF.
                    intent3.putExtra("net.sf.andpdf.extra.PDFFILENAME", pNuovoNome);
                    intent3.putExtra("PREVNMF", pNuovoNome);
                    startActivity(intent3);
                    break;
            }
        }

        // The overlay is hidden in every case, including an empty name, so a finished download
        // never leaves it up.
        hideProgressWaiting();
    }
}
