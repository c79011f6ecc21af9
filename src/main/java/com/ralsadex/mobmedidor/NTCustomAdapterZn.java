/*
 * Shows database cursor rows in a list, with column 1 as the description and column 0 as the code,
 * and highlights one selected row. getItem and getView both move the shared cursor before reading,
 * so after any call the cursor sits on the row last asked for. setSelectedPosition stores the
 * selected position and asks the list to redraw. getView then compares each row's position against
 * it to choose the focus or normal colours from Main.
 */
package com.ralsadex.mobmedidor;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class NTCustomAdapterZn extends BaseAdapter{

	private LayoutInflater mInflater;
	private Cursor result;
	/**
	 * -1 matches no row position, so no row is highlighted until setSelectedPosition is called.
	 */
	private int selectedPos = -1;

	public NTCustomAdapterZn(Context context, Cursor rs ){
		result = rs;
		mInflater = LayoutInflater.from(context);
	}  
  	
	public void setSelectedPosition(int pos){
		selectedPos = pos;
		// inform the view of this change
		notifyDataSetChanged();
	}
 
	public int getSelectedPosition(){
		return selectedPos;
	}

	@Override
    public int getCount() {
		// The row count comes straight from the cursor, so the cursor given to the constructor
		// must be non-null for this call.
		return result.getCount();
    }
    
    @Override
    public Object getItem(int position) {
    	Object o = null;
    	
    	if ( result != null )
    	{
    		result.moveToPosition(position);
    		// Returns the cursor itself, moved to the row, not a copy of its values. A later move
    		// by getView or another getItem changes what the caller reads from it.
    		o = result;
    	}
    	
    	return o;        
    }
    
    @Override
    public long getItemId(int position) {
            return position;
    }
    
    /**
     * Holds the two TextViews of one inflated row. It is stored as the row's tag so that recycled
     * rows skip findViewById.
     */
    static class ViewHolder
    {
    	TextView txtDescripcion;
    	TextView txtCodigo;
    	
        public void setNormalColor(){
        	txtDescripcion.setTextColor(Main.color_normal_1);
        	txtCodigo.setTextColor(Main.color_normal_2);
        }

        public void setFocusColor(){
        	txtDescripcion.setTextColor(Main.color_focus_1);
        	txtCodigo.setTextColor(Main.color_focus_2);
        }

    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

    	ViewHolder holder;

    	// Only a new row is inflated and given a holder. A recycled convertView already carries
    	// its holder in its tag.
    	if (convertView == null)
    	{ 
    		convertView = mInflater.inflate(R.layout.custom_row_view_zn, null);
    		holder = new ViewHolder();
    		holder.txtDescripcion = (TextView) convertView.findViewById(R.id.i_descripcion);
    		holder.txtCodigo = (TextView) convertView.findViewById(R.id.i_codigo);
    		convertView.setTag(holder);
    	}
        else
        {
        	holder = (ViewHolder) convertView.getTag();
        }
    	
    	if ( result != null )
    	{
        	result.moveToPosition(position);
    		
    		holder.txtDescripcion.setText(result.getString(1));
        	holder.txtCodigo.setText(result.getString(0));

    	}
    	else
    	{
    		holder.txtDescripcion.setText("");
        	holder.txtCodigo.setText("");
    	}
    	
        // Both branches set the colours every time because recycled views keep the colours of the
        // row they last showed. For example, with selectedPos 2, a view reused from row 2 to show
        // row 5 must be reset to the normal colours.
        if ( selectedPos == position )
        {
        	holder.setFocusColor();
        	convertView.setBackgroundColor(Main.bgcolor_focus);
        }
        else
        {
        	holder.setNormalColor();
        	convertView.setBackgroundColor(Main.bgcolor_normal);
        }

        return convertView;
    }
	
}
