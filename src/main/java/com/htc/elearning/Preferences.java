/*
 * Shows a settings screen built from the account_preferences XML resource.
 */
package com.htc.elearning;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class Preferences extends PreferenceActivity {
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.account_preferences);
		
	
	
	}
	
	

}
