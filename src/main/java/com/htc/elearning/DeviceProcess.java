/*
 * Continues the device data loading started by the request methods it inherits: each response tag
 * is parsed, stored through Globals or in shared fields, and followed by a message to the handler
 * for the next step. The symbol steps walk Globals.symbols with the shared actsymbol cursor. One
 * loop fills urls and then hands over to a second loop that fills paths, which ends by requesting
 * resources. Resources fetched by date are walked with the same cursor until the results and time
 * updates are sent.
 */
package com.htc.elearning;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles responses by request tag. Several tags form chains: each handler stores its data and
 * sends the message that starts the next request. If a step throws, the exception is printed and
 * no message is sent, so the chain stops there; a failed trainings step also ends the update with
 * an alert.
 */
public class DeviceProcess extends DeviceRequest {


	@Override
	void processAsyncResultPng(int tag, Bitmap png) {

		switch (tag) {
		case HTTPRequest.LOADPNG:

			try {

				png.getHeight();

			} catch (Exception ex) {
				ex.printStackTrace();
			}

			break;
		}
	}

	@Override
	void processAsyncResult(int tag, String payload) {

		switch (tag) {
		case HTTPRequest.GET_TRAININGS:

			try {

				JSONArray jArray = new JSONArray(payload);
				Globals.saveTrainings(payload);
				// arrTheme is cleared first, so after loading it holds only the trainings from
				// this response.
				arrTheme.clear();
				Globals.loadTraining(jArray, arrTheme);
				updateTrainings.sendMessage(updateTrainings.obtainMessage());

			} catch (Exception ex) {
				ex.printStackTrace();
				// Posted to the UI thread, where the wake lock is released if held, progress is
				// stopped and a network alert is shown.
				runOnUiThread(new Runnable() {
					public void run() {
						if (wl.isHeld()) {
							wl.release();
						}
						Globals.stopProgress();
						Tools.AlertOK(getString(R.string.alert_network_failure), DeviceProcess.this);
					}
				});
			}

			break;

		case HTTPRequest.GET_CATEGORIES:

			try {

				JSONArray jArray = new JSONArray(payload);
				Globals.saveCategories(payload);
				arrModel.clear();
				Globals.loadModel(jArray, arrModel);
				updateCategories.sendMessage(updateCategories.obtainMessage());

			} catch (Exception ex) {
				ex.printStackTrace();
			}

			break;

		case HTTPRequest.GET_SYMBOLS:

			try {

				JSONArray jArray = new JSONArray(payload);
				Globals.saveSymbols(payload);
				Globals.loadSymbols(jArray);
				// The cursor restarts at 0. A non-empty symbol list goes straight to the PNG loop;
				// an empty one skips to resources.
				actsymbol = 0;
				if (actsymbol < Globals.symbols.size()) {
					updateLoadPng.sendMessage(updateLoadPng.obtainMessage());
				} else {
					updateLoadRes.sendMessage(updateLoadRes.obtainMessage());
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
			break;
		case HTTPRequest.GET_SYMBOLBYID:

			try {
				JSONObject jObj = new JSONObject(payload);

				// Stores the url in the symbol at the cursor and advances. Example with 3 symbols:
				// responses fill 0, 1 and 2; after the third the cursor is 3, so it is reset to 0
				// and the PNG loop starts.
				Symbol symbol = Globals.symbols.get(actsymbol);
				symbol.url = jObj.getString("url");
				actsymbol = actsymbol + 1;
				if (actsymbol < Globals.symbols.size()) {

					updateSymbolsByID.sendMessage(updateSymbolsByID.obtainMessage());

				} else {
					actsymbol = 0;
					updateLoadPng.sendMessage(updateLoadPng.obtainMessage());
				}

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			break;

		case HTTPRequest.LOADPNG:

			try {

				// Stores the payload as the symbol's path; after the last symbol the chain moves
				// on to resources.
				Symbol symbol = Globals.symbols.get(actsymbol);
				symbol.path = payload;
				actsymbol = actsymbol + 1;

				if (actsymbol < Globals.symbols.size()) {

					updateLoadPng.sendMessage(updateLoadPng.obtainMessage());
				} else {
					updateLoadRes.sendMessage(updateLoadRes.obtainMessage());
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}

			break;

		case HTTPRequest.GET_RESOURCEN:

			try {

				resourcen = new JSONArray(payload);
				Globals.saveRessourcen(payload);
				// The cursor is reset here for the resource steps that follow.
				actsymbol = 0;
				updateResourcen.sendMessage(updateResourcen.obtainMessage());

			} catch (Exception ex) {
				ex.printStackTrace();
			}

			break;
		case HTTPRequest.POST_TRAINING:

			try {

				// Newlines are removed, then the quotes are cut off: "\"abc\"\n" becomes abc.
				newtrainingpath = payload.replaceAll("\n", "");
				// A payload shorter than two characters after newline removal makes substring
				// throw; the exception is printed and trainingok is not sent.
				int len = newtrainingpath.length();
				len = len - 1;

				newtrainingpath = newtrainingpath.substring(1, len);

				trainingok.sendMessage(trainingok.obtainMessage());

			} catch (Exception ex) {
				ex.printStackTrace();
			}

			break;

		case HTTPRequest.GET_RESOURCEBYID:

			try {

				// The payload is not read; each response only advances the cursor. Example with 2
				// resources: the first response moves it to 1 and requests again, the second moves
				// it to 2 and sends results and time.
				actsymbol = actsymbol + 1;
				if (actsymbol < resourcen.length()) {

					updateResourcenByDate.sendMessage(updateResourcenByDate.obtainMessage());
				} else {
					updateResults.sendMessage(updateResults.obtainMessage());
					updateTime.sendMessage(updateTime.obtainMessage());
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}

			break;

		case HTTPRequest.GET_TRAININGBYID:

			try {

				JSONObject jObj = new JSONObject(payload);

				// The training is added to Globals and editmode is set before trainingById is
				// signalled.
				Globals.addTraining(jObj);

				Globals.editmode = true;
				trainingById.sendMessage(trainingById.obtainMessage());

			} catch (Exception ex) {
				ex.printStackTrace();
			}
			break;

		case 15:

			try {

				// Only the exact payload "end" sends updateEnd; any other payload is ignored.
				if (payload.equals("end")) {
					updateEnd.sendMessage(updateEnd.obtainMessage());
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}

			break;

		case HTTPRequest.GET_RESOURCENBYDATE:

			try {

				resourcen = new JSONArray(payload);

				// An empty array skips the resource loop and sends the results and time updates at
				// once.
				if (resourcen.length() > 0) {
					actsymbol = 0;
					updateResourcenByDate.sendMessage(updateResourcenByDate.obtainMessage());
					Log.d("mt", "lade res + " + resourcen.length());
				} else {

					updateResults.sendMessage(updateResults.obtainMessage());
					updateTime.sendMessage(updateTime.obtainMessage());
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}

			break;

		case HTTPRequest.TRAINING_BUNDLE_SOLVED:
			try {

				JSONArray json_training_results = new JSONArray(payload);
				boolean result;
				for (int i = 0; i < (json_training_results.length()); i++) {
					String s = json_training_results.getString(i);
					// Result i is paired by index with Globals.trainings.get(i). A string longer
					// than 5 characters counts as solved. Each key is committed on its own, so if
					// a step throws, the keys already written stay.
					String key = "trainingSolved" + Globals.userid + '-' + Globals.trainings.get(i).id;
					if (s.length() > 5)
						result = true;
					else
						result = false;
					SharedPreferences.Editor edit = Globals.getSharedPreferences().edit();
					edit.putBoolean(key, result);
					edit.commit();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			break;

		}

	}

}
