/*
 * Shows the connections of the current zone, Main.cod_zona, as map markers read from Main.db, and
 * returns the meter code of a tapped info window to the caller. onCreate takes the map from the
 * fragment and calls MostrarDatos, which clears the map and rebuilds the markers from a query
 * narrowed by the field tipo. The filter menu items set tipo and call MostrarDatos again. A
 * marker's colour shows whether the connection has a reading and what its state is.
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

public class GMapsV2 extends Activity implements OnMapClickListener, OnMarkerClickListener, OnInfoWindowClickListener {
	 
	private GoogleMap mapa;
	/**
	 * The filter read by MostrarDatos: 0 for all, 1 for without a reading, 2 for with a reading, 3
	 * for with a reading and estado 0, 4 for with a reading and estado 1.
	 */
	private int tipo = 0;
	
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
		
		// The camera target when the query returns no rows; otherwise each row overwrites it.
		LatLng posicion = new LatLng(-34.617499, -68.345122);
        Marker marcador;
        Cursor c;

        String query; 

        // The left join keeps connections that have no medicion row, and ifnull turns their
        // missing estado and final into 0, so the filters and colours treat them as unread. Rows
        // with a zero latitude or longitude are left out.
        query = "select conexion.*, ifnull(medicion.estado,0) as estado, ifnull(medicion.final,0) as lectura "
        		+ "from conexion "
        		+ "  left join medicion on medicion.cod_client = conexion.cod_client "
        		+ "where conexion.ntcp_latitud <> 0 "
        		+ "  and conexion.ntcp_longitud <> 0 "
        		+ "  and conexion.cod_zona = ?";
        
        // Example: tipo 3 appends the clause for a reading above 0 with estado 0, so only green
        // pins remain.
        switch(tipo)
        {
        case 1:
        	query += " and ifnull(medicion.final,0) = 0";
        	break;
        case 2:
        	query += " and ifnull(medicion.final,0) > 0";
        	break;
        case 3:
        	query += " and ifnull(medicion.final,0) > 0 and ifnull(medicion.estado,0) = 0";
        	break;
        case 4:
        	query += " and ifnull(medicion.final,0) > 0 and ifnull(medicion.estado,0) = 1";
        	break;
        }
        
        query += " order by conexion.ntcp_orden_medicion";
        
        // The zone is bound as a parameter instead of being concatenated into the SQL.
        c = Main.db.rawQuery(query, new String[] { String.valueOf(Main.cod_zona) });

        // On an empty cursor isAfterLast is already true, so the loop is skipped.
        c.moveToFirst();
        //Loop through the table rows
        while (!c.isAfterLast())
        {
            double latitud, longitud;
            
        	latitud = c.getDouble(c.getColumnIndex("ntcp_latitud"));        	  	
            longitud = c.getDouble(c.getColumnIndex("ntcp_longitud")); 
            
            posicion = new LatLng(latitud, longitud);	
            marcador = mapa.addMarker(new MarkerOptions().position(posicion)
            		.title(c.getString(c.getColumnIndex("razon_soci")))
            		.snippet(c.getString(c.getColumnIndex("ntcp_cod_medidor")))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_blue)));

            // Blue means lectura is 0. With a reading, estado 0 turns the pin green and any other
            // estado turns it red; for example, lectura 412 with estado 1 gives a red pin.
            if (c.getFloat(c.getColumnIndex("lectura")) > 0 )
            {
            	if (c.getInt(c.getColumnIndex("estado")) == 0) 
            		marcador.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin_green));
            	else
            		marcador.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin_red));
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
	 * Returning false keeps the map's default behaviour of showing the info window and centring on
	 * the marker.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		return false;
        
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// The snippet holds ntcp_cod_medidor, so the caller receives the meter code under the key
		// medidor. The extra is added to the same Intent object given to setResult, before finish
		// is called.
		Intent returnIntent = new Intent();
	    setResult(RESULT_OK,returnIntent);
		
	    returnIntent.putExtra("medidor",marker.getSnippet());

	    finish();
	    
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.gmapsv2, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Map-type items only change the layer, while filter items set tipo and rebuild the
		// markers. The method returns true for every item, including unknown ones.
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
			case R.id.menu_verTodas:
				tipo = 0;
				MostrarDatos();
				break;
			case R.id.menu_verSinLectura:
				tipo = 1;
				MostrarDatos();
				break;
			case R.id.menu_verConLectura:
				tipo = 2;
				MostrarDatos();
				break;
			case R.id.menu_verConLecturaSin:
				tipo = 3;
				MostrarDatos();
				break;
			case R.id.menu_verConLecturaExp:
				tipo = 4;
				MostrarDatos();
				break;
			default:
			break;
		}
		return true;
	}

}
