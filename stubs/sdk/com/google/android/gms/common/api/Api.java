// Stand-in for Play services' Api: names a service a GoogleApiClient is built with (O: its options type).
package com.google.android.gms.common.api;

public final class Api<O> {
}
