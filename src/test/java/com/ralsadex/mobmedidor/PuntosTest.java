/*
 * Tests point sets: the list of sets, the screen that collects points on a map, the map of a
 * stored set, and the GPS row adapter. preparar seeds sets 5 and 3, with set 5 holding two rows
 * 0.001 degrees of latitude apart. It also turns off both location providers so screens start
 * without a fix, and tests that need one turn a provider on first. Dialogs are answered through
 * responder, which clears the shadow's latest dialog so each call sees only a new one.
 */
package com.ralsadex.mobmedidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PuntosTest {

	Main main;
	LocationManager lm;

	@Before
	public void preparar() {
		main = Datos.arrancar();
		// Set 5 has 1 in its third column and set 3 has 0; set 5 is the one the map later shows as
		// exported.
		Main.db.execSQL("insert into puntos_enc values (5, 'UUID-5', 1, '01/03/2026', 'Alfa', ''), (3, 'UUID-3', 0, '01/02/2026', 'Zeta', '')");
		Main.db.execSQL("insert into puntos_det (id_punto, renglon, uuid, latitud, longitud) values "
				+ "(5, 1, 'UUID-5', -34.610, -68.330), (5, 2, 'UUID-5', -34.611, -68.330)");
		lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
	}

	SelePuntos abrirLista() {
		shadowOf((ListView) main.findViewById(R.id.menu_list)).performItemClick(1);
		return Datos.siguiente(main, SelePuntos.class).get();
	}

	static ListView lista(SelePuntos s) {
		return (ListView) s.findViewById(R.id.lvGridPT);
	}

	static String metros(Puntos p) {
		return ((TextView) p.findViewById(R.id.etMetrosPT)).getText().toString();
	}

	/**
	 * Fails if no dialog was shown. Running the main looper after the click lets the button's
	 * handlers finish before the caller checks.
	 */
	static void responder(int boton) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no preguntó", d);
		ShadowAlertDialog.reset();
		d.getButton(boton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void agregarEditarYBorrarUnConjunto() {
		SelePuntos sel = abrirLista();
		// The default list shows only one of the two seeded sets.
		assertEquals(1, lista(sel).getAdapter().getCount());

		sel.findViewById(R.id.btnAgregarPT).performClick();
		ShadowActivity.IntentForResult pedido = shadowOf(sel).getNextStartedActivityForResult();
		Puntos p = Robolectric.buildActivity(Puntos.class, pedido.intent).setup().get();
		assertEquals("Sin GPS", ((TextView) p.findViewById(R.id.etGpsEstadoPT)).getText().toString());
		GoogleMap m = MapasTest.mapa(p, R.id.map_pt);

		// sin proveedor, Agregar pone un punto al azar dentro del recuadro
		p.findViewById(R.id.btnAddPT).performClick();
		assertEquals(1, m.marcadores.size());
		LatLng azar = m.marcadores.get(0).getPosition();
		assertTrue(azar.latitude >= -34.630380 && azar.latitude < -34.595343);
		assertTrue(azar.longitude >= -68.340760 && azar.longitude < -68.323568);

		// un toque largo agrega, arrastrar mueve, tocar la ventana quita
		m.onMapLongClick.onMapLongClick(new LatLng(-34.600, -68.330));
		m.onMapLongClick.onMapLongClick(new LatLng(-34.601, -68.330));
		Marker primero = m.marcadores.get(0);
		// The first, random marker moves to -34.602, so the markers now run -34.602, -34.600,
		// -34.601.
		primero.setPosition(new LatLng(-34.602, -68.330));
		m.onMarkerDrag.onMarkerDragEnd(primero);
		// Titles are running distances. 0.002 degrees of latitude from the first marker to the
		// second is about 222 m, and the third adds about 111 m, for 333.
		assertEquals("M = 222", m.marcadores.get(1).getTitle());
		assertEquals("Metros: 333", metros(p));
		assertEquals(1, m.lineas.size());
		// Removing the third marker drops the total back to 222.
		m.onInfoWindowClick.onInfoWindowClick(m.marcadores.get(2));
		assertEquals(2, m.marcadores.size());
		assertEquals("Metros: 222", metros(p));

		((TextView) p.findViewById(R.id.edTituloPT)).setText("Recorrido");
		p.findViewById(R.id.btnSavePT).performClick();
		assertTrue(p.isFinishing());
		// The new set takes id 6, after the seeded 5, and both remaining points are stored as
		// rows.
		assertEquals(2, Utils.maxCodigo("select count(*) from puntos_det where id_punto = 6"));
		// Copying the uuid into observacion lets the check after editing confirm that the uuid did
		// not change.
		Main.db.execSQL("update puntos_enc set observacion = uuid where id_punto = 6");

		// The list reloads on the result and now shows the new set as well.
		shadowOf(sel).receiveResult(pedido.intent, Activity.RESULT_OK, null);
		assertEquals(2, lista(sel).getAdapter().getCount());

		// Editar reabre el conjunto con sus filas y conserva el uuid
		shadowOf(lista(sel)).performItemClick(0);
		assertEquals("Recorrido", ZonasClientesTest.celda(lista(sel).getAdapter(), 0, "titulo"));
		sel.findViewById(R.id.btnEditarPT).performClick();
		p = Datos.siguiente(sel, Puntos.class).get();
		assertEquals("Recorrido", ((TextView) p.findViewById(R.id.edTituloPT)).getText().toString());
		assertEquals("Metros: 222", metros(p));
		p.findViewById(R.id.btnSavePT).performClick();
		assertEquals(1, Utils.maxCodigo("select count(*) from puntos_enc where id_punto = 6 and uuid = observacion"));

		// Borrar pregunta y quita encabezado y filas
		shadowOf(lista(sel)).performItemClick(0);
		sel.findViewById(R.id.btnBorrarPT).performClick();
		// Here the negative button is the one that confirms the delete.
		responder(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(0, Utils.maxCodigo("select count(*) from puntos_det where id_punto = 6"));
		assertEquals(0, Utils.maxCodigo("select count(*) from puntos_enc where id_punto = 6"));
		assertEquals(1, lista(sel).getAdapter().getCount());
	}

	@Test
	public void conPosicionCancelarYVolverPreguntan() {
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Main.id_punto = 0;
		ActivityController<Puntos> pantalla = Robolectric.buildActivity(Puntos.class).setup();
		Puntos p = pantalla.get();
		Datos.posicion(-34.5, -68.1);
		p.findViewById(R.id.btnAddPT).performClick();
		GoogleMap m = MapasTest.mapa(p, R.id.map_pt);
		// With GPS on, Add uses the latest fix instead of a random point.
		assertEquals(-34.5, m.marcadores.get(0).getPosition().latitude, 1e-9);

		p.findViewById(R.id.btnCancelPT).performClick();
		// Confirming Cancel clears the markers but keeps the screen open.
		responder(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, m.marcadores.size());
		assertFalse(p.isFinishing());

		p.findViewById(R.id.btnAddPT).performClick();
		p.onBackPressed();
		// Pressing back with points on the map asks first instead of closing.
		assertFalse(p.isFinishing());
		responder(DialogInterface.BUTTON_POSITIVE);
		assertTrue(p.isFinishing());
		// cerrada, ya no pide posiciones
		pantalla.destroy();
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void sinGpsNiWifiTomaLaPosicionDeLaRed() {
		// GPS stays off from preparar, and with Wi-Fi off too, only the network provider can
		// supply the fix.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		((WifiManager) main.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		Main.id_punto = 0;
		Puntos p = Robolectric.buildActivity(Puntos.class).setup().get();
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(-34.6);
		fix.setLongitude(-68.3);
		fix.setTime(System.currentTimeMillis());
		// Datos.posicion sends only GPS fixes, so the network fix is built and delivered here.
		shadowOf(lm).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		p.findViewById(R.id.btnAddPT).performClick();
		assertEquals(-34.6, MapasTest.mapa(p, R.id.map_pt).marcadores.get(0).getPosition().latitude, 1e-9);
	}

	@Test
	public void listaOrdenaPorFechaYMapaDelConjunto() {
		SelePuntos sel = abrirLista();
		((Spinner) sel.findViewById(R.id.cboTipo)).setSelection(2);
		// Idling runs the spinner's selection handler; selection 2 then lists both sets, with Alfa
		// first.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Alfa", ZonasClientesTest.celda(lista(sel).getAdapter(), 0, "titulo"));

		ContextMenuBuilder menu = new ContextMenuBuilder(sel);
		// Builds the context menu by hand for row 0 of the list.
		sel.onCreateContextMenu(menu, lista(sel), new AdapterView.AdapterContextMenuInfo(null, 0, 0));
		assertEquals(3, menu.size());
		assertEquals("Fecha", menu.getItem(1).getTitle().toString());
		// Sorting by Fecha puts set 3 first, since its date is earlier than set 5's.
		sel.onContextItemSelected(menu.getItem(1));
		assertEquals("Zeta", ZonasClientesTest.celda(lista(sel).getAdapter(), 0, "titulo"));

		// mapa del conjunto 5, ya exportado
		shadowOf(lista(sel)).performItemClick(1);
		sel.findViewById(R.id.btnMapaPT).performClick();
		GMapsV2PT gp = Datos.siguiente(sel, GMapsV2PT.class).get();
		GoogleMap m = MapasTest.mapa(gp, R.id.map);
		// Titles are running distances from the first row; the second row is 0.001 degrees of
		// latitude further on, about 111 m.
		assertEquals("M = 0", m.marcadores.get(0).getTitle());
		assertEquals("M = 111", m.marcadores.get(1).getTitle());
		// The second point of the exported set uses the red pin.
		assertEquals(R.drawable.pin_red, m.marcadores.get(1).icono);
		assertEquals(2, m.lineas.get(0).puntos.size());

		Menu opciones = new ContextMenuBuilder(gp);
		gp.onCreateOptionsMenu(opciones);
		// The set map's options menu offers map types but not visibility filters such as
		// menu_verTodas.
		assertNull(opciones.findItem(R.id.menu_verTodas));
		assertNotNull(opciones.findItem(R.id.menu_setHybrid));

		m.onInfoWindowClick.onInfoWindowClick(m.marcadores.get(1));
		// Clicking a marker returns its row number in the "renglon" extra, 2 for the second point.
		assertEquals("2", shadowOf(gp).getResultIntent().getStringExtra("renglon"));
	}

	@Test
	public void adaptadorGpsMuestraLasFilas() {
		Puntos.TempData fila = new Puntos.TempData();
		fila.latitude = -34.6;
		fila.longitude = -68.33;
		fila.metros = 120;
		fila.observacion = "poste";
		ArrayList<Puntos.TempData> filas = new ArrayList<Puntos.TempData>();
		NTCustomAdapterGps a = new NTCustomAdapterGps(main, filas);
		a.setSelectedPosition(0);
		// With an empty list, selecting position 0 is not kept and -1 is reported.
		assertEquals(-1, a.getSelectedPosition());
		filas.add(fila);
		View v = a.getView(0, null, null);
		// The row number is the position plus one, zero-padded to three digits.
		assertEquals("001", ((TextView) v.findViewById(R.id.pt_renglon)).getText().toString());
		assertEquals("poste", ((TextView) v.findViewById(R.id.pt_observacion)).getText().toString());
		// Coordinates show six decimals, and meters show one decimal followed by mts.
		assertEquals("-34.600000, -68.330000", ((TextView) v.findViewById(R.id.pt_gps)).getText().toString());
		assertEquals("120.0mts", ((TextView) v.findViewById(R.id.pt_mts)).getText().toString());
	}
}
