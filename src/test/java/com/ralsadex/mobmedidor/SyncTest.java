/*
 * Drives the Sync screen against a ServidorEmpresa running in the same process and checks what
 * each button sends and fetches and the line it writes to the log. preparar sets both server ports
 * to 0, reads back the port in use through getPuerto, and points Main's static server, port and
 * seller code at it. Because these are statics, they are set again before every test. sincronizar
 * is the shared step: it clears the log, clicks a button, confirms when needed and waits for the
 * log to fill. Server results are read over the server's own database connection, and local ones
 * through Utils.maxCodigo queries.
 */
package com.ralsadex.mobmedidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.MatrixCursor;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralsadex.stubs.ServidorEmpresa;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.net.ServerSocket;
import java.sql.ResultSet;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	Properties conf;
	ServidorEmpresa servidor;
	Main main;

	@Before
	public void preparar() throws Exception {
		conf = ServidorEmpresa.configuracion();
		conf.setProperty("puerto_empresa", "0");
		conf.setProperty("puerto_sql", "0");
		servidor = new ServidorEmpresa(conf);
		main = Datos.arrancar();
		Main.servidor = "127.0.0.1";
		Main.puerto = servidor.getPuerto();
		Main.cod_vended = "1";
	}

	@After
	public void cerrar() throws Exception {
		servidor.cerrar();
	}

	/**
	 * Clicks position 2 of the main menu list and returns the Sync activity that Datos.siguiente
	 * obtains from Main. Every test that syncs relies on that entry opening Sync.
	 */
	Sync abrir() {
		shadowOf((ListView) main.findViewById(R.id.menu_list)).performItemClick(2);
		return Datos.siguiente(main, Sync.class).get();
	}

	// toca el botón, confirma si pregunta y espera el log del hilo
	static String sincronizar(Sync s, int boton) throws InterruptedException {
		TextView log = (TextView) s.findViewById(R.id.etLogSync);
		// Clearing the log first lets the loop below tell a new entry apart from the previous
		// run's text.
		log.setText("");
		s.findViewById(boton).performClick();
		// Only for the conexiones button are two dialogs answered with the positive button. The
		// other buttons are clicked without any confirmation step.
		if (boton == R.id.btnSyncCN) {
			PuntosTest.responder(DialogInterface.BUTTON_POSITIVE);
			PuntosTest.responder(DialogInterface.BUTTON_POSITIVE);
		}
		// Polls up to 400 times at 50 ms, about 20 s, and idles the main looper each time so that
		// work posted to the UI thread runs. The returned text is empty if nothing was logged
		// before the limit.
		for (int i = 0; i < 400 && log.getText().length() == 0; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return log.getText().toString();
	}

	/**
	 * Returns the first column of the first row as an int. It assumes the query yields at least
	 * one row, as a count(*) does.
	 */
	int contarEnServidor(String sql) throws Exception {
		ResultSet rs = servidor.base.createStatement().executeQuery(sql);
		rs.next();
		return rs.getInt(1);
	}

	@Test
	public void lecturasConexionesYPuntos() throws Exception {
		// Seeds one set of points with two detail rows and gives C2 an observation containing an
		// ampersand. Both are later checked on the server to have arrived unchanged.
		Main.db.execSQL("insert into puntos_enc values (1, 'U-1', 0, '17/12/2026', 'Poste', '')");
		Main.db.execSQL("insert into puntos_det (id_punto, renglon, uuid, latitud, longitud, metros) values (1, 1, 'U-1', -34.61, -68.33, 0), (1, 2, 'U-1', -34.62, -68.33, 1109)");
		Main.db.execSQL("update medicion set observacion = 'llave & candado' where cod_client = 'C2'");
		Sync s = abrir();
		// hay una lectura pendiente de envío
		assertFalse(s.findViewById(R.id.btnSyncCN).isEnabled());

		// Sending the readings copies C2's row to medicion_recibida and sets its local estado to
		// 1. Only after that does the conexiones button become enabled.
		assertEquals("Sincronización Correcta\n", sincronizar(s, R.id.btnSyncLE));
		assertEquals(1, contarEnServidor("select count(*) from medicion_recibida where cod_client = 'C2' and observacion = 'llave & candado'"));
		assertEquals(1, Utils.maxCodigo("select estado from medicion where cod_client = 'C2'"));
		assertTrue(s.findViewById(R.id.btnSyncCN).isEnabled());

		// Both detail rows of set U-1 arrive at the server, and its local header is marked with
		// estado 1.
		assertEquals("Sincronización de puntos Correcta\n", sincronizar(s, R.id.btnSyncPT));
		assertEquals(2, contarEnServidor("select count(*) from puntos_det_recibido where uuid = 'U-1'"));
		assertEquals(1, Utils.maxCodigo("select estado from puntos_enc where id_punto = 1"));
		// la segunda vez van solo los conjuntos sin enviar
		Main.db.execSQL("insert into puntos_enc values (2, 'U-2', 0, '17/12/2026', 'Cruce', '')");
		Main.db.execSQL("insert into puntos_det (id_punto, renglon, uuid, latitud, longitud, metros) values (2, 1, 'U-2', -34.63, -68.33, 0)");
		assertEquals("Sincronización de puntos Correcta\n", sincronizar(s, R.id.btnSyncPT));
		// U-1 still shows two details and one header after the second send, which shows that
		// estado 1 kept it out.
		assertEquals(2, contarEnServidor("select count(*) from puntos_det_recibido where uuid = 'U-1'"));
		assertEquals(1, contarEnServidor("select count(*) from puntos_enc_recibido where uuid = 'U-1'"));

		// Expects exactly three log lines in this order: vendedores, conexiones, mediciones, each
		// ending in a newline. The values checked afterwards are what the server holds for zones
		// 01 and 02.
		String log = sincronizar(s, R.id.btnSyncCN);
		assertEquals("Actualización Vendedores Correcta [ Reg = 2 - Proc = 2]\n"
				+ "Actualización Conexiones Correcta [ Reg = 5 - Proc = 5]\n"
				+ "Actualización Mediciones Correcta [ Reg = 3 - Proc = 3]\n", log);
		assertEquals(5, Utils.maxCodigo("select count(*) from conexion where cod_zona in ('01', '02')"));
		assertEquals(1200, Utils.maxCodigo("select inicial from medicion where cod_client = 'A001'"));
		assertEquals(100, Main.consumo_maximo, 0);
		assertTrue("el login en SQL Server va cifrado", servidor.sql.ultimoLoginCifrado);
	}

	@Test
	public void erroresDeConexion() throws Exception {
		// Setting every reading to estado 1 enables the conexiones button, which the first test
		// shows stays disabled while a reading is pending.
		Main.db.execSQL("update medicion set estado = 1");
		Sync s = abrir();
		String clave = conf.getProperty("clave_sql");
		// The new password is put into the same Properties the server was built from. The test
		// expects the next SQL login to fail for user ntcp and zone 01 to keep its four local
		// connections.
		conf.setProperty("clave_sql", "otra");
		String log = sincronizar(s, R.id.btnSyncCN);
		assertTrue(log, log.contains("Error Conexion SQL") && log.contains("Login failed for user 'ntcp'"));
		assertEquals(4, Utils.maxCodigo("select count(*) from conexion where cod_zona = '01'"));

		// si falta la vista de lecturas, las lecturas locales quedan como estaban
		conf.setProperty("clave_sql", clave);
		// Dropping the view makes only the mediciones step fail. The conexiones step still
		// succeeds, and the local medicion table keeps its four rows.
		servidor.base.createStatement().execute("drop table v_ntcp_ultima_medicion");
		log = sincronizar(s, R.id.btnSyncCN);
		assertTrue(log, log.contains("Actualización Conexiones Correcta") && log.contains("Actualización Mediciones - Error Conexion SQL"));
		assertEquals(4, Utils.maxCodigo("select count(*) from medicion"));

		// Binding port 0 and then closing the socket yields a port that was free a moment ago and
		// now has no listener, so the connection is refused.
		try (ServerSocket libre = new ServerSocket(0)) {
			Main.puerto = libre.getLocalPort();
		}
		assertTrue(sincronizar(s, R.id.btnSyncPT).startsWith("Error al abrir conexión con servidor"));
	}

	@Test
	public void primeraSincronizacionSinVendedor() throws Exception {
		// como recién instalada: sin vendedores, conexiones ni lecturas
		for (String tabla : new String[] {"gva23", "conexion", "medicion"})
			Main.db.execSQL("delete from " + tabla);
		// After all sellers are deleted, saving the parameters leaves Main.cod_vended at "0". Even
		// so, the first conexiones sync must fetch both sellers while connections and readings
		// come back empty. The seller spinner then lists the two.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_param));
		Parametros p = Datos.siguiente(main, Parametros.class).get();
		// Here the address and port are entered on the parameters screen instead of being set on
		// Main as preparar does.
		ParametrosTest.escribir(p, R.id.edServidorTCP, "127.0.0.1");
		ParametrosTest.escribir(p, R.id.edPuertoTCP, String.valueOf(servidor.getPuerto()));
		p.findViewById(R.id.btnSaveP).performClick();
		assertEquals("0", Main.cod_vended);

		assertEquals("Actualización Vendedores Correcta [ Reg = 2 - Proc = 2]\n"
				+ "Actualización Conexiones Correcta [ Reg = 0 - Proc = 0]\n"
				+ "Actualización Mediciones Correcta [ Reg = 0 - Proc = 0]\n", sincronizar(abrir(), R.id.btnSyncCN));
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_param));
		p = Datos.siguiente(main, Parametros.class).get();
		assertEquals(2, ((Spinner) p.findViewById(R.id.cboVendedor)).getCount());
	}

	@Test
	public void consultaSqlComoCursor() {
		// As asserted here, Utils.cursorSQL returns the server query as a MatrixCursor. Columns
		// keep their SQL names, numbers read back as doubles and SQL NULL reads as null, while a
		// failing query gives null instead of throwing.
		MatrixCursor c = Utils.cursorSQL("select cod_client, inicial, fecha from v_ntcp_ultima_medicion where cod_zona = '01' order by cod_client");
		assertEquals(2, c.getCount());
		assertEquals("cod_client", c.getColumnName(0));
		c.moveToPosition(1);
		assertEquals("A002", c.getString(0));
		assertEquals(845, c.getDouble(1), 0);
		assertEquals(null, c.getString(2));
		assertEquals(null, Utils.cursorSQL("select * from tabla_inexistente"));
	}
}
