/*
 * Shows a pick list of external-storage files whose names start with the "prefijo" extra, and
 * returns the chosen file's full path to the caller. onCreate filters and sorts the files once
 * into archivos, then builds one name/date row per file in the same order. The click handler uses
 * the clicked position to index archivos directly, so the row list and the array must stay in
 * step.
 */
package com.ralsadex.ntlib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lista los respaldos del almacenamiento externo cuyo nombre empieza con el extra "prefijo", el más
 * nuevo primero. Al elegir uno devuelve RESULT_OK con su ruta completa en el extra "fileName".
 */
public class ListaArchivos extends Activity {

	File[] archivos;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.open_file);

		final String prefijo = getIntent().getStringExtra("prefijo");
		archivos = Environment.getExternalStorageDirectory().listFiles((dir, nombre) -> nombre.startsWith(prefijo));
		// listFiles returns null when the directory can't be listed; swapping in an empty array
		// keeps the sort and the loop working and shows an empty list.
		if (archivos == null)
			archivos = new File[0];
		// Sorts by name in descending order. For files made by Utiles.exportDB, the fixed-width
		// timestamp after the prefix makes this newest first.
		Arrays.sort(archivos, (a, b) -> b.getName().compareTo(a.getName()));

		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		List<Map<String, String>> filas = new ArrayList<Map<String, String>>();
		for (File f : archivos) {
			Map<String, String> fila = new HashMap<String, String>();
			fila.put("nombre", f.getName());
			fila.put("fecha", sdf.format(new Date(f.lastModified())));
			filas.add(fila);
		}

		ListView lvLista = (ListView) findViewById(R.id.LvList);
		lvLista.setAdapter(new SimpleAdapter(this, filas, R.layout.custom_row_view_open_file,
				new String[] { "nombre", "fecha" }, new int[] { R.id.short_file_name, R.id.date_file_name }));
		lvLista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent resultado = new Intent();
				resultado.putExtra("fileName", archivos[position].getAbsolutePath());
				setResult(RESULT_OK, resultado);
				finish();
			}
		});
	}
}
