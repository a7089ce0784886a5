// Stand-in for Play services' ConnectionResult: the failure a GoogleApiClient would report (the stand-in reports none).
package com.google.android.gms.common;

public final class ConnectionResult {
}
