/*
 * Keeps an in-memory snapshot of the app's stored settings. The constructor reads every value once
 * from the default SharedPreferences. Callers then read and change the fields through getters and
 * setters, and nothing reaches storage until save() writes all fields back in one commit. Login
 * data and token are kept as JSON strings through Gson, while coordinates are narrowed to float.
 * Each instance has its own copy, so two instances built at different times can disagree until one
 * saves and the other is rebuilt; csAlarmUtil.setAlarm builds one to read the timer delay and the
 * last notification time.
 */
package com.dalmenex.hereapp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.dalmenex.hereapp.apimodels.LoginData;
import com.dalmenex.hereapp.apimodels.Token;
import com.dalmenex.hereapp.models.CategoriePreferite;

/**
 * Gestisce l'accesso ai vari valori di setup dell'App
 */
public class MyAppSettings {
    /**
     * Preference keys. Each one is read in the constructor and written in save() under the same
     * string, so renaming a key hides the old stored value and the default is loaded instead.
     */
    private static final String C_LOGINDATA = "com.dalmenex.hereapp.prefs.logindata";
    private static final String C_TOKEN = "com.dalmenex.hereapp.prefs.token";
    private static final String C_CERCA_USE_PREFERENZE = "com.dalmenex.hereapp.prefs.cercausapref";
    private static final String C_POS_LAT  = "com.dalmenex.hereapp.prefs.pos_lat";
    private static final String C_POS_LONG  = "com.dalmenex.hereapp.prefs.pos_long";
    private static final String C_LAST_TIME_NOTIFICATION  = "com.dalmenex.hereapp.prefs.LAST_TIME_NOTIFICATION";
    private static final String C_TIMER_DELAY  = "com.dalmenex.hereapp.prefs.timer_delay";
    private static final String C_RADIUS_NOTIFICATION  = "com.dalmenex.hereapp.prefs.radius_notification";
    private static final String C_CATEGORIA_RICERCA  = "com.dalmenex.hereapp.prefs.categoria_ricerca";
    private static final String C_HELP_LOGIN  = "com.dalmenex.hereapp.prefs.help_LOGIN";
    private static final String C_HELP_MIEI  = "com.dalmenex.hereapp.prefs.help_MIEI";
    private static final String C_HELP_ADD = "com.dalmenex.hereapp.prefs.help_ADD";
    private static final String C_HELP_CERCA  = "com.dalmenex.hereapp.prefs.help_CERCA";
    private static final String C_HELP_MAPPA  = "com.dalmenex.hereapp.prefs.help_MAPPA";

    private static final String C_RICERCA_INDIRIZZO  = "com.dalmenex.hereapp.prefs.RICERCA_INDIRIZZO";
    private static final String C_RICERCA_LOCALITA  = "com.dalmenex.hereapp.prefs.RICERCA_LOCALITA";
    private static final String C_RICERCA_NAZIONE  = "com.dalmenex.hereapp.prefs.RICERCA_NAZIONE";
    private static final String C_RICERCA_DISTANZA  = "com.dalmenex.hereapp.prefs.RICERCA_DISTANZA";
    private static final String C_RICERCA_LONG  = "com.dalmenex.hereapp.prefs.RICERCA_LON";
    private static final String C_RICERCA_LAT  = "com.dalmenex.hereapp.prefs.RICERCA_LAT";
    private static final String C_RICERCA_CATEGORIE  = "com.dalmenex.hereapp.prefs.RICERCA_CATEGORIE";

    private static final String C_CATEGORIE  = "com.dalmenex.hereapp.prefs.categorie";

    /**
     * Kept so that save() can reopen the same default preferences long after construction.
     */
    Context ctx;
    /**
     * One Gson instance does both directions: parsing login data and token in the constructor, and
     * serialising them in save().
     */
    Gson gson;
    /**
     * The constructor sets this to either the parsed JSON or a new LoginData; clearLoginData
     * writes into it directly, so it must be non-null before that call.
     */
    private LoginData _loginData;
    private Token _token;
    private boolean _cerca_usa_preferenze;
    private CategoriePreferite _categorie;


    /**
     * Held as double here but stored as float, so after a save and reload only float precision
     * remains (about seven significant digits); a latitude of 45.123456789 comes back near
     * 45.12346.
     */
    private double pos_lat;
    private double pos_long;
    /**
     * Epoch milliseconds of the reference time csAlarmUtil.setAlarm measures from; 0 means none is
     * stored yet, and on that value setAlarm records the current time and saves.
     */
    private long _last_time_notification;

    /**
     * A stored position, not a duration: csAlarmUtil passes it to
     * CSUtil.getDelaymmsTimeFromItemPos to get the repeat interval in milliseconds. It defaults to
     * 1.
     */
    private int timer_delay;
    private int radius_notification;
    private int categoria_ricerca;

    /**
     * Each help flag defaults to false when its key has never been written.
     */
    private boolean help_miei;
    private boolean help_add;
    private boolean help_cerca;
    private boolean help_login;
    private boolean help_mappa;

    private String _ric_indirizzo;
    private String _ric_localita;
    private String _ric_nazione;
    /**
     * Defaults to 4 when absent; the unit is not set here.
     */
    private int _ric_distanza;
    private double _ric_long;
    private double _ric_lat;
    private String _ric_categorie;

    /**
     * Costruttore, legge dai preferences i valori da memorizzare nella classe
     * @param pCtx
     */
    public MyAppSettings(Context pCtx){
        ctx = pCtx;

        gson = new Gson();
        // Missing keys fall back to the literal default passed in each getter call below, so a
        // fresh install gets those defaults without any stored data.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        // When the key is absent, getString returns the same "" literal passed in, so the else
        // branch installs a fresh LoginData instead of parsing.
        String appoggio = prefs.getString(C_LOGINDATA, "");
        if (appoggio != ""){
            this.set_loginData(gson.fromJson(appoggio, LoginData.class));
        }else{
            this.set_loginData(new LoginData());
        }

        // Same pattern as login data: stored JSON is parsed, otherwise a new Token is created.
        appoggio = prefs.getString(C_TOKEN, "");
        if (appoggio != ""){
            this.set_token(gson.fromJson(appoggio, Token.class));
        }else{
            this.set_token(new Token());
        }

        this.set_cerca_usa_preferenze(prefs.getBoolean(C_CERCA_USE_PREFERENZE, false));
        // Read as float and widened to double, so the values carry the precision that save() kept.
        pos_lat = prefs.getFloat(C_POS_LAT, 0);
        pos_long = prefs.getFloat(C_POS_LONG, 0);
        timer_delay = prefs.getInt(C_TIMER_DELAY, 1);
        categoria_ricerca = prefs.getInt(C_CATEGORIA_RICERCA, 0);
        // Defaults to 10 when absent; the setter only assigns, so this matches the direct
        // assignments around it.
        setRadius_notification(prefs.getInt(C_RADIUS_NOTIFICATION, 10));

        setHelp_add(prefs.getBoolean(C_HELP_ADD, false));
        setHelp_cerca(prefs.getBoolean(C_HELP_CERCA, false));
        setHelp_login(prefs.getBoolean(C_HELP_LOGIN, false));
        setHelp_mappa(prefs.getBoolean(C_HELP_MAPPA, false));
        setHelp_miei(prefs.getBoolean(C_HELP_MIEI, false));

        set_ric_indirizzo(prefs.getString(C_RICERCA_INDIRIZZO, ""));
        set_ric_localita(prefs.getString(C_RICERCA_LOCALITA, ""));
        set_ric_nazione(prefs.getString(C_RICERCA_NAZIONE, ""));
        set_ric_distanza(prefs.getInt(C_RICERCA_DISTANZA, 4));
        set_ric_lat(prefs.getFloat(C_RICERCA_LAT,0));
        set_ric_long(prefs.getFloat(C_RICERCA_LONG,0));

        set_ric_categorie(prefs.getString(C_RICERCA_CATEGORIE,""));
        set_last_time_notification(prefs.getLong(C_LAST_TIME_NOTIFICATION, 0));
    }

    /**
     * Memorizza i valori interni ai preferences
     */
    public void save(){
        // Writes every field, including ones no setter touched, so the stored state is replaced by
        // this instance's whole snapshot; an older instance that saves later overwrites newer
        // values.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        // Objects go through Gson so that the constructor can parse them back into LoginData and
        // Token.
        String appoggio = gson.toJson(_loginData);
        editor.putString(C_LOGINDATA, appoggio);
        appoggio = gson.toJson(_token);
        editor.putString(C_TOKEN, appoggio);
        // The cast narrows to float; precision beyond float is lost here.
        editor.putFloat(C_POS_LAT, (float)pos_lat);
        editor.putFloat(C_POS_LONG, (float)pos_long);
        editor.putInt(C_TIMER_DELAY, timer_delay);
        editor.putInt(C_RADIUS_NOTIFICATION, getRadius_notification());

        editor.putInt(C_CATEGORIA_RICERCA, getCategoria_ricerca());

        editor.putBoolean(C_CERCA_USE_PREFERENZE, is_cerca_usa_preferenze());
        editor.putBoolean(C_HELP_ADD, isHelp_add());
        editor.putBoolean(C_HELP_CERCA, isHelp_cerca());
        editor.putBoolean(C_HELP_LOGIN, isHelp_login());
        editor.putBoolean(C_HELP_MAPPA, isHelp_mappa());
        editor.putBoolean(C_HELP_MIEI, isHelp_miei());

        editor.putString(C_RICERCA_CATEGORIE, get_ric_categorie());
        editor.putString(C_RICERCA_INDIRIZZO , get_ric_indirizzo());
        editor.putString(C_RICERCA_LOCALITA , get_ric_localita());
        editor.putString(C_RICERCA_NAZIONE , get_ric_nazione());
        editor.putInt(C_RICERCA_DISTANZA , get_ric_distanza());
        editor.putFloat(C_RICERCA_LAT , (float)get_ric_lat());
        editor.putFloat(C_RICERCA_LONG , (float)get_ric_long());

        editor.putLong(C_LAST_TIME_NOTIFICATION, get_last_time_notification());


        // commit() writes synchronously and blocks the calling thread until it finishes; none of
        // the edits above reach storage before this call.
        editor.commit();
    }

    public LoginData get_loginData() {
        return _loginData;
    }

    public void set_loginData(LoginData pLogin) {
        _loginData = pLogin;
    }

    public Token get_token() {
        return _token;
    }

    public void set_token(Token _token) {
        this._token = _token;
    }

    public boolean is_cerca_usa_preferenze() {
        return _cerca_usa_preferenze;
    }

    public void set_cerca_usa_preferenze(boolean pCerca) {
        this._cerca_usa_preferenze = pCerca;
    }

    /**
     * Blanks the credential fields in place, resets the user type to csConst.userTypeEmail and
     * puts a fixed string in the password expiry. It then saves at once, which also persists any
     * other unsaved changes on this instance.
     */
    public void clearLoginData(){
        this._loginData.UserType = csConst.userTypeEmail;
        this._loginData.User = "";
        this._loginData.Nominativo = "";
        this._loginData.Pass = "";

        this._loginData.ScadenzaPassword = "2000-01-01";

        this._loginData.SocialId = "";

        this.save();
    }

    public double getPos_long() {
        return pos_long;
    }

    public void setPos_long(double pos_long) {
        this.pos_long = pos_long;
    }

    public double getPos_lat() {
        return pos_lat;
    }

    public void setPos_lat(double pos_lat) {
        this.pos_lat = pos_lat;
    }

    public int getTimer_delay() {
        return timer_delay;
    }

    public void setTimer_delay(int timer_delay) {
        this.timer_delay = timer_delay;
    }

    public int getRadius_notification() {
        return radius_notification;
    }

    public void setRadius_notification(int radius_notification) {
        this.radius_notification = radius_notification;
    }

    public int getCategoria_ricerca() {
        return categoria_ricerca;
    }

    public void setCategoria_ricerca(int categoria_ricerca) {
        this.categoria_ricerca = categoria_ricerca;
    }

    public boolean isHelp_login() {
        return help_login;
    }

    public void setHelp_login(boolean help_login) {
        this.help_login = help_login;
    }

    public boolean isHelp_miei() {
        return help_miei;
    }

    public void setHelp_miei(boolean help_miei) {
        this.help_miei = help_miei;
    }

    public boolean isHelp_add() {
        return help_add;
    }

    public void setHelp_add(boolean help_add) {
        this.help_add = help_add;
    }

    public boolean isHelp_cerca() {
        return help_cerca;
    }

    public void setHelp_cerca(boolean help_cerca) {
        this.help_cerca = help_cerca;
    }

    public boolean isHelp_mappa() {
        return help_mappa;
    }

    public void setHelp_mappa(boolean help_mappa) {
        this.help_mappa = help_mappa;
    }

    public String get_ric_indirizzo() {
        return _ric_indirizzo;
    }

    public void set_ric_indirizzo(String _ric_indirizzo) {
        this._ric_indirizzo = _ric_indirizzo;
    }

    public String get_ric_localita() {
        return _ric_localita;
    }

    public void set_ric_localita(String _ric_localita) {
        this._ric_localita = _ric_localita;
    }

    public String get_ric_nazione() {
        return _ric_nazione;
    }

    public void set_ric_nazione(String _ric_nazione) {
        this._ric_nazione = _ric_nazione;
    }

    public int get_ric_distanza() {
        return _ric_distanza;
    }

    public void set_ric_distanza(int _ric_distanza) {
        this._ric_distanza = _ric_distanza;
    }

    public double get_ric_long() {
        return _ric_long;
    }

    public void set_ric_long(double _ric_long) {
        this._ric_long = _ric_long;
    }

    public double get_ric_lat() {
        return _ric_lat;
    }

    public void set_ric_lat(double _ric_lat) {
        this._ric_lat = _ric_lat;
    }

    public String get_ric_categorie() {
        return _ric_categorie;
    }

    public void set_ric_categorie(String _ric_categorie) {
        this._ric_categorie = _ric_categorie;
    }

    /**
     * Zero until a time is set or loaded; csAlarmUtil treats zero as not yet recorded.
     */
    public long get_last_time_notification() {
        return _last_time_notification;
    }

    public void set_last_time_notification(long _last_time_notification) {
        this._last_time_notification = _last_time_notification;
    }
}
