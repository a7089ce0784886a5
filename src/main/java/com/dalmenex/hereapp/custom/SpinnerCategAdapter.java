/*
 * Fills a Spinner with Category rows, building each closed or dropdown row fresh from
 * spinner_categ_row. Each row shows the item's descri in the typeface the constructor loads.
 * getDropDownView hands straight to getView, so the constructor must run before any row is asked
 * for.
 */
package com.dalmenex.hereapp.custom;

import com.dalmenex.hereapp.MainActivity;
import com.dalmenex.hereapp.R;
import com.dalmenex.hereapp.models.Category;
import com.dalmenex.hereapp.utils.CSUtil;

import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.content.res.Resources;
import android.graphics.Typeface;

import java.util.ArrayList;

/**
 * Category spinner adapter: each Category's descri in the closed view and in the dropdown, from
 * one row layout. The list passed in is shared, not copied, so rows follow its changes.
 */
public class SpinnerCategAdapter extends ArrayAdapter<Category> {

    /**
     * The same list handed to super; getView reads labels from it by position, so an index past
     * its size throws.
     */
    private ArrayList<Category> data;
    public Resources res;
    LayoutInflater inflater;
    Typeface typeface;

    public SpinnerCategAdapter(MainActivity pActivity, int textViewResourceId, ArrayList<Category> objects, Resources resLocal) {
        super(pActivity, textViewResourceId, objects);
        data = objects;
        res = resLocal;
        inflater = pActivity.getLayoutInflater();
        // Loaded once and shared by every row.
        typeface = CSUtil.getTypefaceFiraSansRegular(pActivity.getApplicationContext());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is never reused, so every call inflates a new row; attachToRoot is false
        // because the Spinner attaches the row itself.
        View row = inflater.inflate(R.layout.spinner_categ_row, parent, false);
        TextView label = (TextView) row.findViewById(R.id.textLabel);
        label.setText(data.get(position).descri);
        label.setTypeface(typeface);
        return row;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }
}
