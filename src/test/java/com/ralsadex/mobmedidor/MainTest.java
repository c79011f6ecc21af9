/*
 * Starts Main under Robolectric and checks what the first start leaves behind: the database
 * tables, the three-entry menu, the version label and the default server value.
 */
package com.ralsadex.mobmedidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Test
	public void arrancaConTablasYMenu() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();

		List<String> tablas = new ArrayList<String>();
		// sqlite_master lists the schema, so this sees every table in the database.
		Cursor c = Main.db.rawQuery("select name from sqlite_master where type = 'table' order by name", null);
		while (c.moveToNext())
			tablas.add(c.getString(0));
		c.close();
		// containsAll allows other tables as well; the list itself is the message shown on
		// failure.
		assertTrue(tablas.toString(), tablas.containsAll(List.of("conexion", "gva23", "medicion", "param", "puntos_det", "puntos_enc")));

		ListView menu = (ListView) main.findViewById(R.id.menu_list);
		assertEquals(3, menu.getAdapter().getCount());
		assertEquals("Sincronizar", menu.getAdapter().getItem(2));
		assertEquals("Versión 1.0.7", ((TextView) main.findViewById(R.id.et_version)).getText().toString());
		assertEquals("127.0.0.1", Main.servidor);
	}
}
