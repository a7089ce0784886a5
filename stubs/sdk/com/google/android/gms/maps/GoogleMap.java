// Stand-in for Google Maps' GoogleMap: keeps markers, circles, camera and listeners; no map is drawn,
// each marker shows as a clickable label and a long press on the area reports the camera's centre.
package com.google.android.gms.maps;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final LinearLayout labels;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom;
    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnMarkerClickListener markerClickListener;

    /** area is the fragment's view, labels the vertical layout inside it that holds the markers' labels. */
    GoogleMap(FrameLayout area, LinearLayout labels) {
        this.labels = labels;
        area.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mapClickListener != null) {
                    // Reports the camera target, not the touched point that a real map reports.
                    mapClickListener.onMapClick(cameraTarget);
                }
            }
        });
        area.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (mapLongClickListener != null) {
                    mapLongClickListener.onMapLongClick(cameraTarget);
                }
                return true;
            }
        });
    }

    public Marker addMarker(MarkerOptions options) {
        final LatLng position = options.getPosition();
        // Only the title and position are used; the icon is ignored, where a real map draws it.
        TextView label = new TextView(labels.getContext());
        label.setText(options.getTitle());
        final Marker marker = new Marker(label, markers);
        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // As on a real map: unless the listener takes the click, the camera centres on the
                // marker and its info window opens.
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                    cameraTarget = position;
                    marker.showInfoWindow();
                }
            }
        });
        labels.addView(label);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, circles);
        circles.add(circle);
        return circle;
    }

    public void animateCamera(CameraUpdate update) {
        // Jumps at once with no animation, unlike a real map; cameraZoom is only stored.
        cameraTarget = update.target;
        cameraZoom = update.zoom;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }
}
