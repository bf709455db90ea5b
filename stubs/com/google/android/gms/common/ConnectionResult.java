// Stand-in for Play services' ConnectionResult (not served here): the type that a failed
// connection reports. The stand-in GoogleApiClient never fails, so none is made.
package com.google.android.gms.common;

public class ConnectionResult {
}
