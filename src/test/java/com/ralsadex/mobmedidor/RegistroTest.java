/*
 * Launches Main under Robolectric with a ServidorRegistro listening on port 5151 and device
 * facilities prepared by Dispositivo, then checks the registrations it receives: each launch must
 * be accepted, and a later launch in the same run must send the same public key as the first.
 */
package com.ralsadex.mobmedidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralsadex.stubs.Dispositivo;
import com.ralsadex.stubs.ServidorRegistro;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RegistroTest {

	ServidorRegistro servidor;

	@Before
	public void preparar() throws Exception {
		servidor = new ServidorRegistro(5151);
		Dispositivo.preparar(RuntimeEnvironment.getApplication());
	}

	@After
	public void cerrar() throws Exception {
		servidor.cerrar();
	}

	/**
	 * Builds and starts a new Main, then polls up to 300 times at 50 ms, about 15 s, until the
	 * server holds cuantos records. It returns the newest record, so cuantos is the total number
	 * of launches seen by this server so far.
	 */
	ServidorRegistro.Registro arrancar(int cuantos) throws InterruptedException {
		Robolectric.buildActivity(Main.class).setup();
		for (int i = 0; i < 300 && servidor.registros.size() < cuantos; i++)
			Thread.sleep(50);
		assertEquals(cuantos, servidor.registros.size());
		return servidor.registros.get(cuantos - 1);
	}

	@Test
	public void cadaArranqueRegistraLaInstalacion() throws Exception {
		ServidorRegistro.Registro r = arrancar(1);
		assertTrue(r.aceptado);
		assertEquals(Dispositivo.ID, r.dispositivo);
		assertEquals("1.0.7", r.version);
		assertEquals("MobMedidor", r.app);

		// el segundo arranque usa el mismo par de claves del almacén
		ServidorRegistro.Registro r2 = arrancar(2);
		assertTrue(r2.aceptado);
		assertEquals(r.clavePublica, r2.clavePublica);
	}
}
