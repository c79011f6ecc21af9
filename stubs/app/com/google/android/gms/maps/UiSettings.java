/* Stand-in for Google Maps' UiSettings: keeps the compass flag. */
package com.google.android.gms.maps;

public class UiSettings {

	public boolean compassEnabled;

	public void setCompassEnabled(boolean b) { compassEnabled = b; }
}
