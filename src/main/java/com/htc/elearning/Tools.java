package com.htc.elearning;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PointF;

public class Tools {

	// Pixels for the device density; no Context needed (Training.calculateWorkspace has none).
	public static int dp2px(int dp) {
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
	}

	public static void AlertOK(String message, Context context) {
		AlertMsg(null, message, context);
	}

	public static void AlertMsg(String title, String message, Context context) {
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setButton(context.getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialog.show();
	}

	// The training has unsaved changes: OK leaves the overview as Overview.OnBackButtonPressed does
	// without changes (finish, then Device), Cancel stays.
	public static void CustomAlertCancel(Context context, final Overview overview) {
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle(context.getString(R.string.alert_title_attention));
		alertDialog.setMessage(context.getString(R.string.alert_training_changed));
		alertDialog.setButton(context.getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				overview.finish();
				Intent intent = new Intent(overview, Device.class);
				overview.startActivityForResult(intent, 0);
			}
		});
		alertDialog.setButton2(context.getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialog.show();
	}

	// Called from the UI thread and from a request's background thread, so the work is posted.
	public static void AlertResponseIMEI(final String message, final CustomListActivity activity) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Globals.stopProgress();
				AlertOK(message, activity);
			}
		});
	}

	// Signed angle in radians that turns vector a onto vector b.
	public static float ccpAngleSigned(PointF a, PointF b) {
		return (float) Math.atan2(a.x * b.y - a.y * b.x, a.x * b.x + a.y * b.y);
	}

	public static float rad2deg(float rad) {
		return (float) Math.toDegrees(rad);
	}
}
