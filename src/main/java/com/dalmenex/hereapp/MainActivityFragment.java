/*
 * Inflates fragment_main as the main screen, sets the host activity's title bar to the main title
 * and turns on an options menu.
 */
package com.dalmenex.hereapp;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A placeholder fragment containing a simple view.
 */
public class MainActivityFragment extends Fragment {

    public MainActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getActivity is null while the fragment is detached, so the title is set only when a host
        // exists.
        if (getAct()!=null) getAct().setTitleBar(getResources().getString(R.string.title_main));
        setHasOptionsMenu(true);
        final View view= inflater.inflate(R.layout.fragment_main, container, false);
        return view;
    }
    MainActivity getAct() {return (MainActivity) getActivity();}

}
