/*
 * Shows one pointag's details in a dialog: event texts, a five-star rating, a logo image and a
 * list of attached documents, with a share icon chosen by user type. The constructor builds every
 * view and listener, so setPointag, setUserType, setNewValue and setLogo must only be called after
 * it. The host is either MainActivity or PerDemoMapsActivity, and one of the two is handed to each
 * ApiPointagDownloadFile or ApiValutaPointag task that the dialog starts. Star clicks send a vote
 * and show the progress bar, which setNewValue hides again when it shows the returned average;
 * document taps download a file either for viewing or for saving only.
 */
package com.dalmenex.hereapp.custom;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmenex.hereapp.MainActivity;
import com.dalmenex.hereapp.R;
import com.dalmenex.hereapp.api.ApiPointagDownloadFile;
import com.dalmenex.hereapp.api.ApiValutaPointag;
import com.dalmenex.hereapp.models.Pointag;
import com.dalmenex.hereapp.models.PointagDoc;
import com.dalmenex.hereapp.perdemo.PerDemoMapsActivity;
import com.dalmenex.hereapp.pointag.HolderRowElenco;
import com.dalmenex.hereapp.utils.CSUtil;

import java.io.File;
import java.util.Calendar;

/**
 * Its state is the shown pointag plus whichever host activity was passed in; every list row, star
 * and text reads from these fields.
 */
public class DialogPointagDetail extends Dialog {

    /**
     * Starts as an empty Pointag so the fields it holds can be read before setPointag replaces it.
     */
    Pointag pointag = new Pointag();
    /**
     * At most one of mainact and mapact is set, by the constructor; code in this class picks
     * whichever is not null.
     */
    MainActivity mainact;
    PerDemoMapsActivity mapact;
    Context context;
    BaseAdapter adapter;
    ProgressBar progressWait;
    ListView listDocs;

    View zoneDocList;
    TextView textEveNome,textEveDettagli,textEveIndirizzo,textEveLocalita,textDataEvento,textValutazione;
    ImageView star1,star2,star3,star4,star5;
    String userType = "";
    ImageView imagePointag;
    ImageView imageDocs;

    /**
     * Only gates the documents icon in setPointag, together with the event's date and time window.
     */
    public boolean showDocs = false;

    public DialogPointagDetail(Context ctx, int themeResId, boolean show) {
        super(ctx, themeResId);
        this.showDocs = show;
        // getClass() is compared exactly, so only an instance of exactly MainActivity or
        // PerDemoMapsActivity is stored; any other context leaves both fields null.
        if (ctx.getClass()==MainActivity.class)
            mainact = (MainActivity) ctx;
        else if (ctx.getClass()== PerDemoMapsActivity.class)
                mapact = (PerDemoMapsActivity) ctx;
        context = ctx;
        // The no-title feature has to be requested before setContentView, which is why it comes
        // first here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dlg_popup_pointagfound);
        setCancelable(true);

        // Rows come straight from pointag.documenti, so setPointag must call notifyDataSetChanged
        // after swapping in a new pointag.
        adapter = new BaseAdapter()
        {
            @Override
            public int getCount() {
                return pointag.documenti.size();
            }

            @Override
            public PointagDoc getItem(int position) {
                return pointag.documenti.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                Log.i("DEBUGHEREAPP", "inizio getView");
                // A new row is inflated on every call, as in the creation screen's list, so a
                // recycled view never shows another document's label and icon.
                HolderRowElenco hr = new HolderRowElenco();
                PointagDoc dl = getItem(i);
                View vi = getLayoutInflater().inflate(R.layout.row_elenco_files, null);
                hr.textNome= (TextView) vi.findViewById(R.id.textNome);
                hr.image= (ImageView) vi.findViewById(R.id.imageType);
                hr.textNome.setText(dl.Descrizione);
                vi.setTag(hr);

                // An extension with no matching case keeps whatever icon the row layout declares;
                // the two branches of each case only differ in using the getDrawable overload
                // added in API 23 when it exists.
                switch (dl.Extension()) {
                    case "IMG":
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            hr.image.setImageDrawable(context.getResources().getDrawable(R.drawable.image02,null));
                        else
                            hr.image.setImageDrawable(context.getResources().getDrawable(R.drawable.image02));
                        break;
                    case "MOV":
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            hr.image.setImageDrawable(context.getResources().getDrawable(R.drawable.movie,null));
                        else
                            hr.image.setImageDrawable(context.getResources().getDrawable(R.drawable.movie));
                        break;
                    case "PDF":
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            hr.image.setImageDrawable(context.getResources().getDrawable(R.drawable.pdf,null));
                        else
                            hr.image.setImageDrawable(context.getResources().getDrawable(R.drawable.pdf));
                        break;
                    case "EXCEL":
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            hr.image.setImageDrawable(context.getResources().getDrawable(R.drawable.excel,null));
                        else
                            hr.image.setImageDrawable(context.getResources().getDrawable(R.drawable.excel));
                        break;
                    case "WORD":
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            hr.image.setImageDrawable(context.getResources().getDrawable(R.drawable.word,null));
                        else
                            hr.image.setImageDrawable(context.getResources().getDrawable(R.drawable.word));
                        break;
                    case "MP3":
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            hr.image.setImageDrawable(context.getResources().getDrawable(R.drawable.mp3,null));
                        else
                            hr.image.setImageDrawable(context.getResources().getDrawable(R.drawable.mp3));
                        break;
                }

                return vi;
            }
        };

        // Views are looked up only after setContentView, since findViewById searches the inflated
        // layout.
        progressWait = (ProgressBar) findViewById(R.id.progressWait);
        // The bar stays hidden until a download or a vote starts.
        hideWait();

        zoneDocList = findViewById(R.id.zoneDocsList);
        // INVISIBLE rather than GONE keeps the list's space in the layout while it is hidden; the
        // documents icon toggles it.
        zoneDocList.setVisibility(View.INVISIBLE);

        listDocs = (ListView) findViewById(R.id.listDocs);
        listDocs.setAdapter(adapter);

        listDocs.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                // Tapping a document opens a second dialog with view, download and cancel buttons
                // for that one entry.
                final PointagDoc pf = pointag.documenti.get(position);

                // This local shadows the field and takes whichever host activity is set, typed as
                // FragmentActivity so either host fits.
                FragmentActivity mainact;
                if (DialogPointagDetail.this.mainact != null)
                    mainact = DialogPointagDetail.this.mainact;
                else
                    mainact = mapact;
                final Dialog dialog = new Dialog(mainact);
                dialog.setContentView(R.layout.dlg_pointagdoc_action);
                dialog.setTitle(pf.Descrizione);
                TextView text = (TextView) dialog.findViewById(R.id.textHeader);
                text.setText(pf.Descrizione);
                text.setTypeface(CSUtil.getTypefaceFiraSansMedium(mainact), Typeface.BOLD);

                Button buttonVisualizza = (Button) dialog.findViewById(R.id.buttonVisualizza);
                buttonVisualizza.setTypeface(CSUtil.getTypefaceFiraSansMedium(mainact), Typeface.NORMAL);
                buttonVisualizza.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Only PDF, IMG, MP3 and MOV start a download; for any other type, for
                        // example a file typed EXCEL, the tap just closes the dialog.
                        String tipo = CSUtil.getFileType(CSUtil.getFileExtension(pf.Name));

                        if (tipo.equals("PDF")) {
                            //carico il PDF
                            ApiPointagDownloadFile api = new ApiPointagDownloadFile();
                            // Both branches set the same fields; the host is assigned through two
                            // separate checks, and the constructor leaves at most one of them set.
                            api.eventName = pointag.eveNome;
                            if (DialogPointagDetail.this.mainact != null)
                                api.actMain = DialogPointagDetail.this.mainact;
                            if (mapact != null)
                                api.actMapPerDemo = mapact;
                            api.nomefile = pf.Name;
                            api.execute();
                            // The progress bar is shown as soon as the task is started; nothing in
                            // this class hides it again for downloads.
                            showWait();
                        } else if (tipo.equals("IMG") || tipo.equals("MP3") || tipo.equals("MOV")) {
                            //carico l'immagine
                            ApiPointagDownloadFile api = new ApiPointagDownloadFile();
                            api.eventName = pointag.eveNome;
                            if (DialogPointagDetail.this.mainact != null)
                                api.actMain = DialogPointagDetail.this.mainact;
                            if (mapact != null)
                                api.actMapPerDemo = mapact;
                            api.nomefile = pf.Name;
                            api.execute();
                            showWait();
                        }
                        // Reached for every file type, so the action dialog always closes after
                        // this button.
                        dialog.dismiss();
                    }
                });

                Button buttonDownload = (Button) dialog.findViewById(R.id.buttonDownload);
                buttonDownload.setTypeface(CSUtil.getTypefaceFiraSansMedium(mainact), Typeface.NORMAL);
                buttonDownload.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Same path as the view button, except that isForDownloadOnly is set on
                        // the task.
                        String tipo = CSUtil.getFileType(CSUtil.getFileExtension(pf.Name));

                        if (tipo.equals("PDF")) {
                            //carico il PDF
                            ApiPointagDownloadFile api = new ApiPointagDownloadFile();
                            api.eventName = pointag.eveNome;
                            api.isForDownloadOnly = true;
                            if (DialogPointagDetail.this.mainact != null)
                                api.actMain = DialogPointagDetail.this.mainact;
                            if (mapact != null)
                                api.actMapPerDemo = mapact;
                            api.nomefile = pf.Name;
                            api.execute();
                            showWait();
                        } else if (tipo.equals("IMG") || tipo.equals("MP3") || tipo.equals("MOV")) {
                            //carico l'immagine
                            ApiPointagDownloadFile api = new ApiPointagDownloadFile();
                            api.eventName = pointag.eveNome;
                            api.isForDownloadOnly = true;
                            if (DialogPointagDetail.this.mainact != null)
                                api.actMain = DialogPointagDetail.this.mainact;
                            if (mapact != null)
                                api.actMapPerDemo = mapact;
                            api.nomefile = pf.Name;
                            api.execute();
                            showWait();
                        }
                        dialog.dismiss();
                    }
                });

                Button buttonAnnulla = (Button) dialog.findViewById(R.id.buttonAnnulla);
                buttonAnnulla.setTypeface(CSUtil.getTypefaceFiraSansMedium(mainact), Typeface.NORMAL);
                buttonAnnulla.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });

        View imageLogo = findViewById(R.id.imageLogo);
        // Tapping the logo closes the dialog, in addition to the cancelable back behaviour.
        imageLogo.setOnClickListener(new View.OnClickListener()
             {
                 @Override
                 public void onClick(View view) {
                     dismiss();
                 }
             }
        );

        textEveNome = (TextView) findViewById(R.id.textDemo01);
        // Fonts are loaded through the application context, while the labels keep the Activity
        // context they were inflated with.
        textEveNome.setTypeface(CSUtil.getTypefaceFiraSansSemiBold(ctx.getApplicationContext()));
        textEveDettagli = (TextView) findViewById(R.id.textDemo02);
        textEveDettagli.setTypeface(CSUtil.getTypefaceFiraSansRegular(ctx.getApplicationContext()));
        textEveIndirizzo = (TextView) findViewById(R.id.textDemo03);
        textEveIndirizzo.setTypeface(CSUtil.getTypefaceFiraSansRegular(ctx.getApplicationContext()));
        textEveLocalita = (TextView) findViewById(R.id.textDemo04);
        textEveLocalita.setTypeface(CSUtil.getTypefaceFiraSansRegular(ctx.getApplicationContext()));
        textDataEvento = (TextView) findViewById(R.id.textDemo05);
        textDataEvento.setTypeface(CSUtil.getTypefaceFiraSansRegular(ctx.getApplicationContext()));
        textValutazione = (TextView) findViewById(R.id.textDemo06);
        textValutazione.setTypeface(CSUtil.getTypefaceFiraSansSemiBold(ctx.getApplicationContext()));
        star1 = (ImageView) findViewById(R.id.imageStar1);
        star2 = (ImageView) findViewById(R.id.imageStar2);
        star3 = (ImageView) findViewById(R.id.imageStar3);
        star4 = (ImageView) findViewById(R.id.imageStar4);
        star5 = (ImageView) findViewById(R.id.imageStar5);
        imagePointag = (ImageView) findViewById(R.id.imagePointag);
        imageDocs = (ImageView) findViewById(R.id.imageDocs);
        // Shows or hides the document list on each tap; the icon itself only becomes visible
        // through the checks at the end of setPointag.
        imageDocs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (zoneDocList.getVisibility()==View.VISIBLE)
                    zoneDocList.setVisibility(View.INVISIBLE);
                else
                    zoneDocList.setVisibility(View.VISIBLE);
            }
        }
        );

        // Each star sends its own position as the vote, so clicks only ever pass values 1 to 5.
        star1.setOnClickListener(new View.OnClickListener()
            {
                 @Override
                 public void onClick(View view) {
                     setValueStar(1, true);
                 }
             }
        );
        star2.setOnClickListener(new View.OnClickListener()
             {
                 @Override
                 public void onClick(View view) {
                     setValueStar(2, true);
                 }
             }
        );
        star3.setOnClickListener(new View.OnClickListener()
             {
                 @Override
                 public void onClick(View view) {
                     setValueStar(3, true);
                 }
             }
        );
        star4.setOnClickListener(new View.OnClickListener()
             {
                 @Override
                 public void onClick(View view) {
                     setValueStar(4, true);
                 }
             }
        );
        star5.setOnClickListener(new View.OnClickListener()
             {
                 @Override
                 public void onClick(View view) {
                     setValueStar(5, true);
                 }
             }
        );

    }

    /**
     * Used once a vote reply arrives, through setNewValue.
     */
    public void hideWait() {
        progressWait.setVisibility(View.GONE);
    }

    public void showWait() {
        progressWait.setVisibility(View.VISIBLE);
    }

    /**
     * Paints star k yellow when pValue is at least k and white otherwise; for example pValue 3
     * gives stars 1 to 3 yellow and 4 to 5 white, and 0 leaves all five white. Star 5 is tested
     * with equality, so only exactly 5 fills it.
     */
    private void setValueStar(int pValue, boolean callApi) {
        if (pValue >= 1){
            // Devices newer than Lollipop take the themed getDrawable overload; older ones take
            // the single-argument form.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
                star1.setImageDrawable(context.getResources().getDrawable(R.mipmap.star_yellow,null));
            else
                star1.setImageDrawable(context.getResources().getDrawable(R.mipmap.star_yellow));
        }
        else
        {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
                star1.setImageDrawable(context.getResources().getDrawable(R.mipmap.star_white,null));
            else
                star1.setImageDrawable(context.getResources().getDrawable(R.mipmap.star_white));
        }
        if (pValue >= 2){
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
                star2.setImageDrawable(context.getResources().getDrawable(R.mipmap.star_yellow,null));
            else
                star2.setImageDrawable(context.getResources().getDrawable(R.mipmap.star_yellow));
        }
        else
        {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
                star2.setImageDrawable(context.getResources().getDrawable(R.mipmap.star_white,null));
            else
                star2.setImageDrawable(context.getResources().getDrawable(R.mipmap.star_white));
        }
        if (pValue >= 3){
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
                star3.setImageDrawable(context.getResources().getDrawable(R.mipmap.star_yellow,null));
            else
                star3.setImageDrawable(context.getResources().getDrawable(R.mipmap.star_yellow));
        }
        else
        {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
                star3.setImageDrawable(context.getResources().getDrawable(R.mipmap.star_white,null));
            else
                star3.setImageDrawable(context.getResources().getDrawable(R.mipmap.star_white));
        }
        if (pValue >= 4){
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
                star4.setImageDrawable(context.getResources().getDrawable(R.mipmap.star_yellow,null));
            else
                star4.setImageDrawable(context.getResources().getDrawable(R.mipmap.star_yellow));
        }
        else
        {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
                star4.setImageDrawable(context.getResources().getDrawable(R.mipmap.star_white,null));
            else
                star4.setImageDrawable(context.getResources().getDrawable(R.mipmap.star_white));
        }
        if (pValue == 5){
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
                star5.setImageDrawable(context.getResources().getDrawable(R.mipmap.star_yellow,null));
            else
                star5.setImageDrawable(context.getResources().getDrawable(R.mipmap.star_yellow));
        }
        else
        {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
                star5.setImageDrawable(context.getResources().getDrawable(R.mipmap.star_white,null));
            else
                star5.setImageDrawable(context.getResources().getDrawable(R.mipmap.star_white));
        }

        // callApi is true only for star clicks; setPointag passes false so showing the stored
        // score does not send a vote.
        if (callApi) {
            ApiValutaPointag api = new ApiValutaPointag();
            // Only one host is given to the task, MainActivity first; the reply later reaches
            // setNewValue.
            if (mainact != null)
                api.act = mainact;
            else if (mapact != null)
                api.mapact = mapact;
            // The vote is tied to the currently shown pointag, so setPointag must have run before
            // a star is clicked.
            api.valutazione.pointagId = pointag.pointagId;
            api.valutazione.valore = pValue;
            api.execute();
            showWait();
        }

    }

    /**
     * Fills the dialog from a new pointag and must run after the constructor, because it writes
     * into the views found there.
     */
    public void setPointag(Pointag pPoint) {
        pointag = pPoint;
        textEveNome.setText(pointag.eveNome);
        textEveDettagli.setText(pointag.eveDettagli);
        textEveIndirizzo.setText(pointag.eveIndirizzo);
        textEveLocalita.setText(pointag.eveLocalita);
        // Builds a two-line label such as "in data <date>" followed by "09:00 - 18:30", with the
        // date converted by CSUtil.
        textDataEvento.setText("in data " + CSUtil.stringToDateStringIta(pointag.dataEvento) + "\n" + pointag.oraInizio + " - " + pointag.oraFine);
        // The average rating is formatted through a string resource that receives
        // pointag.valutazione as its argument.
        textValutazione.setText(String.format(context.getString(R.string.dialog_pointag_det_voto), pointag.valutazione));

        // The stars show the stored score without calling the vote API.
        setValueStar(pPoint.punteggio, false);

        // Needed because the adapter reads documenti from the replaced pointag object.
        adapter.notifyDataSetChanged();

        //se c'è un'immagine caricho il logo del pointag
        if (pointag.fileImmagine.isFromWeb && !pointag.fileImmagine.Name.equals("")) {
            // The logo is fetched only when the image comes from the web and has a non-empty name;
            // isDetailLogo marks the task as a logo fetch, and setLogo takes the resulting file
            // path.
            ApiPointagDownloadFile api = new ApiPointagDownloadFile();
            if (mainact != null)
                api.actMain = mainact;
            if (mapact != null)
                api.actMapPerDemo = mapact;
            api.nomefile = pointag.fileImmagine.Name;
            api.isDetailLogo = true;
            api.execute();
        }

        Calendar c = Calendar.getInstance();
        // The current time is built as zero-padded HH:mm so that plain string comparison orders it
        // like a clock time.
        String oraattuale = String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        // The documents icon is visible only when the event date equals today's date string, the
        // current time lies within start and end inclusive, showDocs is true and at least one
        // document exists. For example start "09:00", end "18:30" and now "14:05" pass, because
        // "09:00" <= "14:05" <= "18:30" as strings.
        imageDocs.setVisibility(
                pointag.dataEvento.equals(CSUtil.dateToString(c.getTime())) &&
                        pointag.oraInizio.compareTo(oraattuale) <= 0 &&
                        pointag.oraFine.compareTo(oraattuale) >= 0 &&
                        showDocs && pointag.documenti.size() > 0 ? View.VISIBLE : View.INVISIBLE);

    }

    /**
     * Decides whether the share icon appears: "F" and "G" get a logo and a share action, any other
     * value hides the icon.
     */
    public void setUserType(String pType) {
        userType = pType;
        Context ctx=null;

        // Resources come from whichever host activity the constructor stored.
        if (mainact != null)
            ctx = mainact;
        else if (mapact != null)
            ctx = mapact;

        ImageView imageShare = (ImageView) findViewById(R.id.imageShare);
        // For "F" and "G" the logo caption is hidden so the share icon takes its place.
        if (!userType.equals("F") && !userType.equals("G"))
            imageShare.setVisibility(View.GONE);
        else {
            //nascondo la scritta del logo
            findViewById(R.id.textLogo).setVisibility(View.GONE);

            if (userType.equals("F"))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    imageShare.setImageDrawable(ctx.getResources().getDrawable(R.drawable.fb_logo, null));
                else
                    imageShare.setImageDrawable(ctx.getResources().getDrawable(R.drawable.fb_logo));
            else
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                imageShare.setImageDrawable(ctx.getResources().getDrawable(R.drawable.google_logo, null));
            else
                imageShare.setImageDrawable(ctx.getResources().getDrawable(R.drawable.google_logo));

            imageShare.setVisibility(View.VISIBLE);
        }
        // The listener is attached for every user type, but it only acts for "F" or "G"; for other
        // types the icon is GONE and cannot be tapped.
        imageShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // userType is read when the click happens, so a later setUserType call changes the
                // action without a new listener.
                if (userType.equals("F")) {
                    if (mainact != null)
                        mainact.publishStory(pointag);
                    else if (mapact != null)
                        mapact.publishStory(pointag);
                }
                else if (userType.equals("G")) {
                    if (mainact != null)
                        mainact.publishStoryOnGoogle(pointag);
                    else if (mapact != null)
                        mapact.publishStoryOnGoogle(pointag);
                }
            }
        }
        );


    }

    /**
     * Receives the new average after a vote, stops the progress bar started in setValueStar and
     * stores the value in the shown pointag.
     */
    public void setNewValue(double risposta) {
        hideWait();
        pointag.valutazione = risposta;
        // Uses the same format string as setPointag, so the label looks the same before and after
        // voting.
        textValutazione.setText(String.format(context.getString(R.string.dialog_pointag_det_voto), risposta));
    }

    /**
     * Takes a local file path; a file that does not exist leaves the current image unchanged.
     */
    public void setLogo(String pNuovoNome) {
        try {
            File imgFile = new  File(pNuovoNome);
            if(imgFile.exists()){
                // If the file cannot be decoded, decodeFile returns null and the image view is
                // cleared.
                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                // Any exception while reading the file is caught and ignored, so the previous
                // image stays on screen.
                imagePointag.setImageBitmap(myBitmap);
            }
        } catch(Exception e){}
    }

}
