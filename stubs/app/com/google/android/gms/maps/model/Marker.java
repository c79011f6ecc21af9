/*
 * Stand-in for Google Maps' Marker: position, title, snippet, icon resource id (0 when none) and
 * draggable, readable by a run; setPosition lets a run drag it.
 */
package com.google.android.gms.maps.model;

public final class Marker {

	public LatLng position;
	public final String title, snippet;
	public int icono;
	public final boolean draggable;

	public Marker(MarkerOptions o) {
		position = o.position;
		title = o.title;
		snippet = o.snippet;
		icono = o.icon == null ? 0 : o.icon.recurso;
		draggable = o.draggable;
	}

	public LatLng getPosition() { return position; }
	public void setPosition(LatLng p) { position = p; }
	public String getTitle() { return title; }
	public String getSnippet() { return snippet; }
	public void setIcon(BitmapDescriptor i) { icono = i.recurso; }
}
