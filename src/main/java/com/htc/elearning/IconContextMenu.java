/*
 * Entries are gathered by addItem into one list, kept in call order. createMenu wraps that same
 * list in an adapter for an AlertDialog, and the dialog's click handler maps the tapped position
 * back to the list to find the entry's action tag. The click listener is read only when an entry
 * is tapped, so it may be set before or after createMenu.
 */
package com.htc.elearning;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A dialog listing entries with an icon and a title. Tapping an entry hands its action tag to the
 * listener and closes the dialog.
 */
public class IconContextMenu {

	/**
	 * menuId receives the actionTag given to addItem, not the row's position.
	 */
	public interface IconContextMenuOnClickListener {
		void onClick(int menuId);
	}

	private class MenuItem {
		CharSequence title;
		Drawable icon;
		int actionTag;
	}

	private Activity parentActivity;
	private ArrayList<MenuItem> items = new ArrayList<MenuItem>();
	private IconContextMenuOnClickListener clickHandler;

	// id is the dialog id the activity shows the menu under
	public IconContextMenu(Activity parent, int id) {
		parentActivity = parent;
	}

	public void addItem(Resources res, CharSequence title, int drawableId, int actionTag, int iconSize) {
		add(title, res.getDrawable(drawableId), actionTag, iconSize);
	}

	public void addItem(Resources res, CharSequence title, String imagePath, int actionTag, int iconSize) {
		// The picture is decoded from the file at full size; add only scales the bounds it is
		// drawn in.
		add(title, new BitmapDrawable(res, BitmapFactory.decodeFile(imagePath)), actionTag, iconSize);
	}

	private void add(CharSequence title, Drawable icon, int actionTag, int iconSize) {
		MenuItem item = new MenuItem();
		item.title = title;
		// setCompoundDrawables draws a drawable inside its bounds, so without these the icon would
		// have no size. Each icon becomes iconSize by iconSize pixels, whatever its own size.
		icon.setBounds(0, 0, iconSize, iconSize);
		item.icon = icon;
		item.actionTag = actionTag;
		items.add(item);
	}

	public void setOnClickListener(IconContextMenuOnClickListener listener) {
		clickHandler = listener;
	}

	public Dialog createMenu(String menuTitle) {
		BaseAdapter adapter = new BaseAdapter() {
			public int getCount() {
				return items.size();
			}

			public MenuItem getItem(int position) {
				return items.get(position);
			}

			public long getItemId(int position) {
				// The id is the position, which is also the index into items.
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled row is a TextView inflated earlier from the same layout, so only its
				// text and icon are set again.
				TextView textView = (TextView) convertView;
				if (textView == null)
					textView = (TextView) LayoutInflater.from(parentActivity).inflate(
							android.R.layout.select_dialog_item, parent, false);
				MenuItem item = items.get(position);
				textView.setText(item.title);
				textView.setCompoundDrawables(item.icon, null, null, null);
				textView.setCompoundDrawablePadding(10);
				return textView;
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
		builder.setTitle(menuTitle);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// which is the tapped position and, as in getItem, indexes items directly.
				MenuItem item = items.get(which);
				// Without a listener a tap only closes the dialog.
				if (clickHandler != null)
					clickHandler.onClick(item.actionTag);
				dialog.dismiss();
			}
		});
		return builder.create();
	}
}
