/*
 * Lists the point headers in puntos_enc, filtered by export state and sorted by a column chosen
 * from the long-press menu. Add, edit and map pass the point to the next screen through
 * Main.id_punto: 0 for a new point, or the highlighted row's id_punto. Delete asks for
 * confirmation, then removes the header and detail rows for that id. The list is rebuilt by
 * mostrarDatos after a delete, after a sort pick, after a spinner change and when the called
 * screens return.
 */
package com.ralsadex.mobmedidor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

public class SelePuntos extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener  {
	   
	/**
	 * Rebuilt by every mostrarDatos call; the buttons read the selected position from it, where -1
	 * means no row.
	 */
	NTCustomAdapterPt selectedAdapter;
	Cursor result;   
    Button btnMapa, btnAgregar, btnEditar, btnBorrar;
    ListView lvGrilla;
    TextView etReg;
    Spinner spTipo;
    String sql;
    
    
    /**
     * Each row is a menu label and the column to order by; the index is col_punto.
     */
    String[][] columnas = {
			{"Titulo", "titulo"},
			{"Fecha", "fecha"},
			{"ID", "id_punto"}    	
	};	
	
    /**
     * Held per activity instance, unlike the zone and client screens that keep theirs in Main, so
     * each new instance starts sorted by titulo.
     */
    int col_punto = 0;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.puntos_sel);
		
		btnAgregar = (Button) findViewById(R.id.btnAgregarPT);
		btnAgregar.setOnClickListener(this);

		btnEditar = (Button) findViewById(R.id.btnEditarPT);
		btnEditar.setOnClickListener(this);

		btnBorrar = (Button) findViewById(R.id.btnBorrarPT);
		btnBorrar.setOnClickListener(this);

		// Boton Mapa
		btnMapa = (Button) findViewById(R.id.btnMapaPT);
		btnMapa.setOnClickListener(this);
		

		// Spinner
	    spTipo = (Spinner)findViewById(R.id.cboTipo);
		String[][] hash = {
	    		{"Sin Exportar", "1"}, 	// 1
	    		{"Exportado", "2"},	// 2
	    		{"Todos", "0"}			// 0 El cero es TODOS	
	    };
	    Utils.fillSpinner(spTipo, hash);
	    
	    lvGrilla = (ListView)findViewById(R.id.lvGridPT);
	    lvGrilla.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedAdapter.setSelectedPosition(position);
			}
	    });
	    registerForContextMenu(lvGrilla);

	    
	    etReg = (TextView)findViewById(R.id.etRegPT);
	    
		mostrarDatos();

    }


    public void onDestroy() {
    	// The null check covers a teardown before mostrarDatos has assigned a cursor.
    	if (result != null)
    		result.close();
    	super.onDestroy();
    }

    
    public void onClick(View v) {
    	
   		// Opens Puntos for the highlighted row, passing its id_punto through Main.
   		if (v == btnEditar) {
			int itemPosition = selectedAdapter.getSelectedPosition();
			if (itemPosition != -1) {
				Cursor result = (Cursor)selectedAdapter.getItem(itemPosition);
				if (result != null) {
					try {
				        // Iniciar la actividad y espera el resultado de la actividad
						Main.id_punto = result.getInt(result.getColumnIndex("id_punto"));
						startActivityForResult(new Intent(this, Puntos.class), 57872);
					} catch (Exception e) {
			    		Utils.debug("SelPuntos Error", e.getMessage());
					}
				}
			}	 		
   		}
   		    		
   		if (v == btnAgregar) {
			// A new point is announced with id 0, while edit passes the row's id; both use the
			// same request code.
			Main.id_punto = 0;
			startActivityForResult(new Intent(this, Puntos.class), 57872);
    	}
   		
   		if (v == btnBorrar) {
			int itemPosition = selectedAdapter.getSelectedPosition();
			if (itemPosition != -1) {
				Cursor result = (Cursor)selectedAdapter.getItem(itemPosition);
				if (result != null) {
					try {
						// final so that the dialog callback, which runs later, can use it.
						final int id_punto = result.getInt(result.getColumnIndex("id_punto"));

		          		// Cuadro de dialogo de confirmacion
		          		new AlertDialog.Builder(this)
		          		.setTitle("Mensaje")
		          		.setMessage("¿Borra Registro?")
		          		.setNegativeButton("Si", new DialogInterface.OnClickListener() {
		          			// The delete is wired to the negative button, which is labelled "Si";
		          			// the positive button, labelled "No", only closes the dialog.
		          			public void onClick(DialogInterface dlg, int id) {
				
		          				// Header and detail rows are deleted by the same id, with the
		          				// integer written directly into the SQL, and then the list
		          				// reloads.
		          				Main.db.execSQL("delete from puntos_enc where id_punto = " + Integer.toString(id_punto));
				          		Main.db.execSQL("delete from puntos_det where id_punto = " + Integer.toString(id_punto));
				          		mostrarDatos();
				          		
		          			}
		          		})
		          		.setPositiveButton("No",null) 
		          		.show();	 		
		
					} catch (Exception e) {
			    		Utils.debug("SelPuntos Error", e.getMessage());
					}
				}
			}	 		
    	}
   		
   		// Opens the map for the highlighted point, passing its id through Main.id_punto.
   		if (v == btnMapa) {
			int itemPosition = selectedAdapter.getSelectedPosition();
			if (itemPosition != -1) {
				Cursor result = (Cursor)selectedAdapter.getItem(itemPosition);
				if (result != null) {
					try {
				        // Iniciar la actividad y espera el resultado de la actividad
						Main.id_punto = result.getInt(result.getColumnIndex("id_punto"));
						Intent invoke = new Intent(this, GMapsV2PT.class);
						startActivityForResult(invoke, 57888);
					} catch (Exception e) {
			    		Utils.debug("SelPuntos Error", e.getMessage());
					}
				}
			}
	
    	}
    }
    
 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    	super.onActivityResult(requestCode, resultCode, data);
        
        // On return from Puntos, a RESULT_OK resets the order to titulo. The list reloads in every
        // case so that edits and new rows appear.
        if (requestCode == 57872) {
            if (resultCode == RESULT_OK) {
        		// Mostrar por orden por defecto 
        		col_punto = 0;
    		}
        	mostrarDatos();
        }
        
    	// The map's result data is not read; a RESULT_OK with data only resets the order and
    	// reloads.
    	if (requestCode == 57888) 
            if (resultCode == RESULT_OK) 
                if (data != null) {
                    col_punto = 0;
                    mostrarDatos();
                }
          	
    }

    	
    protected void onResume() {
    	super.onResume();
    }
    
	public void mostrarDatos() {
		   
	    // Detached during the rebuild and attached again at the end.
	    spTipo.setOnItemSelectedListener(null);
	    String tipo = ((RegSpinner) spTipo.getSelectedItem()).key;
		
		// Hay que mostrar Todos por default los punto de cualquier usuario
		sql = "select id_punto, titulo, fecha, estado from puntos_enc";
		
		// Key "1" keeps rows whose estado is 0 or null, key "2" keeps rows with estado 1, and key
		// "0" keeps all. These clauses open the WHERE because the base query has none.
		if (tipo == "1") sql += " where ifnull(estado,0) = 0";
		if (tipo == "2") sql += " where ifnull(estado,0) = 1";

		sql += " order by " + columnas[col_punto][1];
		
		Utils.debug("SQL: ", sql);
		
		// On the first call result is null; the exception is caught and only logged.
		try {
			result.close();
		}catch (Exception e) {
    		Utils.debug("SQL error", e.getMessage());			
		}
		
		result = Main.db.rawQuery(sql, null);
		result.moveToFirst();

	      selectedAdapter = new NTCustomAdapterPt(this, result);
	      lvGrilla.setAdapter(selectedAdapter);
	 
	      etReg.setText("Registros: " + result.getCount());
	      
	      // Marcar la primera si hay registros
	      if (result.getCount() > 0)
				selectedAdapter.setSelectedPosition(0);

		spTipo.setOnItemSelectedListener(this);
		
	}  

	public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		
		if (view.getId() == R.id.lvGridPT) {
	        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    	int itemPosition = info.position;
	        selectedAdapter.setSelectedPosition(itemPosition);

			contextMenu.setHeaderTitle("Ordenar Lista");
			// The menu is built from columnas, so item ids 0 to 2 match the col_punto values
			// handled below.
			for (int i = 0; i<columnas.length; i++) {
				contextMenu.add(Menu.NONE, i, i, columnas[i][0]);
			}
			
			return;
		}

	
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Any id outside 0 to 2 is ignored but still reported as handled.
		int menuItemIndex = item.getItemId();
		switch (menuItemIndex) {
			case 0:
				 col_punto = 0;
	       		 mostrarDatos();
				break;	
			case 1:
				col_punto = 1;
	       		 mostrarDatos();
				break;	
			case 2:
				 col_punto = 2;
	       		 mostrarDatos();
				break;
			}
		
		return true;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position,
			long id) {
    	if (parent == spTipo)
    		 mostrarDatos();
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}	
	
}
