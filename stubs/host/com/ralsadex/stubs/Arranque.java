/*
 * Start of the app under Robolectric, its host: prepares the device (Dispositivo), starts the
 * registration stand-in when port 5151 is free, launches Main as the launcher would and prints what
 * its main screen shows. Not a test: the README's start command runs it by name.
 */
package com.ralsadex.stubs;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsadex.mobmedidor.Main;
import com.ralsadex.mobmedidor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class Arranque {

	@Test
	public void iniciar() throws Exception {
		ServidorRegistro registro = null;
		try {
			registro = new ServidorRegistro(5151);
		} catch (IOException e) {
			System.out.println("(el servidor de registro ya está en marcha en el puerto 5151)");
		}
		Dispositivo.preparar(RuntimeEnvironment.getApplication());

		Main main = Robolectric.buildActivity(Main.class).setup().get();
		System.out.println("== " + main.getString(R.string.app_name) + " ==");
		ListAdapter menu = ((ListView) main.findViewById(R.id.menu_list)).getAdapter();
		for (int i = 0; i < menu.getCount(); i++)
			System.out.println("  [" + i + "] " + menu.getItem(i));
		System.out.println(((TextView) main.findViewById(R.id.et_version)).getText());

		if (registro != null) {
			for (int i = 0; i < 200 && registro.registros.isEmpty(); i++)
				Thread.sleep(50);
			for (ServidorRegistro.Registro r : registro.registros)
				System.out.println((r.aceptado ? "Registrado: " : "Rechazado: ") + r.app + " " + r.version + ", equipo " + r.dispositivo);
			registro.cerrar();
		}
	}
}
