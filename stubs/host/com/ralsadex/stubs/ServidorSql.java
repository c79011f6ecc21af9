/*
 * Stand-in for the company's SQL Server (a host program): a TDS 7.1 server that jTDS 1.3.1 logs
 * into on loopback. A client whose pre-login requires encryption (jTDS with ssl=require) gets TLS
 * 1.2 with the certificate of stubs/host/registro.p12: the handshake inside TDS pre-login packets,
 * then plain TLS records; any other client none. The login is checked against the
 * configured user and password (a wrong one is refused with error 18456 as SQL Server does), the
 * driver's own session statements are answered, and every other batch runs on the H2 database of
 * the company server stand-in. Result columns go out as NVARCHAR with lower-case names.
 */
package com.ralsadex.stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class ServidorSql implements Runnable {

	private static final byte[] COLACION = { 0x09, 0x04, (byte) 0xD0, 0x00, 0x34 };

	private final ServerSocket servidor;
	private final Connection base;
	private final String usuario, clave;
	private final SSLContext tls;

	/** Si el último login aceptado llegó cifrado. */
	public volatile boolean ultimoLoginCifrado;

	public ServidorSql(int puerto, Connection base, String usuario, String clave) throws Exception {
		this.servidor = new ServerSocket(puerto, 50, InetAddress.getLoopbackAddress());
		this.tls = ServidorRegistro.tls();
		this.base = base;
		this.usuario = usuario;
		this.clave = clave;
		Thread t = new Thread(this, "servidor-sql");
		t.setDaemon(true);
		t.start();
	}

	public int getPuerto() {
		return servidor.getLocalPort();
	}

	public void cerrar() throws IOException {
		servidor.close();
	}

	public void run() {
		while (!servidor.isClosed()) {
			try {
				final Socket s = servidor.accept();
				new Thread(() -> atender(s), "sesion-sql").start();
			} catch (IOException e) {
				// cerrado
			}
		}
	}

	private void atender(Socket s) {
		try (Socket socket = s) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			boolean cifrado = false;
			while (true) {
				int[] tipo = new int[1];
				byte[] pedido = leerPedido(in, tipo);
				if (pedido == null)
					return;
				Respuesta r = new Respuesta();
				switch (tipo[0]) {
				case 0x12: // pre-login: versión y cifrado, 1 (obligatorio) si el cliente lo exige, si no 2 (sin cifrado)
					cifrado = cifradoExigido(pedido);
					r.b(0).b(0).b(11).b(0).b(6).b(1).b(0).b(17).b(0).b(1).b(0xFF).b(8).b(0).b(0).b(0).b(0).b(0).b(cifrado ? 1 : 2);
					r.enviar(out);
					if (cifrado) {
						SSLSocket s2 = (SSLSocket) tls.getSocketFactory().createSocket(new SocketTds(socket), "127.0.0.1", socket.getPort(), false);
						s2.setUseClientMode(false);
						s2.setEnabledProtocols(new String[] { "TLSv1.2" });
						s2.startHandshake();
						in = new DataInputStream(s2.getInputStream());
						out = s2.getOutputStream();
					}
					continue;
				case 0x10:
					if (!login(pedido, r))
						{ r.enviar(out); return; }
					ultimoLoginCifrado = cifrado;
					break;
				case 0x01:
					lote(new String(pedido, StandardCharsets.UTF_16LE).trim(), r);
					break;
				default: // atención y otros: solo DONE
					r.done(0, 0);
				}
				r.enviar(out);
			}
		} catch (IOException e) {
			// el cliente cerró
		}
	}

	// opción 1 (ENCRYPTION) del pre-login: 1 si el cliente exige cifrado
	private static boolean cifradoExigido(byte[] p) {
		for (int i = 0; i + 4 < p.length && (p[i] & 0xFF) != 0xFF; i += 5)
			if (p[i] == 1)
				return p[((p[i + 1] & 0xFF) << 8) | (p[i + 2] & 0xFF)] == 1;
		return false;
	}

	// un mensaje del cliente: paquetes de 8 bytes de cabecera hasta el de fin (estado 1)
	private static byte[] leerPedido(DataInputStream in, int[] tipo) throws IOException {
		ByteArrayOutputStream datos = new ByteArrayOutputStream();
		int estado;
		do {
			int t = in.read();
			if (t < 0)
				return null;
			tipo[0] = t;
			estado = in.readUnsignedByte();
			int largo = in.readUnsignedShort();
			in.skipNBytes(4);
			byte[] b = new byte[largo - 8];
			in.readFully(b);
			datos.write(b);
		} while ((estado & 1) == 0);
		return datos.toByteArray();
	}

	private boolean login(byte[] p, Respuesta r) {
		String u = texto(p, 40, false), c = texto(p, 44, true);
		if (!usuario.equals(u) || !clave.equals(c)) {
			r.error(18456, 1, 14, "Login failed for user '" + u + "'.");
			r.done(2, 0);
			return false;
		}
		Respuesta env = new Respuesta().b(7).b(5).raw(COLACION).b(0);
		r.b(0xE3).s(env.largo()).raw(env.bytes());
		Respuesta ack = new Respuesta().b(1).b(0x71).b(0).b(0).b(1).uni8("Microsoft SQL Server").b(8).b(0).b(0).b(0);
		r.b(0xAD).s(ack.largo()).raw(ack.bytes());
		r.done(0, 0);
		return true;
	}

	// usuario o clave del paquete de login; la clave viene con XOR 0x5A y los nibbles cambiados
	private static String texto(byte[] p, int pos, boolean clave) {
		int inicio = (p[pos] & 0xFF) | (p[pos + 1] & 0xFF) << 8;
		int largo = ((p[pos + 2] & 0xFF) | (p[pos + 3] & 0xFF) << 8) * 2;
		byte[] b = new byte[largo];
		for (int i = 0; i < largo; i++) {
			int v = p[inicio + i] & 0xFF;
			b[i] = (byte) (clave ? (((v << 4) & 0xF0) | (v >> 4)) ^ 0x5A : v);
		}
		return new String(b, StandardCharsets.UTF_16LE);
	}

	private void lote(String sql, Respuesta r) {
		String m = sql.toUpperCase();
		if (m.startsWith("SELECT @@MAX_PRECISION")) {
			r.columnas(new String[] { "max_precision" });
			r.fila(new String[] { "38" });
			r.done(0x10, 1);
			return;
		}
		if (m.startsWith("SET ") || m.startsWith("IF @@TRANCOUNT")) {
			r.done(0, 0);
			return;
		}
		synchronized (base) {
			try (Statement st = base.createStatement()) {
				if (st.execute(sql)) {
					ResultSet rs = st.getResultSet();
					ResultSetMetaData md = rs.getMetaData();
					String[] nombres = new String[md.getColumnCount()];
					for (int i = 0; i < nombres.length; i++)
						nombres[i] = md.getColumnLabel(i + 1).toLowerCase();
					r.columnas(nombres);
					int n = 0;
					while (rs.next()) {
						String[] fila = new String[nombres.length];
						for (int i = 0; i < fila.length; i++)
							fila[i] = rs.getString(i + 1);
						r.fila(fila);
						n++;
					}
					r.done(0x10, n);
				} else {
					r.done(0x10, st.getUpdateCount());
				}
			} catch (SQLException e) {
				r.error(e.getErrorCode() == 0 ? 50000 : e.getErrorCode(), 1, 16, e.getMessage());
				r.done(2, 0);
			}
		}
	}

	/**
	 * El socket del cliente visto desde TLS: mientras dura el saludo, los registros TLS van dentro de
	 * paquetes TDS de pre-login; desde el primer registro suelto del cliente, todo va sin envoltura.
	 */
	static class SocketTds extends Socket {
		private final Socket s;
		private final DataInputStream in;
		private final OutputStream out;
		private boolean saludo = true;
		private int resto;
		private final InputStream entrada = new InputStream() {
			public int read() throws IOException {
				byte[] b = new byte[1];
				return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
			}

			public int read(byte[] b, int off, int len) throws IOException {
				if (saludo && resto == 0) {
					int t = in.read();
					if (t < 0)
						return -1;
					if (t != 0x12) {
						saludo = false;
						b[off] = (byte) t;
						return 1;
					}
					in.readUnsignedByte();
					resto = in.readUnsignedShort() - 8;
					in.skipNBytes(4);
				}
				int n = in.read(b, off, saludo ? Math.min(len, resto) : len);
				if (saludo && n > 0)
					resto -= n;
				return n;
			}
		};
		private final OutputStream salida = new OutputStream() {
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			public void write(byte[] b, int off, int len) throws IOException {
				if (!saludo || b[off] == 23) { // datos de aplicación
					out.write(b, off, len);
					return;
				}
				for (int pos = 0; pos < len; ) {
					int n = Math.min(4096 - 8, len - pos);
					out.write(new byte[] { 0x12, (byte) (pos + n == len ? 1 : 0), (byte) ((n + 8) >> 8), (byte) (n + 8), 0, 0, 0, 0 });
					out.write(b, off + pos, n);
					pos += n;
				}
			}

			public void flush() throws IOException {
				out.flush();
			}
		};

		SocketTds(Socket s) throws IOException {
			this.s = s;
			this.in = new DataInputStream(s.getInputStream());
			this.out = s.getOutputStream();
		}

		public InputStream getInputStream() { return entrada; }
		public OutputStream getOutputStream() { return salida; }
		public boolean isConnected() { return true; }
		public void close() throws IOException { s.close(); }
	}

	/** Tokens de la respuesta, en little-endian salvo la versión de LOGINACK. */
	static class Respuesta {
		private final ByteArrayOutputStream b = new ByteArrayOutputStream();

		Respuesta b(int v) { b.write(v); return this; }
		Respuesta s(int v) { b.write(v); b.write(v >> 8); return this; }
		Respuesta i(int v) { s(v); s(v >> 16); return this; }
		Respuesta raw(byte[] v) { b.write(v, 0, v.length); return this; }
		Respuesta uni8(String v) { b(v.length()); return raw(v.getBytes(StandardCharsets.UTF_16LE)); }
		Respuesta uni16(String v) { s(v.length()); return raw(v.getBytes(StandardCharsets.UTF_16LE)); }
		int largo() { return b.size(); }
		byte[] bytes() { return b.toByteArray(); }

		void done(int estado, int filas) { b(0xFD).s(estado).s(0xC1).i(filas); }

		void error(int numero, int estado, int clase, String mensaje) {
			Respuesta e = new Respuesta().i(numero).b(estado).b(clase).uni16(mensaje).uni8("ntcp").uni8("").s(1);
			b(0xAA).s(e.largo()).raw(e.bytes());
		}

		void columnas(String[] nombres) {
			b(0x81).s(nombres.length);
			for (String n : nombres)
				s(0).s(1).b(0xE7).s(8000).raw(COLACION).uni8(n);
		}

		void fila(String[] valores) {
			b(0xD1);
			for (String v : valores) {
				if (v == null)
					s(0xFFFF);
				else {
					byte[] u = v.getBytes(StandardCharsets.UTF_16LE);
					s(u.length).raw(u);
				}
			}
		}

		// en paquetes de 4096 bytes de tipo 4 (respuesta)
		void enviar(OutputStream out) throws IOException {
			byte[] d = bytes();
			int pos = 0, numero = 1;
			do {
				int n = Math.min(4096 - 8, d.length - pos);
				boolean fin = pos + n == d.length;
				out.write(new byte[] { 4, (byte) (fin ? 1 : 0), (byte) ((n + 8) >> 8), (byte) (n + 8), 0, 0, (byte) numero++, 0 });
				out.write(d, pos, n);
				pos += n;
			} while (pos < d.length);
			out.flush();
		}
	}
}
