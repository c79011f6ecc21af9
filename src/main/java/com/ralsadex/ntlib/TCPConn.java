/*
 * Wraps a blocking TCP socket for sending text lines or length-prefixed bytes and for receiving
 * gzip-compressed replies as strings. The constructor connects and sets IsOpen, and every send and
 * read method checks that flag first. When the connection is not open they return false or ""
 * without touching the streams, and I/O errors are logged, not thrown.
 */
package com.ralsadex.ntlib;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.zip.GZIPInputStream;

public class TCPConn {

	Socket s;
	DataOutputStream on;
	DataInputStream in;
	/**
	 * Set only after both streams exist, so it stays false if the host lookup or the connect
	 * fails, leaving s, on and in null.
	 */
	public boolean IsOpen=false;
	

	public TCPConn(String server, int port) {
		super();

		try {
			
			  s = new Socket(server, port);
			  on = new DataOutputStream(s.getOutputStream());
			  in = new DataInputStream(s.getInputStream());

			  IsOpen=true;
	        } catch(UnknownHostException e) {
	        	Log.e("error: ", e.getMessage()); 
	        } catch(IOException e) {
	        	Log.e("error: ", e.getMessage());
	        }
	}
	
	public boolean sendMsg(String msg)
	{
		boolean r=false;
		if (IsOpen)
			try {
				 // Uses the platform default charset, and CRLF ends each message as a line.
				 on.write(msg.getBytes());
				 on.write("\r\n".getBytes());
				 r=true;
			
			} catch (IOException e) {
				Log.e("error: ", e.getMessage());
			}
		return r;
	}
	
	public boolean sendMsg(byte[] msg)
	{
		boolean r=false;
		if (IsOpen)
			try {
				// The length goes out first as decimal text ending in CRLF; for example, a
				// 300-byte array is preceded by the bytes of "300\r\n".
				sendMsg(Integer.toString(msg.length));
				 on.write(msg);
				 r=true;
			
			} catch (IOException e) {
				Log.e("error: ", e.getMessage());
			}
		return r;
	}
	
	public String readMsg()
	{
		String r="";
		
		if (!IsOpen)
			return r;
		
		try {

			// mensaje: tamaño (int) seguido de datos comprimidos con gzip
			int size=in.readInt();
			Log.e("Leido size:",""+size);
			
			if (size<0)
				throw new IOException("invalid size: "+size);
			
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int remaining=size;
			// The loop is needed because read may return fewer bytes than asked; a stream ending
			// early raises EOFException, so the method returns "".
			while (remaining>0)
			{
				int n=in.read(chunk, 0, Math.min(remaining, chunk.length));
				if (n==-1)
					throw new EOFException();
				raw.write(chunk, 0, n);
				remaining-=n;
			}
			byte[] buffer=raw.toByteArray();
			
			ByteArrayInputStream memstream = new ByteArrayInputStream(buffer);
			// A size of zero gives an empty buffer, so reading the gzip header fails and the
			// method returns "".
			GZIPInputStream gzin = new GZIPInputStream(memstream);
			int count=0;
			byte [] tempBuffer = new byte[8192];
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream( );    
			 while ((count = gzin.read(tempBuffer, 0, tempBuffer.length)) !=-1 )  
			       baos.write(tempBuffer, 0, count);    
			 
			 byte[] uzbuffer=baos.toByteArray();
			 baos.close(); 
			 
			 r=new String( uzbuffer );

			 
		} catch(IOException e) {
        	Log.e("error: ", e.getMessage());
        }
		return r;
		
	}
	
	public void close()
	{
	    try {
			// sin socket si la conexión del constructor falló
			if (s!=null)
				s.close();
			IsOpen=false;
		} catch (IOException e) {
			Log.e("error: ", e.getMessage());
		}
	}


}
