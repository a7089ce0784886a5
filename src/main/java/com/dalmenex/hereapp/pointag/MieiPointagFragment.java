/*
 * Shows the signed-in user's own pointags in a list and lets them view, edit, delete or share each
 * one. onCreateView builds the list and its adapter, reads the login data, and starts the list
 * request through loadMieiPointag. The public methods returnFromPointagGet and
 * returnFromDeletePointag take a list result and a delete result and update the screen. A tap on a
 * row finds the matching pointag, stores it in the activity's shared currentMioPointag field, and
 * opens an options dialog. On first use, a help overlay steps through three hints, one per tap,
 * and saves a flag so it does not appear again.
 */
package com.dalmenex.hereapp.pointag;

import android.app.Dialog;
import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.dalmenex.hereapp.MainActivity;
import com.dalmenex.hereapp.R;
import com.dalmenex.hereapp.api.ApiPointagDelete;
import com.dalmenex.hereapp.api.ApiPointagGet;
import com.dalmenex.hereapp.apimodels.LoginData;
import com.dalmenex.hereapp.apimodels.PointagDeleteResult;
import com.dalmenex.hereapp.apimodels.PointagListResult;
import com.dalmenex.hereapp.models.Pointag;
import com.dalmenex.hereapp.utils.CSUtil;
import com.dalmenex.hereapp.utils.MyAppSettings;
import com.dalmenex.hereapp.utils.csConst;

import java.util.ArrayList;
import java.util.Calendar;

public class MieiPointagFragment extends Fragment  {

    ListView listPoints;
    BaseAdapter adapter;
    /**
     * Backing list for the adapter. returnFromPointagGet clears and refills it, and the row click
     * handler searches it by pointagId.
     */
    ArrayList<Pointag> points = new ArrayList<Pointag>();
    /**
     * Read once in onCreateView. Its UserType decides which share icon a paid row shows and which
     * publish method its tap calls.
     */
    LoginData loginData;

    View view;
    ProgressBar progressWaiting;
    TextView textNoPointag;
    Typeface typeface;
    Typeface typefaceLight;

    /**
     * Step counter for the help overlay. It is incremented before the switch, so the first tap
     * shows step 1 and the fourth tap closes the overlay.
     */
    int help_current=0;

    public MieiPointagFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_miei_pointag, container, false);

        // sett is also read further down to decide whether the help overlay is shown.
        MyAppSettings sett = new MyAppSettings(getAct().getApplicationContext());
        loginData = sett.get_loginData();

        typeface = CSUtil.getTypefaceFiraSansMedium(FacebookSdk.getApplicationContext());
        typefaceLight = CSUtil.getTypefaceFiraSansRegular(FacebookSdk.getApplicationContext());

        listPoints = (ListView) view.findViewById(R.id.listPointag);
        progressWaiting = (ProgressBar) view.findViewById(R.id.progressWaiting);
        textNoPointag = (TextView) view.findViewById(R.id.textNoPointag);
        textNoPointag.setTypeface(typeface);
        textNoPointag.setVisibility(View.GONE);

        // The adapter must exist before setAdapter, or the list would get a null adapter.
        defineAdapter();
        listPoints.setAdapter(adapter);

        listPoints.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, final View view, int i, long l) {

                // The holder is attached in getView. Its id is used to find the pointag, rather
                // than the click position i.
                HolderPointagRowElenco holder = (HolderPointagRowElenco) view.getTag();

                // Reset before the search, so an id with no match leaves the field null and no
                // dialog opens.
                getAct().currentMioPointag = null;

                // The loop does not break, so if two entries shared an id the last one would be
                // selected.
                for (int j = 0; j < points.size(); j++) {

                    if (points.get(j).pointagId == holder.id) {
                        getAct().currentMioPointag = points.get(j);
                    }
                }
                if (getAct().currentMioPointag != null) {
                    Log.i("DEBUGHEREAPP", "dialog Pointag id:" + getAct().currentMioPointag.pointagId + "  paid=" + getAct().currentMioPointag.paid);
                    // custom dialog
                    final Dialog dialog = new Dialog(getAct());
                    dialog.setContentView(R.layout.dlg_miei_pointag_tap);
                    dialog.setTitle( getAct().currentMioPointag.eveNome);

                    // set the custom dialog components - text and buttons
                    TextView text = (TextView) dialog.findViewById(R.id.textHeader);
                    text.setText(getAct().currentMioPointag.eveNome);
                    text.setTypeface(CSUtil.getTypefaceFiraSansMedium(FacebookSdk.getApplicationContext()), Typeface.BOLD);
                    TextView text1 = (TextView) dialog.findViewById(R.id.textMessage);
                    text1.setText("Opzioni disponibili");
                    text1.setTypeface(CSUtil.getTypefaceFiraSansMedium(FacebookSdk.getApplicationContext()), Typeface.NORMAL);

                    Button buttonVisualizza = (Button) dialog.findViewById(R.id.buttonVisualizza);
                    // Visualizza is offered only for paid pointags and Modifica only for unpaid
                    // ones. Both go to the same fragment constant and leave currentMioPointag set.
                    if (!getAct().currentMioPointag.paid) {
                        buttonVisualizza.setVisibility(View.GONE);
                    } else {
                        buttonVisualizza.setTypeface(CSUtil.getTypefaceFiraSansMedium(FacebookSdk.getApplicationContext()), Typeface.NORMAL);
                        buttonVisualizza.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                getAct().displayViewAppend(csConst.fragmentPointagCreation);
                                dialog.dismiss();
                            }
                        });
                    }
                    Button buttonModifica = (Button) dialog.findViewById(R.id.buttonModifica);
                    if (getAct().currentMioPointag.paid) {
                        buttonModifica.setVisibility(View.GONE);
                    } else {
                        buttonModifica.setTypeface(CSUtil.getTypefaceFiraSansMedium(FacebookSdk.getApplicationContext()), Typeface.NORMAL);
                        buttonModifica.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                getAct().displayViewAppend(csConst.fragmentPointagCreation);
                                dialog.dismiss();
                            }
                        });
                    }
                    Button buttonElimina = (Button) dialog.findViewById(R.id.buttonElimina);
                    // Elimina is hidden only when the pointag is paid and its dataEvento is not
                    // before today. The test compares strings: dataEvento against today's date
                    // formatted by CSUtil.dateToString. So an unpaid pointag can always be
                    // deleted, while a paid one with today's date as its event date cannot
                    // (compareTo returns 0).
                    if ((getAct().currentMioPointag.paid) && (getAct().currentMioPointag.dataEvento.compareTo(CSUtil.dateToString(Calendar.getInstance().getTime())) >= 0)) {
                        buttonElimina.setVisibility(View.GONE);
                    } else {
                        buttonElimina.setTypeface(CSUtil.getTypefaceFiraSansMedium(FacebookSdk.getApplicationContext()), Typeface.NORMAL);
                        buttonElimina.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                MyAppSettings sett = new MyAppSettings(FacebookSdk.getApplicationContext());

                                ApiPointagDelete api = new ApiPointagDelete();
                                api.act = getAct();
                                // The id is read here, before currentMioPointag is cleared two
                                // lines below; swapping that order would dereference null.
                                api.pointagid = getAct().currentMioPointag.pointagId;
                                api.token = sett.get_token();
                                api.execute();

                                getAct().currentMioPointag = null;
                                dialog.dismiss();
                            }
                        });
                    }
                    Button buttonAnnulla = (Button) dialog.findViewById(R.id.buttonAnnulla);
                    buttonAnnulla.setTypeface(CSUtil.getTypefaceFiraSansMedium(FacebookSdk.getApplicationContext()), Typeface.NORMAL);
                    buttonAnnulla.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {

                            // Cancelling clears the selection, so no stale pointag is left in the
                            // activity.
                            getAct().currentMioPointag = null;
                            dialog.dismiss();

                        }
                    });

                    dialog.show();

                }
            }
        });


        // Cleared on every view creation, so a selection from an earlier visit is not carried
        // over.
        getAct().currentMioPointag = null;
        getAct().changeMenu("MIEIPOINTAG");
        // Shows the progress bar and requests the list; the list stays empty until
        // returnFromPointagGet receives the result.
        loadMieiPointag();


        //gestione aiuto
        if (!sett.isHelp_miei()) {
            // Declared final because the click listener hides it at step 4.
            final RelativeLayout rootv = (RelativeLayout) view.findViewById(R.id.helpRoot);

            rootv.setVisibility(View.VISIBLE);
            view.findViewById(R.id.helpRoot).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Here view is the tapped help root, which hides the fragment's field, so both
                    // lookups search inside the overlay.
                    ImageView image = (ImageView) view.findViewById(R.id.helpBaloon);
                    TextView textHelp = (TextView) view.findViewById(R.id.textHelp);
                    textHelp.setTypeface(typeface);

                    help_current++;
                    switch (help_current) {
                        case 1:
                            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            param.setMargins(
                                    getResources().getDimensionPixelSize(R.dimen.help_miei_margin_left_01)
                                    , 0
                                    , getResources().getDimensionPixelSize(R.dimen.help_miei_margin_right_01)
                                    , 0);

                            textHelp.setLayoutParams(param);

                            // getDrawable with a Theme argument is available from API 21; older
                            // devices use the one-argument form.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                image.setImageDrawable(getResources().getDrawable(R.drawable.baloon_tp, null));
                            } else {
                                image.setImageDrawable(getResources().getDrawable(R.drawable.baloon_tp));
                            }

                            textHelp.setText(getString(R.string.help_miei_pointag_add));
                            break;

                        case 2:
                            param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            param.setMargins(
                                    getResources().getDimensionPixelSize(R.dimen.help_miei_margin_left_02)
                                    , 0
                                    , getResources().getDimensionPixelSize(R.dimen.help_miei_margin_right_02)
                                    , 0);

                            textHelp.setLayoutParams(param);
                            textHelp.setText(getString(R.string.help_miei_pointag_cerca));
                            break;

                        case 3:
                            param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            param.setMargins(
                                    getResources().getDimensionPixelSize(R.dimen.help_miei_margin_left_03)
                                    , 0
                                    , getResources().getDimensionPixelSize(R.dimen.help_miei_margin_right_03)
                                    , 0);

                            textHelp.setLayoutParams(param);
                            textHelp.setText(getString(R.string.help_miei_pointag_menu));
                            break;

                        // Saves the help flag so later visits take the else branch and hide the
                        // overlay at once. Taps after the fourth match no case and do nothing.
                        case 4:
                            MyAppSettings sett = new MyAppSettings(getAct().getApplicationContext());
                            sett.setHelp_miei(true);
                            sett.save();
                            rootv.setVisibility(View.GONE);
                            break;

                    }

                }
            });
        } else {
            // The overlay is hidden explicitly once the help has been seen.
            view.findViewById(R.id.helpRoot).setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Shows the progress indicator, then starts the request with the stored token and
     * csConst.TIPO_RICERCA_MIEI as the search type.
     */
    private void loadMieiPointag() {

        showProgressWaiting();
        MyAppSettings sett = new MyAppSettings(getAct().getApplicationContext());

        ApiPointagGet api = new ApiPointagGet();
        api.act = getAct();
        api.tiporicerca = csConst.TIPO_RICERCA_MIEI;
        api.token = sett.get_token();
        api.execute();
    }

    private void defineAdapter() {

        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return points.size();
            }

            @Override
            public Pointag getItem(int position) {

                return points.get(position);
            }

            @Override
            public long getItemId(int i) {
                // The row position doubles as the item id.
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {

                final Pointag ptag = getItem(i);
                // A new row is inflated on every call, and the recycled view parameter is ignored.
                // The holder stores the pointag id so the click handler can find the entry again.
                HolderPointagRowElenco holder = new HolderPointagRowElenco();
                holder.id = ptag.pointagId;
                View rowView;

                //Get the rowView from the xml layout file and populate the Views
                rowView = getAct().getLayoutInflater().inflate(R.layout.row_miei_pointag, null);
                holder.textNome = (TextView) rowView.findViewById(R.id.textNome);
                holder.textNome.setTypeface(typeface);
                holder.textDescri = (TextView) rowView.findViewById(R.id.textDescri);
                holder.textDescri.setTypeface(typeface);
                holder.textPunteggio = (TextView) rowView.findViewById(R.id.textPunteggio);
                holder.textPunteggio.setTypeface(typefaceLight);
                holder.image = (ImageView) rowView.findViewById(R.id.imagePointag);
                holder.imageShare = (ImageView) rowView.findViewById(R.id.imageShare);

                holder.textNome.setText(ptag.eveNome);
                holder.textDescri.setText(ptag.eveDettagli);
                // Fills the vote string resource's format with the pointag's valutazione.
                holder.textPunteggio.setText(String.format(getAct().getString(R.string.dialog_pointag_det_voto),ptag.valutazione));
                // CSUtil picks the row icon from the category and the paid flag.
                holder.image.setImageDrawable(CSUtil.drawablePeCategoria(getAct(),ptag.idCategoria,ptag.paid));

                // The share icon is first set to GONE. It is shown only for paid pointags when
                // UserType is F, G or E, each with its own logo. Any other type leaves it hidden.
                if (ptag.paid) {

                    holder.imageShare.setVisibility(View.GONE);

                    if (loginData.UserType.equals("F")) {
                        // This branch checks API 23, while the help overlay checks API 21, for the
                        // same two-argument getDrawable.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            holder.imageShare.setImageDrawable(getResources().getDrawable(R.drawable.fb_logo, null));
                        } else {
                            holder.imageShare.setImageDrawable(getResources().getDrawable(R.drawable.fb_logo));
                        }

                        holder.imageShare.setVisibility(View.VISIBLE);
                    } else {

                        if (loginData.UserType.equals("G")) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                holder.imageShare.setImageDrawable(getResources().getDrawable(R.drawable.google_logo, null));
                            } else {
                                holder.imageShare.setImageDrawable(getResources().getDrawable(R.drawable.google_logo));
                            }

                            holder.imageShare.setVisibility(View.VISIBLE);
                        } else {

                            if (loginData.UserType.equals("E")) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    holder.imageShare.setImageDrawable(getResources().getDrawable(R.drawable.share_email_azzurro, null));
                                } else {
                                    holder.imageShare.setImageDrawable(getResources().getDrawable(R.drawable.share_email_azzurro));
                                }
                                holder.imageShare.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                } else {
                    holder.imageShare.setVisibility(View.GONE);
                }

                // The listener is attached even when the icon is hidden. A hidden icon cannot be
                // tapped, and a UserType other than F, G or E does nothing.
                holder.imageShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (loginData.UserType.equals("F")) {
                            getAct().publishStory(ptag);
                        } else {
                            if (loginData.UserType.equals("G")) {
                                getAct().publishStoryOnGoogle(ptag);
                            } else {
                                if (loginData.UserType.equals("E")) {
                                    getAct().publishStoryOnEmail(ptag);
                                }
                            }
                        }
                    }
                });


                // The tag is what the list's item click handler reads back as
                // HolderPointagRowElenco.
                rowView.setTag(holder);

                return rowView;
            }
        };
    }

    /**
     * Casts the host activity. Callers depend on the fragment being attached to a MainActivity.
     */
    MainActivity getAct() {
        return (MainActivity) getActivity();
    }

    public void showProgressWaiting() {
        // The null check lets this be called before onCreateView has found the progress bar.
        if (progressWaiting != null) {
            progressWaiting.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgressWaiting() {
        if (progressWaiting != null) {
            // INVISIBLE keeps the bar's layout space, unlike GONE.
            progressWaiting.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Always empties the list first. On success it adds the returned elenco and shows the
     * no-pointag text when that list is empty. On failure the list is left empty and that text is
     * hidden.
     */
    public void returnFromPointagGet(PointagListResult pRisposta) {

        points.clear();

        if (pRisposta.result) {
            points.addAll(pRisposta.elenco);
            adapter.notifyDataSetChanged();

            if (pRisposta.elenco.size() == 0) {
                textNoPointag.setVisibility(View.VISIBLE);
            }
        } else {
            adapter.notifyDataSetChanged();
            textNoPointag.setVisibility(View.GONE);
        }

        hideProgressWaiting();
    }

    /**
     * Reloads the list whatever the delete result, then shows a long toast saying whether the
     * deletion succeeded.
     */
    public void returnFromDeletePointag(PointagDeleteResult pRisposta) {
        loadMieiPointag();

        if (pRisposta.result) {


            Toast.makeText(getActivity(), getString(R.string.miei_pointag_eliminato_ok), Toast.LENGTH_LONG).show();

        } else {
            Toast.makeText(getActivity(), getString(R.string.miei_pointag_eliminato_nobuono), Toast.LENGTH_LONG).show();
        }

    }

}
