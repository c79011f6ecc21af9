/*
 * Shows the meter data of the connection whose code is in Main.cod_client, lets the user type one
 * or two readings, and saves them into the medicion table. Each reading change recomputes
 * consumption against the last reading shown. Saving, or the previous and next buttons, move
 * Main.cod_client to a neighbouring pending connection of the zone and reload the screen; with no
 * neighbour the activity finishes with RESULT_OK. A GPS listener keeps the latest position in
 * fields that grabarGPS and grabarDatos read.
 */
package com.ralsadex.mobmedidor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralsadex.ntlib.Utiles;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Lectura extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener  {
	final Context context = this;
    private static final String TAG = "Lectura";
	
    /**
     * Direction codes for getProximaLectura; any value other than C_ANTERIOR moves forward.
     */
    private static final int C_ANTERIOR = 1;	
    private static final int C_PROXIMO = 2;
    
	TextView etSocio, etCodigo, etOrden, etMedidor, etDomicilio,etObs, etGMap, etConsumo, etConsumo2, 
			etLecturaUltima, etLecturaUltima2,
			etFechaUltima, etFecha; 
	
	EditText edObservacion, edLectura, edLectura2;
	
	
	Button btnSave, btnCancel, btnGMap, btnCalcularLectura, btnNext, btnPrev;
	
	LocationManager locationManager;
	LocationListener gpsListener;
	
	/**
	 * Stay 0 until the first GPS fix arrives.
	 */
	double latitude = 0, longitude = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lectura);

		etSocio =  (TextView) findViewById(R.id.etSocio);
		etCodigo =  (TextView) findViewById(R.id.etCodigo);
		etOrden =  (TextView) findViewById(R.id.etOrden);
		etMedidor =  (TextView) findViewById(R.id.etMedidor);
		etDomicilio =  (TextView) findViewById(R.id.etDomicilio);
		etObs =  (TextView) findViewById(R.id.etObservacion);
		etGMap =  (TextView) findViewById(R.id.etGMap);		
		etConsumo =  (TextView) findViewById(R.id.etConsumo);				
		etConsumo2 =  (TextView) findViewById(R.id.etConsumo2);	
		etFechaUltima =  (TextView) findViewById(R.id.etFechaUltima);		
		etLecturaUltima =  (TextView) findViewById(R.id.etLecturaUltima);	
		etLecturaUltima2 =  (TextView) findViewById(R.id.etLecturaUltima2);	
		etFecha =  (TextView) findViewById(R.id.etFecha);	

		
		edLectura = (EditText) findViewById(R.id.edLectura);
		edLectura.setInputType(InputType.TYPE_CLASS_NUMBER);
		// On every edit, consumption is the typed reading minus the last reading shown, clamped at
		// 0; for example last 1200 and typed 1235 gives 35, while typed 1100 gives 0.
		edLectura.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				int inicial = Utiles.getInt(etLecturaUltima.getText().toString());
				int lectura = Utiles.getInt(edLectura.getText().toString());
				int consumo = lectura - inicial;
				if(consumo < 0) consumo = 0;
				etConsumo.setText(Integer.toString(consumo));	
			}
		});
		
		edLectura2 = (EditText) findViewById(R.id.edLectura2);
		edLectura2.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Same calculation for the second meter, against etLecturaUltima2 and into etConsumo2.
		edLectura2.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				int inicial = Utiles.getInt(etLecturaUltima2.getText().toString());
				int lectura = Utiles.getInt(edLectura2.getText().toString());
				int consumo = lectura - inicial;
				if(consumo < 0) consumo = 0;
				etConsumo2.setText(Integer.toString(consumo));
			}
		});
					
		
		edObservacion = (EditText) findViewById(R.id.edObservacion);
		
		btnSave = (Button) findViewById(R.id.btnSave);
		btnSave.setOnClickListener(this);
		
	    btnGMap =  (Button) findViewById(R.id.btnGMap);
		btnGMap.setOnClickListener(this);

		
		btnCalcularLectura =  (Button) findViewById(R.id.btnCalcularLectura);
		btnCalcularLectura.setOnClickListener(this);
		
	
	    // Only layouts that contain btnPrev get the navigation buttons wired, and btnNext is taken
	    // to exist whenever btnPrev does; otherwise both stay null and no clicked view matches
	    // them.
	    if(findViewById(R.id.btnPrev) != null) {
			btnPrev=  (Button) findViewById(R.id.btnPrev);
			btnPrev.setOnClickListener(this);
			btnNext=  (Button) findViewById(R.id.btnNext);
			btnNext.setOnClickListener(this);
	    }
		
	       

		locationManager =  (LocationManager)getSystemService(Context.LOCATION_SERVICE);

		// Zero minimum time and distance ask for every GPS update; only the latest position is
		// kept. The updates stop in onDestroy.
		gpsListener = new GeoUpdateHandler();
		locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER,  0, 0, gpsListener);
		
		
		
		mostrarDatos();
		
	}
	
	@Override
	  public void onClick(View view) {

		// Moves forward only when grabarDatos returns true; a rejected reading keeps the same
		// connection on screen.
		if(view == btnSave){
			if(grabarDatos()){
				getProximaLectura(C_PROXIMO);
			}
		}

		if(view == btnGMap)
			grabarGPS();
		
		if(view == btnCancel) {
			Intent returnIntent = new Intent();
			setResult(RESULT_CANCELED, returnIntent);
			finish();
		}

		if(view ==  btnCalcularLectura)
			calcularLectura();
	
		if(view == btnPrev)
	    	getProximaLectura(C_ANTERIOR);
	    
	    if(view ==  btnNext)
	    	getProximaLectura(C_PROXIMO);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		    
	}	
	
	@Override
	protected void onDestroy() {
		// Stops the updates requested in onCreate, so the listener no longer writes into this
		// activity.
		locationManager.removeUpdates(gpsListener);
		super.onDestroy();
	}
	
	// Pasa a la conexion pendiente anterior o siguiente de la zona; si no hay, cierra la pantalla
	private void getProximaLectura(int opcion) {

		// Lists the zone's connections with no final reading and estado 0, plus the current
		// connection whatever its state, in reading order. Including the current one gives the
		// loop an anchor even right after it was saved.
		String sql = "select conexion.cod_client " +
					 "from conexion " +
					 " left join medicion on conexion.cod_client = medicion.cod_client" +
					 " where conexion.cod_zona = ? "+
					 " and ( ( ifnull(medicion.final,0) = 0"+
					 " and ifnull(medicion.estado,0) = 0 ) "+
					 " or conexion.cod_client = ? ) "+
					 " order by conexion.ntcp_orden_medicion";

		Cursor rs = Main.db.rawQuery(sql, new String[] { String.valueOf(Main.cod_zona), String.valueOf(Main.cod_client) });
		
		// Finds the current code, then steps one row back or forward; with rows A, B, C and B
		// current, previous gives A and next gives C.
		while(rs.moveToNext()){
			if(rs.getString(0).equals(Main.cod_client)){
				if(opcion == C_ANTERIOR){
					if(rs.moveToPrevious()){
						Main.cod_client = rs.getString(0);
						rs.close();
						mostrarDatos();
						return;
					}
				}
				else {
					if(rs.moveToNext()){
						Main.cod_client = rs.getString(0);
						rs.close();
						mostrarDatos();
						return;			
					}
				}
			// Current row found but no neighbour in that direction; control falls through to
			// closing the screen.
			break;			
			}
		}
		
		rs.close();
		
		// No neighbour, or the current code not in the list: the screen closes as finished.
		Intent returnIntent = new Intent();
		setResult(RESULT_OK, returnIntent);
		finish();

	}	
	
	private void grabarGPS(){
		// Either coordinate at 0 counts as no fix, and nothing is shown or written.
		if(latitude == 0 || longitude == 0)
			return;
		
		
		etGMap.setText(Double.toString(latitude) + ", "+ Double.toString(longitude));
		
		// Stores the position on the conexion row itself, not on the measurement.
		String sql = "update conexion set ntcp_latitud = "+Double.toString(latitude)+" , "+
															 "ntcp_longitud = "+Double.toString(longitude)+" "+
															 "where cod_client = ?";
		Main.db.execSQL(sql, new Object[] { String.valueOf(Main.cod_client) });

	}

	
    private void mostrarDatos() {

    	SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

		// Defaults for the editable case; if the query returns no row they stay as set and the
		// other fields keep what was shown before.
		edLectura.setEnabled(true);
		edObservacion.setEnabled(true);
		btnGMap.setEnabled(true);
		btnSave.setEnabled(true);
		
		edLectura2.setEnabled(false);		
		
		// The left join lets a connection with no medicion row still be shown; ifnull turns a
		// missing estado into 0, so such a connection is editable.
		String sql = "select conexion.*, " +
						" medicion.fecha_inicial, medicion.inicial, medicion.fecha, medicion.final, medicion.observacion, ifnull(medicion.estado,0) as medicion_estado, " +
						" medicion.inicial_2, medicion.final_2 "+
			 			" from conexion " +
						" left join medicion on conexion.cod_client = medicion.cod_client" +
						" where conexion.cod_client = ?";
		
		Cursor result = Main.db.rawQuery(sql, new String[] { String.valueOf(Main.cod_client) });

		while(result.moveToNext()){
			
			etCodigo.setText(result.getString(result.getColumnIndex("cod_client")));
			etOrden.setText(result.getString(result.getColumnIndex("ntcp_orden_medicion")));
			etMedidor.setText(result.getString(result.getColumnIndex("ntcp_cod_medidor")));
			etDomicilio.setText(result.getString(result.getColumnIndex("domicilio")));
			etSocio.setText(result.getString(result.getColumnIndex("cod_socio"))+" - "+
							result.getString(result.getColumnIndex("razon_soci")));
			etObs.setText(result.getString(result.getColumnIndex("observacio")));
			
			etGMap.setText(Double.toString(result.getDouble(result.getColumnIndex("ntcp_latitud")))+", "+
			 		    Double.toString(result.getDouble(result.getColumnIndex("ntcp_longitud"))));
			
			// Current date and time is the fallback, replaced below by the stored fecha_inicial
			// when one exists.
			etFechaUltima.setText(sdf.format(new Date()));
			
		
			try {			
				
				// A value containing "-" is parsed as yyyy-MM-dd HH:mm:ss and redisplayed as
				// dd/MM/yyyy HH:mm:ss; any other non-empty value is shown as stored. A null value
				// throws on length(), which the catch logs, leaving the fallback.
				String fecha_final =  result.getString(result.getColumnIndex("fecha_inicial"));

				if(fecha_final.length()>0) {
					if(fecha_final.indexOf("-") >= 0){
						SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						Date fu = sdf1.parse(fecha_final);
						SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");					
						
						etFechaUltima.setText(sdf2.format(fu));
					}
					else {
						etFechaUltima.setText(fecha_final);					
					}
				}
			
			}
			catch (Exception e) {
				Utils.debug(TAG, "Error al leer fecha inicial "+result.getString(result.getColumnIndex("fecha_inicial")));
			}

			etLecturaUltima.setText(Utiles.FormatFloat(result.getDouble(result.getColumnIndex("inicial")),"0"));
			etLecturaUltima2.setText(Utiles.FormatFloat(result.getDouble(result.getColumnIndex("inicial_2")),"0"));
			
			SimpleDateFormat sdf1 = new SimpleDateFormat("dd/MM/yyyy");
			
			etFecha.setText(sdf1.format(new Date()));
			
			
			// Cleared first so a reading from the previously shown connection never remains; a
			// stored reading is shown only when above 0.
			edLectura.setText("");
			double cnt = result.getDouble(result.getColumnIndex("final"));
			if( cnt > 0) {
				edLectura.setText( Utiles.FormatFloat(cnt,"0"));
			}
			
			edLectura2.setText("");
			cnt = result.getDouble(result.getColumnIndex("final_2"));			
			if( cnt > 0) {
				edLectura2.setText( Utiles.FormatFloat(cnt,"0"));
			}			
			
			edObservacion.setText(result.getString(result.getColumnIndex("observacion")));
			
			// estado 0 leaves the record editable, any other value locks it; the second reading
			// opens only when also ntcp_doble_lectura is 1.
			boolean activar = result.getInt(result.getColumnIndex("medicion_estado")) == 0 ;
			edLectura.setEnabled(activar);
			edObservacion.setEnabled(activar);
			btnGMap.setEnabled(activar);
			btnSave.setEnabled(activar);

			boolean doble_lectura = result.getInt(result.getColumnIndex("ntcp_doble_lectura")) == 1;
			edLectura2.setEnabled( activar && doble_lectura);
			
			// Only the first row is used.
			result.close();
			break;
		}
		
	}
    
    private void calcularLectura() {
    	
    	// Does nothing on a locked record.
    	if(!edLectura.isEnabled())
    		return;
    	
		String sql = "select conexion.*, " +
				" medicion.fecha_inicial, medicion.inicial, medicion.fecha, medicion.final, medicion.observacion, ifnull(medicion.estado,0) as medicion_estado " +				
	 			" from conexion " +
				" left join medicion on conexion.cod_client = medicion.cod_client" +				
				" where conexion.cod_client = ?";

		
		Cursor result = Main.db.rawQuery(sql, new String[] { String.valueOf(Main.cod_client) });

		while(result.moveToNext()){
			double cnt = result.getDouble(result.getColumnIndex("final"));			
			// Fills a reading only when none is stored, as last reading plus Main.consumo_minimo;
			// for example 500 and a minimum of 10 give 510. The stored value is checked, not what
			// is typed in the field.
			if( cnt == 0 ) {
				cnt = result.getDouble(result.getColumnIndex("inicial")) + Main.consumo_minimo;
				edLectura.setText(Utiles.FormatFloat(cnt,"0"));
			}    		
			result.close();
			break;
		}
		
    }
    
	private boolean grabarDatos(){


		// Counts locked measurements for this client; the count query goes to Utils.maxCodigo, and
		// only a result of 0 lets the save go ahead. Otherwise nothing is written and true is
		// returned, so onClick still moves on.
		String sql = "select count(*) as TT from medicion where ifnull(estado,0) = 1 and cod_client = '"+Main.cod_client+"'";
	    
		if(Utils.maxCodigo(sql) == 0){
		
			// Values come from the text on screen, so the last readings are those mostrarDatos
			// formatted.
			double inicial = Utiles.getNum(etLecturaUltima.getText().toString());
			double lectura = Utiles.getNum(edLectura.getText().toString());
			double inicial_2 = Utiles.getNum(etLecturaUltima2.getText().toString());
			double lectura_2 = Utiles.getNum(edLectura2.getText().toString());
			
			// Only the first reading is checked: it must be above 0, not below the last reading,
			// at most 1999999999, with consumption at most Main.consumo_maximo. With last 1000 and
			// maximum 50, 1030 passes while 1060 and 990 are rejected.
			if(lectura>=inicial && lectura > 0 && lectura-inicial <= Main.consumo_maximo && lectura <= 1999999999 ){
 
				double consumo = lectura-inicial;
				double consumo_2 = lectura_2-inicial_2;
				
		    	SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		    	String fecha_hora = sdf.format(new Date());
		    	
		    	
		    	// Semicolon-joined record of client, initial date, save time, both last readings,
		    	// both new readings and the observation, stored in the log column.
		    	String log = Main.cod_client+";"+etFechaUltima.getText().toString()+";"+
		    			fecha_hora+";"+
		    			etLecturaUltima.getText()+";"+
		    			edLectura.getText()+";"+
	    				etLecturaUltima2.getText()+";"+
		    			edLectura2.getText()+";"+
		    			edObservacion.getText();
				
				// Any existing measurement for the client is replaced rather than updated, so the
				// insert below never meets an old row from this client.
				sql = "delete from medicion where cod_client = ?";
				Main.db.execSQL(sql, new Object[] { String.valueOf(Main.cod_client) });				
				
	            sql = "insert into medicion ( cod_client, observacion, fecha_inicial, inicial, fecha, " +
	            		 					  "final, cod_vended, latitud, longitud, estado, " +
	            		 					  "inicial_2, final_2, consumo, consumo_2, log" +
	            		 					  " ) values ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";

	            SQLiteStatement insertStmt = Main.db.compileStatement(sql);
	            insertStmt.clearBindings();
	            insertStmt.bindString(1, Main.cod_client);
	            insertStmt.bindString(2, edObservacion.getText().toString());
	            insertStmt.bindString(3, etFechaUltima.getText().toString());	            	            
	            insertStmt.bindDouble(4, inicial);	      
	            insertStmt.bindString(5, fecha_hora);
	            insertStmt.bindDouble(6, lectura);	                            
	            insertStmt.bindString(7, Main.cod_vended);
	            // Latest GPS position, or 0 if no fix has arrived.
	            insertStmt.bindDouble(8,  latitude);	                            
	            insertStmt.bindDouble(9,  longitude);	                            
	            // estado 0 keeps the saved record editable when mostrarDatos shows it again.
	            insertStmt.bindLong(10, 0);	                            
	            
	            insertStmt.bindDouble(11, inicial_2);	                            
	            insertStmt.bindDouble(12, lectura_2);	                            
	            // Consumption values are stored as computed here, not taken from the etConsumo
	            // labels.
	            insertStmt.bindDouble(13, consumo);	            
	            insertStmt.bindDouble(14, consumo_2);
	            insertStmt.bindString(15, log);
	            
	            insertStmt.executeInsert();
	            insertStmt.close();
	            
			}
			else {
				Utiles.showMessage(this , "Lectura Inválida");
				return false;
			}
			
		}
		
		return true;
		
	}
	
	/**
	 * Empty bodies required by AdapterView.OnItemSelectedListener.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
	/**
	 * Copies each new position into the activity's latitude and longitude fields, overwriting the
	 * previous one; the other callbacks do nothing.
	 */
	class GeoUpdateHandler implements LocationListener {

	
	    @Override
	    public void onLocationChanged(Location location) {
	    	Lectura.this.latitude = location.getLatitude();
	    	Lectura.this.longitude = location.getLongitude();
	
	    }

	    @Override
	    public void onProviderDisabled(String provider) {  }

	    @Override
	    public void onProviderEnabled(String provider) {  }

	    @Override
	    public void onStatusChanged(String provider, int status, Bundle extras) {  }
	}

	
}
