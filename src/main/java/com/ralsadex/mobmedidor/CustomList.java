/*
 * An ArrayAdapter that builds each menu row from row_view_opt. It sets the row's text from
 * opciones with a leading space and puts the icon from imageId at the same position on the left.
 */
package com.ralsadex.mobmedidor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class CustomList extends ArrayAdapter<String>{
	private final Activity context;
	private final Integer[] imageId;
	private final String[] opciones;
	
	public CustomList(Activity context, String[] opciones, Integer[] imageId)
	{
		// opciones goes to super, so the row count is its length, and imageId must have at least
		// as many entries.
		super(context,R.layout.row_view_opt,opciones);
		
		this.context = context;
		this.opciones = opciones;
		this.imageId = imageId;
	}

	@Override
	@SuppressLint({ "ViewHolder", "InflateParams" })
	public View getView(int position, View view, ViewGroup parent){
		LayoutInflater inflater = context.getLayoutInflater();
		
		// A new row is inflated on every call and the recycled view is ignored. With a null parent
		// the attach flag has no effect.
		View rowView = inflater.inflate(R.layout.row_view_opt,null,true);
		TextView txtTitle = (TextView)rowView.findViewById(R.id.txt_opmenu);
		
		txtTitle.setText(" " + opciones[position]);
		// The icon goes in the left slot, and the zeros leave the other three slots without a
		// drawable.
		txtTitle.setCompoundDrawablesWithIntrinsicBounds(imageId[position],0,0,0);
		
		return rowView;
	};
	
}
