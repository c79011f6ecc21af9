/*
 * Adapts a cursor of customer meter rows to list rows showing name, connection code, address,
 * meter, note and reading order, with a status icon and a highlight on the selected position.
 * getItem and getView both move the one shared cursor, so a caller must read from getItem's result
 * before the list draws another row. setSelectedPosition stores the index and forces a redraw, and
 * getView then colours each row by comparing its position.
 */
package com.ralsadex.mobmedidor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class NTCustomAdapterCl extends BaseAdapter {
	
	/**
	 * The cursor belongs to the caller and is not closed here.
	 */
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
			
	public NTCustomAdapterCl( Context context, Cursor result_cl ) {
		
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
						
			// Returns the shared cursor moved to that row, not a copy of the row.
			result.moveToPosition(position);
			
			resultado = result;
		}
		return ( resultado );
	}

	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Caches a row's child views in the view tag, so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView txtNombre;
		TextView txtCodigo;
		TextView txtDomicilio;
		TextView txtMedidor;
		TextView txtObs;
		TextView txtOrden;		
		ImageView imgEstado;
		
		public void setNormalColor() {
			txtNombre.setTextColor(Main.color_normal_1);
			txtCodigo.setTextColor(Main.color_normal_2);
			txtDomicilio.setTextColor(Main.color_normal_2);
			txtMedidor.setTextColor(Main.color_normal_2);
			txtObs.setTextColor(Main.color_normal_2);
			txtOrden.setTextColor(Main.color_normal_1);
		}
		
		public void setFocusColor() {
			txtNombre.setTextColor(Main.color_focus_1);
			txtCodigo.setTextColor(Main.color_focus_2);
			txtDomicilio.setTextColor(Main.color_focus_2);
			txtMedidor.setTextColor(Main.color_focus_2);
			txtObs.setTextColor(Main.color_focus_2);
			txtOrden.setTextColor(Main.color_focus_1);
		}		
		
	}

	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		if ( convertView == null ) {
			convertView = mInflater.inflate( R.layout.custom_row_view_cl, null );
			holder = new ViewHolder();
			holder.txtNombre = (TextView) convertView.findViewById( R.id.it_nombre ); 
		    holder.txtCodigo = (TextView) convertView.findViewById( R.id.it_codigo );
		    holder.txtDomicilio = (TextView) convertView.findViewById( R.id.it_domicilio );
		    holder.txtMedidor = (TextView) convertView.findViewById( R.id.it_medidor );
		    holder.txtObs = (TextView) convertView.findViewById( R.id.it_observacion );
			holder.txtOrden = (TextView) convertView.findViewById( R.id.it_orden );
			holder.imgEstado = (ImageView) convertView.findViewById( R.id.it_estado );
			
			convertView.setTag( holder );
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if ( result != null ) {
			
			result.moveToPosition(position);
			
			holder.txtNombre.setText( result.getString( result.getColumnIndex( "razon_soci" ) ) ); 
			holder.txtCodigo.setText( "Conexión: " + result.getString( result.getColumnIndex( "cod_client" ) ) );
			holder.txtDomicilio.setText( result.getString( result.getColumnIndex( "domicilio" ) ) );
			holder.txtMedidor.setText( "Medidor: " + result.getString( result.getColumnIndex( "ntcp_cod_medidor" ) ) );
			holder.txtObs.setText( "Observación: " + result.getString( result.getColumnIndex( "observacio" ) ) );
			holder.txtOrden.setText( "Orden: " + result.getString( result.getColumnIndex( "ntcp_orden_medicion" ) ) );
			// Status icon: estado 1 shows estado_3; otherwise final above 0 shows estado_2;
			// otherwise estado_1. Example: estado 0 with final 2 gives estado_2.
			holder.imgEstado.setImageResource( R.drawable.estado_1 );
			if ( result.getInt( result.getColumnIndex( "estado" ) ) == 1 ) {
				holder.imgEstado.setImageResource( R.drawable.estado_3 );
			} else if ( result.getInt( result.getColumnIndex( "final" ) ) > 0 ) {
				holder.imgEstado.setImageResource( R.drawable.estado_2 );				
			}
			
		} else {
			holder.txtNombre.setText( "" ); 
			holder.txtCodigo.setText( "" );
			holder.txtDomicilio.setText( "" );
			holder.txtMedidor.setText( "" );
			holder.txtObs.setText( "" );
			holder.txtOrden.setText( "" );
			holder.imgEstado.setImageDrawable( null );
			
		}
		
		// Both branches set colours because rows are recycled; otherwise a reused row could keep
		// an old highlight.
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
