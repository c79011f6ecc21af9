/*
 * Stand-in for Google Maps' GoogleMap (a renderer, not served): it keeps the markers, lines,
 * camera and map type in public fields that a run can read, and holds the listeners a run fires.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnMapClickListener { void onMapClick(LatLng point); }
	public interface OnMapLongClickListener { void onMapLongClick(LatLng point); }
	public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
	public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }
	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);
		void onMarkerDrag(Marker marker);
		void onMarkerDragEnd(Marker marker);
	}

	public final List<Marker> marcadores = new ArrayList<Marker>();
	public final List<Polyline> lineas = new ArrayList<Polyline>();
	public LatLng camara;
	public float zoom;
	public int mapType = MAP_TYPE_NORMAL;
	public boolean myLocationEnabled;

	public OnMapClickListener onMapClick;
	public OnMapLongClickListener onMapLongClick;
	public OnMarkerClickListener onMarkerClick;
	public OnInfoWindowClickListener onInfoWindowClick;
	public OnMarkerDragListener onMarkerDrag;

	private final UiSettings uiSettings = new UiSettings();

	public UiSettings getUiSettings() { return uiSettings; }
	public void setMyLocationEnabled(boolean b) { myLocationEnabled = b; }
	public void setMapType(int tipo) { mapType = tipo; }
	public void setOnMapClickListener(OnMapClickListener l) { onMapClick = l; }
	public void setOnMapLongClickListener(OnMapLongClickListener l) { onMapLongClick = l; }
	public void setOnMarkerClickListener(OnMarkerClickListener l) { onMarkerClick = l; }
	public void setOnInfoWindowClickListener(OnInfoWindowClickListener l) { onInfoWindowClick = l; }
	public void setOnMarkerDragListener(OnMarkerDragListener l) { onMarkerDrag = l; }

	public void clear() {
		marcadores.clear();
		lineas.clear();
	}

	public Marker addMarker(MarkerOptions opciones) {
		Marker m = new Marker(opciones);
		marcadores.add(m);
		return m;
	}

	public Polyline addPolyline(PolylineOptions opciones) {
		Polyline p = new Polyline(opciones);
		lineas.add(p);
		return p;
	}

	public void moveCamera(CameraUpdate update) {
		camara = update.destino;
		if (update.zoom != null)
			zoom = update.zoom;
	}

	/**
	 * Here the camera jumps at once through moveCamera, so camara and zoom are already set when
	 * the call returns. Google Maps instead animates and reaches the target only later.
	 */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}
}
