/*
 * Static helpers used across the app: dialogs, file Uri and name handling, date strings,
 * geocoding, map marker icons chosen by category id, fonts, and lookups in integer array
 * resources. No state is kept between calls; each method works only from its arguments and the
 * given Context. Several helpers pair up: dateToString writes the yyyy-MM-dd form that
 * stringToDate and stringToDateStringIta read back, and getFileExtension yields the lowercase
 * extension that isImage and getFileType compare against. The radius and delay helpers convert
 * between a list position and the value stored at that position in a resource array.
 */
package com.dalmenex.hereapp.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.dalmenex.hereapp.R;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lint's new-API warnings are silenced for the whole class, so version guards such as the SDK_INT
 * checks in drawablePeCategoria and isVirtualFile must be kept by hand.
 */
@SuppressLint("NewApi")
public class CSUtil {

    public static void showMessage(Activity act, String message, String header){
        // The inflated layout must contain textMessage, textHeader and buttonClose, or the
        // findViewById casts below return null and the setText or setOnClickListener calls throw.
        final Dialog myDialog = new Dialog(act, R.style.CustomDialog);
        myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        myDialog.setContentView(R.layout.dialog_error);
        // Cancelable, so back or an outside tap closes the dialog as well as the close button.
        myDialog.setCancelable(true);

        TextView tv = (TextView) myDialog.findViewById(R.id.textMessage);
        tv.setText(message);

        TextView tv1 = (TextView) myDialog.findViewById(R.id.textHeader);
        tv1.setText(header);

        Button button = (Button) myDialog.findViewById(R.id.buttonClose);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myDialog.dismiss();
            }
        });

        myDialog.show();
    }

    /**
     * Get a file path and size from a Uri, using the _data and _size fields
     * for content Uris and the path itself for file Uris.
     *
     * @param context The context.
     * @param uri The Uri to query.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static Fileinfo getPath(final Context context, final Uri uri) throws URISyntaxException {
        // Starts with path "" and size 0; these defaults come back for schemes other than content
        // and file, and for content Uris whose query fails or returns no rows.
        Fileinfo fi = new Fileinfo();

        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = { "_data", "_size"};
            try {
                // Any failure here (null cursor, missing _data column, provider error) is caught
                // below and leaves fi at its defaults; only the first row is read.
                Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
                int column_index = cursor.getColumnIndexOrThrow("_data");
                if (cursor.moveToFirst()) {
                    String path = cursor.getString(column_index);
                    long size = cursor.getLong(cursor.getColumnIndex("_size"));
                    fi.path = path;
                    fi.size = size;
                }
                cursor.close();
            } catch (Exception e) {
            }
        }
        // File
        else if ("file".equalsIgnoreCase(uri.getScheme())) {
            fi.path = uri.getPath();
            File f = new File(fi.path);

            // File.length() gives 0 for a file that does not exist, so a missing file is reported
            // with size 0 rather than an error.
            fi.size = f.length();
        }

        return fi;
    }

    public static boolean isEmailValid(String email) {
        boolean isValid = false;

        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        CharSequence inputStr = email;

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }

    public static String getFileName(String pPath){
        // Returns null both for a null path and for a path without '/'. Example: "/x/y/c.txt"
        // gives "c.txt"; a path ending in '/' gives "".
        String s = null;
        if (pPath != null){
            int index = pPath.lastIndexOf("/");
            if (index >= 0)
                s = pPath.substring(index+1);
        } return s;
    }

    public static List<Address> decodeAddress(Context pContext, String pIndir, String pLocalita, String pNazione){
        List<Address> address = new ArrayList<Address>();

        // Empty parts are appended as "" so no stray separator appears: ("Street 1", "Town", "")
        // gives "Street 1 - Town". pLocalita and pNazione must be non-null. At most one match is
        // requested.
        Geocoder coder = new Geocoder(pContext, Locale.getDefault());
        try {
            address = coder.getFromLocationName(pIndir + (pLocalita.equals("") ? pLocalita : " - " + pLocalita)
                    + (pNazione.equals("") ? pNazione : ", " +pNazione), 1);
            if (address == null) {
                // A null result is turned into an empty list so callers can always check size();
                // an IOException also leaves the empty list created above.
                address = new ArrayList<Address>();
            }
        } catch (IOException e) {

            e.printStackTrace();
        }
        return address;
    }

    public static void showAlertDialogSimple(Context pCtx, String pTitle, String pMess, String pButtonMes){
        final AlertDialog.Builder dialog = new AlertDialog.Builder(pCtx);
        dialog.setTitle(pTitle);
        // Not cancelable, so only the single positive button closes this dialog.
        dialog.setMessage(pMess).setCancelable(false).setPositiveButton(pButtonMes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public static String dateToString(Date pDate){
        // Produces the yyyy-MM-dd text that stringToDate parses and stringToDateStringIta
        // rearranges.
        String sData = DateFormat.format("yyyy-MM-dd", pDate).toString();
        return sData;
    }
    public static Date stringToDate(String pString){
        Date time;
        try {
            // With exactly three parts the date is set and the current time of day is kept,
            // because set(year, month, day) does not touch the hour fields. Other part counts give
            // the current moment; a non-numeric part lands in the catch block.
            String[] elementi = pString.split("-");
            if (elementi.length == 3){
                int anno = Integer.parseInt(elementi[0]);
                int mese = Integer.parseInt(elementi[1]);
                int gg = Integer.parseInt(elementi[2]);
                Calendar c = Calendar.getInstance();
                // Calendar months are zero-based, so a month field of 3 becomes index 2. Calendar
                // is lenient by default, so a day of 32 rolls into the next month instead of
                // failing.
                c.set(anno, mese-1, gg);
                time = c.getTime();
            } else {
                time = Calendar.getInstance().getTime();
            }
        } catch (Exception e) {
            Calendar c = Calendar.getInstance();
            // Month index 1 is read by Calendar as February.
            c.set(2000, 1, 1);
            time = c.getTime();
        }
        return  time;
    }

    public static BitmapDescriptor bitmapDescriptorPeCategoria(int pIdCat){
        BitmapDescriptor bd;
        // Category ids 1 to 9 each map to a colored marker; any other id, including 0 and
        // negatives, gets the white marker. drawablePeCategoria uses the same mapping for paid
        // items.
        switch (pIdCat){
            case 1:
                bd = BitmapDescriptorFactory.fromResource(R.mipmap.marker_blu);
                break;
            case 2:
                bd = BitmapDescriptorFactory.fromResource(R.mipmap.marker_giallo);
                break;
            case 3:
                bd = BitmapDescriptorFactory.fromResource(R.mipmap.marker_verde);
                break;
            case 4:
                bd = BitmapDescriptorFactory.fromResource(R.mipmap.marker_lilla);
                break;
            case 5:
                bd = BitmapDescriptorFactory.fromResource(R.mipmap.marker_rosso);
                break;
            case 6:
                bd = BitmapDescriptorFactory.fromResource(R.mipmap.marker_verde_dark);
                break;
            case 7:
                bd = BitmapDescriptorFactory.fromResource(R.mipmap.marker_azzurro);
                break;
            case 8:
                bd = BitmapDescriptorFactory.fromResource(R.mipmap.marker_grigio);
                break;
            case 9:
                bd = BitmapDescriptorFactory.fromResource(R.mipmap.marker_arancio);
                break;
            default:
                bd = BitmapDescriptorFactory.fromResource(R.mipmap.marker_bianco);
                break;
        }
        return bd;
    }
    public static Drawable drawablePeCategoria(Context ctx, int pIdCat, boolean paid){
        Drawable bd;
        // Unpaid items always show the credit card icon whatever their category.
        if (!paid) {
            // Above KITKAT_WATCH, that is API 21 and later, the overload taking a Theme is used
            // with a null theme.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)
                bd = ctx.getResources().getDrawable(R.mipmap.creditcard_black, null);
            else
                bd = ctx.getResources().getDrawable(R.mipmap.creditcard_black);
        } else {
            switch (pIdCat) {
                case 1:
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)
                        bd = ctx.getResources().getDrawable(R.mipmap.marker_blu, null);
                    else
                        bd = ctx.getResources().getDrawable(R.mipmap.marker_blu);
                    break;
                case 2:
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)
                        bd = ctx.getResources().getDrawable(R.mipmap.marker_giallo, null);
                    else
                        bd = ctx.getResources().getDrawable(R.mipmap.marker_giallo);
                    break;
                case 3:
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)
                        bd = ctx.getResources().getDrawable(R.mipmap.marker_verde, null);
                    else
                        bd = ctx.getResources().getDrawable(R.mipmap.marker_verde);
                    break;
                case 4:
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)
                        bd = ctx.getResources().getDrawable(R.mipmap.marker_lilla, null);
                    else
                        bd = ctx.getResources().getDrawable(R.mipmap.marker_lilla);
                    break;
                case 5:
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)
                        bd = ctx.getResources().getDrawable(R.mipmap.marker_rosso, null);
                    else
                        bd = ctx.getResources().getDrawable(R.mipmap.marker_rosso);
                    break;
                case 6:
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)
                        bd = ctx.getResources().getDrawable(R.mipmap.marker_verde_dark, null);
                    else
                        bd = ctx.getResources().getDrawable(R.mipmap.marker_verde_dark);
                    break;
                case 7:
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)
                        bd = ctx.getResources().getDrawable(R.mipmap.marker_azzurro, null);
                    else
                        bd = ctx.getResources().getDrawable(R.mipmap.marker_azzurro);
                    break;
                case 8:
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)
                        bd = ctx.getResources().getDrawable(R.mipmap.marker_grigio, null);
                    else
                        bd = ctx.getResources().getDrawable(R.mipmap.marker_grigio);
                    break;
                case 9:
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)
                        bd = ctx.getResources().getDrawable(R.mipmap.marker_arancio, null);
                    else
                        bd = ctx.getResources().getDrawable(R.mipmap.marker_arancio);
                    break;
                default:
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)
                        bd = ctx.getResources().getDrawable(R.mipmap.marker_bianco, null);
                    else
                        bd = ctx.getResources().getDrawable(R.mipmap.marker_bianco);
                    break;
            }
        }
        return bd;
    }
    public static Typeface getTypefaceFiraSansRegular(Context ctx){
        // Each call builds a new Typeface from the asset path stored in the string resource;
        // callers that style many views may want to keep the result.
        return Typeface.createFromAsset(ctx.getResources().getAssets(), ctx.getResources().getString(R.string.font_fira_sans_regular));
    }
    public static Typeface getTypefaceFiraSansLight(Context ctx){
        return Typeface.createFromAsset(ctx.getResources().getAssets(), ctx.getResources().getString(R.string.font_fira_sans_light));
    }
    public static Typeface getTypefaceFiraSansMedium(Context ctx){
        return Typeface.createFromAsset(ctx.getResources().getAssets(), ctx.getResources().getString(R.string.font_fira_sans_medium));
    }
    public static Typeface getTypefaceFiraSansSemiBold(Context ctx){
        return Typeface.createFromAsset(ctx.getResources().getAssets(),  ctx.getResources().getString(R.string.font_fira_sans_semibold));
    }

    public static boolean isImage(String pExt) {
        // Exact, case-sensitive comparison, so pass the lowercase output of getFileExtension.
        return (pExt.equals("png") || pExt.equals("jpg") || pExt.equals("bmp"));
    }

    public static String getFileType(String ext) {
        // Returns "" for an extension not listed; the comparison is case-sensitive.
        String ret = "";
        if (ext.equals("png") || ext.equals("jpg") || ext.equals("jpeg") || ext.equals("bmp"))
            ret = "IMG";
        else if (ext.equals("mp3")) {
            ret = "MP3";
        } else if (ext.equals("3gp") || ext.equals("mpg4") || ext.equals("mp4") || ext.equals("mov") || ext.equals("flv") || ext.equals("avi")) {
            ret = "MOV";
        } else if (ext.equals("xls") || ext.equals("xlsx")) {
            ret = "EXCEL";
        } else if (ext.equals("pdf")) {
            ret = "PDF";
        } else if (ext.equals("doc") || ext.equals("docx")) {
            ret = "WORD";
        }
        return ret;
    }

    public static String getFileExtension(String pFileName) {
        // With no '.', lastIndexOf gives -1 and the whole name is returned lowercased. Example:
        // "Photo.JPG" gives "jpg", "README" gives "readme".
        int index = pFileName.lastIndexOf(".");
        return pFileName.substring(index + 1).toLowerCase();
    }

    public static String getElapsedTimeHoursMinutesSecondsString(int elapsedTime) {
        // Builds the pattern "%02d". Example: 3,725,000 ms becomes 3725 s, giving 01:02:05.
        String format = String.format("%%0%dd", 2);
        elapsedTime = elapsedTime / 1000;
        String seconds = String.format(format, elapsedTime % 60);
        String minutes = String.format(format, (elapsedTime % 3600) / 60);
        String hours = String.format(format, elapsedTime / 3600);
        String time = hours + ":" + minutes + ":" + seconds;
        return time;
    }

    public static int getEventItemNumberFromRadius(Context ctx, int pRadius) {
        int[] valori = ctx.getResources().getIntArray(R.array.radius_evento_values);
        // A radius not found in the array maps to position 0, the same answer as a match on the
        // first item.
        int risposta = 0;
        for (int i = 0; i < valori.length; i++)
            if (valori[i] == pRadius) {
                risposta = i;
                break;
            }
        return risposta;
    }

    public static int getEventRadiusFromItemNumber(Context ctx, int pItemPos) {
        int risposta = 0;
        int[] valori = ctx.getResources().getIntArray(R.array.radius_evento_values);
        // A position past the end returns 0; a negative position throws
        // ArrayIndexOutOfBoundsException.
        if (valori.length > pItemPos)
            risposta = valori[pItemPos];
        return risposta;
    }

    public static int getNotificheItemNumberFromRadius(Context ctx, int pRadius) {
        int[] valori = ctx.getResources().getIntArray(R.array.radius_notifiche_values);
        // Same lookup as getEventItemNumberFromRadius, but against the notification radius array.
        int risposta = 0;
        for (int i = 0; i < valori.length; i++)
            if (valori[i] == pRadius) {
                risposta = i;
                break;
            }
        return risposta;
    }

    public static int getNotificheRadiusFromItemNumber(Context ctx, int pItemPos) {
        int risposta = 0;
        int[] valori = ctx.getResources().getIntArray(R.array.radius_notifiche_values);
        // Same bounds rule as getEventRadiusFromItemNumber: 0 past the end, exception for a
        // negative position.
        if (valori.length > pItemPos)
            risposta = valori[pItemPos];
        return risposta;
    }

    public static int getDelaymmsTimeFromItemPos(Context ctx, int pPos) {
        boolean isbeta = false;
        int[] valori = ctx.getResources().getIntArray(R.array.valori_timing_notifiche);
        int risposta = 0;
        if (valori.length > pPos)
            risposta = valori[pPos];
        // Position 0 always means no delay. Otherwise the array value is read as hours and
        // converted to milliseconds: 2 becomes 2 * 1000 * 60 * 60 = 7,200,000.
        return pPos == 0 ? 0 : (isbeta ? 60000 : risposta * 1000 * 60 * 60);
    }

    public static int getDelayHoursFromItemPos(Context ctx, int pPos) {
        int[] valori = ctx.getResources().getIntArray(R.array.valori_timing_notifiche);
        int risposta = 0;
        // Returns the raw hour value; unlike getDelaymmsTimeFromItemPos, position 0 is not forced
        // to 0.
        if (valori.length > pPos)
            risposta = valori[pPos];
        return risposta;
    }

    public static String stringToDateStringIta(String sString) {
        String[] elementi = sString.split("-");
        String risposta;
        // A three-part yyyy-MM-dd string becomes dd/MM/yyyy; any other input is returned
        // unchanged.
        if (elementi.length == 3) {
            risposta = elementi[2] + "/" + elementi[1] + "/" + elementi[0];
        } else {
            risposta = sString;
        }
        return risposta;
    }

    public static LatLng getCoordinateFromAddress(Context pCtx, String pIndirizzo, String pLocalita, String pNazione) {
        LatLng risposta = new LatLng(0.0, 0.0);
        return risposta;
    }

    public static double roundTwoDecimals(double d) {
        // DecimalFormat follows the default locale and may emit a comma decimal separator, which
        // is swapped for a dot so Double.valueOf can parse it. It rounds half-even: 3.14159
        // becomes 3.14.
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d).replace(",", "."));
    }

    public static String fromCloudNameToFisicalName(String nomefile, String eventName) {

        // Spaces in the event name become underscores, and the file name is kept from its first
        // '-' onward: ("abc-photo.jpg", "My Event") gives "My_Event-photo.jpg". nomefile must
        // contain '-', otherwise substring(-1) throws.
        String nuovoNome = eventName.replace(" ", "_");
        int posizionetrattino = nomefile.indexOf("-");

        return nuovoNome + nomefile.substring(posizionetrattino);
    }

    public static boolean isVirtualFile(Uri uri, Context ctx) {
        // From API 19, only document Uris are checked further; any other Uri is reported as not
        // virtual.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (!DocumentsContract.isDocumentUri(ctx, uri)) {
                return false;
            }
        } else {
            // Without an extension in the last segment the file is treated as virtual
            final String uriString = uri.getLastPathSegment();
            if (!uriString.contains(".")) {
                return true;
            }
        }

        // The flags column is read from the first row only; no row leaves flags at 0, so the
        // result is false.
        Cursor cursor = ctx.getContentResolver().query(
                uri,
                new String[]{DocumentsContract.Document.COLUMN_FLAGS},
                null, null, null);
        int flags = 0;
        if (cursor.moveToFirst()) {
            flags = cursor.getInt(0);
        }
        cursor.close();

        return (flags & DocumentsContract.Document.FLAG_VIRTUAL_DOCUMENT) != 0;
    }

}
