/*
 * Plain holder pairing a model name with its numeric id.
 */
package com.htc.elearning;

public class Model {
	public String name;
	public int id;
}
