// Stand-in for Google Maps' Circle: a circle kept by the stand-in GoogleMap until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {

    private final CircleOptions options;
    private final List<Circle> circles;

    /** Made by GoogleMap.addCircle: circles is the map's list holding it. */
    public Circle(CircleOptions options, List<Circle> circles) {
        this.options = options;
        this.circles = circles;
    }

    public void remove() {
        circles.remove(this);
    }
}
