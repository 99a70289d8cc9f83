/*
 * Renders Globals.Theme_Type entries as check rows. Each row shows the entry's text, is checked
 * and drawn in a lighter color when the entry is solved, and uses a separate check mark drawable
 * for new entries. The click listener from the constructor is set on every row's CheckedTextView.
 */
package com.htc.elearning;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;

public class CustomListAdapter extends ArrayAdapter<Globals.Theme_Type> {
	private final Context context;
	private final ArrayList<Globals.Theme_Type> values;
	private OnClickListener	clickListener;

	public CustomListAdapter(Context _context, int textViewResourceId, ArrayList<Globals.Theme_Type> _objects, OnClickListener _clickListener) {
		super(_context, textViewResourceId, _objects);
		context = _context;
		values = _objects;
		clickListener = _clickListener;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on each call and convertView is ignored, so no state carries over
		// from an earlier row.
		View rowView = inflater.inflate(R.layout.list_entry, null);
		
		CheckedTextView ctv = (CheckedTextView) rowView.findViewById(R.id.checkstate);
		ctv.setOnClickListener(clickListener);
		
		boolean checked = values.get(position).isSolved();
		ctv.setChecked(checked);
		if (checked) {
			ctv.setTextColor(Color.parseColor("#c0c0c0"));
		}
		else {
			ctv.setTextColor(Color.parseColor("#000000"));
		}

		if (values.get(position).isNew())
			ctv.setCheckMarkDrawable(R.drawable.checkmark_new);
		else
			ctv.setCheckMarkDrawable(R.drawable.checkmark);
		ctv.setText(values.get(position).text);
		// Raises the CheckedTextView above its siblings in the row layout.
		ctv.bringToFront();

		return rowView;
	}
}
