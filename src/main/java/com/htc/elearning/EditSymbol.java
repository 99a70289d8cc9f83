/*
 * Edits the symbol of the current content item: row 1 shows its name and icon and opens a chooser,
 * row 2 shows its delay in seconds and opens a slider dialog, and the button asks before deleting
 * the symbol. Both dialogs come from onCreateDialog through showDialog, and the Activity creates
 * each id once and then reuses it. The delay dialog keeps a pending value in inputdelay, which the
 * seek bar listener keeps current and only Ok copies into the symbol.
 */
package com.htc.elearning;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

public class EditSymbol extends CustomListActivity {
	Symbol symbol;

	private final int CONTEXT_MENU_ID = 1;

	private IconContextMenu iconContextMenu = null;

	/**
	 * Copies id and name from the Globals.symbols entry whose symbolID equals nr, the last match
	 * winning; without a match the symbol is unchanged but row 1 is still refreshed. Icons are a
	 * sixteenth of the display height, so 1280 pixels gives 80.
	 */
	protected void updateSymbol(int nr) {

		Display display = getWindowManager().getDefaultDisplay();

		int size = display.getHeight() / 16;

		for (Symbol s : Globals.symbols) {
			if (s.symbolID == nr) {
				symbol.setID(s.symbolID);
				symbol.name = s.name;
			}
		}

		mAdapter.setText1(1, symbol.name, symbol.getBitmap(size));

	}

	protected void updateTexte() {
		mAdapter.setText1(2, symbol.delay + " Sekunden", null);

	}

	private static final int DIALOG_SYMBOL = 1, DIALOG_DELAY = 2;

	/**
	 * A long press in the dialog's sample list opens the symbol chooser again.
	 */
	private AdapterView.OnItemLongClickListener itemLongClickHandler = new AdapterView.OnItemLongClickListener() {
		@SuppressWarnings("rawtypes")
		public boolean onItemLongClick(AdapterView parent, View view,
				int position, long id) {
			showDialog(DIALOG_SYMBOL);
			return true;
		}

	};

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		ListView lv;
		switch (id) {
		case DIALOG_SYMBOL:

			LayoutInflater inflater = LayoutInflater.from(this);
			View layout = inflater.inflate(R.layout.main, null);

			lv = (ListView) layout.findViewById(R.id.sampleList);

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_single_choice, new String[] {
							"List Item 1", "List Item 2", "List Item 3",
							"List Item 4", "List Item 5", "List Item 6",
							"List Item 7", "List Item 8" });

			lv.setAdapter(adapter);
			lv.setOnItemLongClickListener(itemLongClickHandler);

			Display display = getWindowManager().getDefaultDisplay();

			int size = display.getHeight() / 16;

			// Each menu item's id is the symbol's symbolID, so the id received in onClick can be
			// passed straight to updateSymbol.
			iconContextMenu = new IconContextMenu(this, CONTEXT_MENU_ID);
			File workingDir = Globals.getDir();

			for (Symbol s : Globals.symbols) {
				// Icon files are read from the .HTC folder under the working directory, for
				// example "<dir>/.HTC/star.png".
				String path = workingDir + "/.HTC/" + s.path;
				iconContextMenu.addItem(getResources(), s.name, path,
						s.symbolID, size);
			}

			iconContextMenu
					.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {

						@Override
						public void onClick(int menuId) {
							updateSymbol(menuId);
						}
					});

			dialog = iconContextMenu.createMenu("Symbol wählen!");

			break;

		case DIALOG_DELAY:

			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(R.layout.delayslider,
					null);

			// The slider works in whole seconds. inputdelay buffers the value until Ok, and
			// Abbrechen leaves symbol.delay unchanged and sets the slider back to it.
			inputdelay = symbol.delay;
			seconds = (TextView) textEntryView.findViewById(R.id.textView1);
			seconds.setText(inputdelay + " Sekunden");

			slider = (SeekBar) textEntryView.findViewById(R.id.seekBar1);
			slider.setProgress(inputdelay);
			slider.setOnSeekBarChangeListener(SeekBarListener);

			dialog = new AlertDialog.Builder(EditSymbol.this)
					.setTitle("Verzögerung")
					.setView(textEntryView)
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Only Ok writes the pending value into the symbol and
									// refreshes row 2.
									symbol.delay = inputdelay;
									updateTexte();
								}
							})
					.setNegativeButton("Abbrechen",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// setProgress also fires onProgressChanged, so this resets
									// inputdelay and the label to the stored delay for the next
									// time the reused dialog is shown.
									slider.setProgress(symbol.delay);
								}
							}).create();
		}

		return dialog;
	}

	private Content aktcontent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Display display = getWindowManager().getDefaultDisplay();

		int size = display.getHeight() / 16;

		aktcontent = Globals.T.getAktContent();

		symbol = aktcontent.actSymbol;

		mAdapter = new CustomAdapter(this, CustomAdapter.MODE_MOVE_NONE);
		getListView().setBackgroundColor(Color.WHITE);
		getListView().setCacheColorHint(Color.WHITE);
		getListView().setClickable(true);

		mAdapter.addButton2();

		// Row 1 gets the icon now; row 2 starts as a placeholder that updateTexte replaces with
		// the real delay once the adapter is set.
		mAdapter.addText2(symbol.name, "Symbol austauschen", 0,
				symbol.getBitmap(size));
		mAdapter.addText2("0 Sekunden", "Verzögerung", 0, null);

		mAdapter.addButton1("Element löschen", 0);

		setListAdapter(mAdapter);
		setTitle(Globals.T.name);

		updateTexte();
	}

	@Override
	public void OnBackButtonPressed() {
		super.OnBackButtonPressed();

		this.finish();
	}

	@Override
	public void OnPreviewButtonPressed() {
		super.OnPreviewButtonPressed();

		Intent intent = new Intent(getListView().getContext(), Editor.class);
		startActivityForResult(intent, 0);
	}

	@Override
	public void OnPlusButtonPressed() {
		super.OnPlusButtonPressed();
	}

	@Override
	public void OnButton1Pressed() {
		super.OnButton1Pressed();
		frage(getListView().getContext());

	}

	/**
	 * Methode dient zur Sicherheitsabfrage vor dem löschen
	 */
	protected void frage(Context context) {
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();

		alertDialog.setTitle("Achtung");
		alertDialog.setMessage("Symbol wirklich löschen?");
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				aktcontent.deleteActSymbol();
				finish();
			}
		});
		alertDialog.setButton2("Abbrechen",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		alertDialog.show();
	}

	/**
	 * Shared between the delay dialog and SeekBarListener; they are set when the delay dialog is
	 * first built, before the listener can fire.
	 */
	int inputdelay;
	TextView seconds;
	SeekBar slider;

	SeekBar.OnSeekBarChangeListener SeekBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			seconds.setText(inputdelay + " Sekunden");
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// fromUser is ignored, so changes made in code update inputdelay too.
			inputdelay = progress;
			seconds.setText(inputdelay + " Sekunden");
		}
	};

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Row 1 opens the symbol chooser and row 2 the delay slider; other rows do nothing.
		switch (position) {
		case 1:
			showDialog(DIALOG_SYMBOL);
			break;
		case 2:
			showDialog(DIALOG_DELAY);
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = true;
		// Back is consumed and closes the screen without a prompt; other keys keep their default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		} else handled = super.onKeyUp(keyCode, event);
		return handled;
	}

}
