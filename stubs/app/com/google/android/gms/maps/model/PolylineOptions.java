/* Stand-in for Google Maps' PolylineOptions. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

	final List<LatLng> puntos = new ArrayList<LatLng>();
	/**
	 * Starts at 0, which is fully transparent, whereas Google Maps defaults the polyline colour to
	 * opaque black.
	 */
	int color;
	float width;

	public PolylineOptions add(LatLng p) { puntos.add(p); return this; }
	public PolylineOptions color(int c) { color = c; return this; }
	public PolylineOptions width(float w) { width = w; return this; }
}
