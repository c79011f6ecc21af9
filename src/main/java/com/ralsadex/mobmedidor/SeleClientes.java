/*
 * Shows the connections of the zone held in Main.cod_zona, from the conexion table left-joined
 * with medicion, filtered by reading status and by search text, and sorted by a chosen column.
 * Every path that changes the list ends in mostrarDatos, which rebuilds the SQL, the cursor and
 * the adapter: the search button, a spinner change, a sort pick from the long-press menu, and
 * results returning from the reading screen, the map or the QR scanner. The sort and search column
 * is shared through Main.col_cliente. The selected row's code is handed to the reading screen
 * through Main.cod_client. onDestroy closes the last cursor and calls Main.grabarParametros.
 */
package com.ralsadex.mobmedidor;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.ralsadex.ntlib.Utiles;

/**
 * The activity is its own listener for the buttons and for the status spinner; mostrarDatos
 * detaches the spinner listener while it rebuilds the list.
 */
public class SeleClientes extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener  {
	   
	/**
	 * Replaced on every mostrarDatos call and so also holds the selected row; getLectura treats
	 * position -1 as no selection.
	 */
	NTCustomAdapterCl selectedAdapter;
	/**
	 * Cursor behind the current adapter. It is still null on the first mostrarDatos call, so the
	 * close there throws and the catch only logs it.
	 */
	Cursor result;   
    Button btnMapa, btnCode, btnLectura, btnBuscar;
    ListView lvGrilla;
    EditText edBuscar;
    TextView etTitulo, etReg;
    Spinner spTipo;
    String sql;
    
    /**
     * The row index is Main.col_cliente: column 0 is the label for the search hint and column 1 is
     * the SQL column searched and sorted on. For example, col_cliente 3 gives the hint "Buscar por
     * Medidor" and filters and orders by conexion.ntcp_cod_medidor. Context menu ids 0 to 4 map
     * onto these rows.
     */
    String[][] columnas = {
			{"Orden", "conexion.ntcp_orden_medicion"},
			{"Socio", "conexion.razon_soci"},
			{"Conexion", "conexion.cod_client"},
			{"Medidor", "conexion.ntcp_cod_medidor"},
			{"Observacion", "conexion.observacio"}    	
	};	
    
    @Override
    public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.cliente);
		
		// Spinner
	    spTipo = (Spinner)findViewById(R.id.cboTipo);
		
		// Boton Buscar
	    btnBuscar = (Button) findViewById(R.id.btnBuscarC);
	    btnBuscar.setOnClickListener(this);
	    
		// Boton Lectura
		btnLectura = (Button) findViewById(R.id.btnLectura);
		btnLectura.setOnClickListener(this);

		// Boton Mapa
		btnMapa = (Button) findViewById(R.id.btnMapa);
		btnMapa.setOnClickListener(this);
		
		// Boton QR Code
		btnCode = (Button) findViewById(R.id.btnCode);
		btnCode.setOnClickListener(this);

		
	    // Clientes Grid
	    lvGrilla = (ListView)findViewById(R.id.lvGridC);
	    // A tap only records the highlighted row; opening the reading screen still needs
	    // btnLectura.
	    lvGrilla.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedAdapter.setSelectedPosition(position);
			}
	    });
	    // A long press opens the sort menu built in onCreateContextMenu.
	    registerForContextMenu(lvGrilla);
	    
	    // Caja de busqueda
	    edBuscar = (EditText)findViewById(R.id.edBuscarC);
	    
	    // Registros
	    etReg = (TextView)findViewById(R.id.etRegC);
	    
	    // Nombre de la zona
	    etTitulo = (TextView)findViewById(R.id.pnTitulo);
	    
	    // Spinner Tipo
	    String[][] hash = {
	    		{"Sin Lectura", "1"}, 	// 1
	    		{"Con Lectura", "2"},	// 2
	    		{"Exportado", "3"},		// 3
	    		{"Todos", "0"}			// 0 El cero es TODOS	
	    };
	    
	    // Each pair is label then key; mostrarDatos reads the key, and "0" adds no status filter.
	    Utils.fillSpinner(spTipo, hash);

		// Seleccion por Defecto de como se muestra la lista
		Main.col_cliente = 0;
		// Forces the Orden column on every start, whatever value Main.col_cliente held before.
		mostrarDatos();

    }

    // Cierre del cursor y grabado de parametros
    public void onDestroy() {
    	// Assumes mostrarDatos has already run, since result is only assigned there.
    	result.close();
        Main.grabarParametros();
    	super.onDestroy();
    }
    
    public void onClick(View v) {
    	if (v == btnBuscar) {
    		mostrarDatos();
    		Utiles.hideKeyboard(this);
    	}
    	
    	if (v == btnLectura) {
   			getLectura();
    	}
    	
    	if (v == btnMapa) {
 		
	        // Inicia la actividad y Espera el resultado de la actividad
	        Intent invoke = new Intent(SeleClientes.this, GMapsV2.class);
	        // The map answers under this request code, and onActivityResult reads a "medidor"
	        // extra from it.
	        startActivityForResult(invoke, 57632);

    	}
	    if (v == btnCode) { // OnClickListener for QR Code Scanning
		   IntentIntegrator scanIntegrator = new IntentIntegrator(this);
		   scanIntegrator.setTitle("Leer QR Code");
		   // The scan result comes back through onActivityResult and is decoded there with
		   // IntentIntegrator.parseActivityResult.
		   scanIntegrator.initiateScan(IntentIntegrator.QR_CODE_TYPES);
	    }    	
    }
       
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    	super.onActivityResult(requestCode, resultCode, data);
        
        // Return from Lectura, started by getLectura. On RESULT_OK the default order, the spinner
        // key "1" and an empty search are restored. The list reloads in every case so that a saved
        // reading moves the row between status groups.
        if (requestCode == 57616) {
            if (resultCode == RESULT_OK) {
        		// Mostrar por orden por defecto 
        		Main.col_cliente = 0;
        		Utils.setSpinner(spTipo, "1"); 
        		edBuscar.setText("");
    		}
        
        	mostrarDatos();
           
        }

    	// The map hands back a meter code. The list switches to the Medidor column (3) and to key
    	// "0" so the status filter cannot hide it, then searches for that code.
    	if (requestCode == 57632) 
            if (resultCode == RESULT_OK)
                if (data != null) {
                    Main.col_cliente = 3;
            		Utils.setSpinner(spTipo, "0"); 
                    edBuscar.setText(data.getStringExtra("medidor"));
                    mostrarDatos();
                }
              
        
        // QR Code Scanner
	    IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
	    if (scanningResult != null) { // We have a result, retrieve its content
	    	String scanContent = scanningResult.getContents(); 
	    	if (scanContent != null) { 
	    		try {
	    			// Only the first line of the scanned text is used as the meter code: "M100\nx"
	    			// searches "M100". Any exception in this step is silently dropped.
	    			String [] porciones = scanningResult.getContents().split("\n");
	    			Log.e("SelClientes","QR Code - Codigo Medidor: "+porciones[0]);
	    			
	    			Main.col_cliente = 3;
	        		Utils.setSpinner(spTipo, "0"); 
                    edBuscar.setText(porciones[0]);
                    mostrarDatos();
	    		
	    		} catch (Exception e) { 
	            }
	    	}	    
	    }
        
    }

    protected void onResume() {
    	
    	super.onResume();
    }
    
	/**
	 * Opens the reading screen for the highlighted row and does nothing when no row is selected.
	 */
	public void getLectura() { 
		
		int itemPosition = selectedAdapter.getSelectedPosition();
		if (itemPosition != -1) {
			Cursor result = (Cursor)selectedAdapter.getItem(itemPosition);
			if (result != null) {
				try {
			        // Iniciar la actividad y espera el resultado de la actividad
			        Main.cod_client = result.getString(result.getColumnIndex("cod_client"));
					Intent invoke = new Intent(this, Lectura.class);
					startActivityForResult(invoke, 57616);
				} catch (Exception e) {
		    		Utils.debug("SelClientes Error", e.getMessage());
				}
			}
		}
	
	}
	
  	/**
  	 * Rebuilds the list from the current spinner key, search text and Main.col_cliente, then
  	 * selects the first row when there are any.
  	 */
  	public void mostrarDatos() {
		    	
      	// Reemplazar los posibles hints
	    edBuscar.setHint("Buscar por "+columnas[Main.col_cliente][0]);

	    // Hay que quitarle el listener al spinner
	    spTipo.setOnItemSelectedListener(null);
	    // The key of the chosen RegSpinner entry, one of the keys filled in onCreate.
	    String tipo = ((RegSpinner) spTipo.getSelectedItem()).key;
	    
		// Filtrar por zona el dataset
		sql = "select conexion.razon_soci, conexion.cod_client, conexion.domicilio, conexion.telefono_1, "+
				"conexion.cod_zona,  conexion.nombre_zon, conexion.ntcp_orden_medicion, conexion.ntcp_cod_medidor, "+
				"conexion.cod_socio,  " +
				"conexion.localidad, conexion.c_postal, conexion.e_mail, conexion.telefono_2, conexion.observacio,  "+
				"medicion.fecha_inicial, medicion.inicial, medicion.fecha, ifnull(medicion.final,0) as final,  "+
				"ifnull(medicion.estado,0) as estado from conexion ";
			   // The left join keeps connections that have no medicion row. For those rows ifnull
			   // turns final and estado into 0, which places them under "Sin Lectura". The zone
			   // code is written into the SQL as a quoted literal.
			   sql += " left join medicion on conexion.cod_client = medicion.cod_client where conexion.cod_zona = '"+Main.cod_zona+"'";
		
		// The clause for each key: "1" means no reading yet (final 0, estado 0), "2" means a
		// reading not yet exported (final above 0, estado 0), and "3" means exported (estado 1).
		if (tipo == "1") sql += " and ifnull(medicion.final,0) = 0 and ifnull(medicion.estado,0) = 0";
		if (tipo == "2") sql += " and ifnull(medicion.final,0) > 0 and ifnull(medicion.estado,0) = 0";
		if (tipo == "3") sql += " and ifnull(medicion.final,0) > 0 and ifnull(medicion.estado,0) = 1";
		
		// Filtro de texto
		String[] args = null;
		// Three LIKE patterns cover the text as typed, in upper case and in lower case: "Per"
		// gives %Per%, %PER% and %per%. The text is bound through args, while the column name
		// comes from columnas.
		if (edBuscar.getText().length() > 0) {
			String texto = edBuscar.getText().toString();
			sql += " and ((" + columnas[Main.col_cliente][1] + " like ?)";
			sql += " or (" + columnas[Main.col_cliente][1] + " like ?)";
			sql += " or (" + columnas[Main.col_cliente][1] + " like ?))";
			args = new String[] {"%" + texto + "%", "%" + texto.toUpperCase() + "%", "%" + texto.toLowerCase() + "%"};
		}

		// Ordenar por
		sql += " order by " + columnas[Main.col_cliente][1];
		
		// Releases the previous cursor before result is replaced.
		try {
			result.close();
		}catch (Exception e) {
    		Utils.debug("SQL error", e.getMessage());			
		}
		
		result = Main.db.rawQuery(sql, args);
		result.moveToFirst();

		// A new adapter each time, so any earlier selection is lost.
		selectedAdapter = new NTCustomAdapterCl(this, result);
		lvGrilla.setAdapter(selectedAdapter);
      
		etReg.setText("Registros: " + result.getCount());
		etTitulo.setText(Main.nombre_zon);
		// Selecting the text lets the next typing replace the old search.
		edBuscar.selectAll();
		// The listener is attached again only after the new data is in place.
		spTipo.setOnItemSelectedListener(this);
		
		// Marcar la primera si hay registros
		if (result.getCount() > 0)
			selectedAdapter.setSelectedPosition(0);
			
		
	}  

	/**
	 * A long press also selects the pressed row. The menu entries come from R.array.menu_cliente,
	 * and each entry's id is its index.
	 */
	public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		
		if (view.getId() == R.id.lvGridC) {
	        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    	int itemPosition = info.position;
	        selectedAdapter.setSelectedPosition(itemPosition);

			contextMenu.setHeaderTitle("Ordenar Lista");
			String[] menuItems = getResources().getStringArray(R.array.menu_cliente);
			for (int i = 0; i<menuItems.length; i++) {
				contextMenu.add(Menu.NONE, i, i, menuItems[i]);
			}
			
			return;
		}

	
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Ids 0 to 4 become Main.col_cliente with the same value. Any other id changes nothing but
		// still reports the item as handled.
		int menuItemIndex = item.getItemId();
		switch (menuItemIndex) {
			case 0:
				Main.col_cliente = 0;
	       		mostrarDatos();
				break;	
			case 1:
				Main.col_cliente = 1;
	       		mostrarDatos();
				break;	
			case 2:
				Main.col_cliente = 2;
	       		mostrarDatos();
				break;
			case 3:
				Main.col_cliente = 3;
	       		mostrarDatos();
				break;
			case 4:
				Main.col_cliente = 4;
	       		mostrarDatos();
				break;
			}
		
		return true;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position,
			long id) {
    	// A status change reloads the list, keeping the current search text and column.
    	if (parent == spTipo)
    		mostrarDatos();
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}	
	
}
