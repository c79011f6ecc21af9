package com.ralsadex.mobmedidor;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.ralsadex.ntlib.TCPConn;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Utils {	
	
	static Cursor typeCursor;
	
	/**
	 * Scans from the first row for an exact name match. It returns varchar when nothing matches,
	 * or when the cursor is null or closed, because the exception is swallowed.
	 */
	static String getTypeOfColumn(String name){
		String res = "varchar";
		try{
			typeCursor.moveToFirst();
			while (!typeCursor.isAfterLast()) {
				if(typeCursor.getString(1).equals(name)){
					res = typeCursor.getString(2);
					break;
				}
				typeCursor.moveToNext();
			}
		} catch(Exception e){ }
		return res;
	}
	
	/**
	 * Envelope tags for TableToXML's output; cursorSQL expects the same defcol, title, row and
	 * value tags in the server's reply.
	 */
	public static String XML_INI = "<?xml version= \"1.0\"?><table_data>";
	public static String XML_ROW = "<row>";
	public static String XML_NROW = "</row>";
	public static String XML_COL = "<col>";
	public static String XML_NCOL = "</col>";
	public static String XML_SD = "<data_row>";
	public static String XML_NSD = "</data_row>";
	public static String XML_DEFCOL = "<defcol>";
	public static String XML_NDEFCOL = "</defcol>";
	public static String XML_FIN = "</table_data>";
	
	/**
	 * Values are placed between the tags as given, without escaping.
	 */
	public static String getMsgXML(String _id, String _command, String _value){
		
		String xml = "<?xml version=\"1.0\"?><client_data>" +
					 "<client>" +
					 "<id>" + _id + "</id>" +
					 "<command>" + _command + "</command>" +
					 "<value>" + _value + "</value>" +
					 "</client>" +
					 "</client_data>";
		
		return xml;
	}
	
	// Convierte un cursor en XML
	public static String TableToXML(Cursor rs, String tableName){
		
		// Types come from the local table named by tableName, not from the cursor, so for a joined
		// or renamed result any unmatched column falls back to varchar.
		typeCursor = Main.db.rawQuery("pragma table_info("+tableName+")", null);
		
		// Header
		String h = "<header>" +
		 		   "<param>" +
		 		   "<colcount>" + rs.getColumnCount() + "</colcount>" +
		 		   "<rowcount>" + rs.getCount() + "</rowcount>" +
		 		   "</param>" +
		 		   "</header>";
		
		// Columnas
		StringBuilder col = new StringBuilder();
		col.append(XML_DEFCOL);
		// Cursor column indexes are 0-based here, unlike JDBC.
		for(int i=0; i < rs.getColumnCount(); i ++){
			col.append(XML_COL + "<title>" + rs.getColumnName(i) + "</title>" + 
				       "<type>" + getTypeOfColumn(rs.getColumnName(i)) + "</type>" + XML_NCOL);
		}
		col.append(XML_NDEFCOL);
		
		// Registros
		StringBuilder dat = new StringBuilder();
		// Rewinds first, so the cursor's earlier position does not matter; it ends after the last
		// row.
		rs.moveToFirst();
		while (!rs.isAfterLast()) {
			dat.append(XML_ROW);
			for(int i=0; i < rs.getColumnCount(); i ++){
				// A NULL column concatenates as the text null, giving <value>null</value>. Other
				// values have &, < and > escaped, with & first so the new entities are not escaped
				// again.
				dat.append(XML_COL + "<value>" + (rs.isNull(i) ? null : rs.getString(i).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")) + "</value>" + XML_NCOL);
			}
			dat.append(XML_NROW);
			rs.moveToNext();
		}
		
		typeCursor.close();
		
		return XML_INI + h + col.toString() + XML_SD + dat.toString() + XML_NSD + XML_FIN;
	}
	
	
	/**
	 * Column 0 of the query is the key and column 1 the label; a non-empty primer_linea adds a
	 * first item with key <pl>.
	 */
	public static void fillSpinner(Spinner sp, String sql, String primer_linea){
		Cursor rs = Main.db.rawQuery(sql, null);
		List<RegSpinner> lsReg = new ArrayList<RegSpinner>();
		if(primer_linea.length()>0)
			lsReg.add(new RegSpinner(primer_linea,"<pl>"));
		while (rs.moveToNext()){
			lsReg.add(new RegSpinner(rs.getString(1), rs.getString(0)));
		}	 
		ArrayAdapter<RegSpinner> aaReg = new ArrayAdapter<RegSpinner>(sp.getContext(), android.R.layout.simple_spinner_item, lsReg);
		aaReg.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp.setAdapter(aaReg);
		rs.close();
	}	
	
	/**
	 * Each inner array is {label, key}, the same order the other overload passes to RegSpinner.
	 */
	static public void fillSpinner(Spinner sp, String[][] values){
		List<RegSpinner> lsReg = new ArrayList<RegSpinner>();
		for(int i=0; i < values.length; i++){
			lsReg.add(new RegSpinner(values[i][0], values[i][1]));
		}	 
		ArrayAdapter<RegSpinner> aaReg = new ArrayAdapter<RegSpinner>(sp.getContext(), android.R.layout.simple_spinner_item, lsReg);
		aaReg.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp.setAdapter(aaReg);
	}
	
	/**
	 * Selects the first item whose key equals key; no match leaves the selection unchanged. Items
	 * must be RegSpinner, as both fillSpinner methods create.
	 */
	public static void setSpinner(Spinner sp, String key){
		try{
			for(int x = 0; x < sp.getCount(); x++){
				RegSpinner regSp = (RegSpinner)sp.getItemAtPosition(x);
				if(regSp.key.equals(key)){
					sp.setSelection(x);
					break;
				}
			}
		} catch(Exception e){ Utils.debug("Utils", e.getMessage()); }
	}	
   
	
	// regresa el máximo código de una tabla
	public static int maxCodigo(String sql){
		// Reads column 0 of the first row as an int. It returns 0 when there is no row or the
		// query throws, so a caller cannot tell an error from a zero count.
		int max = 0;
		try{				
			Cursor rs = Main.db.rawQuery(sql, null);
			if(rs.moveToNext()) {
				max = rs.getInt(0);
			}
			rs.close();
		}catch (Exception e) {  
		  Log.e("Utils", "error en maxCodigo: "+e.toString());
		}
		return max;
	}   
	
	// regresa el máximo código de una tabla
	public static double maxCurCodigo(String sql){
		// Like maxCodigo but as a double and without the catch, so query errors reach the caller.
		double max = 0;
		Cursor rs = Main.db.rawQuery(sql, null);
		if(rs.moveToNext()) {
			max = rs.getDouble(0);
		}
		rs.close();
		return max;
	}
	
	/**
	 * Logs every message at error level, prefixed with the current local time.
	 */
	public static void debug(String tag, String v){
		SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss", Locale.US);
		Log.e(tag, sdf.format(new Date())+" - "+v);
	}
	
	public static MatrixCursor cursorSQL(String sql){
		return cursorSQL(sql, false);
	}
	
	/**
	 * Sends the query with SQL_QUERY, expects SQL_QUERY_OK, then reads a second message holding
	 * the table XML. It returns null if the connection, the handshake or the parsing fails.
	 */
	public static MatrixCursor cursorSQL(String sql, boolean debug){
				
		MatrixCursor cursor = null;
		
		try{
		
			TCPConn tcp = new TCPConn(Main.servidor, Main.puerto);
			if(tcp.IsOpen){
				if(tcp.sendMsg(Utils.getMsgXML("1", "SQL_QUERY", sql))){
					String r = tcp.readMsg();
					if(r.equals("SQL_QUERY_OK")){
						r = tcp.readMsg();
						
						String columns[] = null; 
						String row[] = null;
						
						try {
							XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
							factory.setNamespaceAware(true);
							XmlPullParser xpp = factory.newPullParser();

							xpp.setInput( new StringReader(r));
							int eventType = xpp.getEventType();
							// cc is the next column slot: reset at colcount and at each row, and
							// advanced after each title or value.
							int cc = 0;
							while (eventType != XmlPullParser.END_DOCUMENT) {
								 switch(eventType){
								 	case XmlPullParser.START_TAG:
								 		if(xpp.getName().equals("colcount")){
								 			xpp.next();
								 			// colcount sizes both arrays, so it must come before
								 			// any title or value; the same row array is reused for
								 			// every row.
								 			int cnt = Integer.parseInt(xpp.getText());
								 			columns = new String[cnt];
								 			row = new String[cnt];
								 			cc = 0;
								 		}
								 		else if(xpp.getName().equals("title")){
								 			xpp.next();
								 			columns[cc] = xpp.getText();
								 			cc++;
								 		}
								 		else if(xpp.getName().equals("row")){
								 			cc = 0;
								 		}
								 		else if(xpp.getName().equals("value")){
								 			xpp.next();
								 			row[cc] = xpp.getText();
								 			cc++;
								 		}
								 		break;
								 	case XmlPullParser.END_TAG:
								 		if(xpp.getName().equals("defcol")){
								 			// For example, colcount 2 with titles a and b gives
								 			// columns {a, b}; each </row> then adds the two values
								 			// read since <row>.
								 			cursor = new MatrixCursor(columns);
								 		}
								 		else if(xpp.getName().equals("row")){
								 			cursor.addRow(row);
								 		}
								 		break;								 		
								 }
								 eventType = xpp.next();
							}
							
							if(cursor != null && debug){
								cursor.moveToFirst();
								while (!cursor.isAfterLast()) {
									for(int i=0; i < cursor.getColumnCount(); i ++){
										debug("Utils",cursor.getColumnName(i)+" - "+cursor.getString(i));
									}
									cursor.moveToNext();
								}
								// rewound, so the caller gets the cursor ready to read
								cursor.moveToPosition(-1);
							}
						} catch (Throwable e) {  
							debug("Utils","Request failed: " + e.toString());
							// a reply that cannot be read gives no cursor, as when the query fails
							cursor = null;
						}
					}
				}				
				tcp.close();
			}			
			
		} catch(Exception e){			
			debug("Utils","Error connection: " + e.getMessage());
		}
		
		return cursor;
		
	}
}
