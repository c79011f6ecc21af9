/*
 * Tests the map screens reached from the zone 01 list, and the QR search. Each map test builds its
 * activity from the intent the list started, then reads markers and icons through mapa and iconos.
 * Where a result is expected, it feeds that result back to the list with receiveResult and reads
 * the single remaining row with medidorBuscado.
 */
package com.ralsadex.mobmedidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapasTest {

	SeleClientes clientes;

	@Before
	public void preparar() {
		clientes = Datos.zonaNorte();
	}

	static GoogleMap mapa(Activity a, int id) {
		// Finds the MapFragment by its layout id in the activity's fragment manager and returns
		// its map.
		return ((MapFragment) a.getFragmentManager().findFragmentById(id)).getMap();
	}

	static List<Integer> iconos(GoogleMap m) {
		List<Integer> r = new ArrayList<Integer>();
		// Collects icons in marker order, so tests check both which markers exist and their order.
		for (Marker k : m.marcadores)
			r.add(k.icono);
		return r;
	}

	static String medidorBuscado(SeleClientes c) {
		ListView lista = (ListView) c.findViewById(R.id.lvGridC);
		// Fails unless the search left exactly one row.
		assertEquals(1, lista.getAdapter().getCount());
		return ZonasClientesTest.celda(lista.getAdapter(), 0, "ntcp_cod_medidor");
	}

	@Test
	public void mapaDeLaZonaFiltraYDevuelveMedidor() {
		clientes.findViewById(R.id.btnMapa).performClick();
		ShadowActivity.IntentForResult pedido = shadowOf(clientes).getNextStartedActivityForResult();
		// Built from the intent SeleClientes started, so the map gets the same extras it gets in
		// the app.
		GMapsV2 gm = Robolectric.buildActivity(GMapsV2.class, pedido.intent).setup().get();
		GoogleMap m = mapa(gm, R.id.map);
		// C1 sin lectura, C2 leída, C4 exportada; C3 no tiene ubicación
		assertEquals(List.of(R.drawable.pin_blue, R.drawable.pin_green, R.drawable.pin_red), iconos(m));

		gm.onOptionsItemSelected(new RoboMenuItem(R.id.menu_verSinLectura));
		assertEquals(List.of(R.drawable.pin_blue), iconos(m));
		gm.onOptionsItemSelected(new RoboMenuItem(R.id.menu_verConLectura));
		assertEquals(2, m.marcadores.size());
		gm.onOptionsItemSelected(new RoboMenuItem(R.id.menu_verConLecturaSin));
		assertEquals(List.of(R.drawable.pin_green), iconos(m));
		gm.onOptionsItemSelected(new RoboMenuItem(R.id.menu_verConLecturaExp));
		assertEquals(List.of(R.drawable.pin_red), iconos(m));
		gm.onOptionsItemSelected(new RoboMenuItem(R.id.menu_setSatellite));
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, m.mapType);

		// After the exported filter, the only marker left is C4, so its meter M40 comes back and
		// the list searches for it.
		m.onInfoWindowClick.onInfoWindowClick(m.marcadores.get(0));
		assertTrue(gm.isFinishing());
		// Passes GMapsV2's result code and intent to the list, as the system would.
		shadowOf(clientes).receiveResult(pedido.intent, shadowOf(gm).getResultCode(), shadowOf(gm).getResultIntent());
		assertEquals("M40", medidorBuscado(clientes));
	}

	@Test
	public void codigoQrBuscaLaPrimeraLinea() {
		// la app de escaneo del equipo
		Intent scan = new Intent("com.google.zxing.client.android.SCAN");
		scan.addCategory(Intent.CATEGORY_DEFAULT);
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "com.google.zxing.client.android";
		ri.activityInfo.name = "CaptureActivity";
		// Registering an activity for the SCAN intent lets the package manager resolve it, as it
		// would with the scanner app installed.
		shadowOf(clientes.getPackageManager()).addResolveInfoForIntent(scan, ri);

		clientes.findViewById(R.id.btnCode).performClick();
		ShadowActivity.IntentForResult pedido = shadowOf(clientes).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", pedido.intent.getAction());

		Intent respuesta = new Intent();
		respuesta.putExtra("SCAN_RESULT", "M20\nCalle 3");
		respuesta.putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
		shadowOf(clientes).receiveResult(pedido.intent, Activity.RESULT_OK, respuesta);
		// The scan text has two lines; only the first, M20, is searched, and it matches C3.
		assertEquals("M20", medidorBuscado(clientes));
	}

	@Test
	public void mapaDeLasLecturasTomadas() {
		Intent intent = new Intent(clientes, GMapsV2Log.class);
		GMapsV2Log gl = Robolectric.buildActivity(GMapsV2Log.class, intent).setup().get();
		GoogleMap m = mapa(gl, R.id.map_log);
		// Only C2 and C4 have a reading with coordinates, while C1 and C3 are stored at 0,0. So
		// two pins are drawn, with C2 first.
		assertEquals(List.of(R.drawable.pushpin_2, R.drawable.pushpin_2), iconos(m));
		assertEquals(-34.6201, m.marcadores.get(0).getPosition().latitude, 1e-9);
	}
}
