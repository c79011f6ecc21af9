/*
 * Adapts a cursor of points to rows: column 0 is shown as the id, column 1 as the title and column
 * 2 as the date, plus a status icon and a highlight on the selected row. The text depends on
 * column order, while the icon reads a column named estado, so the query must provide both.
 * getItem and getView share and move the one cursor, like the customer adapter.
 */
package com.ralsadex.mobmedidor;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class NTCustomAdapterPt extends BaseAdapter {
	
	private Cursor result;
	private LayoutInflater mInflater;
	/**
	 * -1 means that no row is selected.
	 */
	private int selectedPos = -1;

	public void setSelectedPosition(int pos) {
		selectedPos = pos;
		notifyDataSetChanged();
	}

	public int getSelectedPosition() {
		return selectedPos;
	}
			
	public NTCustomAdapterPt(  Context context, Cursor result_cl ) {
		
		result = result_cl;
		mInflater = LayoutInflater.from(context);	    
		
	}
	
	public int getCount() {
		// The cursor must be non-null, because the count is read without a check.
		return result.getCount();
	}


	public Object getItem(int position) {
		
		Cursor resultado = null;
		if ( result != null ) {
						
			// Returns the shared cursor moved to that row, not a separate row object.
			result.moveToPosition(position);
			
			resultado = result;
		}
		return ( resultado );
	}

	public long getItemId(int position) {
		return position;
	}
	
	static class ViewHolder {
		TextView txtTitulo;
		TextView txtFecha;
		TextView txtID;		
		ImageView imgEstado;
		
		public void setNormalColor() {
			txtTitulo.setTextColor(Main.color_normal_1);
			txtFecha.setTextColor(Main.color_normal_2);
			txtID.setTextColor(Main.color_normal_2);			
		}
		
		public void setFocusColor() {
			txtTitulo.setTextColor(Main.color_focus_1);
			txtFecha.setTextColor(Main.color_focus_2);
			txtID.setTextColor(Main.color_focus_2);			
		}		
		
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		if ( convertView == null ) {
			convertView = mInflater.inflate( R.layout.custom_row_view_pt, null );
			holder = new ViewHolder();
			holder.txtTitulo = (TextView) convertView.findViewById( R.id.pt_titulo );
			holder.txtFecha = (TextView) convertView.findViewById( R.id.pt_fecha );
			holder.txtID = (TextView)convertView.findViewById( R.id.pt_id );
			holder.imgEstado = (ImageView) convertView.findViewById( R.id.pt_estado );
			
			convertView.setTag( holder );
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if ( result != null ) {
			
			result.moveToPosition(position);
			
			// Columns are read by position, so the query must return id, title and date first, in
			// that order.
			holder.txtTitulo.setText( result.getString( 1 ) ); 
			holder.txtFecha.setText( result.getString( 2 ) );
			holder.txtID.setText( result.getString( 0 ) );
			// Icon rule: estado 1 shows estado_3, any other positive value shows estado_2, and 0
			// or less keeps estado_1. Example: estado 2 gives estado_2.
			holder.imgEstado.setImageResource( R.drawable.estado_1 );
			if ( result.getInt( result.getColumnIndex( "estado" ) ) == 1 ) {
				holder.imgEstado.setImageResource( R.drawable.estado_3 );
			} else if ( result.getInt( result.getColumnIndex( "estado" ) ) > 0 ) {
				holder.imgEstado.setImageResource( R.drawable.estado_2 );				
			}
			
		} else {
			holder.txtTitulo.setText( "" ); 
			holder.txtFecha.setText( "" );
			holder.txtID.setText( "" );
			holder.imgEstado.setImageDrawable( null );
			
		}
		
		// Both colour branches run on every call, so recycled rows never keep a stale highlight.
		if ( selectedPos == position ) {
			
			holder.setFocusColor();
			convertView.setBackgroundColor( Main.bgcolor_focus );

		} else {
			
			holder.setNormalColor();
			convertView.setBackgroundColor( Main.bgcolor_normal );			
			
		}
		

	    return convertView;
		
	}
		
	
	

}
