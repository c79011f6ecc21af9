/* Stand-in for Google Maps' MarkerOptions. */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	LatLng position;
	String title, snippet;
	BitmapDescriptor icon;
	boolean draggable;

	public MarkerOptions position(LatLng p) { position = p; return this; }
	public MarkerOptions title(String t) { title = t; return this; }
	public MarkerOptions snippet(String s) { snippet = s; return this; }
	public MarkerOptions icon(BitmapDescriptor i) { icon = i; return this; }
	public MarkerOptions draggable(boolean d) { draggable = d; return this; }
}
