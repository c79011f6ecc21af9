/* Stand-in for Google Maps' CameraUpdateFactory. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

	public static CameraUpdate newLatLng(LatLng punto) { return new CameraUpdate(punto, null); }
	public static CameraUpdate newLatLngZoom(LatLng punto, float zoom) { return new CameraUpdate(punto, zoom); }
}
