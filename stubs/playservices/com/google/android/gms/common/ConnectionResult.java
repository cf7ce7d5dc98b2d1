package com.google.android.gms.common;

/**
 * Stand-in for the Play services result codes (the library is not served): only the code the
 * app compares against.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
