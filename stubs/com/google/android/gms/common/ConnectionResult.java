/* Stand-in for Google Play services' ConnectionResult, which can't be had here. */
package com.google.android.gms.common;

/**
 * Has no members; Play services' ConnectionResult carries an error code.
 */
public class ConnectionResult {
}
