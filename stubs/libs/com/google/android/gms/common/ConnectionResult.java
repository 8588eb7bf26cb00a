package com.google.android.gms.common;

/** Stand-in for a Play services connection result (sign-in service, not rebuilt); the stand-in client never fails to connect. */
public final class ConnectionResult {
}
