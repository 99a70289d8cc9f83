/*
 * Shows the logged-in user's trainings grouped by model in a list with header rows, along with a
 * count of unsolved trainings and a percentage progress bar. updateModelsandThemes drives the
 * refresh. For each model index it asks showTrainings for that model's trainings and flattens them
 * into one list, with a header entry of id -1 before each group. It then builds MyCustomAdapter
 * over that list and updates the counters through updateTafel. The refresh runs when the window
 * gains focus with a non-empty username, and again whenever a started activity returns; click
 * opens a chosen training in one of two editors after setting the shared editing flags in Globals.
 */
package com.htc.elearning;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.TreeSet;

import org.json.JSONArray;

import com.htc.elearning.Globals.Theme_Type;

public class DeviceActivity extends CustomListActivity {

	public boolean duplicateFound;
	/**
	 * Filled by Globals.loadModel when DeviceProcess handles a categories response.
	 */
	final ArrayList<String> arrModel = new ArrayList<String>();
	protected ArrayAdapter<String> adapterModel;
	protected WebView tafelImage;
	/**
	 * Working list replaced on each showTrainings call; DeviceProcess also clears and refills it
	 * from a trainings response.
	 */
	protected ArrayList<Theme_Type> arrTheme = new ArrayList<Theme_Type>();
	protected int currentModelPos = 0;
	protected int currentThemeID = 0;
	protected int positionTop = 0;
	protected int onStartCount = 0;

	protected CustomListActivity activity;
	protected JSONArray resourcen;

	protected String path;
	/**
	 * Shared cursor for the symbol and resource loops in DeviceProcess; each loop resets it to 0
	 * when it begins.
	 */
	protected int actsymbol;
	protected String newtrainingpath;
	/**
	 * The flattened list last built by updateModelsandThemes; the adapter reads row data from it
	 * by position.
	 */
	protected ArrayList<Theme_Type> values;

	protected PowerManager.WakeLock wl;
	protected MyCustomAdapter mAdapter;

	@Override
	public boolean checkLogin() {
		return Globals.checkLogin(this, true);
	}

	/**
	 * Rebuilds the whole list from Globals. Models for which showTrainings returns null (a request
	 * running, or no trainings at all) add no rows, so the list can end up empty. Example: two
	 * models with 2 and 1 trainings give values [header A, t1, t2, header B, t3], which is five
	 * rows with separators at positions 0 and 3.
	 */
	ArrayList<Theme_Type> updateModelsandThemes() {

		checkLogin();

		this.values = new ArrayList<Theme_Type>();

		Theme_Type th = new Theme_Type();

		for (int index = 0; index < Globals.models.size(); index++) {
			ModelTheme tm = showTrainings(index);
			if (tm != null) {
				Theme_Type t = new Theme_Type();
				t.text = tm.getModel().name;
				t.id = -1;
				values.add(t);
				for (Theme_Type th1 : tm.getThemes()) {
					values.add(th1);
				}
			}
		}

		// The adapter keeps a reference to values and fills mData in the same order, so index n in
		// both lists is the same row; getView relies on this to look up solved and new state.
		mAdapter = new MyCustomAdapter(values);


		for (Theme_Type s : values) {
			if (s.id == -1) {
				mAdapter.addSeparatorItem(s.text);
			} else {
				mAdapter.addItem(s.text);
			}

		}

		setListAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();

		// Restores the list position stored in selected, which is 0 unless set.
		setSelection(selected);

		updateTafel(values);

		return values;
	}

	/**
	 * Counts every entry that is not a header as a training, including the id 0 placeholder that
	 * showTrainings adds for a model with none, and counts the unsolved ones as open. Example:
	 * [header, solved t1, open t2, open t3] gives counter 2 and tr 3, so the label reads "2
	 * Trainings" and the bar shows 1 of 3.
	 */
	private void updateTafel(ArrayList<Theme_Type> values) {

		int counter = 0;
		int tr = 0;
		for (Theme_Type tt : values) {
			if (tt.id != -1) {
				if (!tt.isSolved()) {
					counter++;
				}
				tr++;
			}
		}
		TextView todoTrainning = (TextView) findViewById(R.id.todoTraining);
		todoTrainning.setText(counter + " Trainings");
		updateProgessBar(tr, tr - counter);

	}

	/**
	 * The percentage uses integer division and so rounds down: done 2 of total 3 gives 200 / 3 =
	 * 66%. With total 0 the division is skipped and 0% is shown.
	 */
	private void updateProgessBar(int total, int done) {

		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		TextView pro = (TextView) findViewById(R.id.progessProzent);
		if (total != 0) {
			pro.setText((done * 100) / total + "%");
		} else {
			pro.setText("0%");
		}

		progressBar.setMax(total);
		progressBar.setProgress(done);

	}

	/**
	 * Returns null while a request is active, when no trainings are loaded at all, or when the
	 * index is past the last model; otherwise it returns the model paired with its trainings. The
	 * parameter hides the currentModelPos field, which stays unchanged.
	 */
	public ModelTheme showTrainings(int currentModelPos) {

		ModelTheme trainingModel = new ModelTheme();
		ArrayList<Theme_Type> store = new ArrayList<Theme_Type>();
		Log.d("mt", "" + Globals.requestActive);
		if (Globals.requestActive) {
			return null;
		} else {
			// arrTheme is replaced on every call, so it only holds the trainings of the model
			// asked for last.
			arrTheme = new ArrayList<Theme_Type>();
			if (Globals.trainings.size() == 0) {
				Theme_Type t = new Theme_Type();
				t.text = "Noch kein Training vorhanden.";
				t.id = 0;
				arrTheme.add(t);
				return null;

			} else if (currentModelPos < Globals.models.size()) {

				Model mod = Globals.models.get(currentModelPos);
				int id = mod.id;

				for (Training m : Globals.trainings) {

					if (m.mid == id) {
						Theme_Type t = new Theme_Type();
						t.text = m.name;
						t.id = m.id;
						t.downloadAt = m.downloadAt;
						t.createdAt = m.createdAt;

						// Trainings are matched to the model by mid; a later training whose id was
						// already collected for this model is dropped.
						if (!isSameId(t.id)) {
							arrTheme.add(t);
						}

					}
				}

				// A model with no matching trainings still gets a group with one placeholder row
				// of id 0, and currentThemeID is reset.
				if (arrTheme.size() == 0) {
					currentThemeID = 0;
					Theme_Type t = new Theme_Type();
					t.text = "Noch kein Training vorhanden.";
					t.id = 0;
					arrTheme.add(t);
				}

				// Copied into a new list so that later clearing or refilling of arrTheme does not
				// alter the returned themes.
				for (Theme_Type tt : arrTheme) {
					store.add(tt);
				}

				trainingModel.setModel(mod);
				trainingModel.setThemes(store);
				return trainingModel;
			}
		}
		return null;
	}

	/**
	 * Returns true if a training with this id is already in arrTheme, and sets duplicateFound as a
	 * side effect. Nothing here resets duplicateFound.
	 */
	private boolean isSameId(int id) {

		boolean found = false;

		for (Theme_Type tt : arrTheme) {
			if (tt.id == id) {
				duplicateFound = true;
				return true;
			}

		}
		return found;
	}

	@Override
	protected void onStart() {

		// Each start sends a login request with the global credentials and hands the coins
		// TextView to it.
		super.onStart();

		TextView textCoins = (TextView) findViewById(R.id.Coins);
		HTTPRequest loginRequest = new HTTPRequest(this, HTTPRequest.LOGIN, Globals.username,
				Globals.password, textCoins);
		loginRequest.execute((Void) null);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);

		// With a null or empty username the login screen is started and this activity finished;
		// with a non-empty one the list is rebuilt every time focus returns.
		if (hasFocus) {
			if (Globals.username == null) {
				Intent login = new Intent(this, Login.class);
				startActivityForResult(login, 0);
				finish();
			} else {
				if (Globals.username.length() == 0) {
					Intent login = new Intent(this, Login.class);
					startActivityForResult(login, 0);
					finish();
				}

				updateModelsandThemes();
			}
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back releases the wake lock if it is held and returns true without calling super, so the
		// default back handling of Activity does not run; other keys go to super.
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (wl.isHeld()) {
				wl.release();
			}
			break;
		default:
			result = super.onKeyUp(keyCode, event);
			break;
		}
		return result;
	}


	/**
	 * Adapter with two row kinds: separator rows, whose positions are kept in mSeparatorsSet, and
	 * training rows. mData holds the text of every row in insertion order.
	 */
	public class MyCustomAdapter extends CustomAdapter {

		private static final int TYPE_ITEM = 0;
		private static final int TYPE_SEPARATOR = 1;
		private static final int TYPE_MAX_COUNT = 2;

		private ArrayList<String> mData = new ArrayList<String>();
		private TreeSet mSeparatorsSet = new TreeSet();
		private LayoutInflater mInflater;

		private ArrayList<Theme_Type> values;
		ViewHolder holder;

		public MyCustomAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public MyCustomAdapter(ArrayList<Theme_Type> values) {

			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.values = values;

		}

		public void addItem(final String item) {
			mData.add(item);
			notifyDataSetChanged();
		}

		public void addSeparatorItem(final String item) {
			mData.add(item);
			// The separator's index is its position right after appending; e.g. the first call on
			// an empty list records 0.
			mSeparatorsSet.add(mData.size() - 1);
			notifyDataSetChanged();
		}

		@Override
		public int getItemViewType(int position) {
			return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
		}

		/**
		 * Two view types make the list recycle separator and item views separately, so a
		 * convertView handed to getView matches the row's type and its tagged holder has the field
		 * that row needs.
		 */
		@Override
		public int getViewTypeCount() {
			return TYPE_MAX_COUNT;
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Separator rows get the title layout, are disabled and show the text from mData; item
		 * rows read text, solved and new state from values at the same position. The background
		 * alternates by position, and separator rows count toward that position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			holder = null;
			int type = getItemViewType(position);

			if (convertView == null) {
				holder = new ViewHolder();
				switch (type) {

				case TYPE_ITEM:
					convertView = mInflater.inflate(R.layout.list_entry, null);
					holder.checkedTextView = (CheckedTextView) convertView.findViewById(R.id.checkstate);
					break;
				case TYPE_SEPARATOR:
					convertView = mInflater.inflate(R.layout.titel_seperator, null);
					convertView.setOnClickListener(null);
					convertView.setEnabled(false);
					holder.textView = (TextView) convertView.findViewById(R.id.mtitel);
					break;

				}

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (holder.textView != null) {
				holder.textView.setText(mData.get(position));
			}
			if (holder.checkedTextView != null) {

				boolean solved = values.get(position).isSolved();

				holder.checkedTextView.setChecked(solved);

				if (solved) {
					holder.checkedTextView.setTextColor(Color.parseColor("#999999"));
				} else {
					holder.checkedTextView.setTextColor(Color.parseColor("#E6E6E6"));
				}

				if (values.get(position).isNew()) {

					holder.checkedTextView.setCheckMarkDrawable(R.drawable.checkmark_new);

				} else {
					holder.checkedTextView.setCheckMarkDrawable(R.drawable.checkmark);
				}

				if (position % 2 == 0) {
					holder.checkedTextView.setBackgroundColor(Color.parseColor("#4C4C4C"));
				} else {
					holder.checkedTextView.setBackgroundColor(Color.parseColor("#333333"));
				}

				holder.checkedTextView.setText(values.get(position).text);
				holder.checkedTextView.bringToFront();

			}
			return convertView;
		}

	}

	int selected;

	/**
	 * Ids with no training in Globals are ignored. Otherwise the training is copied into
	 * Globals.T, and the type of the first element of its current content picks EditorForWebsites
	 * or Editor; either one is started for a result, so onActivityResult refreshes the list on
	 * return.
	 */
	public void click(int currentid) {

		if (Globals.requestActive) {

			Tools.AlertOK("Noch keine Trainings verf\u00fcgbar.", this);
		} else if (Globals.getTrainingbyId(currentid) != null) {

			Globals.editmode = true;
			Globals.playMode = true;
			Globals.modeChanged = false;
			Globals.locked = true;

			Training t = Globals.getTrainingbyId(currentid);

			Log.d("mt", "Training id : " + t.id);

			Globals.T.copy(t);
			if (Globals.T.getAktContent().elements.get(0).type == Element.TYPE_WEBSITE) {
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(getPackageName(), "com.htc.elearning.EditorForWebsites"));
				setIntent(intent);
				startActivityForResult(intent, 0);
			} else {
				Intent overview = new Intent(this, Editor.class);
				startActivityForResult(overview, 0);
			}

		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Rebuilds the list on every return, whatever the request or result code.
		updateModelsandThemes();

	}

}
