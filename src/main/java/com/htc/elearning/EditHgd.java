/*
 * Lets the user change the background picture of the current content item, working directly on
 * that item's shared background object. onCreate builds a list with a picker row and a reset row,
 * and updateTexte writes the current picture name into list row 1. Tapping row 1 opens a system
 * image chooser, and the result comes back through onActivityResult. That method turns the
 * returned URI into a file path with getImagePath; if no path comes back, it stores the display
 * name and decodes the bitmap itself. Every change is followed by updateTexte so the list matches
 * the background.
 */
package com.htc.elearning;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;

public class EditHgd extends CustomListActivity {
	Background background;
	private static final int SELECT_PICTURE = 1;
	private static final int SELECT_VIDEO = 2;
	private Content aktcontent;

	/**
	 * Row 1 shows "Standard" when the background reports itself as standard, otherwise the picture
	 * name; call this after every change to background.
	 */
	protected void updateTexte() {
		if (background.isStandard()) {
			mAdapter.setText1(1, "Standard", null);
		} else {
			mAdapter.setText1(1, background.getPictureName(), null);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The background must be taken from the current content before updateTexte runs below, and
		// the rows must be added first because updateTexte addresses row 1.
		aktcontent = Globals.T.getAktContent();
		background = aktcontent.actBackground;

		mAdapter = new CustomAdapter(this, CustomAdapter.MODE_MOVE_NONE);

		getListView().setBackgroundColor(Color.WHITE);
		getListView().setCacheColorHint(Color.WHITE);
		getListView().setClickable(true);

		mAdapter.addButton2();

		mAdapter.addText2("", "Hintergrundbild laden", 0, null);
		mAdapter.addButton1("Hintergrund auf Standard setzen", 0);

		updateTexte();

		setListAdapter(mAdapter);
		setTitle(Globals.T.name);
	}

	/**
	 * Reads the DATA column of the first row for the URI; returns null when the query yields no
	 * rows.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String path = null;
		String[] proj = { MediaStore.MediaColumns.DATA };
		Cursor cursor = getContentResolver().query(contentUri, proj, null, null,
				null);
		if (cursor.moveToFirst()) {
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
			path = cursor.getString(column_index);
		}
		cursor.close();
		return path;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the SELECT_PICTURE request is handled; the preview request uses code 0 and falls
		// through here unchanged.
		if (resultCode == RESULT_OK) {
			if (requestCode == SELECT_PICTURE) {
				Uri selectedImageUri = data.getData();
				// The old bitmap is recycled before being replaced so its pixel memory is freed at
				// once.
				if (background.bitmap != null) {
					background.bitmap.recycle();
					background.bitmap = null;
				}
				background.picture = getImagePath(selectedImageUri);
				// Null comes from getImagePath for "x;y" style URIs, and empty means no media row
				// matched; in both cases picture holds only a display name and bitmap holds the
				// decoded image.
				if (background.picture == null || background.picture.equals("")) {
					// No file path available: use the display name and load the bitmap directly
					Cursor returnCursor;
					try {
						returnCursor = this.getContentResolver().query(
								selectedImageUri, null, null, null, null);
						int nameIndex = returnCursor
								.getColumnIndex(OpenableColumns.DISPLAY_NAME);
						returnCursor.moveToFirst();
						background.picture = returnCursor.getString(nameIndex);
						returnCursor.close();
						background.bitmap = getBitmapFromUri(selectedImageUri);
					} catch (IOException e) {
						e.printStackTrace();
					}

				}

				// Clearing the video makes the picture the active background, and the changed flag
				// marks the training as modified.
				background.video = "";
				Globals.T.changed = true;

				updateTexte();
			}
		}
	}

	/**
	 * Opens the URI read-only, decodes the whole image at full size and closes the descriptor; an
	 * IOException from opening is passed on to the caller.
	 */
	public Bitmap getBitmapFromUri(Uri uri) throws IOException {

		ParcelFileDescriptor parcelFileDescriptor = getContentResolver()
				.openFileDescriptor(uri, "r");
		FileDescriptor fileDescriptor = parcelFileDescriptor
				.getFileDescriptor();
		Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
		parcelFileDescriptor.close();
		return image;
	}

	// Resolves a file path, falling back to the .HTC folder and the sd card
	public static String getPath(String url) {
		// Lookup order: the url as given, then its file name under the .HTC folder as it is
		// downloaded (Background.getPictureName), then the whole url under the "sdCard" location.
		// The last result is returned without an existence check. For example, "a/b.png" in
		// training 7 becomes "<external>/.HTC/7-b.png" if that exists, otherwise "<sdCard>/a/b.png".
		File tempFile = new File(url);
		if (tempFile.exists())
			return url;
		Map<String, File> externalLocations = ExternalStorage
				.getAllStorageLocations();
		File sdCard = externalLocations.get("sdCard");
		String fullPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ File.separator
				+ ".HTC"
				+ File.separator
				+ Globals.T.id + "-" + tempFile.getName();
		tempFile = new File(fullPath);
		if (tempFile.exists())
			return fullPath;
		fullPath = sdCard.getPath() + File.separator + url;
		Log.d("mt", "path " + fullPath);
		return fullPath;
	}

	public String getImagePath(Uri uri) {
		String selectedImagePath = "";
		String[] filePathColumn = { MediaStore.MediaColumns.DATA };
		String selection = MediaStore.Images.Media._ID + "=?";

		Log.d("mt", "get : " + uri.getPath());
		Log.d("mt", "get : " + uri.getLastPathSegment());
		String filemanagerPath;
		// A last segment that splits on ";" into exactly two parts yields null, which makes
		// onActivityResult fall back to the display name.
		if (uri.getLastPathSegment().split(";").length != 2) {

			String wholeID = uri.getLastPathSegment();
			if (wholeID.split(":").length > 1) {
				// The last path segment has the form "type:id"
				filemanagerPath = wholeID.split(":")[1];
				String type = wholeID.split(":")[0];
				// For "primary:DCIM/a.jpg" the relative part "DCIM/a.jpg" is returned as it is,
				// without any lookup.
				if (type.equals("primary")) {
					return filemanagerPath;
				}

				// Any other prefix, for example "image:42", looks up the image row with _ID 42 and
				// returns its DATA path, or "" when no row exists.
				Cursor cursor = getContentResolver().query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						filePathColumn, selection, new String[] { filemanagerPath }, null);
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				if (cursor.moveToFirst()) {
					selectedImagePath = cursor.getString(columnIndex);
				}
				cursor.close();
			} else {
				// With no ":" in the segment the URI is queried directly for its DATA column.
				selectedImagePath = getRealPathFromURI(uri);
				return selectedImagePath;
			}

		} else {
			selectedImagePath = null;
		}

		return selectedImagePath;
	}

	/**
	 * Same "type:id" lookup, but the id is searched in the video table unless the type is "image";
	 * the result is "" when the segment has no ":" or no row matches.
	 */
	public String getImagePath_old(Uri uri) {
		String selectedImagePath = "";
		String[] filePathColumn = { MediaStore.MediaColumns.DATA };

		String wholeID = uri.getLastPathSegment();
		if (wholeID.split(":").length > 1) {
			// The last path segment has the form "type:id"
			String id = wholeID.split(":")[1];
			String type = wholeID.split(":")[0];

			String selection = MediaStore.Images.Media._ID + "=?";

			Cursor cursor;
			if (type.equals("image")) {
				cursor = getContentResolver().query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						filePathColumn, selection, new String[] { id }, null);
			} else {
				cursor = getContentResolver().query(
						MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
						filePathColumn, selection, new String[] { id }, null);
			}
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			if (cursor.moveToFirst()) {
				selectedImagePath = cursor.getString(columnIndex);
			}
			cursor.close();
		}

		return selectedImagePath;
	}

	@Override
	public void OnBackButtonPressed() {
		super.OnBackButtonPressed();

		this.finish();
	}

	@Override
	public void OnPreviewButtonPressed() {
		super.OnPreviewButtonPressed();

		// Request code 0 is not handled by onActivityResult, so returning from the editor changes
		// nothing here.
		Intent intent = new Intent(getListView().getContext(), Editor.class);
		startActivityForResult(intent, 0);
	}

	@Override
	public void OnButton1Pressed() {
		super.OnButton1Pressed();

		// Resets to the standard background by clearing picture and video and setting id to 0.
		background.picture = "";
		background.video = "";
		background.id = 0;
		updateTexte();

	}

	/**
	 * The dialog cannot be dismissed by back or an outside tap; OK stores the typed text as
	 * video_url and shows it in row 2, and Cancel drops it.
	 */
	protected void showInputDialog() {

		LayoutInflater layoutInflater = LayoutInflater.from(this);
		View promptView = layoutInflater.inflate(R.layout.input_dialog, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setView(promptView);

		final EditText editText = (EditText) promptView
				.findViewById(R.id.edittext);
		// setup a dialog window
		alertDialogBuilder
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						background.video_url = editText.getText().toString();
						mAdapter.setText1(2, background.video_url, null);
					}
				})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

		// create an alert dialog
		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		switch (position) {

		case 1:

			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(
					Intent.createChooser(intent, "Bild wählen"), SELECT_PICTURE);

			break;
		case 3:

			// Same reset as OnButton1Pressed, reached through the list row.
			background.picture = "";
			background.video = "";
			background.id = 0;
			updateTexte();

			break;
		default:
			break;

		}

	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = true;
		// Back is consumed and closes the screen; all other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		} else
			handled = super.onKeyUp(keyCode, event);
		return handled;
	}

	// OLD VERSION CODE OF onActivityResult METHOD

	public void onActivityResultOLD(int requestCode, int resultCode, Intent data) {

		// Unlike onActivityResult, both request codes are accepted and the kind is taken from the
		// URI's last path segment prefix, such as "image" in "image:42".
		if (requestCode == SELECT_VIDEO || requestCode == SELECT_PICTURE) {
			Uri selectedImageUri = data.getData();
			String selectedImagePath = getImagePath(selectedImageUri);
			String type = selectedImageUri.getLastPathSegment().split(":")[0];
			if (type.equals("image")) {
				background.picture = selectedImagePath;
				background.video = "";
			} else if (type.equals("video")) {
				File file = new File(selectedImagePath);
				// A video is accepted only below 32768000 bytes; otherwise the current picture and
				// video stay unchanged and a toast is shown.
				if (file.length() < 32768000L) {
					background.video = selectedImagePath;
					background.picture = "";
				} else {
					Toast toast = Toast.makeText(getApplicationContext(),
							"Die Datei ist größer als 1 GB.", Toast.LENGTH_LONG);
					toast.show();
				}
			}

			else {
				String extension = MimeTypeMap
						.getFileExtensionFromUrl(selectedImageUri.toString());
				if (extension != null) {
					MimeTypeMap mime = MimeTypeMap.getSingleton();
					String type2 = mime.getMimeTypeFromExtension(extension);
				}

				Map<String, File> externalLocations = ExternalStorage
						.getAllStorageLocations();
				File sdCard = externalLocations
						.get("sdCard");
				File workingDir = new File(sdCard, "/.HTC/");

			}

			updateTexte();
		}

	}
	
}
