/*
 * Runs the login screen, which offers three ways in: e-mail and password sent through ApiLogin,
 * Facebook through the SDK LoginButton, and Google through a SignInButton whose clicks go to the
 * activity. The image buttons only forward their taps to the SDK buttons, and a Facebook result is
 * handed to the activity's facebookIsLogged. On creation the screen refills and submits saved
 * e-mail credentials, and it shows a two-tap help overlay until that overlay's flag is saved. A
 * lost-password dialog sends ApiPasswordRequest. returnFromPasswordRequest and the public progress
 * methods let the caller report outcomes on this screen.
 */
package com.dalmenex.hereapp.signinup;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.common.SignInButton;
import com.dalmenex.hereapp.MainActivity;
import com.dalmenex.hereapp.R;
import com.dalmenex.hereapp.api.ApiLogin;
import com.dalmenex.hereapp.api.ApiPasswordRequest;
import com.dalmenex.hereapp.apimodels.ApiResult;
import com.dalmenex.hereapp.apimodels.LoginData;
import com.dalmenex.hereapp.utils.CSUtil;
import com.dalmenex.hereapp.utils.MyAppSettings;
import com.dalmenex.hereapp.utils.csConst;

import java.util.Arrays;
import java.util.List;

public class HALoginFragment extends Fragment {

    EditText editEmail;
    EditText editPassword;
    Button buttonLoginEmail;

    TextView textLostPassword;
    TextView textUserRegistration;

    /**
     * Hold the most recent password dialog and its progress bar. Each tap on the lost-password
     * link replaces them, and they stay null until the first tap.
     */
    Dialog dlgPasswordRequest;
    ProgressBar progbarPasswordRequest;

    ProgressBar progressWaiting;

    /**
     * Counts taps on the help overlay. It is never reset, so the overlay's steps run once per
     * fragment instance.
     */
    int help_current=0;

    public HALoginFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    View view;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        setHasOptionsMenu(true);

        // salvo view principale per uso successivo nella callback
        view = inflater.inflate(R.layout.fragment_login, container, false);

        final LoginButton loginButton;

        textLostPassword = (TextView) view.findViewById(R.id.textLostPassword);
        textUserRegistration = (TextView) view.findViewById(R.id.textUserRegistration);

        editEmail = (EditText) view.findViewById(R.id.editEmail);
        editEmail.setTypeface(CSUtil.getTypefaceFiraSansRegular(getAct().getApplicationContext()), Typeface.NORMAL);

        editPassword = (EditText) view.findViewById(R.id.editPassword);
        editPassword.setTypeface(CSUtil.getTypefaceFiraSansRegular(getAct().getApplicationContext()), Typeface.NORMAL);

        buttonLoginEmail = (Button) view.findViewById(R.id.buttonLogin);
        buttonLoginEmail.setTypeface(CSUtil.getTypefaceFiraSansRegular(getAct().getApplicationContext()), Typeface.NORMAL);

        progressWaiting = (ProgressBar) view.findViewById(R.id.progressWaiting);
        // The spinner starts hidden and is shown only once an e-mail login passes its checks.
        hideProgressWaiting();


        buttonLoginEmail.setOnClickListener(buttonLoginClickListener);
        textLostPassword.setOnClickListener(linkLostPassword);
        textUserRegistration.setOnClickListener(linkUserRegistration);

        //------------------------------------------------------------------------ login con FB
        // Facebook Area

        loginButton = (LoginButton) view.findViewById(R.id.login_button);
        // The read permission "email" is declared on the button, while the click listener below
        // requests publish_actions through LoginManager, started from the activity.
        loginButton.setReadPermissions("email");
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> permissionNeeds = Arrays.asList("publish_actions");

                LoginManager loginManager = LoginManager.getInstance();

                loginManager.logInWithPublishPermissions(getAct(), permissionNeeds);
            }
        });

        //------------------------------------------------------------------------ login con Google Plus
        SignInButton signInButton = (SignInButton) view.findViewById(R.id.sign_in_button);
        signInButton.setSize(SignInButton.SIZE_STANDARD);

        // The button's scopes come from the activity's gso, so both describe the same Google
        // request. Passing getAct() as the click listener requires MainActivity to implement
        // View.OnClickListener.
        signInButton.setScopes(getAct().gso.getScopeArray());
        signInButton.setOnClickListener(getAct());


        // buttons clicks
        ImageButton googleImageButton = (ImageButton) view.findViewById(R.id.googleImageButton);
        googleImageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Forwards the tap to the SDK sign-in button, so the image button starts the same
                // Google flow.
                signInButton.performClick();
            }
        });

        ImageButton facebookImageButton = (ImageButton) view.findViewById(R.id.facebookImageButton);
        facebookImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The same forwarding for Facebook: performClick fires the LoginButton's click
                // handling.
                loginButton.performClick();

            }
        });

        // The SDK delivers the outcome through the activity's callbackManager, which must be fed
        // the activity's onActivityResult calls for these methods to run. Only success is acted
        // on; cancel and error leave the screen as it is.
        loginButton.registerCallback(getAct().callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

                // The LoginResult goes to the activity unchanged; this fragment keeps no Facebook
                // state.
                getAct().facebookIsLogged(loginResult);

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {

            }
        });


        // Passes the screen key "LOGIN" to the activity's changeMenu.
        getAct().changeMenu("LOGIN");



        // autologin? Solo se precedente tipo login era E-mail
        final MyAppSettings sett=new MyAppSettings(getAct().getApplicationContext());
        // Autologin applies only when a user is saved and the saved type is "E"; a saved login of
        // another type leaves the fields empty. Each get_loginData call reads the settings again.
        if (!sett.get_loginData().User.equals("") && sett.get_loginData().UserType.equals("E")) {
            editEmail.setText(sett.get_loginData().User);
            editPassword.setText(sett.get_loginData().Pass);
            // callOnClick runs buttonLoginClickListener straight away. The same checks therefore
            // apply, and if they pass, the progress bar shows and ApiLogin starts while the view
            // is still being created.
            buttonLoginEmail.callOnClick(); // simula il click

        }

        // guida utilizzo?
        if (!sett.isHelp_login()) {

            // Declared final so the tap handler below can hide the overlay.
            final RelativeLayout rootv=(RelativeLayout)view.findViewById(R.id.helpRoot);
            rootv.setVisibility(View.VISIBLE);

            view.findViewById(R.id.helpRoot).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Here `view` is the tapped helpRoot, not the fragment's field. textHelp must
                    // be a child of helpRoot.
                    TextView textHelp = (TextView) view.findViewById(R.id.textHelp);

                    // The first tap (1) swaps in the help_login text. The second tap (2) saves
                    // help_login as seen and hides the overlay. Any later value matches no case.
                    help_current++;

                    switch (help_current) {
                        case 1: {

                            textHelp.setText(getString(R.string.help_login));
                            break;

                        }
                        case 2: {

                            // Saving the flag makes the else branch run on later openings, so the
                            // overlay stays hidden.
                            MyAppSettings sett=new MyAppSettings(getAct().getApplicationContext());
                            sett.setHelp_login(true);
                            sett.save();

                            rootv.setVisibility(View.GONE);
                            break;

                        }
                    }

                }
            });
        } else {

            view.findViewById(R.id.helpRoot).setVisibility(View.GONE);
        }


        view.findViewById(R.id.textPrivacy).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // apre il browser
                Intent browserIntent=new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.company.example/privacypolicy.html"));
                // Opens the privacy page in an app that handles ACTION_VIEW for it.
                startActivity(browserIntent);

            }
        });


        return view;
    }

    private void sendPasswordRequest() {

        // A new dialog is built on each call. FEATURE_NO_TITLE has to be requested before
        // setContentView, which is why the two calls come in this order.
        dlgPasswordRequest=new Dialog(getAct(), R.style.CustomDialog);
        dlgPasswordRequest.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dlgPasswordRequest.setContentView(R.layout.dialog_password_request);
        dlgPasswordRequest.setCancelable(true);

        // This local editEmail is the dialog's field and shadows the fragment's e-mail field of
        // the same name.
        final EditText editEmail=(EditText)dlgPasswordRequest.findViewById(R.id.editEmail);

        progbarPasswordRequest=(ProgressBar)dlgPasswordRequest.findViewById(R.id.progressBar2);
        progbarPasswordRequest.setVisibility(View.INVISIBLE);

        Button button=(Button)dlgPasswordRequest.findViewById(R.id.buttonSendRequest);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String email=editEmail.getText().toString();

                // A blank or invalid address returns silently, leaving the dialog open with no
                // message; for example, "  " fails the trim check.
                if (email.trim().equals("") || !CSUtil.isEmailValid(email)) {
                    return;
                }

                // The bar stays visible until returnFromPasswordRequest hides it.
                progbarPasswordRequest.setVisibility(View.VISIBLE);

                inviaRichiestaPassword(email);
            }
        });

        dlgPasswordRequest.show();


    }

    private void inviaRichiestaPassword(String pEmail) {

        // Only User is filled; the other LoginData fields keep their defaults.
        LoginData ld = new LoginData();
        ld.User = pEmail;

        // The answer comes back through the activity to returnFromPasswordRequest.
        ApiPasswordRequest api = new ApiPasswordRequest();
        api.act = getAct();
        api.loginData = ld;
        api.execute();
    }

    /**
     * Answer of the lost-password request: hides the dialog's progress bar, closes the dialog and
     * tells whether the request was taken.
     */
    public void returnFromPasswordRequest(ApiResult pRisposta) {

        // The null checks cover a call that arrives when no dialog was ever opened. If several
        // dialogs were opened, only the last one is dismissed.
        if (progbarPasswordRequest != null) {
            progbarPasswordRequest.setVisibility(View.INVISIBLE);
        }
        if (dlgPasswordRequest != null) {
            dlgPasswordRequest.dismiss();
        }
        // pRisposta.result picks the message: true gives password_richiesta_ok, false gives
        // password_richiesta_errore.
        Toast.makeText(getAct().getApplicationContext(),
                getString(pRisposta.result ? R.string.password_richiesta_ok : R.string.password_richiesta_errore),
                Toast.LENGTH_LONG).show();
    }


    @Override
    public void onAttach(Context activity) {

        super.onAttach(activity);
    }

    @Override
    public void onDetach() {

        super.onDetach();
    }

    View.OnClickListener buttonLoginClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // checkLoginData needs a valid address and a non-empty password. The password is not
            // trimmed, so a single space passes.
            if (checkLoginData()) {

                showProgressWaiting();

                LoginData ld = new LoginData();

                // UserType "E" marks an e-mail login; the same value gates the autologin in
                // onCreateView.
                ld.Nominativo = "";
                ld.Pass = editPassword.getText().toString();
                ld.SocialId = "";
                ld.User = editEmail.getText().toString();
                ld.UserType = "E";

                // chiamo API login!
                getAct().loginStarted =true;  // segnalo attivazione login
                // The progress bar shown above stays visible until hideProgressWaiting is called
                // from outside this listener.
                ApiLogin api = new ApiLogin();
                api.act = getAct();
                api.loginData = ld;
                api.execute();

            } else {

                // When the checks fail, no request is made and a long toast asks the user to fill
                // in the fields.
                Toast.makeText(getAct().getApplicationContext(),getString(R.string.login_msg_compilareicampi),Toast.LENGTH_LONG).show();

            }
        }

        private boolean checkLoginData() {
            return CSUtil.isEmailValid(editEmail.getText().toString()) && !editPassword.getText().toString().equals("");
        }
    };

    View.OnClickListener linkLostPassword = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            sendPasswordRequest();

        }
    };

    View.OnClickListener linkUserRegistration = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // vado alla pagina di richiesta nuovo utente

            getAct().displayViewAppend(csConst.fragmentUserReg);

        }
    };


     /**
      * Same host cast as the other screens: it is null when the fragment is detached.
      */
     MainActivity getAct() {
        return ((MainActivity)getActivity());
    }

    /**
     * Public and null-safe, so callers may use it before onCreateView has found the bar.
     */
    public void showProgressWaiting() {

        if (progressWaiting!=null) {
            progressWaiting.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgressWaiting() {

        if (progressWaiting!=null) {
            progressWaiting.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Exposes the bar itself, which is null until onCreateView has run.
     */
    public ProgressBar getProgressWaiting() {
        return progressWaiting;
    }



}
