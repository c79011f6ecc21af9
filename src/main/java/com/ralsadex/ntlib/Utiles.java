/*
 * Static helpers for parsing text as numbers, formatting numbers US-style, measuring distances,
 * showing dialogs, hiding the keyboard, and copying the database file to and from external-storage
 * backups. exportDB names each backup with its prefix and a timestamp. openFileDialog opens
 * ListaArchivos to pick one of those backups, and the path it returns is what restoreDB takes.
 */
package com.ralsadex.ntlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class Utiles {

	// texto a número, 0 si está vacío o no es un número
	public static double getNum(String texto) {
		// A null text throws inside trim and is caught as well, so null, empty and non-numeric
		// text all give 0.
		try {
			return Double.parseDouble(texto.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static int getInt(String texto) {
		// Truncates toward zero: "12.9" gives 12 and "-3.7" gives -3. Values past the int range
		// clamp to its limits.
		return (int) getNum(texto);
	}

	public static String FormatFloat(double valor, String formato) {
		// US symbols fix the decimal point as '.' and grouping as ',' whatever the device locale.
		return new DecimalFormat(formato, DecimalFormatSymbols.getInstance(Locale.US)).format(valor);
	}

	public static String FormatoMoneda(double valor, int decimales) {
		char[] ceros = new char[decimales];
		Arrays.fill(ceros, '0');
		// decimales 2 builds "#,##0.00", so 1234.5 becomes "1,234.50"; decimales 0 builds "#,##0".
		// A negative count fails when the char array is allocated.
		return FormatFloat(valor, "#,##0" + (decimales > 0 ? "." + new String(ceros) : ""));
	}

	public static String StringOfChar(char c, int cantidad) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < cantidad; i++)
			s.append(c);
		return s.toString();
	}

	// distancia en metros enteros entre dos puntos
	public static long getDistanceMeters(double lat1, double lng1, double lat2, double lng2) {
		float[] r = new float[1];
		Location.distanceBetween(lat1, lng1, lat2, lng2, r);
		return Math.round(r[0]);
	}

	public static void showMessage(Context context, String texto) {
		new AlertDialog.Builder(context)
			.setTitle("Mensaje")
			.setMessage(texto)
			.setPositiveButton("OK", null)
			.show();
	}

	public static void hideKeyboard(Activity activity) {
		View v = activity.getCurrentFocus();
		if (v != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	// copia la base a <almacenamiento externo>/<prefijo>_<fecha y hora>.db
	public static boolean exportDB(String dbPath, String prefijo) {
		// The timestamp has a fixed width and Locale.US digits, so names with the same prefix sort
		// by time. Two exports within the same second write the same file.
		String fecha = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		return copiar(new File(dbPath), new File(Environment.getExternalStorageDirectory(), prefijo + "_" + fecha + ".db"));
	}

	public static boolean restoreDB(String dbPath, String fileName) {
		return copiar(new File(fileName), new File(dbPath));
	}

	// lista de respaldos; el elegido vuelve en el extra "fileName" con el requestCode 10000
	public static void openFileDialog(Activity activity, String prefijo) {
		Intent intent = new Intent(activity, ListaArchivos.class);
		intent.putExtra("prefijo", prefijo);
		activity.startActivityForResult(intent, 10000);
	}

	private static boolean copiar(File origen, File destino) {
		try (InputStream in = new FileInputStream(origen); OutputStream out = new FileOutputStream(destino)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			return true;
		} catch (Exception e) {
			// On failure the destination may already be truncated or partly written.
			android.util.Log.e("Utiles", "Error al copiar " + origen + ": " + e.getMessage());
			return false;
		}
	}
}
