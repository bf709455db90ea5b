// Stand-in for Play services' Api (not served here): the token that GoogleApiClient.Builder.addApi
// takes. The stand-in has one API, LocationServices.API.
package com.google.android.gms.common.api;

public final class Api {
}
