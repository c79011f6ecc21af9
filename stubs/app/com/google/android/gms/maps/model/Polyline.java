/* Stand-in for Google Maps' Polyline: its points and colour, readable by a run. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

	public final List<LatLng> puntos;
	public final int color;

	public Polyline(PolylineOptions o) {
		puntos = new ArrayList<LatLng>(o.puntos);
		color = o.color;
	}
}
