/*
 * Plots where the readings of the current zone were taken, using the coordinates stored on each
 * medicion row rather than those of the connection. It returns the meter code of a tapped info
 * window to the caller. onCreate calls MostrarDatos once; it clears the map, draws one marker per
 * reading row and moves the camera. The menu offers only map types, so the class keeps no filter
 * state.
 */
package com.ralsadex.mobmedidor;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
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

public class GMapsV2Log extends Activity implements OnMapClickListener, OnMarkerClickListener, OnInfoWindowClickListener {
	 
	private GoogleMap mapa;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gmapsv2_log);
		 
		mapa = ((MapFragment)getFragmentManager().findFragmentById(R.id.map_log)).getMap();
		 
		mapa.setMyLocationEnabled(true);
		mapa.getUiSettings().setCompassEnabled(true);
		 
		mapa.setOnInfoWindowClickListener(this);
		
		MostrarDatos();
        
	}
	
	private void MostrarDatos()
	{
		
		mapa.clear();
		
		// The camera target when no reading has coordinates; otherwise each row overwrites it.
		LatLng posicion = new LatLng(-34.617499, -68.345122);
        Marker marcador;
        Cursor c;

        String query; 

        // The inner join from medicion keeps only connections that have a reading, and a reading
        // is shown only when its own latitude and longitude are both non-zero. The zone
        // restriction still comes from conexion.cod_zona.
        query = "select conexion.*, ifnull(medicion.estado,0) as estado, ifnull(medicion.final,0) as lectura, "
        		+ " medicion.latitud, medicion.longitud "
        		+ "from medicion "
        		+ "  inner join conexion on medicion.cod_client = conexion.cod_client "
        		+ "where medicion.latitud <> 0 "
        		+ "  and medicion.longitud <> 0 "
        		+ "  and conexion.cod_zona = ?";
        
        // Rows follow the connections' reading order, so the camera ends on the last reading in
        // that order.
        query += " order by conexion.ntcp_orden_medicion";
        
        // The zone is bound as a parameter, as in the connection map.
        c = Main.db.rawQuery(query, new String[] { String.valueOf(Main.cod_zona) });

        c.moveToFirst();
        //Loop through the table rows
        while (!c.isAfterLast())
        {
            double latitud, longitud;
            
        	latitud = c.getDouble(c.getColumnIndex("latitud"));        	  	
            longitud = c.getDouble(c.getColumnIndex("longitud")); 
            
            posicion = new LatLng(latitud, longitud);	
            marcador = mapa.addMarker(new MarkerOptions().position(posicion)
            		.title(c.getString(c.getColumnIndex("razon_soci")))
            		.snippet(c.getString(c.getColumnIndex("ntcp_cod_medidor")))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.pushpin_1)));

            // The pin is pushpin_2 when final is above 0 and pushpin_1 when it is 0; estado does
            // not change the icon on this map.
            if (c.getFloat(c.getColumnIndex("lectura")) > 0 )
            {
            	marcador.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pushpin_2));
            }
            
            c.moveToNext();
        }
        c.close();
        
        //zoom to the last position shown
        mapa.moveCamera(CameraUpdateFactory.newLatLngZoom(posicion, 15));
        
	}
	
	@Override
	public void onMapClick(LatLng point) {
	
	}

	/**
	 * Returning false leaves the default marker tap, which opens the info window whose tap returns
	 * the result.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		return false;
        
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// The caller gets the snippet, the connection's ntcp_cod_medidor, under the key medidor.
		Intent returnIntent = new Intent();
	    setResult(RESULT_OK,returnIntent);
		
	    returnIntent.putExtra("medidor",marker.getSnippet());

	    finish();
	    
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.gmapsv2_log, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item returns true, and items that are not map types do nothing.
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
