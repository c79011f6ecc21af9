/*
 * Starts Main under Robolectric and seeds its database with a fixed set of zones, connections and
 * readings for the tests. The other helpers build the zone 01 client list, feed a GPS fix, and
 * open the activity that another one started. arrancar must run first, because it stores the Main
 * that posicion uses, and its inserts go through Main.db after setup.
 */
package com.ralsadex.mobmedidor;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * Datos de prueba: dos zonas (01 Norte, 02 Centro), conexiones con y sin ubicación y lecturas,
 * dos vendedores; consumo mínimo 10 y máximo 100.
 */
class Datos {

	static Main main;

	static Main arrancar() {
		main = Robolectric.buildActivity(Main.class).setup().get();
		// C1 and C3 have no final reading (0 and null), C2 has one, and C4 has estado 1. C3 sits
		// at 0,0, and C5 is in zone 02 with no medicion row.
		String[] sql = {
			"insert into gva23 values ('1', 'Vendedor Uno'), ('2', 'Vendedor Dos')",
			"insert into conexion (razon_soci, cod_client, domicilio, cod_zona, nombre_zon, ntcp_orden_medicion, ntcp_cod_medidor, cod_socio, observacio, ntcp_latitud, ntcp_longitud, ntcp_doble_lectura) values "
				+ "('Ana', 'C1', 'Calle 1', '01', 'Norte', 1, 'M30', '11', '', -34.61, -68.33, 0), "
				+ "('Beto', 'C2', 'Calle 2', '01', 'Norte', 2, 'M10', '12', '', -34.62, -68.34, 0), "
				+ "('Carla', 'C3', 'Calle 3', '01', 'Norte', 3, 'M20', '13', 'perro', 0, 0, 0), "
				+ "('Dario', 'C4', 'Calle 4', '01', 'Norte', 4, 'M40', '14', '', -34.60, -68.32, 0), "
				+ "('Eva', 'C5', 'Calle 5', '02', 'Centro', 1, 'M50', '15', '', -34.63, -68.35, 0)",
			"insert into medicion (cod_client, fecha_inicial, inicial, final, estado, latitud, longitud) values "
				+ "('C1', '2026-11-17 10:00:00', 1000, 0, 0, 0, 0), "
				+ "('C2', '2026-11-17 10:00:00', 200, 230, 0, -34.6201, -68.3401), "
				+ "('C3', '2026-11-17 10:00:00', 500, null, null, 0, 0), "
				+ "('C4', '2026-11-17 10:00:00', 50, 80, 1, -34.6001, -68.3201)"
		};
		for (String s : sql)
			Main.db.execSQL(s);
		// With these limits a reading is accepted when its consumption over the previous reading
		// is between 10 and 100, as LecturaTest checks.
		Main.consumo_minimo = 10;
		Main.consumo_maximo = 100;
		return main;
	}

	// la lista de conexiones de la zona 01
	static SeleClientes zonaNorte() {
		arrancar();
		Main.cod_zona = "01";
		Main.nombre_zon = "Norte";
		return Robolectric.buildActivity(SeleClientes.class).setup().get();
	}

	// el GPS del equipo entrega una posición
	static void posicion(double latitud, double longitud) {
		LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitud);
		fix.setLongitude(longitud);
		fix.setTime(System.currentTimeMillis());
		Shadows.shadowOf(lm).simulateLocation(fix);
		// Running the main looper delivers the posted location callback before the caller's next
		// step.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	// abre la actividad que la anterior pidió iniciar
	static <T extends android.app.Activity> ActivityController<T> siguiente(android.app.Activity desde, Class<T> clase) {
		Intent intent = Shadows.shadowOf(desde).getNextStartedActivity();
		// getNextStartedActivity takes the intent off the queue, so each started activity can be
		// opened only once.
		if (intent == null || !intent.getComponent().getClassName().equals(clase.getName()))
			throw new AssertionError("no se inició " + clase.getSimpleName() + ": " + intent);
		return Robolectric.buildActivity(clase, intent).setup();
	}
}
