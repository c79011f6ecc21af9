/*
 * Adapts an in-memory list of Puntos.TempData GPS points to rows showing a 1-based zero-padded
 * index, the note, the coordinates to six decimals and a distance in metres, with the selected row
 * highlighted. Rows are recycled through a ViewHolder stored in the view tag. getSelectedPosition
 * reports -1 while the list is empty, so a stale selection is not returned after the points are
 * cleared.
 */
package com.ralsadex.mobmedidor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class NTCustomAdapterGps extends BaseAdapter {
	
	/**
	 * The list is kept by reference, so the caller's changes appear after notifyDataSetChanged.
	 */
	private ArrayList<Puntos.TempData> result;
	private LayoutInflater mInflater;
	private int selectedPos = -1;

	
	public void setSelectedPosition(int pos) {
		selectedPos = pos;
		notifyDataSetChanged();
	}

	public int getSelectedPosition() {
		
		// Example: selectedPos 3 with an empty list returns -1.
		return ( result.size() > 0 ? selectedPos : -1 );
		
	}
			
	public NTCustomAdapterGps( Context context, ArrayList<Puntos.TempData> result_cl ) {
		
		result = result_cl;
		mInflater = LayoutInflater.from(context);	    
		
	}
	
	public int getCount() {
		return result.size();
	}


	public Object getItem(int position) {
		
		Object resultado = null;
		if ( result != null ) {
						
			resultado = result.get(position);
			
		}
		return ( resultado );
	}

	public long getItemId(int position) {
		return position;
	}
	
	static class ViewHolder {
		TextView txtRenglon;
		TextView txtObs;
		TextView txtGps;
		TextView txtMts;
		
		public void setNormalColor() {
			txtRenglon.setTextColor(Main.color_normal_1);
			txtObs.setTextColor(Main.color_normal_1);
			txtGps.setTextColor(Main.color_normal_2);
			txtMts.setTextColor(Main.color_normal_2);			
		}
		
		public void setFocusColor() {
			txtRenglon.setTextColor(Main.color_focus_1);
			txtObs.setTextColor(Main.color_focus_1);
			txtGps.setTextColor(Main.color_focus_2);
			txtMts.setTextColor(Main.color_focus_2);			
		}		
		
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		if ( convertView == null ) {
			convertView = mInflater.inflate( R.layout.custom_row_view_gps, null );
			holder = new ViewHolder();
			holder.txtRenglon = (TextView) convertView.findViewById( R.id.pt_renglon );
			holder.txtObs = (TextView) convertView.findViewById( R.id.pt_observacion );
			holder.txtGps = (TextView)convertView.findViewById( R.id.pt_gps );
			holder.txtMts = (TextView) convertView.findViewById( R.id.pt_mts );
			
			convertView.setTag( holder );
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if ( result != null ) {
			
			// Position 4 shows as "005"; numbers above 999 simply grow wider.
			holder.txtRenglon.setText( String.format( "%03d", (position+1) ) );
			holder.txtObs.setText( result.get(position).observacion );
			// String.format uses the default locale, so the decimal separator can be a comma.
			holder.txtGps.setText( String.format( "%.6f", result.get(position).latitude ) + ", " +
								   String.format( "%.6f", result.get(position).longitude ) );
			// A metros value of 12.5 shows as "12.5mts".
			holder.txtMts.setText( Double.toString( result.get(position).metros ) + "mts" );
			
		} else {
			
			holder.txtRenglon.setText( "" ); 
			holder.txtObs.setText( "" );
			holder.txtGps.setText( "" );
			holder.txtMts.setText( "" );
			
		}
		
		// Both colour branches run on every call because rows are recycled.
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
