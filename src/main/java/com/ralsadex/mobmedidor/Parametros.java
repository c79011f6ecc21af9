/*
 * Shows and edits the connection settings held in Main's static fields: server, port, user,
 * password, parameter password and the selected seller. onCreate fills the seller spinner from
 * table gva23, selects Main.cod_vended in it, and copies Main's values into the text fields. The
 * save button writes them back through grabarDatos and closes the screen only when that returns
 * true. The backup button copies the app's database file through Utiles.exportDB and shows a
 * message when it reports success.
 */
package com.ralsadex.mobmedidor;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.ralsadex.ntlib.Utiles;

public class Parametros extends Activity implements View.OnClickListener{

	Button btnGrabar;
	Button btnBakup;
	
	Spinner spVendedor;
	
	EditText edServidor;
	EditText edPuerto;
	EditText edUsuario;
	EditText edClave;
	EditText edClaveParam;

	String sql;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.param);

        btnGrabar = (Button) findViewById(R.id.btnSaveP);
        btnGrabar.setOnClickListener(this);
        
        btnBakup = (Button) findViewById(R.id.btnBackupP);
        btnBakup.setOnClickListener(this);
        
        spVendedor = (Spinner) findViewById(R.id.cboVendedor);
        
        // The spinner must be filled before setSpinner runs, or there is nothing to select the
        // stored seller code from.
        Utils.fillSpinner(spVendedor, "select cod_vended, nombre_ven from gva23 order by cod_vended", "");
        Utils.setSpinner(spVendedor, Main.cod_vended);

        edServidor = (EditText) findViewById(R.id.edServidorTCP);
        edPuerto = (EditText) findViewById(R.id.edPuertoTCP);
        // Brings up the numeric keyboard for the port field; grabarDatos still parses the text and
        // rejects an empty value.
        edPuerto.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        edUsuario = (EditText) findViewById(R.id.edUsuarioBase);
        edClave = (EditText) findViewById(R.id.edClaveBase);
        edClaveParam = (EditText) findViewById(R.id.edClaveParam);

        edServidor.setText(Main.servidor);
        edPuerto.setText(Integer.toString(Main.puerto));
        edUsuario.setText(Main.usuario);
        edClave.setText(Main.clave);
        edClaveParam.setText(Main.clave_parametros);
        
    }
    
	public void onClick(View view) 
	{
	    if (view == btnGrabar)
	    {
	    	if ( grabarDatos() )
	    	{
	    		finish();
	    	}
	    }
	    // Each button is compared on its own rather than through else, and a view matches at most
	    // one of them.
	    if ( view == btnBakup )
	    {
	    	if ( Utiles.exportDB(Main.GlobalContext.getDatabasePath(DatabaseHelper.DATABASE_NAME).toString() , "ntmedidor") )
	    		Utiles.showMessage(this, "Se generó correctamente el backtup de la base de datos");
	    }
	}

	@Override
	protected void onResume() {
		
		super.onResume();
		
	}

	
	
	/**
	 * Writes the fields back into Main and returns whether Main.grabarParametros succeeded. An empty
	 * or non-numeric port writes nothing and returns false, so the user can correct it.
	 */
	private boolean grabarDatos()
	{
		int puerto;
		try {
			puerto = Integer.parseInt( edPuerto.getText().toString() );
		} catch ( NumberFormatException e ) {
			Utiles.showMessage(this, "Puerto Inválido");
			return false;
		}
		
		// The selected item is cast to RegSpinner, and its key becomes the seller code. With no
		// row selected, for example when gva23 is empty, the code falls back to "0".
		if ( spVendedor.getSelectedItem() != null )
		{
			Main.cod_vended = ( (RegSpinner) spVendedor.getSelectedItem() ).key;
		}
		else
		{
			Main.cod_vended = "0";
		}
		
		// Main's fields are updated before grabarParametros runs. They keep the new values even if
		// that call returns false and the screen stays open.
		Main.servidor = edServidor.getText().toString();
		Main.puerto = puerto;
		Main.usuario = edUsuario.getText().toString();
		Main.clave = edClave.getText().toString();	
		Main.clave_parametros = edClaveParam.getText().toString();
		
		return Main.grabarParametros();
		
	}
	
	
	
	
}
