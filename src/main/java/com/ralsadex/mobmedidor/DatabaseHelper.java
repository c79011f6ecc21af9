package com.ralsadex.mobmedidor;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Opens the "ntmobpedidos" database at schema version 1. The tables are created from the raw
 * resource tablas.
 */
public class DatabaseHelper extends SQLiteOpenHelper{

    private static final String TAG = "DatabaseHelper";
    public static final String DATABASE_NAME = "ntmobpedidos";

    private Context context;
    
    public DatabaseHelper(Context ctx) { 
    	super(ctx, DatabaseHelper.DATABASE_NAME, null, 1); 
		this.context = ctx;
    } 

    @Override 
    public void onCreate(SQLiteDatabase db) { 
        // se ejecuta una vez que se crea la base de datos 
        // debemos crear aqui nuestra tabla

        Log.e("DatabaseHelper", "onCreate");
        
        BufferedReader in;
		String linea;
		
		try{
        
			in = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(R.raw.tablas)));

	
			// Each statement must fit on one line that starts with lowercase "create table". Every
			// other line, including index or insert statements, is skipped.
			while ((linea=in.readLine())!=null)
			{
				if (linea.length()>0)
					if (linea.startsWith("create table"))
					{
						
						Log.e("DatabaseHelper", linea);
						
						db.execSQL(linea);
					}
			}
			in.close();
		}
		catch(Exception e)
		{
			// The error is passed on, so the creation is rolled back and onCreate runs again on the
			// next open instead of leaving the database marked created with tables missing.
			Log.e("DatabaseHelper","Error onCreate");
			throw new SQLException("Error onCreate", e);
		}


        
    } 

    /**
     * Empty. Raising the version passed to super leaves existing tables unchanged.
     */
    @Override 
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { 
        // se ejecuta cuando es necesario actualizar la estructura
        // de la base de datos
    } 

    @Override 
    public void onOpen(SQLiteDatabase db) { 
        // se ejecuta cada vez que se abre la base de datos
    } 
}
