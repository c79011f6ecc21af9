/*
 * Lists the distinct zones found in the conexion table and lets the user search them by the column
 * in Main.col_zona, which also sets the sort. The select button copies the highlighted zone's code
 * and name into Main.cod_zona and Main.nombre_zon, then opens SeleClientes, which filters its
 * connections by that code. mostrarDatos rebuilds the query, the cursor and the adapter on start,
 * on search and on a sort pick.
 */
package com.ralsadex.mobmedidor;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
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

import com.ralsadex.ntlib.Utiles;

public class SeleZonas extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener  {
	   
	NTCustomAdapterZn selectedAdapter;
	Cursor result;   
    Button btnBuscar, btnSel;
    ListView lvGrilla;
    EditText edBuscar;
    TextView etReg;
    Spinner spGrupo;
    String sql;
    
    /**
     * Row index is Main.col_zona: the label feeds the search hint, and the column feeds the filter
     * and the ORDER BY.
     */
    String[][] columnas = {
			{"Descripcion", "nombre_zon"},
			{"Codigo", "cod_zona"}    	
	};	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.zona);
		
		// Generar los Controles de la pagina
		btnSel = (Button) findViewById(R.id.btnSelZona);
	    btnBuscar = (Button) findViewById(R.id.btnBuscarZona);
	    edBuscar = (EditText)findViewById(R.id.edBuscarZona);
	    etReg = (TextView)findViewById(R.id.etRegZona);
	    lvGrilla = (ListView)findViewById(R.id.lvGridZona);
	    
	    // Eventos
	    btnSel.setOnClickListener(this);
	    btnBuscar.setOnClickListener(this);
	    // A tap only highlights a row; btnSel acts on it.
	    lvGrilla.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedAdapter.setSelectedPosition(position);
			}
	    });
	    // A long press opens the sort menu built by onCreateContextMenu.
	    registerForContextMenu(lvGrilla);


		// Main.col_zona is not reset first, so the column last chosen through Main still applies.
		mostrarDatos();

    }
    
    public void onClick(View v) {
    	if (v == btnBuscar) {
       		mostrarDatos();
       		Utiles.hideKeyboard(this);
    	}
    	
    	if (v == btnSel) {
			int itemPosition = selectedAdapter.getSelectedPosition();
			if (itemPosition != -1) {
				Cursor rs = (Cursor)selectedAdapter.getItem(itemPosition);
				if (rs != null) {
					// Both values must be set before SeleClientes starts, since it reads them when
					// it builds its list.
					Main.cod_zona = rs.getString(rs.getColumnIndex("cod_zona"));
					Main.nombre_zon = rs.getString(rs.getColumnIndex("nombre_zon"));
					startActivity(new Intent(this, SeleClientes.class));
				}			
			}
      	}  
    }

    protected void onResume() {
    	
    	super.onResume();
    }

    public void onDestroy() {
    	// Assumes mostrarDatos has already assigned result.
    	result.close();
        Main.grabarParametros();
    	super.onDestroy();
    }
    
  	public void mostrarDatos() {
      	// Reemplazar los posibles hints
	    edBuscar.setHint("Buscar por "+columnas[Main.col_zona][0]);

	    // Zonas distintas del dataset
		sql = "select distinct cod_zona, nombre_zon from conexion ";

		// Filtro de texto
		String[] args = null;
		// The text is matched as typed, in upper case and in lower case: "nor" becomes %nor%,
		// %NOR% and %nor%, bound through args.
		if (edBuscar.getText().length() > 0) {
			String texto = edBuscar.getText().toString();
			sql += " where ((" + columnas[Main.col_zona][1] + " like ?)";
			sql += " or (" + columnas[Main.col_zona][1] + " like ?)";
			sql += " or (" + columnas[Main.col_zona][1] + " like ?))";
			args = new String[] {"%" + texto + "%", "%" + texto.toUpperCase() + "%", "%" + texto.toLowerCase() + "%"};
		}

		// Ordenar por
		sql += " order by " + columnas[Main.col_zona][1];
		
		Utils.debug("SeleZonas SQL", sql);
		try {
			// Closes the previous cursor; on the first call result is null, so the exception is
			// caught and only logged.
			result.close();
		}catch (Exception e) {
    		Utils.debug("SQL error", e.getMessage());			
		}
		
		result = Main.db.rawQuery(sql, args);
		result.moveToFirst();

	      selectedAdapter = new NTCustomAdapterZn(this, result);
	      lvGrilla.setAdapter(selectedAdapter);
	 
	      etReg.setText("Registros: " + result.getCount());
			// Selecting the text lets the next search replace it. No first row is preselected, so
			// btnSel does nothing until the user taps a row.
			edBuscar.selectAll();
			
	}  
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position,
			long id) {
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		
		if (view.getId() == R.id.lvGridZona) {
	        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    	int itemPosition = info.position;
	        selectedAdapter.setSelectedPosition(itemPosition);

			contextMenu.setHeaderTitle("Opciones");
			// The entries come from R.array.menu_zona, and each item's id is its index.
			String[] menuItems = getResources().getStringArray(R.array.menu_zona);
			for (int i = 0; i<menuItems.length; i++) {
				contextMenu.add(Menu.NONE, i, i, menuItems[i]);
			}
			
			return;
		}

	
	}
	
	/**
	 * Ids 0 and 1 pick a columnas row, as Main.col_zona, and reload.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// An id at or beyond columnas.length changes nothing.
		if (item.getItemId() < columnas.length) {
			Main.col_zona = item.getItemId();
			mostrarDatos();
		}
		return true;		
	}

}
