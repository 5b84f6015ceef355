/*
 * Lets a spinner show objects of any type by replacing the text of each row, both collapsed and in
 * the drop-down, with what a KeyValueAdapterConverter returns for that item.
 */
package com.dalletra.encmanlite.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * An ArrayAdapter and a converter for the spinner.
 */
public class KeyValueAdapter<T> extends ArrayAdapter<T> {
	
	KeyValueAdapterConverter converter;

	public KeyValueAdapter(Context context, int resourceId, List<T> objects, KeyValueAdapterConverter<T> converter) {
		super(context, resourceId, objects);
		this.converter = converter;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast needs the row resource to be a TextView, and the text the superclass set is
		// overwritten with the converter's result.
		TextView ret = (TextView)super.getView(position, convertView, parent);
		ret.setText(converter.convertValueToText(super.getItem(position)));
		return ret;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		TextView ret =  (TextView)super.getDropDownView(position, convertView, parent);
		ret.setText(converter.convertValueToText(super.getItem(position)));
		return ret;
	}
	
}
