/*
 * Stand-in for the company's server (not to be had here): the line protocol of TCPConn over one
 * H2 database seeded from stubs/host/datos.sql. It also starts the SQL Server stand-in over the
 * same database. Settings come from stubs/host/servidores.properties.
 *   client -> server: a text line (Utils.getMsgXML); a byte message is a line with its length,
 *                     then the bytes.
 *   server -> client: 4-byte big-endian length, then gzip-compressed text.
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.ralsadex.stubs.ServidorEmpresa
 */
package com.ralsadex.stubs;

import com.ralsadex.ntlib.Tea;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ServidorEmpresa implements Runnable {

	/**
	 * Numbers the in-memory databases ntcp1, ntcp2 and so on, so that two servers in one JVM never
	 * share data.
	 */
	private static final AtomicInteger BASES = new AtomicInteger();
	/**
	 * Key given to Tea in guardar; byte messages that were not encrypted with it cannot be read,
	 * and guardar returns false.
	 */
	private static final byte[] CLAVE_TEA = "1234567890123456".getBytes();

	public final Connection base;
	public final ServidorSql sql;
	private final ServerSocket servidor;
	private final Properties conf;

	public ServidorEmpresa(Properties conf) throws Exception {
		this.conf = conf;
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive for as long as the JVM runs, not
		// just while a connection is open.
		base = DriverManager.getConnection("jdbc:h2:mem:ntcp" + BASES.incrementAndGet() + ";DB_CLOSE_DELAY=-1");
		try (Statement st = base.createStatement()) {
			// The script path is read relative to the working directory, and any failure
			// propagates out of the constructor.
			st.execute("runscript from '" + conf.getProperty("datos") + "' charset 'UTF-8'");
		}
		sql = new ServidorSql(Integer.parseInt(conf.getProperty("puerto_sql")), base, conf.getProperty("usuario_sql"), conf.getProperty("clave_sql"));
		// Backlog of 50, and bound to loopback only.
		servidor = new ServerSocket(Integer.parseInt(conf.getProperty("puerto_empresa")), 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this, "servidor-empresa");
		// Daemon thread, so main must block to keep the process alive.
		t.setDaemon(true);
		t.start();
	}

	public static Properties configuracion() throws IOException {
		Properties p = new Properties();
		// Relative path, so the process must be started from the project root.
		try (InputStream in = new FileInputStream("stubs/host/servidores.properties")) {
			p.load(in);
		}
		return p;
	}

	public int getPuerto() {
		return servidor.getLocalPort();
	}

	public void cerrar() throws Exception {
		servidor.close();
		sql.cerrar();
		base.close();
	}

	public void run() {
		// Once cerrar closes the socket, accept throws and isClosed ends the loop.
		while (!servidor.isClosed()) {
			try {
				final Socket s = servidor.accept();
				new Thread(() -> atender(s), "sesion-empresa").start();
			} catch (IOException e) {
				// cerrado
			}
		}
	}

	private void atender(Socket s) {
		try (Socket socket = s) {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			String linea = leerLinea(in);
			// A missing tag gives "", never null, so the switch cannot fail on null and falls
			// through to COMANDO_DESCONOCIDO. For example,
			// <command>SQL_QUERY</command><value>select 1</value> gives SQL_QUERY and "select 1".
			String comando = etiqueta(linea, "command"), valor = etiqueta(linea, "value");
			switch (comando) {
			case "DATOS_SERVIDOR_SQL_JSON":
				enviar(out, datosServidorSql(valor));
				break;
			case "SQL_QUERY":
				String xml;
				try {
					xml = consultaXML(valor);
				} catch (Exception e) {
					// A failure sends a single frame, whereas success sends two: the status frame,
					// then the XML.
					enviar(out, "SQL_QUERY_ERROR " + e.getMessage());
					break;
				}
				enviar(out, "SQL_QUERY_OK");
				enviar(out, xml);
				break;
			case "GRABAR_MEDICION":
				// The prompt goes out before the bytes are read, so the client waits for it before
				// sending the message.
				enviar(out, "DATOS_MEDICION");
				enviar(out, guardar(leerBytes(in), "medicion_recibida") ? "MEDICION_OK" : "MEDICION_ERROR");
				break;
			case "GRABAR_PUNTOS":
				enviar(out, "DATOS_PUNTOS");
				byte[] enc = leerBytes(in), det = leerBytes(in);
				// Both byte messages are read first; && then skips storing the detail when the
				// header fails.
				enviar(out, guardar(enc, "puntos_enc_recibido") && guardar(det, "puntos_det_recibido") ? "PUNTOS_OK" : "PUNTOS_ERROR");
				break;
			default:
				enviar(out, "COMANDO_DESCONOCIDO");
			}
		} catch (Exception e) {
			// The try-with-resources block has already closed the socket, so the client simply
			// sees the connection end.
			System.err.println("servidor-empresa: " + e);
		}
	}

	/**
	 * Zones are built as a quoted list, so rows Z1 and Z2 give 'Z1','Z2'. The minimum and maximum
	 * come from the last row in cod_zona order, or stay "0" when there are no rows.
	 */
	private String datosServidorSql(String vendedor) throws Exception {
		StringBuilder zonas = new StringBuilder();
		String minimo = "0", maximo = "0";
		synchronized (base) {
			PreparedStatement ps = base.prepareStatement("select cod_zona, consumo_minimo, consumo_maximo from ntcp_vendedor_zona where cod_vended = ? order by cod_zona");
			ps.setString(1, vendedor);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				zonas.append(zonas.length() > 0 ? "," : "").append("'").append(rs.getString(1)).append("'");
				minimo = rs.getBigDecimal(2).toPlainString();
				maximo = rs.getBigDecimal(3).toPlainString();
			}
		}
		// un vendedor sin zonas (o ninguno, en la primera sincronización) recibe solo los vendedores
		if (zonas.length() == 0)
			zonas.append("''");
		return "{\"comando\":\"DATOS_SERVIDOR_SQL_JSON_OK\",\"servidor_sql\":\"127.0.0.1:" + sql.getPuerto()
				+ "\",\"usuario_sql\":\"" + json(conf.getProperty("usuario_sql")) + "\",\"clave_sql\":\"" + json(conf.getProperty("clave_sql"))
				+ "\",\"consumo_minimo\":\"" + minimo + "\",\"consumo_maximo\":\"" + maximo + "\",\"cod_zona\":\"" + zonas + "\"}";
	}

	// filas en el XML que escribe Utils.TableToXML y lee Utils.cursorSQL
	private String consultaXML(String consulta) throws Exception {
		// Titles and type names are lower-cased; a query with two columns and three rows gives
		// colcount 2 and rowcount 3. Query errors propagate to atender.
		StringBuilder cols = new StringBuilder("<defcol>"), filas = new StringBuilder();
		int n = 0, columnas;
		synchronized (base) {
			try (Statement st = base.createStatement(); ResultSet rs = st.executeQuery(consulta)) {
				ResultSetMetaData md = rs.getMetaData();
				columnas = md.getColumnCount();
				for (int i = 1; i <= columnas; i++)
					cols.append("<col><title>").append(md.getColumnLabel(i).toLowerCase()).append("</title><type>")
						.append(md.getColumnTypeName(i).toLowerCase()).append("</type></col>");
				while (rs.next()) {
					filas.append("<row>");
					for (int i = 1; i <= columnas; i++)
						filas.append("<col><value>").append(xml(rs.getString(i))).append("</value></col>");
					filas.append("</row>");
					n++;
				}
			}
		}
		return "<?xml version=\"1.0\"?><table_data><header><param><colcount>" + columnas + "</colcount><rowcount>" + n
				+ "</rowcount></param></header>" + cols + "</defcol><data_row>" + filas + "</data_row></table_data>";
	}

	// descifra con Tea el XML de TableToXML y guarda sus filas; false si no se puede leer
	boolean guardar(byte[] cifrado, String tabla) {
		try {
			// trim removes any leading or trailing characters up to the space, including zero
			// bytes.
			String texto = new String(new Tea(CLAVE_TEA).decrypt(cifrado), StandardCharsets.UTF_8).trim();
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(texto.getBytes(StandardCharsets.UTF_8)));
			List<String> titulos = new ArrayList<String>();
			NodeList t = doc.getElementsByTagName("title");
			for (int i = 0; i < t.getLength(); i++)
				titulos.add(t.item(i).getTextContent().replaceAll("\\W", ""));
			String columnas = String.join(", ", titulos);
			synchronized (base) {
				try (Statement st = base.createStatement()) {
					// All columns are varchar. An existing table keeps its columns, so titles it
					// lacks make the insert fail and guardar return false.
					st.execute("create table if not exists " + tabla + " (" + String.join(" varchar, ", titulos) + " varchar)");
				}
				PreparedStatement ps = base.prepareStatement("insert into " + tabla + " (" + columnas + ") values ("
						+ String.join(", ", java.util.Collections.nCopies(titulos.size(), "?")) + ")");
				NodeList filas = doc.getElementsByTagName("row");
				for (int f = 0; f < filas.getLength(); f++) {
					NodeList valores = ((Element) filas.item(f)).getElementsByTagName("value");
					for (int i = 0; i < titulos.size(); i++) {
						// A row with fewer values than titles throws and ends in false, but the
						// rows before it stay inserted.
						String v = valores.item(i).getTextContent();
						// The literal text "null" is stored as SQL NULL.
						ps.setString(i + 1, "null".equals(v) ? null : v);
					}
					ps.executeUpdate();
				}
			}
			return true;
		} catch (Exception e) {
			System.err.println("servidor-empresa: datos ilegibles para " + tabla + ": " + e);
			return false;
		}
	}

	private static String leerLinea(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		// Stops at '\n' or end of stream; at end of stream it returns whatever was read, possibly
		// "".
		while ((c = in.read()) >= 0 && c != '\n')
			b.write(c);
		return b.toString(StandardCharsets.UTF_8).replace("\r", "");
	}

	private static byte[] leerBytes(InputStream in) throws IOException {
		int largo = Integer.parseInt(leerLinea(in).trim());
		// A non-numeric length line throws NumberFormatException, and readNBytes returns fewer
		// bytes if the stream ends early.
		return in.readNBytes(largo);
	}

	private static void enviar(DataOutputStream out, String texto) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// The gzip stream must be closed before the size is taken, so that its trailer is counted
		// and sent.
		try (GZIPOutputStream gz = new GZIPOutputStream(b)) {
			gz.write(texto.getBytes(StandardCharsets.UTF_8));
		}
		// writeInt writes the compressed length as 4 big-endian bytes.
		out.writeInt(b.size());
		b.writeTo(out);
		out.flush();
	}

	private static String etiqueta(String xml, String nombre) {
		// The greedy (.*) with DOTALL spans from the first opening tag to the last closing tag.
		Matcher m = Pattern.compile("<" + nombre + ">(.*)</" + nombre + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(1) : "";
	}

	private static String json(String s) {
		// Backslashes are escaped first so the ones added before quotes are not doubled.
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private static String xml(String s) {
		// & is replaced first so the entities added afterwards are not escaped again.
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public static void main(String[] args) throws Exception {
		ServidorEmpresa s = new ServidorEmpresa(configuracion());
		System.out.println("Servidor de la empresa en 127.0.0.1:" + s.getPuerto() + ", SQL Server en 127.0.0.1:" + s.sql.getPuerto());
		// Joining the current thread never returns, which keeps the JVM up while the daemon server
		// threads run.
		Thread.currentThread().join();
	}
}
