// Stand-in for Play services' Scope: one OAuth scope of a sign-in request.
package com.google.android.gms.common.api;

public final class Scope {

    private final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }
}
