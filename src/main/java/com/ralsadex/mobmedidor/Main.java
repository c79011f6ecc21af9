/*
 * Launcher activity. It opens the local SQLite database, brings the schema up to version_interna
 * by running numbered raw SQL scripts, loads the single param row into static fields, and shows a
 * three-item menu that opens the zone, GPS point and sync screens. The database handle, context
 * and parameters are static, so other screens read them through Main. onCreate must run before
 * verificarBase, leerParametros, grabarParametros or restaurarBaseDatos, because they use db and
 * GlobalContext. Restoring a backup closes db, reopens it, then runs the upgrade and the parameter
 * load again, in that order.
 */
package com.ralsadex.mobmedidor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsadex.ntlib.Tea;
import com.ralsadex.ntlib.UtilSSL;
import com.ralsadex.ntlib.Utiles;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class Main extends Activity {

	final static String TAG = "MainActivity";
	/**
	 * Schema version this build expects. verificarBase runs scripts from the stored version plus
	 * one up to this value, grabarParametros writes it into param.version, and it is appended to
	 * MAIN_VERSION.
	 */
	final static int version_interna = 7;

	/**
	 * Fields from here down to consumo_maximo are filled by leerParametros from the param row and
	 * written back by grabarParametros.
	 */
	static int col_cliente = 0;
	static int col_zona = 0;
	static double consumo_minimo = 0.0;
	static double consumo_maximo = 0.0;
	static int id_punto = 0;
	
	/**
	 * Shared database handle: opened in onCreate, replaced in restaurarBaseDatos, closed in
	 * onDestroy.
	 */
	static SQLiteDatabase db;

    ImageView img;    
    
	static String cod_vended;
	static String servidor;
	static int puerto;
	static String usuario;
	static String clave;
	/**
	 * Held in memory as plain text; in the param table it is stored as an encrypted blob.
	 */
	static String clave_parametros;

	static String cod_client;
	static int cod_socio;
	static String cod_zona;
	static String domicilio;
	static String nombre_zon;
	static String razon_soci;
	
	static TextView etWeb;
	static TextView etVersion;
	
	/**
	 * The row colours and backgrounds below are read by all three list adapters, which swap
	 * between the normal and focus pairs for the selected row.
	 */
	static int color_normal_1 = Color.BLACK;
	static int color_normal_2 = Color.DKGRAY;
	
	static int color_focus_1 = Color.BLACK;
	static int color_focus_2 = Color.DKGRAY;
	
	
	static int bgcolor_focus = Color.parseColor("#FFA952");
	static int bgcolor_normal = Color.parseColor("#F0F0F0");
	
	static float scaledDensity;
	
    private String[] mOpciones;
    /**
     * Icons are matched by index to the entries of options_array, so their order must agree with
     * the click switch positions 0 to 2.
     */
    Integer[] imageId = { R.drawable.op_clientes,
    					  R.drawable.op_puntos_gps,
                          R.drawable.op_sincronizar};
	ListView lvMenu;
	public static String MAIN_VERSION = "";

    /**
     * The activity itself, set in onCreate; static methods use it for resources, intents and the
     * database path.
     */
    public static Context GlobalContext=null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        GlobalContext = this;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Stored statically so other screens can scale sizes without their own display lookup.
        scaledDensity = metrics.scaledDensity;
        
        DatabaseHelper data = new DatabaseHelper(this);		
        db = data.getWritableDatabase();
        
        // Schema upgrades run before the menu is built and before leerParametros, which reads
        // param columns by name.
        verificarBase();
        mOpciones = getResources().getStringArray(R.array.options_array);
        CustomList adapter = new CustomList(this, mOpciones, imageId);
        lvMenu = (ListView) findViewById(R.id.menu_list);
        lvMenu.setAdapter(adapter);
		lvMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@SuppressLint("InflateParams")
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions follow options_array order: 0 opens zones, 1 opens GPS points, 2 opens
				// sync.
				switch (position) {
					case 0: {
						startActivity(new Intent(GlobalContext, SeleZonas.class));
						break;
					}
					case 1: {
						startActivity(new Intent(GlobalContext, SelePuntos.class));
						break;
					}
					case 2: {
						startActivity(new Intent(GlobalContext, Sync.class));
						break;
					}
				}
			}
	    });
		
        // For example, an app_version of "2.1" gives "2.1.7".
        MAIN_VERSION = getResources().getString(R.string.app_version) + "." + Integer.toString(version_interna);
    	img = (ImageView) findViewById(R.id.imageView1);    	
        etWeb = (TextView) findViewById(R.id.et_web);
        etVersion = (TextView) findViewById(R.id.et_version);
        etVersion.setText("Versión " + MAIN_VERSION);
        leerParametros();

		// Registers the installation (version and device id) with the server
		String imeiDevice = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		try {
			// Any exception is only logged, so a failed registration never stops the menu from
			// working.
			UtilSSL.postDataPython(GlobalContext, "registro.example", 5151, MAIN_VERSION, "mobmedidor", R.raw.ssl, imeiDevice.getBytes(), false );
		} catch (Exception e) {
			Utils.debug( TAG, "Error: " + e.getMessage() );
		}
		
	}

	@Override
	public void onDestroy() {
		db.close();
		super.onDestroy();
	}
	
    public static void verificarBase() {
    	
    	// version_base comes from Utils.maxCodigo over the param version column.
    	String sql = "select version from param";
    	int version_base = Utils.maxCodigo(sql);
    	Log.e(TAG,"Version Interna: " + version_interna);
    	Log.e(TAG,"Version Base: " + version_base);
    	try {
	    	// Example: stored version 4 runs actualizacion_5, actualizacion_6 and actualizacion_7.
	    	// If the stored version is already 7 or higher, nothing runs.
	    	if ( version_base<version_interna ) {
	    		// All updates in one transaction: a failed statement undoes them all, and they run
	    		// again on the next start.
	    		db.beginTransaction();
	    		for (int i=version_base+1; i<=version_interna; i++) {
	    	    	String filename = "actualizacion_" + i;
	    	    	Log.e(TAG,"Archivo: " + filename);
	    	    	
	        		// getIdentifier returns 0 for a missing script. openRawResource then throws,
	        		// the catch logs it, and the finally block rolls back every script.
	        		int id = GlobalContext.getResources().getIdentifier(filename, "raw", GlobalContext.getPackageName() );
	        		try ( BufferedReader in = new BufferedReader(
		    				new InputStreamReader( GlobalContext.getResources().openRawResource( id ) ) ) ) {
		        		String line;
		        		while ( ( line = in.readLine() ) != null ) {
		        			if ( line.length() > 0 && !line.startsWith("/*") ) {
		        				Log.e(TAG,line);
		        				db.execSQL(line);
		        			}
		        		}
		        		in.close();
	        		}
	    		}
	    		// The version is bumped inside the same transaction, so it is committed only
	    		// together with the scripts.
	    		sql = "update param set version = " + Integer.toString(version_interna);
	    		db.execSQL(sql);
	    		db.setTransactionSuccessful();
	        	
	    	}
    	} catch (Exception e) {
    		Utils.debug(TAG,"Error al verificar base: " + e.getMessage());
    	} finally {
    		// endTransaction commits only if setTransactionSuccessful was reached; otherwise it
    		// rolls back.
    		if ( db.inTransaction() )
    			db.endTransaction();
    	}
    }

    public static void leerParametros() {
    	
    	// Only row 1 is read, matching the single row that grabarParametros writes.
    	String sql = "select * from param where id_param = 1";
        Cursor rs = db.rawQuery( sql, null );
        if ( rs.moveToNext()) {
			cod_vended = rs.getString( rs.getColumnIndex( "cod_vended" ) );
			servidor = rs.getString( rs.getColumnIndex( "servidor" ) );
			puerto = rs.getInt( rs.getColumnIndex( "puerto" ) );
			usuario = rs.getString( rs.getColumnIndex( "usuario") );
			clave = rs.getString( rs.getColumnIndex( "clave" ) );
			col_zona = rs.getInt( rs.getColumnIndex( "col_zona") ); 
			col_cliente = rs.getInt( rs.getColumnIndex( "col_cliente" ) ); 
			consumo_minimo = rs.getDouble( rs.getColumnIndex( "consumo_minimo" ) );
			consumo_maximo = rs.getDouble( rs.getColumnIndex( "consumo_maximo" ) );
			try {
				// The blob goes through Tea.decrypt with the same fixed key bytes that
				// grabarParametros passes to Tea.encrypt, so the two must stay in step. If this
				// fails, clave_parametros keeps its previous value, which is null on a first run.
				byte[] epwd = rs.getBlob( rs.getColumnIndex( "clave_parametros" ) );
				Tea tea = new Tea("1234567890123456".getBytes());
				byte[] pwd = tea.decrypt(epwd);
				// trim drops leading and trailing whitespace and control characters, zero bytes
				// included, from the decrypted text.
				clave_parametros = new String( pwd ).trim();
			} catch( Exception e ) {
				Utils.debug( TAG, "Error al leer clave parámetros: " + e.getMessage());
			}
        } else {
			// Defaults used when param has no row 1.
			cod_vended = "0";
			servidor = "127.0.0.1";
			puerto = 5500;
			usuario = "android";
			clave = "1234";
			col_zona = 0;
			col_cliente = 0;
			consumo_minimo = 0.0;
			consumo_maximo = 0.0;
			
			clave_parametros = "1234";
        }
        rs.close();
		
		Utils.debug(TAG,"Leer Parámetros");
		Utils.debug(TAG,"---------------");
		Utils.debug(TAG,"cod_vended: " + cod_vended);
		Utils.debug(TAG,"servidor: " + servidor);
		Utils.debug(TAG,"puerto: " + Integer.toString(puerto));
		Utils.debug(TAG,"usuario: " + usuario);
		// Passwords are masked in the log.
		Utils.debug(TAG,"clave: ****");
		Utils.debug(TAG,"col_zona: " + col_zona);
		Utils.debug(TAG,"col_cliente: " + col_cliente);
		Utils.debug(TAG,"consumo_minimo: " + consumo_minimo);
		Utils.debug(TAG,"consumo_maximo: " + consumo_maximo);
		Utils.debug(TAG,"clave parametros: ****");
		Utils.debug(TAG,"");
       
    }
    

	/**
	 * Replaces the param table with one row, id 1, built from the static fields. Returns true only
	 * if every step succeeded; any exception is logged and returns false.
	 */
	public static boolean grabarParametros() {
		boolean r = false;
		try {
			Utils.debug(TAG,"Grabar Parámetros");
			Utils.debug(TAG,"-----------------");
			Utils.debug(TAG,"cod_vended: " + cod_vended);
			Utils.debug(TAG,"servidor: " + servidor);
			Utils.debug(TAG,"puerto: " + Integer.toString(puerto));
			Utils.debug(TAG,"usuario: " + usuario);
			Utils.debug(TAG,"clave: ****");
			Utils.debug(TAG,"col_zona: " + col_zona);
			Utils.debug(TAG,"col_cliente: " + col_cliente);
			Utils.debug(TAG,"consumo_minimo: " + consumo_minimo);
			Utils.debug(TAG,"consumo_maximo: " + consumo_maximo);
			Utils.debug(TAG,"clave parametros: ****");
			Utils.debug(TAG,"");
			
			Tea tea = new Tea("1234567890123456".getBytes());
			// Encryption comes before the delete, so a null clave_parametros throws here and the
			// existing row is kept.
			byte[] pwd = tea.encrypt(clave_parametros.getBytes());
			
			String sql = "delete from param";
			db.execSQL(sql);
			
			// Strings are bound as parameters; numbers are concatenated directly. version is
			// written as version_interna so the next start does not rerun the upgrades.
			sql = 	"insert into param ( " +
					"id_param, " +
					"cod_vended, " +
					"servidor, " +
					"puerto, " +
					"usuario, " +
					"clave, " +
					"version, " +
					"col_cliente, " +
					"col_zona, " +
					"consumo_minimo, " +
					"consumo_maximo, " +
					"clave_parametros ) " +
					"values ( 1, " + 
					"? , " +
					"? , " +
					puerto + " , " +
					"? , " +
					"? , " +
					"" + version_interna + " , " +
					col_cliente + " , " + 
					col_zona + " , " +
					consumo_minimo + " , " +
					consumo_maximo + " , " +
					"? )";
			
			SQLiteStatement insertStmt = db.compileStatement(sql);
			insertStmt.clearBindings();
			// String.valueOf turns a null field into the text "null", which keeps bindString from
			// rejecting a null argument.
			insertStmt.bindString( 1, String.valueOf( cod_vended ) );
			insertStmt.bindString( 2, String.valueOf( servidor ) );
			insertStmt.bindString( 3, String.valueOf( usuario ) );
			insertStmt.bindString( 4, String.valueOf( clave ) );
			insertStmt.bindBlob( 5, pwd );
			insertStmt.executeInsert();
			r = true;
			
		} catch( Exception e ) {
			r = false;			
			Utils.debug(TAG,"Error al grabar parámetros: " + e.getMessage());
		}
		
		return ( r );
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mainmenu, menu);  
        return true;
    }
 
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_param: {
        	startActivity(new Intent(this, Parametros.class ));
            break;
        }
        case R.id.menu_restore_db: {
        	// Lets the user pick a backup file whose name starts with the given prefix.
        	Utiles.openFileDialog(this, "ntmedidor_");
            break;
        }
        case R.id.menu_acercade: {
        	startActivity(new Intent(GlobalContext, AcercaDe.class ));
            break;
        }
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Request code 10000 carries the chosen backup path in the fileName extra.
			case 10000 : {
				if (resultCode == Activity.RESULT_OK) {
					String fileName =  data.getStringExtra("fileName");
					restaurarBaseDatos(fileName);
				}
				break;
			}
		}
    }
	
	public static void restaurarBaseDatos( String filename ) {
		Utils.debug(TAG,"Restaurar " + filename );
		// Closed before the file is overwritten. The handle is reopened afterwards whatever
		// restoreDB returns, so a failed restore reopens the existing file.
		db.close();
		if ( Utiles.restoreDB( GlobalContext.getDatabasePath( DatabaseHelper.DATABASE_NAME ).toString(), filename ) ) {
			Utils.debug(TAG,"Se restauró correctamente el backtup de la base de datos");
		}
		DatabaseHelper data = new DatabaseHelper(GlobalContext);		
        db = data.getWritableDatabase();
        // A backup from an older schema is upgraded here. For example, a version 5 backup runs
        // scripts 6 and 7, then its parameters are reloaded.
        verificarBase();
		leerParametros();

	}	

	

}
