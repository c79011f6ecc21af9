/*
 * Edits one stored route of map points, identified by Main.id_punto. It loads the header and the
 * ordered detail rows from puntos_enc and puntos_det into the static list rsData, draws them as
 * draggable markers joined by a blue polyline, and saves them back on demand. A point is added
 * from the latest location fix (or from random coordinates when no provider is on) or by a long
 * press on the map. Tapping a marker's info window removes its point, and dragging a marker moves
 * it. Every change calls calculo, which redraws the whole map, recomputes distances and tags each
 * row with its marker's hash code so that marker events can find the row.
 */
package com.ralsadex.mobmedidor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ralsadex.ntlib.Utiles;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class Puntos extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener, 
	GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener
{

    private static final String TAG = "Puntos";

	Button btnSave;
	Button btnAdd;
	Button btnCancel;
	
	EditText edTitulo;
	EditText edFecha;
	EditText edObservacion;
	
	static TextView etGps;
    static TextView etMetros;
	TextView etGpsEstado;

	private GoogleMap mapa;
	
	final Context context = this;
	
	String sql;
	
	/**
	 * Points in route order; when saved, index i becomes renglon i+1. iniciarPantalla replaces it
	 * with a new list, so handlers that use it rely on onCreate having reached that call.
	 */
	static ArrayList<TempData> rsData;
	
	/**
	 * Last known position at startup. calculo centres on it when the list is empty.
	 */
	LatLng current_point;
	
	/**
	 * False when neither GPS nor network location is enabled; btnAdd then uses random coordinates.
	 */
	static boolean network_provider = false;
	
	LocationManager locationManager;	
	LocationListener gpsListener = new GeoUpdateHandler();
	/**
	 * Latest fix from GeoUpdateHandler. These stay 0.0 until a fix arrives, and btnAdd ignores a
	 * point while either coordinate is still 0.0.
	 */
	double latitude = 0.0;
	double longitude = 0.0;
	double altitud = 0.0;
	double velocidad = 0.0;
	double precision = 0.0;

	/**
	 * UUID of the loaded header, or empty for a new route; grabarDatos creates one when it is
	 * empty.
	 */
	String uuid = "";

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.puntos_abm);

        edTitulo = (EditText) findViewById(R.id.edTituloPT);
        edObservacion = (EditText) findViewById(R.id.edObservacionPT);
        edFecha = (EditText) findViewById(R.id.edFechaPT);
        // The date field is display-only. It is set by iniciarPantalla or from the stored header.
        edFecha.setEnabled(false);
        edFecha.setFocusable(false);

        etGps = (TextView) findViewById(R.id.etGpsPT);
        etGpsEstado = (TextView) findViewById(R.id.etGpsEstadoPT);
        etMetros = (TextView) findViewById(R.id.etMetrosPT);
        
        btnSave = (Button) findViewById(R.id.btnSavePT);
        btnSave.setOnClickListener(this);

        btnCancel = (Button) findViewById(R.id.btnCancelPT);
        btnCancel.setOnClickListener(this);

        btnAdd = (Button) findViewById(R.id.btnAddPT);
        btnAdd.setOnClickListener(this);

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		Utils.debug(TAG , "GPSEnabled = " + Boolean.toString(isGPSEnabled) );
		Utils.debug(TAG , "NetworkEnabled = " + Boolean.toString(isNetworkEnabled) );
		
        // With neither provider on, no updates are requested. latitude and longitude then change
        // only through btnAdd's random point.
        if ( !isGPSEnabled && !isNetworkEnabled )
        {
        	network_provider = false;
        	
        	Utils.debug(TAG ,"no network provider is enabled");
        	etGpsEstado.setText("Sin GPS");
        }
        else
        {
        	network_provider = true;
        	
        	WifiManager wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
            
            // The network provider is used when Wi-Fi is also on or GPS is off; otherwise GPS
            // updates are requested. Either stops in onDestroy.
            if ( isNetworkEnabled && ( wifi.isWifiEnabled() || !isGPSEnabled ) )
           	{
                Utils.debug(TAG , "NetworkEnabled" );
                
               	etGpsEstado.setText("Internet Activo");
               	
               	locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 
    					0, 
    					0, 
    					gpsListener);
           	} 
            else 
           	{
            	Utils.debug(TAG , "GPSEnabled" );
            	etGpsEstado.setText("GPS Activo");
            	
            	locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 
					0, 
					0, 
					gpsListener);
           	}
        }
        
        // The map listeners are attached here, before iniciarPantalla makes the first calculo
        // call, which draws the markers they react to.
        mapa = ( (MapFragment) getFragmentManager().findFragmentById(R.id.map_pt)).getMap();
        mapa.setMyLocationEnabled(true);
        
        UiSettings settings = mapa.getUiSettings();
		settings.setCompassEnabled(true);
		
		mapa.setOnMapClickListener(this);
		mapa.setOnMarkerClickListener(this);
		mapa.setOnInfoWindowClickListener(this);
		mapa.setOnMapLongClickListener(this);
		
		mapa.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
			
			@Override
			public void onMarkerDragStart(Marker marker) {
			}
			
			@Override
			public void onMarkerDragEnd(Marker marker) {
				int i;
		        i = 0;
		        while ( i < rsData.size() )
		        {
		        	// Rows are matched by the marker hash stored in calculo. A match copies the
		        	// dropped position into the row.
		        	if (marker.hashCode() == rsData.get(i).hashCode )
		        	{
		        		rsData.get(i).latitude = marker.getPosition().latitude;
		        		rsData.get(i).longitude = marker.getPosition().longitude;
		        		calculo();
		        		break;
		        	}
		        	i++;
		        }			
		        // This runs whether or not a row matched, so the map is rebuilt after every drag
		        // end.
		        calculo();
				
			}
			
			@Override
			public void onMarkerDrag(Marker marker) {
			}
		});

		Criteria criteria = new Criteria();
        // The last known fix from the best enabled provider sets current_point and the starting
        // camera at zoom 15. Without one, calculo falls back to its fixed default point.
        Location location = locationManager.getLastKnownLocation(locationManager.getBestProvider(criteria, true));
        if ( location != null )
        {
        	current_point = new LatLng( location.getLatitude() , location.getLongitude()); 
        	mapa.moveCamera(CameraUpdateFactory.newLatLngZoom(current_point, 15f)); 
        }
        
        // Loads the stored route for Main.id_punto and draws it. It must run after the map has
        // been obtained, because calculo clears and draws on it.
        iniciarPantalla();
    }
    
	public void onClick(View view) 
	{
		if ( view == btnAdd )
		{
			// sin proveedor de ubicación se generan coordenadas aleatorias
			
			// MINIMA LATITUD = -34.630380
			// MAXIMA LATITUD = -34.595343

			// MINIMA LONGITUD = -68.340760
			// MAXIMA LONGITUD = -68.323568
			
			if ( !network_provider )
			{
				double min, max;
				min = -34.630380;
				max = -34.595343;
		   		latitude = ( Math.random() * (max-min) ) + min;
				
				min = -68.340760;
				max = -68.323568;
		   		longitude = ( Math.random() * (max-min) ) + min;			
			}
			
			// Skips the add until both coordinates have been filled by a real fix or by a random
			// point.
			if ( latitude != 0.0 && longitude != 0.0 )
			{
		        // The new point copies altitude, accuracy and speed from the latest fix, or keeps
		        // 0.0 when there has been none or the point is random.
		        TempData row = new TempData();
		        row.observacion = "";
		        row.latitude = latitude; 
		        row.longitude = longitude;
		        row.altitud = altitud;
		        row.precision = precision;
		        row.velocidad = velocidad;
		        rsData.add(row);
				
				calculo();
			}
		}
		
	    if (view == btnSave)
	    {
	    	if (grabarDatos()) 
	    		finish();
	    }

	    if ( view == btnCancel )
	    {
	    	// An empty list closes at once. Otherwise, confirming runs iniciarPantalla instead of
	    	// closing, which reloads the stored route and drops unsaved edits.
	    	if ( rsData.size() <= 0 )
	    	{
	    		finish();
	    	}
	    	else
	    	{
	    		new AlertDialog.Builder(this)
	        	.setTitle("Mensaje")
	        	.setMessage("¿Cancela edición de Comprobante?")
	        	.setNegativeButton("No", null)
	        	.setPositiveButton("Si", new DialogInterface.OnClickListener() 
	        	{
	        		public void onClick(DialogInterface dialog, int which) 
	        		{
	        			iniciarPantalla();
	        		}
	        	}).show();	
	    	}
	    }
	    
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Stops the updates requested in onCreate, so the location service no longer calls this
		// activity's listener after it is destroyed.
		locationManager.removeUpdates(gpsListener);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() 
	{
		// Same rule as Cancel, but confirming here closes the screen without saving.
		if ( rsData.size() <= 0 )
    	{
			super.onBackPressed();
    	}
		else
		{
			new AlertDialog.Builder(this)
			.setTitle("Mensaje")
			.setMessage("¿Cancela?")
			.setNegativeButton("No", null)
			.setPositiveButton("Si", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					finish();
				}
			}).create().show();	
		}
	}
	

	class GeoUpdateHandler implements LocationListener 
	{

		/**
		 * Runs on each update from the provider chosen in onCreate. It stores the fix for the next
		 * btnAdd and long press, and shows the coordinates with six decimals each in the default
		 * locale's format.
		 */
		public void onLocationChanged(Location location) 
		{

			latitude = location.getLatitude();
			longitude = location.getLongitude();
			altitud = location.getAltitude();
			velocidad = location.getSpeed();
			precision = location.getAccuracy();
			
			String format = "";
			
			format = String.format("%.6f", latitude);
			format = format + ", " + String.format("%.6f", longitude);
			etGps.setText(format);
		
		}

		public void onProviderDisabled(String provider) 
		{
		}
		
		public void onProviderEnabled(String provider) 
		{
		}
		
		public void onStatusChanged(String provider, int status, Bundle extras) 
		{
		}
		
	}
	
	/**
	 * Sets today's date and clears the title, then mostrarDatos overwrites both from the stored
	 * header if there is one. The observation field is set only when a header is found.
	 */
	public void iniciarPantalla()
	{
		edTitulo.setText("");
		
		SimpleDateFormat sdf;
		sdf = new SimpleDateFormat ("dd/MM/yyyy");
		edFecha.setText( sdf.format( new Date() ) );

		rsData = new ArrayList<TempData>();
		
		mostrarDatos();
		
		calculo();
	}
	
	/**
	 * Rebuilds the map from rsData. Each row's metros is the distance from the previous row, or 0
	 * for the first. For example, points A, B and C with 120 m from A to B and 80 m from B to C
	 * get 0, 120 and 80, for a total of 200. The camera ends on the last point, or on
	 * current_point or the fixed default when the list is empty.
	 */
	private void calculo()
    {
        
    	double lat1, lng1; 
    	long metros;
    	
    	lat1 = 0;
    	lng1 = 0;
    	
    	metros = 0;
    	
    	long total_metros = 0;

    	// Clearing drops every old marker, so the hash codes written below replace those from the
    	// previous pass.
    	mapa.clear();
    	
    	LatLng point = new LatLng(-34.617499, -68.345122);
    	
    	if (current_point != null )
    	{
    		point = current_point;
    	}    	
    	
    	PolylineOptions polylineOptions = new PolylineOptions();
    	polylineOptions.color(Color.BLUE);
    	polylineOptions.width(2);
		    	
		for (int i = 0; i < rsData.size(); i++)
		{
			metros = 0;
			
			if ( i > 0 )
			{
				metros = Utiles.getDistanceMeters(lat1, lng1, rsData.get(i).latitude, rsData.get(i).longitude);
			}

	        rsData.get(i).metros = metros;
	        
	        point = new LatLng(rsData.get(i).latitude, rsData.get(i).longitude);
	        
	        polylineOptions.add(point);

			Marker marker = mapa.addMarker(new MarkerOptions()
	        .position(point)
	        .title("M = " + Long.toString(metros))
	        .snippet("Tap aquí para remover")
	        .draggable(true)
	        .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_blue)));
	        
	        // Links the row to its marker for onMarkerDragEnd and onInfoWindowClick, which compare
	        // marker hash codes.
	        rsData.get(i).hashCode = marker.hashCode();
	        
	        lat1 = rsData.get(i).latitude;
	        lng1 = rsData.get(i).longitude;
	        
	        total_metros += metros;
		}
		    	
    	// The polyline is added only when at least one point exists.
    	if (rsData.size() > 0)
    	{
    		mapa.addPolyline(polylineOptions);    		
    	}
    	  
        mapa.moveCamera(CameraUpdateFactory.newLatLng(point));
        
        etMetros.setText("Metros: " + total_metros);
    	
    }	    
	
	/**
	 * Reads the header and then the detail rows for Main.id_punto into rsData. With no header row,
	 * no details are read and rsData stays as iniciarPantalla left it. The details are read in
	 * renglon order, so the saved order is restored. Columns are looked up by name because the
	 * select lists them in a different order than the table uses.
	 */
	private void mostrarDatos()
	{
        uuid = "";

		sql = "select uuid, fecha, titulo, observacion ";
		sql += "from puntos_enc where id_punto = " + Integer.toString(Main.id_punto);
		
		Cursor result = Main.db.rawQuery(sql, null);
		
		if ( result.moveToNext() )
		{
			uuid = result.getString(0);
			// A null uuid becomes empty, so grabarDatos will create one.
			if ( uuid == null ) uuid = "";
			
			edFecha.setText( result.getString(1) );
			edTitulo.setText( result.getString(2) );
			edObservacion.setText( result.getString(3) );
			
			// The header cursor is closed before the variable is reused for the detail query.
			result.close();
			
			sql = "select longitud, latitud, observacion, altitud, precision, velocidad ";
			sql += "from puntos_det where id_punto = " + Integer.toString(Main.id_punto) + " order by renglon";
			
			result = Main.db.rawQuery(sql, null);
			result.moveToFirst();
			
			while ( !result.isAfterLast() )
			{
				TempData row = new TempData();
				row.observacion = result.getString( result.getColumnIndex("observacion") );
				row.latitude = result.getDouble( result.getColumnIndex("latitud") );
				row.longitude = result.getDouble( result.getColumnIndex("longitud") );
				row.altitud = result.getDouble( result.getColumnIndex("altitud") );
				row.precision = result.getDouble( result.getColumnIndex("precision") );
				row.velocidad = result.getDouble( result.getColumnIndex("velocidad") );
                rsData.add(row);
                
				result.moveToNext();
			}
			result.close();
		} 
		else
		{
			result.close();
		}
	}
	
	
	
	/**
	 * Saves by replacing. A new route (id 0) takes one more than the largest stored id. Then every
	 * header and detail row with that id is deleted and rewritten, with renglon running from 1 to
	 * n. ok becomes true only when the id is positive.
	 */
	private boolean grabarDatos()
	{
		boolean ok = false;
		
		if ( Main.id_punto == 0 )
		{
			// debo obtener el id_punto nuevo
			Main.id_punto = 1;
			sql = "select max(id_punto) as max_id from puntos_enc";
			Cursor result = Main.db.rawQuery(sql, null);
			if ( result.moveToNext() )
			{
				Main.id_punto = result.getInt(0) + 1;
			}
			result.close();
		}

		if ( uuid.equals("") )
		{
			UUID newUuid = UUID.randomUUID();
			uuid = newUuid.toString().toUpperCase();
		}
		
		Utils.debug(TAG , "uuid = " + uuid);
		
		if ( Main.id_punto > 0 )
		{
			// voy a borrar los posibles registros anteriores que pudieran existir
			
			Main.db.execSQL("delete from puntos_enc where id_punto = " + Integer.toString(Main.id_punto) );
			Main.db.execSQL("delete from puntos_det where id_punto = " + Integer.toString(Main.id_punto) );
			
			// ahora si grabo los datos del encabezado

			sql = "insert into puntos_enc ( id_punto, uuid, estado, fecha, titulo, observacion ) ";
			// The id is written into the text, while the uuid, date, title and observation are
			// passed as bind arguments in that order.
			sql += "values ( " + Integer.toString(Main.id_punto) + " , ? , 0 , ? , ";
			sql += "? , ";
			sql += "? )";

			Utils.debug(TAG , sql);

			Main.db.execSQL(sql, new Object[] { uuid, edFecha.getText().toString(),
					edTitulo.getText().toString(), edObservacion.getText().toString() });
			
			// ahora si grabo los datos del detalle
			
			for (int i = 0; i < rsData.size(); i++)
			{
				// Each detail row carries the header's uuid. Its observation is also passed as a
				// bind argument, while the numeric values are written into the text.
				sql = "insert into puntos_det ( id_punto, renglon, uuid, observacion, latitud, longitud, metros, altitud, velocidad, precision ) ";
				sql += "values ( " + Integer.toString(Main.id_punto) + " , "; 
				sql += Integer.toString(i+1) + " , ";
				sql += "? , ";
				sql += "? , ";
				sql += Double.toString(rsData.get(i).latitude) + " , " + Double.toString(rsData.get(i).longitude) + " , ";
				sql += Double.toString(rsData.get(i).metros) + " , " + Double.toString(rsData.get(i).altitud) + " , ";
				sql += Double.toString(rsData.get(i).velocidad) + " , " + Double.toString(rsData.get(i).precision) + " )";
				
				Utils.debug(TAG , sql);
				
				Main.db.execSQL(sql, new Object[] { uuid, rsData.get(i).observacion });
			}
			
			
			ok = true;
		}
		
		
		return ok;
	}

	
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) 
	{
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) 
	{
	}

	public boolean onMarkerClick(Marker marker) 
	{
		// Returning false keeps the map's default marker tap, which shows the info window whose
		// tap removes the point.
		return false;
	}

	/**
	 * Removes the row whose stored marker hash matches and redraws. The rows after it move down
	 * one place, and calculo recomputes their distances from their new neighbours.
	 */
	public void onInfoWindowClick(Marker marker) 
	{
		
        int i;
        i = 0;
        while ( i < rsData.size() )
        {
        	if (marker.hashCode() == rsData.get(i).hashCode )
        	{
        		rsData.remove(i);
        		calculo();
        		break;
        	}
        	i++;
        }			
	}

	/**
	 * One route point as edited on screen. hashCode holds the hash of the marker drawn for it in
	 * the last calculo, not the object's own hash.
	 */
	public static class TempData { 
		int hashCode;
		double latitude = 0; 
		double longitude = 0;
		double metros = 0;
		double altitud = 0;
		double velocidad = 0;
		double precision = 0; 
        String observacion = ""; 
    }

	public void onMapClick(LatLng point) {
		
		// move camera to keep map centered at location
		mapa.animateCamera(CameraUpdateFactory.newLatLng(point));	    		
	}

	/**
	 * A long press appends a point at the pressed spot. It copies altitude, accuracy and speed
	 * from the latest fix, which are 0.0 if no fix has arrived.
	 */
	public void onMapLongClick(LatLng point) {
		
		Utils.debug(TAG , "onMapLongClick");
		
        TempData row = new TempData();

        row.observacion = "";
        row.latitude = point.latitude; 
        row.longitude = point.longitude;
        row.altitud = altitud;
        row.precision = precision;
        row.velocidad = velocidad;

        rsData.add(row);
		
		calculo();	    		
	}
	
}
