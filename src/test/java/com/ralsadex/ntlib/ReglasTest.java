/*
 * Checks helpers of the shared library: TEA block encryption and decryption, parsing text into
 * numbers, formatting, distance in metres between two coordinates, the text template with a
 * repeated detail section, and closing a TCP connection that never opened.
 */
package com.ralsadex.ntlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class ReglasTest {

	@Test
	public void teaCifraEnBloquesCompletosYVuelve() {
		// vector conocido de TEA: clave y bloque en cero
		byte[] cero = new Tea(new byte[16]).encrypt(new byte[8]);
		assertEquals("41ea3a0a94baa940", String.format("%016x", new BigInteger(1, cero)));

		// Input is padded with zero bytes up to whole 8-byte blocks: the 5 bytes of "clave" give 8
		// and 9 bytes give 16. Decrypting returns the padding zeros, which String.trim removes
		// because they are below the space character.
		Tea tea = new Tea("1234567890123456".getBytes());
		byte[] c = tea.encrypt("clave".getBytes());
		assertEquals(8, c.length);
		assertEquals(16, tea.encrypt("123456789".getBytes()).length);
		assertArrayEquals("clave\0\0\0".getBytes(), tea.decrypt(c));
		assertEquals("clave", new String(tea.decrypt(c)).trim());
	}

	@Test
	public void numerosDeTextoYDistancia() {
		// Empty, malformed and null text give 0 rather than an exception, and a leading space is
		// accepted.
		assertEquals(0, Utiles.getNum(""), 0);
		assertEquals(0, Utiles.getNum("12a"), 0);
		assertEquals(0, Utiles.getInt(null));
		assertEquals(12.5, Utiles.getNum(" 12.5"), 0);
		assertEquals(1250, Utiles.getInt("1250"));
		assertEquals("1210", Utiles.FormatFloat(1210.0, "0"));

		// 0.001 degrees of latitude at a fixed longitude comes to about 111 m, and identical
		// points give 0.
		assertEquals(111, Utiles.getDistanceMeters(-34.600, -68.330, -34.601, -68.330));
		assertEquals(0, Utiles.getDistanceMeters(-34.6, -68.33, -34.6, -68.33));
	}

	@Test
	public void plantillaConCamposYDetalle() {
		// Fields are written @NAME or @NAME:width.decimals. The lines between @DETALLE:1 and
		// @FINDETALLE repeat once for each row passed to addValue(1, row, ...), so two rows here
		// give two lines, four lines in all. Numbers get a grouping comma, so 1234.5 with :10.2
		// prints as 1,234.50.
		Typs t = new Typs();
		// un campo cuyo nombre empieza como otro no tapa al corto que le sigue
		t.addLine("Cliente: @NOMBREFANTASIA @NOMBRE:10");
		t.addLine("@DETALLE:1");
		t.addLine("@ART @CANT:8.2");
		t.addLine("@FINDETALLE");
		t.addLine("Total: @TOTAL:10.2");
		t.addValue("NOMBRE", "Ana");
		t.addValue("NOMBREFANTASIA", "Kiosco");
		t.addValue("TOTAL", 1234.5);
		t.addValue(1, 0, "ART", "Caño");
		t.addValue(1, 0, "CANT", 3.0);
		t.addValue(1, 1, "ART", "Codo");
		t.addValue(1, 1, "CANT", 12.25);
		String[] lineas = t.printTyp().split("\n");
		assertEquals(4, lineas.length);
		assertEquals("Cliente: Kiosco Ana", lineas[0].trim().replaceAll(" +", " "));
		assertEquals("Caño     3.00", lineas[1].trim());
		assertEquals("Codo    12.25", lineas[2].trim());
		assertEquals("Total:   1,234.50", lineas[3].trim());
	}

	@Test
	public void conexionQueNoAbrioSeCierraSinError() throws Exception {
		int libre;
		try (ServerSocket s = new ServerSocket(0)) {
			libre = s.getLocalPort();
		}
		// With no listener on the port, the constructor leaves IsOpen false without throwing, and
		// close must not fail afterwards.
		TCPConn tcp = new TCPConn("127.0.0.1", libre);
		assertFalse(tcp.IsOpen);
		tcp.close();
	}
}
