/*
 * Exposes one public string constant for code needing a developer key.
 */
package com.htc.elearning;

public class DeveloperKey {
	public static final String DEVELOPER_KEY = "DEVELOPER_KEY";
}
