/*
 * Stand-in for the Google Maps fragment (a renderer, not served): it draws nothing and hands the
 * activity a GoogleMap stand-in that keeps what is drawn.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {

	private final GoogleMap mapa = new GoogleMap();

	public GoogleMap getMap() {
		return mapa;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new View(getActivity());
	}
}
