/*
 * Draws the points of point set Main.id_punto as markers joined by a blue line, titling each
 * marker with its distance from the previous point. It returns the row number of a tapped info
 * window to the caller. onCreate reuses the gmapsv2 layout and calls MostrarDatos once. The loop
 * carries the previous point's coordinates from row to row in ultlatitud and ultlongitud. The menu
 * offers only map types.
 */
package com.ralsadex.mobmedidor;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ralsadex.ntlib.Utiles;

public class GMapsV2PT extends Activity implements OnMapClickListener, OnMarkerClickListener, OnInfoWindowClickListener {
	 
	private GoogleMap mapa;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gmapsv2);
		 
		mapa = ((MapFragment)getFragmentManager().findFragmentById(R.id.map)).getMap();
		 
		mapa.setMyLocationEnabled(true);
		mapa.getUiSettings().setCompassEnabled(true);
		 
		mapa.setOnInfoWindowClickListener(this);
		
		MostrarDatos();
        
	}
	
	
	
	private void MostrarDatos()
	{
		
		mapa.clear();
		
		// The camera target when the set has no rows; otherwise each row overwrites it.
		LatLng posicion = new LatLng(-34.617499, -68.345122);
        
		// The line collects every point in renglon order and is added to the map only after the
		// loop, so it forms one continuous path.
		PolylineOptions	polylineOptions = new PolylineOptions();
		polylineOptions.color(Color.BLUE);
		polylineOptions.width(2);
		
		
		Cursor c;

        String query; 
        
        // The previous point's coordinates, read only for rows whose renglon is above 1.
        double ultlatitud = 0;
        double ultlongitud = 0;
        
        // The set's id is concatenated as an integer string. Ordering by renglon makes both the
        // line and the distances follow the recorded sequence.
        query = "select puntos_enc.titulo, puntos_enc.fecha, puntos_enc.estado, puntos_det.* "
        		+ " from puntos_enc "
        		+ "  inner join puntos_det on puntos_enc.id_punto = puntos_det.id_punto where puntos_enc.id_punto = " +  Integer.toString(Main.id_punto);
        
        query += " order by puntos_det.renglon";
        
        c = Main.db.rawQuery(query, null);

        c.moveToFirst();
        //Loop through the table rows
        
        while (!c.isAfterLast())
        {
            double latitud, longitud;
            String snippet;
            
        	latitud = c.getDouble(c.getColumnIndex("latitud"));        	  	
            longitud = c.getDouble(c.getColumnIndex("longitud")); 
            
            posicion = new LatLng(latitud, longitud);	
            
            // Example: the first row keeps the title "M = 0", and a row with renglon 2 gets "M = "
            // followed by the long that Utiles.getDistanceMeters returns for it and the previous
            // row.
            snippet = "M = 0";
            
            // distance in meters from the previous point
            if (c.getInt(c.getColumnIndex("renglon")) > 1)
            {
            	long d;
            	d = Utiles.getDistanceMeters(ultlatitud, ultlongitud, latitud, longitud);
            	snippet = "M = " + Long.toString(d);
            }
            
            polylineOptions.add(posicion);
            
            Marker marcador;
            
            // The snippet holds the row number, which onInfoWindowClick hands back.
            marcador = mapa.addMarker(new MarkerOptions().position(posicion)
            		.title(snippet)
            		.snippet(c.getString(c.getColumnIndex("renglon")))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_blue)));

            // A non-zero estado marks the pin red; otherwise it stays blue.
            if (c.getInt(c.getColumnIndex("estado")) != 0) 
            	marcador.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin_red));
            
            // These are saved after the marker is built, so the next row measures from this point.
            ultlatitud = latitud;	
            ultlongitud = longitud;	
            
            c.moveToNext();
        }
        c.close();
        
        
        
        // The polyline is drawn once, after every point has been added.
        mapa.addPolyline(polylineOptions);
        
        //zoom to the last position shown
        mapa.moveCamera(CameraUpdateFactory.newLatLngZoom(posicion, 15));
        
	}
	
	@Override
	public void onMapClick(LatLng point) {
	
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		return false;
        
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		Intent returnIntent = new Intent();
	    setResult(RESULT_OK,returnIntent);
		
	    // The caller receives the tapped point's renglon under the key renglon.
	    returnIntent.putExtra("renglon",marker.getSnippet());

	    finish();
	    
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only the map-type menu: a point set has no connection filters.
		getMenuInflater().inflate(R.menu.gmapsv2_log, menu);
		return true;
	}
	
	/**
	 * Only map-type changes are handled, and every item returns true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_setNormal:
				mapa.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				break;
			case R.id.menu_setSatellite:
				mapa.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				break;
			case R.id.menu_setTerrain:
				mapa.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				break;
			case R.id.menu_setHybrid:
				mapa.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				break;
			default:
			break;
		}
		return true;
	}

}
