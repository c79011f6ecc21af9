/*
 * Drives the reading screen opened from the zone 01 list. The tests cover field contents,
 * calculated readings, moving between pending connections, storing a GPS position, save checks
 * against the 10–100 consumption range, and the result sent back to the list. Each test starts
 * from Datos.zonaNorte, so the database is seeded again every time.
 */
package com.ralsadex.mobmedidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LecturaTest {

	SeleClientes clientes;

	@Before
	public void preparar() {
		clientes = Datos.zonaNorte();
	}

	ActivityController<Lectura> abrir() {
		clientes.findViewById(R.id.btnLectura).performClick();
		return Datos.siguiente(clientes, Lectura.class);
	}

	static String texto(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the message of the most recent dialog, or null if there is none. That dialog stays
	 * the latest across calls until ShadowAlertDialog is reset.
	 */
	static String grabar(Lectura l, String valor) {
		((TextView) l.findViewById(R.id.edLectura)).setText(valor);
		l.findViewById(R.id.btnSave).performClick();
		android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? null : shadowOf(d).getMessage().toString();
	}

	@Test
	public void lecturaCompletaDeLaZona() {
		ActivityController<Lectura> pantalla = abrir();
		Lectura l = pantalla.get();
		assertEquals("C1", texto(l, R.id.etCodigo));
		assertEquals("1000", texto(l, R.id.etLecturaUltima));

		((TextView) l.findViewById(R.id.edLectura)).setText("1050");
		// Consumption follows the typed value: 1050 minus the previous 1000 is 50.
		assertEquals("50", texto(l, R.id.etConsumo));
		((TextView) l.findViewById(R.id.edLectura)).setText("");
		l.findViewById(R.id.btnCalcularLectura).performClick();
		// The calculated reading is the previous 1000 plus the minimum consumption of 10.
		assertEquals("1010", texto(l, R.id.edLectura));

		// Siguiente y Anterior recorren las pendientes: C1, C3
		l.findViewById(R.id.btnNext).performClick();
		assertEquals("C3", texto(l, R.id.etCodigo));
		l.findViewById(R.id.btnPrev).performClick();
		assertEquals("C1", texto(l, R.id.etCodigo));

		// GPS: guarda la última posición en la conexión
		Datos.posicion(-34.615, -68.335);
		l.findViewById(R.id.btnGMap).performClick();
		assertEquals(-34.615, Utils.maxCurCodigo("select ntcp_latitud from conexion where cod_client = 'C1'"), 1e-9);

		// 990 is below the previous 1000, so the save is refused and the screen stays on C1.
		assertEquals("Lectura Inválida", grabar(l, "990"));
		assertEquals("C1", texto(l, R.id.etCodigo));
		grabar(l, "1050");
		assertEquals(1050, Utils.maxCurCodigo("select final from medicion where cod_client = 'C1'"), 0);
		assertEquals(50, Utils.maxCurCodigo("select consumo from medicion where cod_client = 'C1'"), 0);
		// A saved reading moves the screen on to the next pending connection.
		assertEquals("C3", texto(l, R.id.etCodigo));

		// pasada la última, cierra con RESULT_OK y la lista vuelve a Sin Lectura
		l.findViewById(R.id.btnNext).performClick();
		assertTrue(l.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(l).getResultCode());
		// al cerrarse deja de pedir posiciones al GPS
		LocationManager lm = (LocationManager) l.getSystemService(Context.LOCATION_SERVICE);
		// Exactly one location listener is registered while the screen is open.
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
		pantalla.destroy();
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		// Hands the result to the list through the intent it started for a result. Only C3 still
		// has no reading, so one row remains.
		shadowOf(clientes).receiveResult(shadowOf(clientes).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
		ListView lista = (ListView) clientes.findViewById(R.id.lvGridC);
		assertEquals(1, lista.getAdapter().getCount());
	}

	@Test
	public void validacionDeLaLectura() {
		Lectura l = abrir().get();
		// Against the previous 1000, 0 and 999 give negative consumption, and 1101 gives 101, over
		// the maximum of 100.
		assertEquals("Lectura Inválida", grabar(l, "0"));
		assertEquals("Lectura Inválida", grabar(l, "999"));
		assertEquals("Lectura Inválida", grabar(l, "1101"));
		assertEquals("Lectura Inválida", grabar(l, "abc"));
		assertEquals(0, Utils.maxCodigo("select count(*) from medicion where cod_client = 'C1' and final > 0"));
		// Clearing the earlier refusals means a null from grabar proves no dialog appeared for
		// 1100, which is exactly the maximum consumption of 100.
		ShadowAlertDialog.reset();
		assertNull(grabar(l, "1100"));
		assertEquals(1100, Utils.maxCurCodigo("select final from medicion where cod_client = 'C1'"), 0);
	}
}
