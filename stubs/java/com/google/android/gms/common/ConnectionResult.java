// Stand-in for Google Play Services' ConnectionResult, which no registry here serves.
package com.google.android.gms.common;

public class ConnectionResult {
}
