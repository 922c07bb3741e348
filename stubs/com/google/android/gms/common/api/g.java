/*
 * Stand-in for Google Play services' ResultCallback (obfuscated as
 * com.google.android.gms.common.api.g), which can't be had here.
 */
package com.google.android.gms.common.api;

public interface g<R> {
    void a(R result);
}
