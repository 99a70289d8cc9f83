package com.htc.elearning.imei;

/**
 * What the barcode scanner read: the contents and the name of the barcode format.
 */
public class IntentResult {

	private final String contents;
	private final String formatName;

	IntentResult(String contents, String formatName) {
		this.contents = contents;
		this.formatName = formatName;
	}

	public String getContents() {
		return contents;
	}

	public String getFormatName() {
		return formatName;
	}
}
