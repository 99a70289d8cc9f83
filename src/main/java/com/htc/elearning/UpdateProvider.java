/*
 * Exposes one value through a ContentProvider query: whether the backend reports training updates
 * since the last stored update time. query returns a one-row cursor with columns _id and value.
 * The value is 0 while a request is active; otherwise it is 1 or 0 from Globals.checkUpdate. As a
 * side effect it also shows or hides the update notification. All other provider operations do
 * nothing and return 0, null or false.
 */
package com.htc.elearning;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class UpdateProvider extends ContentProvider {

    	public static final Uri CONTENT_URI = Uri.parse(
    			"content://com.htc.elearning.UpdateProvider");

    	public static final String _ID = "_id";
    	public static final String VALUE = "value";
    	
		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public boolean onCreate() {
			return false;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection,
				String[] selectionArgs, String sortOrder) {
			String columns[] = new String[] { _ID, VALUE };

	        MatrixCursor mc = new MatrixCursor(columns);
	        
	        Object values[] = null;
	        // Fills Globals.ctx from the provider's context when it is unset, so the Globals
	        // helpers called below have a context.
	        if(Globals.ctx == null) {
                Globals.ctx = getContext();
            }
	        boolean updatesAvailable = false;
	        String latestUpdate;
	        // During an active request no check is made and the value is 0.
	        if(Globals.requestActive) {
	        	values = new Object[] { "1",0};
	        } else {
	           
	        	// Falls back to a fixed default date when last-update is missing or stored empty.
	        	// The %20 written by Update is turned back into a space before the check.
	        	latestUpdate = Globals.getSharedPreferences().getString("last-update", "2011-01-01%2012:00:00");
	           
	           	if(latestUpdate.equals("")) {
	           		latestUpdate = "2011-01-01%2012:00:00";
	           	}
	           	String lastUpdate = latestUpdate.replace("%20", " ");
	           	String path;
	           	if(Globals.testmode) {
	           	   path = "http://test.backend.example/centraldb/api/trainings_updated";
	           	} else {
	           	   path = "http://www.backend.example/centraldb/api/trainings_updated";
	           	}
	           	/* Check for updates */
	           	if(Globals.checkUpdate(lastUpdate,path) == HTTPRequest.UPDATES_AVAILABLE) {
	           		updatesAvailable = true;
	           	}
	        
	           	/*update Notification*/
	           	if(updatesAvailable) {
	           
	           		Globals.showUpdateNotification();
	           	} else {
	           		/* Delete notification */
	           		Globals.hideUpdateNotification();
	           	}
	           	// The _id is always "1", and the value is 1 only when checkUpdate returned
	           	// UPDATES_AVAILABLE.
	           	values = new Object[] { "1",updatesAvailable?1:0};
	        }
	        mc.addRow(values);

	        return mc;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection,
				String[] selectionArgs) {
			return 0;
		}


	
}
