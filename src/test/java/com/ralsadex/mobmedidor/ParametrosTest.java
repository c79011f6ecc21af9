/*
 * Tests the parameters screen and the backup flow. It saves vendor and server settings, rejects an
 * empty port, and reads the settings back through Main.leerParametros. It then makes a backup,
 * changes the data, and restores the backup picked in ListaArchivos. A second test checks the
 * about screen's text and its update action.
 */
package com.ralsadex.mobmedidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralsadex.ntlib.ListaArchivos;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ParametrosTest {

	Main main;

	@Before
	public void preparar() {
		main = Datos.arrancar();
	}

	static void escribir(Parametros p, int id, String texto) {
		((TextView) p.findViewById(id)).setText(texto);
	}

	@Test
	public void grabarParametrosRespaldoYRestauracion() {
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_param));
		Parametros p = Datos.siguiente(main, Parametros.class).get();
		Spinner vendedor = (Spinner) p.findViewById(R.id.cboVendedor);
		// These are the two vendors seeded by Datos; index 1 is the one with code 2.
		assertEquals(2, vendedor.getCount());
		vendedor.setSelection(1);
		escribir(p, R.id.edServidorTCP, "10.1.1.1");
		// sin puerto no graba: avisa y sigue abierta para corregirlo
		escribir(p, R.id.edPuertoTCP, "");
		p.findViewById(R.id.btnSaveP).performClick();
		assertFalse(p.isFinishing());
		assertEquals("Puerto Inválido", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Main.cod_vended still holds 0, so the refused save changed nothing.
		assertEquals("0", Main.cod_vended);
		escribir(p, R.id.edPuertoTCP, "6000");
		escribir(p, R.id.edClaveParam, "secreta");
		p.findViewById(R.id.btnSaveP).performClick();
		assertTrue(p.isFinishing());

		// Main los lee de param en el próximo arranque, la clave a través de Tea
		Main.servidor = null;
		Main.clave_parametros = null;
		Main.leerParametros();
		assertEquals("2", Main.cod_vended);
		assertEquals("10.1.1.1", Main.servidor);
		assertEquals(6000, Main.puerto);
		assertEquals("secreta", Main.clave_parametros);

		// respaldo
		p = Robolectric.buildActivity(Parametros.class).setup().get();
		p.findViewById(R.id.btnBackupP).performClick();
		assertEquals("Se generó correctamente el backtup de la base de datos",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Only names shaped like exportDB's output with the ntmedidor prefix are counted, so other
		// files in external storage don't affect the check.
		File[] respaldos = Environment.getExternalStorageDirectory().listFiles((d, n) -> n.startsWith("ntmedidor_") && n.endsWith(".db"));
		assertEquals(1, respaldos.length);

		// se cambian los datos y se restaura el respaldo elegido en la lista
		Main.db.execSQL("delete from conexion");
		Main.db.execSQL("update param set servidor = 'otro'");
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_restore_db));
		// The list is built from the intent Main started for a result, as it is in the app.
		ShadowActivity.IntentForResult pedido = shadowOf(main).getNextStartedActivityForResult();
		ListaArchivos lista = Robolectric.buildActivity(ListaArchivos.class, pedido.intent).setup().get();
		ListView lv = (ListView) lista.findViewById(com.ralsadex.ntlib.R.id.LvList);
		assertEquals(1, lv.getAdapter().getCount());
		// Picking the only row finishes ListaArchivos with that backup's path.
		shadowOf(lv).performItemClick(0);
		assertTrue(lista.isFinishing());
		shadowOf(main).receiveResult(pedido.intent, shadowOf(lista).getResultCode(), shadowOf(lista).getResultIntent());

		// All five seeded connections are back. Main.servidor shows that the restored param row
		// was read again, not the later change.
		assertEquals(5, Utils.maxCodigo("select count(*) from conexion"));
		assertEquals("10.1.1.1", Main.servidor);
	}

	@Test
	public void acercaDe() {
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_acercade));
		AcercaDe a = Datos.siguiente(main, AcercaDe.class).get();
		String info = ((TextView) a.findViewById(R.id.txtAcercaDe)).getText().toString();
		// The about text holds the app version and the Android release of the running system.
		assertTrue(info, info.contains("Versión 1.0.7"));
		assertTrue(info, info.contains("Versión Android " + Build.VERSION.RELEASE));
		a.findViewById(R.id.btnActualizar).performClick();
		Intent ver = shadowOf(a).getNextStartedActivity();
		// Update opens a view intent for the download address.
		assertEquals(Intent.ACTION_VIEW, ver.getAction());
		assertEquals("https://downloads.example/download/MobileMedidor.apk", ver.getDataString());
	}
}
