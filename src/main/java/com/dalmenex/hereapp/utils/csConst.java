/*
 * Holds shared constants: extra keys, request and response header names, user-type codes, limits,
 * fragment ids with matching tags, request codes and file-type labels. Every field is a static
 * final primitive or String with a constant initializer, so Java inlines the values into the
 * classes that use them; after changing one, those classes must be recompiled.
 */
package com.dalmenex.hereapp.utils;

/**
 * Classe con le costanti usate negli activity e nelle interfacce
 */
public class csConst {

    public static final String PKG = "com.dalmenex.hereapp";

    //**********************************************
    //USEFUL FOR DEBUGGING (WHEN true)
    public static final boolean isDebug = false;
    //**********************************************

    //**********************************************
    //TOAST MESSAGE TIME (in ms)
    public static final int toast_durata_messaggi = 2000;
    //**********************************************

    public static final double radius_standard = 1000;

    /**
     * Key and value strings for extras. Matching uses the string value, so two constants given the
     * same text would collide.
     */
    public static final String EXTRA_CREATE_POINTTAG_RADIUS = "RADIUS";
    public static final String EXTRA_MAP_HIDE_RADIUS = "HIDERADIUS";
    public static final String EXTRA_NOTIFICATION_RESULT = "EXTNOTRES";
    public static final String EXTRA_CREATE_POINTTAG_LOCATION = "LOCATION";
    public static final String EXTRA_CREATE_POINTTAG_RETURN_VALUE = "RETEVTYPE";
    public static final String EXTRA_CREATE_POINTTAG_RETURN_LAT = "LAT";
    public static final String EXTRA_CREATE_POINTTAG_RETURN_LNG = "LNG";
    public static final String EXTRA_CREATE_POINTTAG_SOURCE = "MAPSOURCE";
    public static final String EXTRA_CREATE_POINTTAG_SOURCE_MAP = "MAP";
    public static final String EXTRA_CREATE_POINTTAG_SOURCE_POINT = "POINT";
    public static final String EXTRA_CREATE_POINTTAG_ADDRESS = "ADDRESS";
    public static final String EXTRA_CREATE_POINTTAG_ADDRESS_TYPE = "ADDTYPE";
    public static final String EXTRA_CREATE_POINTTAG_NATION = "NATION";
    public final static String SYSTEM_BOOT = "BOOTSTRAP";

    /**
     * Outgoing header names. The response names below use different strings, so a sent name cannot
     * be read back through its response counterpart by accident.
     */
    public static final String custom_header_token = "happ_tkn";
    public static final String custom_header_token_refresh = "happ_tkn_rfr";
    public static final String custom_header_token_expiration = "happ_tkn_xpr";
    public static final String custom_header_token_ml = "happ_ml";
    public static final String custom_header_response_token = "hrap_tokn";
    public static final String custom_header_response_token_refresh = "hrap_tkn_refr";
    public static final String custom_header_response_token_expiration = "hrap_tkn_expr";
    public static final String custom_header_response_token_ml = "hrap_eml";

    public static final String custom_header_id_pointag = "happ_id_pt";
    public static final String custom_header_descri_pointag = "happ_descri_pt";
    public static final String custom_header_delete_file_pointag = "happ_del_fil_pt";

    /**
     * One-letter user-type codes; MyAppSettings.clearLoginData resets the stored type to the email
     * code.
     */
    public static final String userTypeEmail = "E";
    public static final String userTypeGoogle = "G";
    public static final String userTypeFacebook = "F";
    public static final String userTypeTwitter = "T";

    /**
     * Upper limits. MAX_RADIUS_NOTIFICATION is 500, far above the radius default of 10 that
     * MyAppSettings loads.
     */
    public static final int MAX_RADIUS_NOTIFICATION = 500;
    public static final int MAX_RADIUS_EVENT = 20;
    public static final double distanza_massima_docs = 300;

    /**
     * Fragment ids 1 to 7 are distinct, and each has a matching string tag below; keep the two
     * lists in step when adding a fragment.
     */
    public static final int fragmentMain = 1;
    public static final int fragmentLogin = 2;
    public static final int fragmentUserReg = 3;
    public static final int fragmentPointagCreation = 4;
    public static final int fragmentPointTagCerca = 5;
    public static final int fragmentMieiPointag = 6;
    public static final int fragmentImpostazioni = 7;

    public static final int TIPO_RICERCA_POINTAGS = 1;
    public static final int TIPO_RICERCA_MIEI = 2;

    public static final String tag_fragmentMain = "MAIN";
    public static final String tag_fragmentLogin = "LOGIN";
    public static final String tag_fragmentUserReg = "USERREG";
    public static final String tag_fragmentPointTagCreation = "POINTAGCREA";
    public static final String tag_fragmentPointagCerca = "POINTAGCERCA";
    public static final String tag_fragmentMieiPointag = "MIEIPOINTAG";
    public static final String tag_fragmentImpostazioni = "IMPOSTAZIONI";

    public static final String DEBUG_TAG = "DEBUGHEREAPP";
    /**
     * The integer codes from here down (100, 150, 200, 39229, 300, 400, 92001, 500, 510) are all
     * distinct, so each can be matched on its own; a new code should avoid these values.
     */
    public static final int MAP_FOR_EVENT = 100;
    public static final int MAP_FOR_NOTIFICATION = 200;
    public static final int MAP_FOR_SEARCH = 150;
    public static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 39229;

    public static final int FILE_SELECT_CODE = 300;
    public static final int IMAGE_SELECT_CODE = 400;

    /**
     * File-type labels kept as short strings so that comparisons use these exact values.
     */
    public static final String EXTENSION_TYPE_IMAGE = "IMG";
    public static final String EXTENSION_TYPE_PDF = "PDF";
    public static final String EXTENSION_TYPE_MOVIE = "MOV";
    public static final String EXTENSION_TYPE_MP3 = "MP3";
    public static final String EXTENSION_TYPE_EXCEL = "EXCEL";
    public static final String EXTENSION_TYPE_WORD = "WORD";

    public static final int PAYPAL_REQUEST_CODE = 92001;

    public static final int STRYPE_PAYMENT = 500;

    public static final int PAYEMENT = 510;

    public static final String PREVIEW_NOME_FILE = "PREVNMF";
}
