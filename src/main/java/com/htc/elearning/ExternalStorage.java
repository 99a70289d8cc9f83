package com.htc.elearning;

import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ExternalStorage {

	// The storage locations by name; "sdCard" is the primary external storage.
	public static Map<String, File> getAllStorageLocations() {
		Map<String, File> map = new HashMap<String, File>();
		map.put("sdCard", Environment.getExternalStorageDirectory());
		return map;
	}
}
