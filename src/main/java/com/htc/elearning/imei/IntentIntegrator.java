package com.htc.elearning.imei;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

/**
 * Starts the barcode scanner app (another program) for a result and reads that result back in
 * the activity's onActivityResult.
 */
public class IntentIntegrator {

	public static final int REQUEST_CODE = 0x0000c0de;

	private Activity activity;
	private String prompt;

	public IntentIntegrator(Activity activity) {
		this.activity = activity;
	}

	// The prompt the scanner shows while scanning.
	public void setPrompt(String message) {
		prompt = message;
	}

	public void initiateScan() {
		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (prompt != null)
			intent.putExtra("PROMPT_MESSAGE", prompt);
		try {
			activity.startActivityForResult(intent, REQUEST_CODE);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, "Kein Barcode-Scanner installiert.", Toast.LENGTH_LONG).show();
		}
	}

	// null unless this is the scan's result and the scan succeeded
	public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode != REQUEST_CODE || resultCode != Activity.RESULT_OK)
			return null;
		return new IntentResult(intent.getStringExtra("SCAN_RESULT"), intent.getStringExtra("SCAN_RESULT_FORMAT"));
	}
}
