// Stand-in for Google Play services' API client (a sign-in and services host, not served here).
package com.google.android.gms.common.api;

public abstract class GoogleApiClient {
}
