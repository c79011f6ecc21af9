/*
 * Fills a text template (FTyp lines) with named values (FCampos) and returns the result as one
 * newline-joined string. Callers add template lines and values, then call printTyp, which runs
 * parseTyp to build FDoc line by line. Header fields (id 0) are substituted into ordinary lines,
 * while a @DETALLE block repeats its following template line once per row of fields with the
 * matching id. ReplaceItem and ReplaceKey share the line being edited through ALine.
 */
package com.ralsadex.ntlib;

import android.util.Log;

import java.util.ArrayList;

public class Typs {
	
    /**
     * Kept in insertion order, which parseTyp relies on: detail fields must be contiguous and
     * ordered by row.
     */
    private ArrayList<FCampo> FCampos = new ArrayList<FCampo>();
    private ArrayList<String> FTyp = new ArrayList<String>();
    private ArrayList<String> FDoc;
    /**
     * The line currently being filled; ReplaceItem and ReplaceKey edit it in place.
     */
    private String ALine = "";

    public void clearValues()
    {
    	FCampos.clear();
    }
    public void addLine(String linea)
    {
    	FTyp.add(linea);
    }
    public void addValue(String nombre,Object valor)
    {
    	addValue(0,0,nombre,valor);
    }
    public void addValue(int id,int row, String nombre ,Object valor)
    {
    	FCampo campo=new FCampo();
    	campo.id=id;
    	campo.row=row;
    	campo.Nombre=nombre;
    	campo.Valor=valor;
    	FCampos.add(campo);
    }
    public void debug()
    {
    	FCampo campo;
    	for (int j=0;j<FCampos.size();j++)
    	{
    		campo=FCampos.get(j);
    		Log.e("TYPS",campo.id+"-"+campo.row+"-"+campo.Nombre+"-"+campo.getValor());
    	}
    }
    /**
     * Overwrites one occurrence of AKey at or after desde with AValue, keeping the placeholder's
     * width. A suffix such as ":10.2" counts as part of the placeholder and, for numeric values,
     * sets the width and the decimals.
     */
    private void ReplaceKey(String AKey,String AValue,boolean AText,int desde)
    {
        String sCmd;
        int p,r;
        boolean bNumero;
        int d;
        int s1;

        bNumero=false;
        p=ALine.indexOf(AKey,desde);
        if (p==-1)
        	return;
        sCmd=AKey;
        r=p+sCmd.length();
        // A letter right after the key means it is the start of a longer name, so that occurrence
        // is left alone.
        if ( (r<ALine.length()) && ( (ALine.charAt(r)>='A' && ALine.charAt(r)<='Z') || (ALine.charAt(r)>='a' && ALine.charAt(r)<='z') ) ) 
        	return;
        // buscar cmd de texto @CUENTA:40
        //
        if (r<ALine.length())
        {
	        do {
	               if (".:0123456789".indexOf(ALine.charAt(r))>=0)
	                   sCmd=sCmd+ALine.charAt(r);
	               else
	                   break;
	               
	               r++;
	           } while (r<ALine.length());
        }
        if (!AText)
        {
        	try{
        		Double.parseDouble(AValue);
        		bNumero=true;
        	} catch(Exception e){} 
        }

        d=0;

        // For "@CUENTA:40" this gives e=40 and d=0; for ":10.2", e=10 and d=2.
        s1=sCmd.indexOf(':');
        if (s1>=0)
        {
        	int e;
        	// sCmd viene de la forma CmdText:10.2
            if (sCmd.indexOf('.')==-1)
                   e=Integer.parseInt(sCmd.substring(s1+1));
               else
               {
            	   String[] parts = sCmd.substring(s1+1).split("\\.");
            	   e=Integer.parseInt(parts[0]);
            	   d=Integer.parseInt(parts[1]);
               }
            if (bNumero)
            {
                AValue=Utiles.FormatoMoneda(Double.parseDouble(AValue),d);
                // completar con blancos el principio
                AValue=Utiles.StringOfChar(' ',e-AValue.length()) + AValue;
            }
         }
        // completar con blancos el final
         if (sCmd.length()>AValue.length())
             AValue=AValue + Utiles.StringOfChar(' ',sCmd.length() - AValue.length() );


         // Writes over the text rather than inserting it; for example, "Sr @NOM fin" with value
         // "ANA" becomes "Sr ANA  fin", the value padded to the four characters of "@NOM".
         ALine= ALine.substring(0, p ) + AValue + ((AValue.length()+p<ALine.length())?ALine.substring(AValue.length()+p):"");

      
   }

   /**
    * Adds a leading '@' if it is missing and replaces every occurrence, searching on from just
    * past each match in the updated line.
    */
   private boolean ReplaceItem(String AKey,String AValue,Integer ALen, boolean AText)
   {
	   String sKey;
	   int p;

        sKey=AKey;
        if (sKey.indexOf('@')==-1)
            sKey=('@') + sKey;

        // linea o clave vacia
        if (ALine.equals("") || sKey.equals(""))
        	return false;

        p=ALine.indexOf(sKey);
        while (p>=0)
        {
            ReplaceKey(sKey,AValue,AText,p);
            p=ALine.indexOf(sKey,sKey.length()+p);
        }

        return true;
  }
  private void parseTyp()
  {
	  int i=0;
	  boolean bolItems=false,bolAddLine;
	  FCampo campo;
	  FDoc = new ArrayList<String>();
	  int IndexDetalle=0,TotalLineasDet=0,j,k;

	   do {
		   ALine=FTyp.get(i);
	       bolAddLine=true;
	       // "@DETALLE:1.5" selects fields with id 1 and pads the block to 5 lines; with
	       // "@DETALLE:1" TotalLineasDet is -1 and no padding is added.
	       if (ALine.indexOf("@DETALLE")>=0)
	       {
	    	   int pd=ALine.indexOf(':');
	    	   int pp=ALine.indexOf('.');

	           if (pp==-1)
	           {
	               IndexDetalle=Integer.parseInt(ALine.substring(pd+1));
	               TotalLineasDet=-1;
	           }
	           else
	           {
	        	   String[] parts = ALine.substring(pd+1).split("\\.");
	        	   IndexDetalle=Integer.parseInt(parts[0]);
	        	   TotalLineasDet=Integer.parseInt(parts[1]);
	           }
	           bolItems=true;
	           bolAddLine=false;
	           int Lineas=0;
	           i++;
	           // The line after @DETALLE is the row template, and the @DETALLE line itself is not
	           // output.
	           if (i<FTyp.size())
	           {
	        	   int fila=0;
	        	   ALine=FTyp.get(i);
	        	   boolean procesando_detalle=false;
	        	   
	        	   // filas del detalle
	               for (j=0;j<FCampos.size();j++)
	               {
	                   campo=FCampos.get(j);
	                   // se procesa el detalle
	                   if (campo.id==IndexDetalle)
	                   {
	                       procesando_detalle=true;
	                       // Rows are expected to be numbered 0, 1, 2 in order. Each change of row
	                       // outputs the filled line and starts again from a fresh copy of the
	                       // template.
	                       if (campo.row!=fila)
	                       {
	                           // agrega la linea
	                           FDoc.add(ALine);
	                           Lineas++;
	                           // obtiene una nueva
	                           ALine=FTyp.get(i);
	                           fila++;
	                       }
	                       ReplaceItem(campo.Nombre, campo.getValor(), campo.getSize(),false);
	                   }
	                   else
	                   {
	                       if (procesando_detalle)
	                       {
	                           // procesamos una linea completa del detalle
	                           FDoc.add(ALine);
	                           Lineas++;
	                           procesando_detalle=false;
	                           // The first non-detail field after the detail fields ends the
	                           // block, so later fields with the same id are ignored.
	                           break;
	                       }
	                   }
	               }
	               // ultima linea
	               if (procesando_detalle)
	               {
	                   FDoc.add(ALine);
	                   Lineas++;
	               }
	               // For example, with a total of 5 and 2 rows filled, three copies of the
	               // template with every field blanked to spaces are added.
	               if (TotalLineasDet>0)
	               {
	                   // llenar con blancos todos los campos
	                   ALine=FTyp.get(i);
	        		   
	                   for (j=0;j<FCampos.size();j++)
	                   {
	                       campo=FCampos.get(j);
	                       ReplaceItem(campo.Nombre, " ", 1,false);
	                   }
	                   // cantidad de lineas que faltan en blanco
	                   // para completar el detalle
	                   for (k=1;k<=TotalLineasDet-Lineas;k++)
	                       FDoc.add(ALine);
	               }
	           }
	       }

	       // fin de detalle
	       if (ALine.indexOf("@FINDETALLE")>=0)
	       {
	           bolItems=false;
	           bolAddLine=false;
	       }
	       // Inside a detail block (until @FINDETALLE), lines are output without header
	       // substitution, and the @FINDETALLE line itself is dropped.
	       if (!bolItems)
	       {
	           for (j=0;j<FCampos.size();j++)
	           {
	               campo=FCampos.get(j);
	               if (campo.id==0)
	                   ReplaceItem(campo.Nombre, campo.getValor(), campo.getSize(),false);
	           }
	       }
	       if (bolAddLine)
	           FDoc.add(ALine);
	       // siguiente linea
	       i++;
	   } while (i<FTyp.size());

  }
  /**
   * Any exception during parsing yields an empty string instead of partial output.
   */
  public String printTyp()
  {
	  String s="";
      try {
    	  parseTyp();
		  
    	  StringBuilder tmp=new StringBuilder();
		  for (int i=0;i<FDoc.size();i++)
			  tmp.append(FDoc.get(i)+"\n");
		  
		  return tmp.toString();
		  
	} catch (Exception e) {}
	return s;
  }
  
  private class FCampo {
	   int id;
	   int row;
	   String Nombre;
	   Object Valor;
	   
	   /**
	    * Other value types, including null, become "".
	    */
	   public String getValor()
	   {
		   String Result="";
		   if (Valor instanceof String)
		   		Result=(String)Valor;
		   else if (Valor instanceof Double)
		        Result=Double.toString((Double)Valor);
		   else if (Valor instanceof Integer)
		        Result=Integer.toString((Integer)Valor);
		   return Result;
	   }
	   /**
	    * Only string values report a length; numbers give 0.
	    */
	   public int getSize()
	   {
		   int Result=0;
		   if (Valor instanceof String)
		   		Result=((String)Valor).length();
		   return Result;
		   
	   }
   }
}
