/*
 * Checks the zone and customer pick lists: row counts, search, sorting from the context menu,
 * status icons, and moving from a chosen zone to its customers. Every test starts from
 * Datos.arrancar. Rows are read through celda as Cursor cells by column name, and the expected
 * names and codes are the rows present after that start.
 */
package com.ralsadex.mobmedidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ZonasClientesTest {

	Main main;

	@Before
	public void preparar() {
		main = Datos.arrancar();
	}

	/**
	 * Treats the adapter's item as a Cursor already positioned on the requested row, so it works
	 * only with cursor-backed adapters.
	 */
	static String celda(ListAdapter a, int fila, String columna) {
		Cursor c = (Cursor) a.getItem(fila);
		return c.getString(c.getColumnIndex(columna));
	}

	@Test
	public void zonasBuscarOrdenarYSeleccionar() {
		shadowOf((ListView) main.findViewById(R.id.menu_list)).performItemClick(0);
		SeleZonas zonas = Datos.siguiente(main, SeleZonas.class).get();
		ListView lista = (ListView) zonas.findViewById(R.id.lvGridZona);
		assertEquals(2, lista.getAdapter().getCount());
		assertEquals("Centro", celda(lista.getAdapter(), 0, "nombre_zon"));

		// el menú contextual ordena por código
		zonas.onContextItemSelected(new RoboMenuItem(1));
		assertEquals("Norte", celda(lista.getAdapter(), 0, "nombre_zon"));
		// Item 1 leaves Main.col_zona at 1, a static that outlives this activity. The list is
		// switched back with item 0 before the test goes on.
		assertEquals(1, Main.col_zona);
		zonas.onContextItemSelected(new RoboMenuItem(0));

		// Seleccionar sin fila elegida no hace nada
		zonas.findViewById(R.id.btnSelZona).performClick();
		assertNull(shadowOf(zonas).getNextStartedActivity());

		((TextView) zonas.findViewById(R.id.edBuscarZona)).setText("nor");
		zonas.findViewById(R.id.btnBuscarZona).performClick();
		assertEquals(1, lista.getAdapter().getCount());

		shadowOf(lista).performItemClick(0);
		zonas.findViewById(R.id.btnSelZona).performClick();
		SeleClientes clientes = Datos.siguiente(zonas, SeleClientes.class).get();
		assertEquals("Norte", ((TextView) clientes.findViewById(R.id.pnTitulo)).getText().toString());
	}

	@Test
	public void clientesEstadoBusquedaOrdenEIconos() {
		// SeleClientes reads the zone from Main's statics, so they are set before the activity is
		// built directly, without passing through the zone screen.
		Main.cod_zona = "01";
		Main.nombre_zon = "Norte";
		SeleClientes clientes = org.robolectric.Robolectric.buildActivity(SeleClientes.class).setup().get();
		ListView lista = (ListView) clientes.findViewById(R.id.lvGridC);
		Spinner tipo = (Spinner) clientes.findViewById(R.id.cboTipo);

		// Sin Lectura: C1 (lectura 0) y C3 (sin lectura)
		assertEquals(2, lista.getAdapter().getCount());
		// After each setSelection the main looper is idled so the spinner's selection callback
		// runs and refilters the list.
		tipo.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, lista.getAdapter().getCount());
		assertEquals("C2", celda(lista.getAdapter(), 0, "cod_client"));
		tipo.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("C4", celda(lista.getAdapter(), 0, "cod_client"));
		tipo.setSelection(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, lista.getAdapter().getCount());

		// iconos de estado: sin lectura, leída, exportada
		int[] iconos = { R.drawable.estado_1, R.drawable.estado_2, R.drawable.estado_1, R.drawable.estado_3 };
		for (int i = 0; i < 4; i++) {
			// getView is called with no recycled view, so each row is inflated fresh and its icon
			// is identified by the resource it was created from.
			ImageView img = (ImageView) lista.getAdapter().getView(i, null, lista).findViewById(R.id.it_estado);
			assertEquals(iconos[i], shadowOf(img.getDrawable()).getCreatedFromResId());
		}

		// ordenar por medidor
		clientes.onContextItemSelected(new RoboMenuItem(3));
		assertEquals("C2", celda(lista.getAdapter(), 0, "cod_client"));
		assertEquals("C4", celda(lista.getAdapter(), 3, "cod_client"));

		((TextView) clientes.findViewById(R.id.edBuscarC)).setText("m2");
		clientes.findViewById(R.id.btnBuscarC).performClick();
		assertEquals(1, lista.getAdapter().getCount());
		assertEquals("C3", celda(lista.getAdapter(), 0, "cod_client"));
	}
}
