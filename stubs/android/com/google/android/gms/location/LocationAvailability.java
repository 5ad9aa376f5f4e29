/*
 * Stand-in for Google Play services' LocationAvailability, which no registry here serves: only
 * its type is used, as the parameter of the app's onLocationAvailability.
 */
package com.google.android.gms.location;

public class LocationAvailability {
}
