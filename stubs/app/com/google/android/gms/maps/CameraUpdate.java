/* Stand-in for Google Maps' CameraUpdate: the target and, when given, the zoom. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	final LatLng destino;
	final Float zoom;

	CameraUpdate(LatLng destino, Float zoom) {
		this.destino = destino;
		this.zoom = zoom;
	}
}
