/*
 * Refreshes local SQLite tables from a remote SQL Server and uploads pending readings and point
 * records to a TCP server. Each button starts a background thread that first calls
 * getDatosServidorSQL to fetch the SQL Server credentials and zone list over TCP. Only if that
 * succeeds does the thread run grabarDatos, updateMedicion or updatePuntos. These workers share
 * the sql, sql_count, info and dialog fields and write status text into info. The thread then
 * cancels the progress dialog and posts message 0, whose handler shows info and re-evaluates
 * whether the connections button is enabled.
 */
package com.ralsadex.mobmedidor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.ralsadex.ntlib.TCPConn;
import com.ralsadex.ntlib.Tea;
import com.ralsadex.ntlib.Utiles;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

import org.json.JSONObject;

public class Sync extends Activity implements View.OnClickListener{  

	
	/**
	 * Held so the dialog built inside the anonymous listener in syncConexiones can use the
	 * activity as its Context.
	 */
	Context context;
	/**
	 * Shared query text: grabarDatos sets it before each updateTable call, which reads it, and the
	 * upload methods reuse it for their local queries.
	 */
	String sql;
	/**
	 * Count query paired with sql; updateTable runs it first to size the progress bar.
	 */
	String sql_count;
	
	Button btnSyncCN;
	Button btnSyncLE;
	Button btnSyncPT;
	TextView etLog;
	/**
	 * Opened by grabarDatos and used by updateTable, so it is only usable between those two
	 * points.
	 */
	Connection conn = null;
	
	/**
	 * Status text shown in etLog when the handler gets message 0; getDatosServidorSQL replaces it
	 * on failure, while the other workers append lines to it.
	 */
	String info;
	
	/**
	 * Filled by getDatosServidorSQL from the server's JSON reply; grabarDatos needs these set
	 * before it can connect.
	 */
	String servidor_sql;
	String usuario_sql;
	String clave_sql;
	/**
	 * Text placed as received inside the in (...) clauses of the sync queries.
	 */
	String cod_zona;
	
	/**
	 * Replaced on each button press; worker threads cancel it, and updateTable drives its max and
	 * progress.
	 */
	ProgressDialog dialog;
	
	/**
	 * Created on the main thread, so messages posted from worker threads run handleMessage there,
	 * where the views can be changed.
	 */
	private Handler handler = new Handler() {
		 @Override
		 public void handleMessage(Message msg) {
	     	// Only what 0 is handled; every worker thread sends it when it finishes.
	     	switch (msg.what) {
	     	case 0:
	     		etLog.setText(info);
	     		iniciarPantalla();
	     		break;
	     	}
		 }
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// Keeps the display on while this activity is in front, during syncs that may take long.
    	this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.sync);
        
        context = this;
        
        btnSyncCN = (Button)findViewById(R.id.btnSyncCN);
        btnSyncCN.setOnClickListener(this);
        
        btnSyncLE = (Button)findViewById(R.id.btnSyncLE);
        btnSyncLE.setOnClickListener(this);
        
        btnSyncPT = (Button)findViewById(R.id.btnSyncPT);
        btnSyncPT.setOnClickListener(this);        
        
    	etLog = (TextView) findViewById(R.id.etLogSync);
    	etLog.setText("");
        
        iniciarPantalla();
	}
    
    /**
     * A connections sync empties the medicion table, so the button is enabled only when no reading
     * is pending upload. maxCodigo also returns 0 when the query fails, which enables the button.
     */
    public void iniciarPantalla(){
    	
		// conexiones habilitadas solo si no hay mediciones pendientes de envio
    	sql = "select count(*) as TT from medicion " +
    		  " where ifnull(final,0) > 0 " +
    		  "   and ifnull(estado,0) = 0";
    	boolean b = Utils.maxCodigo(sql) == 0;
    	btnSyncCN.setEnabled(b);
    }
    
    // OnClickListener   
    @Override
    public void onClick(View v) {
    	
    	// Sincronizar Conexiones
    	if(v == btnSyncCN){    		
    		
    		// First of two confirmations; syncConexiones asks again before anything is deleted.
    		new AlertDialog.Builder(Sync.this)
				.setTitle("Mensaje")
 				.setMessage("¿Sincroniza Conexiones? \nEsta opción reemplaza todos los datos actuales.")
   				.setNegativeButton("No", null)
				.setPositiveButton("Si", new DialogInterface.OnClickListener() {
 					@Override
 					public void onClick(DialogInterface arg0, int arg1) {
 						syncConexiones();
 		    		}
   				}).create().show();
    	}    	
    	
    	
    	// Sincronizar Mediciones
    	if(v == btnSyncLE){    		

    		info = "";
    		
    		// Spinner style with max 0, since the upload methods report no row count.
    		dialog = new ProgressDialog(this);
            dialog.setCancelable(false);
    		dialog.setMessage("Actualizando datos ...");
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setProgress(0);
    		dialog.setMax(0);    		
        	dialog.show();
        	
    		info = "";
    		
    		// Network and database work runs off the main thread. getDatosServidorSQL must succeed
    		// first because it refreshes the server parameters; on failure its message stays in
    		// info.
    		new Thread() {@Override public void run() {   			
    			if(getDatosServidorSQL()){
    				updateMedicion();   	
    			}
    			
    	        // The dialog is cancelled and the handler notified in both outcomes, so the log is
    	        // refreshed either way.
    	        dialog.cancel();
    	        
        		handler.sendEmptyMessage(0);
    		}}.start();
    	}    	
    	

    	// Sincronizar Puntos de Toma
    	if(v == btnSyncPT){    		

    		info = "";
    		
    		dialog = new ProgressDialog(this);
            dialog.setCancelable(false);
    		dialog.setMessage("Actualizando datos ...");
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setProgress(0);
    		dialog.setMax(0);    		
        	dialog.show();
        	
    		info = "";
    		
    		// Same flow as the readings button, but uploads collection points.
    		new Thread() {@Override public void run() {   			
    			if(getDatosServidorSQL()){
    				updatePuntos();   	
    			}
    			
    	        dialog.cancel();
    	        
        		handler.sendEmptyMessage(0);
    		}}.start();
    	}    	    	
    }    
    
    // OnResume
    @Override
    protected void onResume() {
    	super.onResume();
    }  
    
    
    
    // Sincronizar Conexiones
    private void syncConexiones(){
    	    	
    	new AlertDialog.Builder(Sync.this)
		.setTitle("Mensaje")
			.setMessage("¿Seguro Sincroniza Conexiones? \nRecuerde que esta opción reemplaza \nTODOS los datos actuales.")
			.setNegativeButton("No", null)
		.setPositiveButton("Si", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				
				info = "";
				
	    		dialog = new ProgressDialog(context);
	            dialog.setCancelable(false);
	    		dialog.setMessage("Actualizando datos ...");
	            // Horizontal style here because updateTable sets max to each table's row count and
	            // advances progress per row.
	            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	            dialog.setProgress(0);
	    		dialog.setMax(0);	    		
	        	dialog.show();	        	
	        	
	    		info = "";
	    		
	    		new Thread() {@Override public void run() {   			
	    			// grabarDatos runs only after fresh credentials and zones have arrived from
	    			// the server.
	    			if(getDatosServidorSQL()){
	    				grabarDatos();   	
	    			}
	    			
	    	        dialog.cancel();
	    	        
	        		handler.sendEmptyMessage(0);
	    		}}.start();	        		
			}
		}).create().show();
    }


    // Grabar Datos en SQLite
    private void grabarDatos(){
    	
		// Opens a jTDS connection with the fetched credentials, then replaces three local tables
		// in order: sellers, connections for the zones, and the last reading per client. Each
		// updateTable call reads the sql and sql_count fields, so each pair must be set right
		// before it. A failure inside updateTable is only appended to info, and the next table
		// still runs. An exception raised here, such as a failed connect, puts the stack trace in
		// info and skips the remaining tables.
		try{
    		Utils.debug("SYNC", "grabarDatos ..." );
    		
    		String driver = "net.sourceforge.jtds.jdbc.Driver";
    		// Loads the jTDS driver class so DriverManager can resolve jdbc:jtds URLs.
    		Class.forName(driver).newInstance();
    		String connString = "jdbc:jtds:sqlserver://"+this.servidor_sql+";ssl=require;user="+this.usuario_sql+";password="+this.clave_sql+";";
    		conn = DriverManager.getConnection(connString, this.usuario_sql, this.clave_sql);
    		
    		Utils.debug("SYNC", "OPEN OK" );
    		
    		// Tabla Vendedores    		
    		sql = "select cod_vended, nombre_ven from gva23 " +
    			  " where inhabilita = 0" +
    			  " order by cod_vended";
    		
    		sql_count = "select count(*) as TT from gva23 " +
    				    " where inhabilita = 0";
    		
    		// Result column names become the SQLite column names on insert, so they must match the
    		// local table's columns.
    		updateTable("Vendedores", "gva23");
    		
    		
    		// Tabla Conexiones
    		sql = "select * from v_ntcp_conexion " +
    			  " where cod_zona in ("+cod_zona+")" +
    			  " order by cod_zona, ntcp_orden_medicion";
    		
    		sql_count = "select count(*) as TT from v_ntcp_conexion " +
    		  		    " where cod_zona in ("+cod_zona+")";
    		
    		updateTable("Conexiones", "conexion");
    		
    		// Tabla Mediciones
    		sql = "select cod_client, fecha, final, observacion, fecha_inicial, inicial, inicial_2, final_2 from v_ntcp_ultima_medicion " +
    			  " where cod_zona in ("+cod_zona+")" +
    			  " order by cod_client";
    		
    		sql_count = "select count(*) as TT from v_ntcp_ultima_medicion " +
			  	        " where cod_zona in ("+cod_zona+")";
    		
    		updateTable("Mediciones", "medicion");
    		
    		conn.close();
    		
    	} catch(Exception e){
    		String str = Log.getStackTraceString(e);
    		Utils.debug("SYNC", "Error Conexion SQL: " + str);
    		info = "Error Conexion SQL: " + str + " ]\n";
       }	
    }
    
    // Actualizar Tabla Generica
    private boolean updateTable(String titulo, String table){
    	// Vaciado y carga en una transacción: si la consulta remota falla, la tabla local queda igual
    	Main.db.beginTransaction();
    	// Deletes every local row, counts the remote rows to set the dialog's max, then copies
    	// each row of sql into the table. Returns true only when every step completed; otherwise
    	// the error is appended to info and false is returned.
    	try{
   	   		Utils.debug("SYNC" , "inicio updateTable: " + titulo);
   	   		
   	   		Main.db.execSQL("delete from "+table);
   	   		
   	   		Statement stmt = conn.createStatement();
   	   		ResultSet rs = stmt.executeQuery(sql_count);
   	   		int reg = 0;
   	   		// If the count query returns no row, max stays 0.
   	   		if(rs.next()){
   	   			reg = rs.getInt(1);
   	   		}
   	   		rs.close();
   	   		this.dialog.setMax(reg);
   	   		this.dialog.setProgress(0);
   	   		
   			rs = stmt.executeQuery(sql);
   						
   			int c = 0;
   			while (rs.next()) {	
   				// Progress is set before incrementing, so 3 rows show 0, 1, 2 and c ends at 3.
   				this.dialog.setProgress(c++);
   				
   				ContentValues cv = new ContentValues();
   				ResultSetMetaData mt = rs.getMetaData();
   				// JDBC columns are 1-based, hence i+1; every value is stored as a string under its
   				// result-set column name.
   				for(int i=0; i < mt.getColumnCount(); i++){
   					cv.put(mt.getColumnName(i+1), rs.getString(i+1));
   				}
   				// insert reports a failed row by returning -1 rather than throwing, so c counts
   				// rows read, not rows stored.
   				Main.db.insert(table, null, cv);			
   			}	        
   			rs.close();
   			
   			Utils.debug("SYNC" , "fin updateTable: " + titulo);
   			Utils.debug("SYNC" , "Total registros a procesar = "+ reg);
   			Utils.debug("SYNC" , "Total registros procesados = " + c);
   			// Reg is the remote count and Proc the rows read; they differ if the remote data
   			// changed between the two queries.
   			this.info += "Actualización " + titulo + " Correcta [ Reg = " + reg + " - Proc = " + c +"]\n";
   			
			// Resetear contador en progress bar
			this.dialog.setProgress(0);
			
			Main.db.setTransactionSuccessful();
			return true;
   			
   	   	}catch(Exception e){
		   	String str = Log.getStackTraceString(e);
		   	Utils.debug("SYNC", "Error Conexion SQL: " + str);
		   	this.info += "Actualización " + titulo + " - Error Conexion SQL: "+str+" \n";
		   	return false;
	   	}
    	finally {
    		// Runs on every path, committing or rolling back depending on whether
    		// setTransactionSuccessful was reached.
    		Main.db.endTransaction();
    	}
   }
    
   /**
    * Uploads finished readings (final > 0) not yet sent (estado 0), joined with their connection's
    * coordinates, through a TCP handshake: send GRABAR_MEDICION, expect DATOS_MEDICION, send the
    * rows as encrypted XML, expect MEDICION_OK. Only on that reply are pending rows marked estado
    * = 1, which lets iniciarPantalla enable the connections button. Any other reply leaves them
    * pending for the next try. With no pending rows, no connection is opened.
    */
   private void updateMedicion(){
		try{	
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

			sql = "select medicion.*, conexion.ntcp_latitud, conexion.ntcp_longitud from medicion " +
				  "  inner join conexion on medicion.cod_client = conexion.cod_client" +
				  " where ifnull(medicion.final,0) > 0 " +
				  "   and ifnull(medicion.estado,0) = 0" +
				  " order by medicion.cod_client";
			// The cursor stays open through the upload because TableToXML reads it.
			Cursor rsE = Main.db.rawQuery(sql, null);
			
			if(rsE.getCount() > 0){
				TCPConn tcp = new TCPConn(Main.servidor, Main.puerto);
				if(tcp.IsOpen){
					if(tcp.sendMsg(Utils.getMsgXML("1", "GRABAR_MEDICION", ""))){
						String r = tcp.readMsg();
						if(r.equals("DATOS_MEDICION")){
							 // The server must use the same key to decode the payload.
							 Tea tea = new Tea("1234567890123456".getBytes());
							 byte[] datos = tea.encrypt(Utils.TableToXML(rsE, "datos").getBytes());
							 tcp.sendMsg(datos);
							 r = tcp.readMsg();
							 Utils.debug("SYNC", r);
							 if(r.equals("MEDICION_OK")){
								 sql = "update medicion set estado = 1 where ifnull(final,0) > 0 and ifnull(estado,0) = 0";
								 Main.db.execSQL(sql);
								 this.info += "Sincronización Correcta\n";
							 }
							 else{
								 this.info += "Sincronización Incorrecta\n";
							 }
						}
					}
					tcp.close();
				}
			}
			rsE.close();
		} catch(Exception e){
			Utils.debug("SYNC","Error connection: " + e.getMessage());
			this.info += "Error al sincronizar: " + e.getMessage() + "\n";
	}
   }
   
   /**
    * Same handshake as updateMedicion but with GRABAR_PUNTOS, DATOS_PUNTOS and PUNTOS_OK, and two
    * encrypted messages for points with estado 0. Details are picked by the same pending-header
    * subquery, so they go out with their headers; only puntos_enc is marked sent on PUNTOS_OK.
    */
   private void updatePuntos(){
		try{	
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

			sql = "select * from puntos_enc where ifnull(estado,0) = 0 order by id_punto";
			Cursor rsE = Main.db.rawQuery(sql, null);
			
			sql = "select * from puntos_det where id_punto in (select id_punto from puntos_enc where ifnull(estado,0) = 0) order by id_punto";
			Cursor rsD = Main.db.rawQuery(sql, null);			
			
			if(rsE.getCount() > 0){
				
				TCPConn tcp = new TCPConn(Main.servidor, Main.puerto);				
				if(tcp.IsOpen){
					
					if(tcp.sendMsg(Utils.getMsgXML("1", "GRABAR_PUNTOS", ""))){
						String r = tcp.readMsg();
						if(r.equals("DATOS_PUNTOS")){
							 Tea tea = new Tea("1234567890123456".getBytes());
							 byte[] datos = tea.encrypt(Utils.TableToXML(rsE, "datos_enc").getBytes());
							 tcp.sendMsg(datos);
							 
							 // The detail message follows the header message, and the server reply
							 // is read only after both are sent.
							 datos = tea.encrypt(Utils.TableToXML(rsD, "datos_det").getBytes());
							 tcp.sendMsg(datos);
							 
							 r = tcp.readMsg();
							 Utils.debug("SYNC", r);
							 if(r.equals("PUNTOS_OK")){
								 sql = "update puntos_enc set estado = 1 where ifnull(estado,0) = 0";
								 Main.db.execSQL(sql);
								 this.info += "Sincronización de puntos Correcta\n";
							 }
							 else{
								 this.info += "Sincronización de puntos Incorrecta\n";
							 }
						}
						
					}
					
					tcp.close();
				}
			}
			rsE.close();
			rsD.close();
		} catch(Exception e){
			Utils.debug("SYNC","Error connection: " + e.getMessage());
			this.info += "Error al sincronizar: " + e.getMessage() + "\n";
	}
   }
    
    
    // Recibe Datos Servidor SQL
    private boolean getDatosServidorSQL(){
    	// Sends Main.cod_vended with DATOS_SERVIDOR_SQL_JSON and expects JSON whose comando is
    	// DATOS_SERVIDOR_SQL_JSON_OK. It stores the server, user, password and zones in fields and
    	// the consumption limits in Main. It returns true only if Main.grabarParametros also
    	// succeeds. Each failure path replaces info with a message and returns false.
    	boolean result = false;
        
        Utils.debug("SYNC", "IP: " + Main.servidor);
        Utils.debug("SYNC", "Port: " + Main.puerto);
        
	    try{
	    	Utils.debug("SYNC", "getDatosServidorSQL: antes TCP");
	    	TCPConn tcp = new TCPConn(Main.servidor, Main.puerto);
	    	Utils.debug("SYNC", "getDatosServidorSQL: despues TCP");
	    	if(tcp.IsOpen){
				if(tcp.sendMsg(Utils.getMsgXML("1", "DATOS_SERVIDOR_SQL_JSON", Main.cod_vended))){
					String r = tcp.readMsg();
					// A reply that is not JSON or lacks a key throws, and the catch below records
					// it in info.
					JSONObject json = new JSONObject(r);
					if(json.getString("comando").equals("DATOS_SERVIDOR_SQL_JSON_OK")){
						this.servidor_sql = json.getString("servidor_sql");
						this.usuario_sql = json.getString("usuario_sql");
						this.clave_sql = json.getString("clave_sql");
						Main.consumo_minimo= Utiles.getNum(json.getString("consumo_minimo"));
						Main.consumo_maximo= Utiles.getNum(json.getString("consumo_maximo"));
						this.cod_zona = json.getString("cod_zona");
						
						Utils.debug("SYNC", "Servidor: " + this.servidor_sql);
						Utils.debug("SYNC", "Usuario: " + this.usuario_sql);
						Utils.debug("SYNC", "Zonas: " + this.cod_zona);
						
						if(Main.grabarParametros()){
							result = true;
						}
						else{
							info = "Error al grabar datos";
						} 
					}
					else{
						info = "Error al recibir comando de servidor: " + Main.servidor + ":" +Main.puerto;
					}
					
				}
				else{
					info = "Error al enviar comando al servidor: " + Main.servidor + ":" + Main.puerto ;
				}					
								
				tcp.close();
			}
	    	else{
	    		info = "Error al abrir conexión con servidor: " + Main.servidor + ":" + Main.puerto;
	    	}
	    }
	    catch(Exception e){
	    	Utils.debug("Error connection", ""+e.getMessage());
	    	info = "Error Datos Servidor SQL: " + e.getMessage() + " \n";
	    }
	    
	    return result;
    }
}
