// Stand-in for Google Maps' Marker: a marker of the stand-in GoogleMap, shown there as a text label.
package com.google.android.gms.maps.model;

import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public final class Marker {

    private final TextView label;
    private final List<Marker> markers;
    private Object tag;

    /** Made by GoogleMap.addMarker: label is the marker's view, markers the map's list holding it. */
    public Marker(TextView label, List<Marker> markers) {
        this.label = label;
        this.markers = markers;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void remove() {
        markers.remove(this);
        ViewGroup parent = (ViewGroup) label.getParent();
        if (parent != null) {
            parent.removeView(label);
        }
    }

    /** One info window at a time: this marker's label becomes the only selected one. */
    public void showInfoWindow() {
        for (Marker m : markers) {
            m.label.setSelected(m == this);
        }
    }
}
