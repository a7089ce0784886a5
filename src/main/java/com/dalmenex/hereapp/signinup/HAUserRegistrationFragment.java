/*
 * Collects a name, an e-mail address and a twice-typed password, checks them, and when all checks
 * pass sends an e-mail type LoginData through ApiUserRegister with the activity attached. A failed
 * check shows one dialog listing the matching error messages and makes no request. The progress
 * bar is shown when the request starts. The click handler hides it only on failure, and the public
 * show and hide methods let other code change it.
 */
package com.dalmenex.hereapp.signinup;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.dalmenex.hereapp.MainActivity;
import com.dalmenex.hereapp.R;
import com.dalmenex.hereapp.api.ApiUserRegister;
import com.dalmenex.hereapp.apimodels.LoginData;
import com.dalmenex.hereapp.utils.CSUtil;

public class HAUserRegistrationFragment extends Fragment {

    EditText editName;
    EditText editEmail;
    EditText editPassword;
    EditText editPassword2;

    Button buttonRegister;

    ProgressBar progressWaiting;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.fragment_user_registration, container, false);

        editName = (EditText) view.findViewById(R.id.editName);
        editEmail = (EditText) view.findViewById(R.id.editEmail);
        editPassword = (EditText) view.findViewById(R.id.editPassword);
        editPassword2 = (EditText) view.findViewById(R.id.editPassword2);
        buttonRegister = (Button) view.findViewById(R.id.buttonRegistration);
        buttonRegister.setOnClickListener(buttonRegisterClickListener);

        progressWaiting=(ProgressBar)view.findViewById(R.id.progressWaiting);
        // Hidden at start; it is shown only once the data passes the checks.
        hideProgressWaiting();

        // Passes the screen key "USERREG" to the activity's changeMenu.
        getAct().changeMenu("USERREG");

        return view;
    }

    /**
     * Casts the host to MainActivity; the result is null when the fragment is detached.
     */
    MainActivity getAct() {
        return ((MainActivity)getActivity());
    }


    View.OnClickListener buttonRegisterClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // eseguo controllo dati
            if (checkRegistrationData()) {

                showProgressWaiting();

                LoginData ld=new LoginData();

                ld.Nominativo=editName.getText().toString();
                ld.Pass=editPassword.getText().toString();
                // An empty SocialId and UserType "E" mark an e-mail account, as in the login
                // screen's own LoginData.
                ld.SocialId="";
                ld.User=editEmail.getText().toString();
                ld.UserType="E";


                // chiamo API register user
                ApiUserRegister api=new ApiUserRegister();
                api.act=getAct();
                api.loginData=ld;
                api.execute();

            }
            else {
                // Reached only after a failed check; it hides the bar in case an earlier request
                // left it showing.
                hideProgressWaiting();
            }


        }

        private boolean checkRegistrationData() {

            boolean isnotok = false;

            // segnalo errori specifici
            boolean errPassLen = false, errMissName = false, errMissPass = false, errDiffPass = false;
            boolean errMissEmail = false, errMissEmail2 = false;


            // Length is counted without trimming, so five spaces pass this check but fail the
            // blank-password check below.
            errPassLen = editPassword.getText().toString().length() < 5 ? true : false;
            errMissName = editName.getText().toString().trim().equals("") ? true : false;
            errMissPass = editPassword.getText().toString().trim().equals("") || editPassword2.getText().toString().trim().equals("") ? true : false;
            // The comparison is exact: "abcde" and "abcdf" set errDiffPass, and so do two values
            // that differ only by spaces.
            errDiffPass = !editPassword.getText().toString().equals(editPassword2.getText().toString()) ? true : false;
            errMissEmail = editEmail.getText().toString().trim().equals("") ? true : false;
            errMissEmail2 = !CSUtil.isEmailValid(editEmail.getText().toString()) ? true : false;


            // Five flags decide the result. errMissEmail does not decide it on its own and only
            // adds its message line, while errMissPass decides it but adds no line.
            if (errPassLen || errMissName || errMissPass || errDiffPass || errMissEmail2) {
                isnotok = true;
            }

            // segnalo problema
            if (isnotok) {

                // Each failing check appends its line ending in "\n". For example, name "Ann", a
                // valid e-mail and "abc" typed twice fail only the length check, so the message is
                // the short-password line alone.
                String message="";

                if (errMissName) {
                    message+=getString(R.string.userreg_err_name)+"\n";
                }
                if (errMissEmail) {
                    message+=getString(R.string.userreg_err_email)+"\n";
                }
                if (errMissEmail2) {
                    message+=getString(R.string.userreg_err_email_invalid)+"\n";
                }
                if (errPassLen) {
                    message+=getString(R.string.userreg_err_password_short)+"\n";
                }
                if (errDiffPass) {
                    message+=getString(R.string.userreg_err_password_error)+"\n";
                }

                // One dialog under the userreg_err_header title shows every collected line.
                CSUtil.showMessage(getActivity(), message, getString(R.string.userreg_err_header));
            }

            // true means every check passed and the request may be sent.
            return !isnotok;
        }
    };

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

}
