/*
 * Plain holder pairing a Model with its list of theme types. The setters store the given
 * references and the getters return them as they are, so both are null until set.
 */
package com.htc.elearning;

import java.util.ArrayList;

public class ModelTheme {
	
		
	 private Model model;
	 private ArrayList<Globals.Theme_Type> themes;

	    // Getter Methods 

	    public Model getModel() {
	        return model;
	    }

	    // Setter Methods 

	    public void setModel( Model modelObject ) {
	        this.model = modelObject;
	    }
	    
	    public ArrayList<Globals.Theme_Type> getThemes() {
			return themes;
		}
		public void setThemes(ArrayList<Globals.Theme_Type> themes) {
			this.themes = themes;
		}
	

	    

}
