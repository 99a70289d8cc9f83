/*
 * One training content item with a type code. The constructor fills exactly the payload field that
 * matches the type and leaves the others null.
 */
package com.htc.elearning;

public class Element{
	public static final int TYPE_SYMBOL=1;
	public static final int TYPE_TEXTFIELD=2;
	public static final int TYPE_CLICKAREA=3;
	public static final int TYPE_BACKGROUND=4;
	public static final int TYPE_YTVIDEO=5;
	public static final int TYPE_WEBSITE=6;
	/**
	 * The constructor has no case for this code, so an element of this type gets no payload at
	 * all.
	 */
	public static final int TYPE_YOUTUBE_VIDEO = 7;

	
	public Symbol symbol=null;
	public TextField textfield=null;
	public ClickRect clickrect=null;	
	public Background background=null;
	public YtVideo ytvideo=null;
	public Website website=null;
	

	/**
	 * Package-private so the editors can compare it directly with the TYPE_ constants.
	 */
	int type;
	public Element(int _type){
		type=_type;
		switch(type){
			case TYPE_SYMBOL: symbol=new Symbol();
							  // A new symbol copies the first global symbol when at least one
							  // exists; otherwise it keeps Symbol's defaults.
							  if (Globals.symbols.size()>0) {
								  Symbol s = Globals.symbols.get(0);
								  symbol.copy(s);
							  }
							  break;
							  
			case TYPE_TEXTFIELD: textfield=new TextField();
				   			   break;
			case TYPE_CLICKAREA: clickrect=new ClickRect();
								 break;
								 
			case TYPE_BACKGROUND: background = new Background();
								 
								 break;
			case TYPE_YTVIDEO: ytvideo = new YtVideo();
							break;
			case TYPE_WEBSITE: website = new Website();
			break;
		}
	}
}
