/* Stand-in for Google Maps' BitmapDescriptor: the drawable resource id of the icon. */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	public final int recurso;

	BitmapDescriptor(int recurso) { this.recurso = recurso; }
}
