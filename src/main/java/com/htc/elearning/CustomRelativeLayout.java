/*
 * Watches every touch that passes through the layout so the editor's views can be dragged. On a
 * first-finger press it hit-tests the current content's elements from the end of the list back to
 * the start. Each element type is paired with the editor's view list for that type through a
 * per-type counter. The first view that is hit is stored as the active element, and later move and
 * second-finger events are forwarded to it until the finger lifts. setEditor must be called before
 * a touch reaches a symbol, text field or click area, and the website overload before one reaches
 * a website element.
 */
package com.htc.elearning;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class CustomRelativeLayout extends RelativeLayout 
implements View.OnTouchListener {
	
	/**
	 * Supplies the symbols, textboxes and clickrects lists that onTouch pairs with elements of the
	 * matching type.
	 */
	public Editor editor;
	public EditorForWebsites website_editor;
	
	/**
	 * Values for activeElement, naming which kind of view is receiving the current gesture.
	 */
	static final int NONE = 0;
	static final int CLICK = 1;
	static final int TEXT = 2;
	static final int SYMBOL = 3;
	static final int YTVIDEO = 4;
	static final int WEBSITE =5;
	
	/**
	 * Static, so all instances share one value. It is set when a press hits a view and reset to
	 * NONE on ACTION_UP.
	 */
	public static int activeElement = NONE;
	
	/**
	 * The last view hit for each kind. These are not cleared on ACTION_UP, so they are forwarded
	 * to only while activeElement names their kind.
	 */
	public TouchScaleTextView act_clickarea=null;
	public TouchImageView act_symbol=null;
    public TouchTextView act_textbox=null;
    public TouchVideoView act_player = null;
    public TouchWebView act_website = null;

	
	public CustomRelativeLayout(Context context) {
	        super(context);
	        
	}
	public CustomRelativeLayout(Context context, AttributeSet attrs) {
	        super(context, attrs);
	       
	}
	public CustomRelativeLayout(Context context, AttributeSet attrs, int defStyle){
	        super(context, attrs, defStyle);
	        
	}
	
	/**
	 * Overload picked by the argument's static type, so each editor kind fills its own field.
	 */
	void setEditor(Editor e){
		editor=e;
	}
	void setEditor(EditorForWebsites e){
		website_editor=e;
	}
	@Override   
	protected void onLayout(boolean changed, int l, int t, int r, int b){
	   super.onLayout(changed, l, t, r, b);		  
	}
	
	/**
	 * Feeds every event to onTouch before the children see it and always returns false, so the
	 * children still receive the event.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		super.onInterceptTouchEvent(ev);
			onTouch(this,ev);
	    return false;
	}
	
	public void clickareaonTouch(MotionEvent event){
		if(act_clickarea!=null){
			
			act_clickarea.onTouch(act_clickarea, event);
		}
	}
	public void symbolonTouch(MotionEvent event){
		if(act_symbol!=null){
			act_symbol.onTouch(act_symbol, event);
		}
	}
	
	public void textonTouch(MotionEvent event){
		if(act_textbox!=null){
			act_textbox.onTouch(act_textbox, event);
		}
	}
	
	/**
	 * Uses onTouchEvent instead of an OnTouchListener call, unlike the other forwarders.
	 */
	public void websiteonTouch(MotionEvent event){
		if(act_website!=null){
			act_website.onTouchEvent(event);
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		    
		
		
		// initialize counts of element types
		int count_symbol=0;
		int count_textbox=0;
		int count_clickarea=0;
		int count_website=0;
		
		PointF curr[]= {null,null};
		
        			
		int pointsCount =event.getPointerCount();
		int firstPointerId = -1;
		int secondPointerId = -1;
		if(pointsCount > 0) {
			firstPointerId = event.getPointerId(0);
		}
		if(pointsCount > 1) {
			secondPointerId = event.getPointerId(1);
		}
		  
		  
		// curr[0] is filled only when the pointer at index 0 has id 0; if it stays null,
		// ACTION_DOWN tests nothing.
		if (firstPointerId != -1) {
			if(firstPointerId == 0) {
				curr[0] = new PointF(event.getX(0), event.getY(0));;
			}
		}
		if (secondPointerId != -1) {
		    if(secondPointerId == 1) {
		        curr[1] = new PointF(event.getX(1), event.getY(1));
		    }
		}
		
		int index;
		
		int action = event.getAction();
        // Masking strips the pointer-index bits, so pointer down and up events for any finger
        // match the cases below.
        int actionCode = action & MotionEvent.ACTION_MASK;
        
        switch (actionCode) {
        
        	case MotionEvent.ACTION_UP:
        		// Clearing the active element stops the following ACTION_MOVE events from being
        		// forwarded.
        		activeElement=NONE;
        		break;
        			
        	case MotionEvent.ACTION_DOWN:
        		      		
        		if(curr[0] != null){        			
        			// Walks from the last element to the first, and the first hit returns at once,
        			// so later elements win over earlier ones where they overlap.
        			for(index=Globals.T.getAktContent().elements.size()-1;index>=0;index--){
        				
        			Element e = Globals.T.getAktContent().elements.get(index);
	                	switch(e.type){	
	                							
	                			case Element.TYPE_SYMBOL:// if Element Symbol was tapped
	                				// Symbols and text fields are tested only for an admin while
	                				// unlocked. Otherwise their counter does not advance.
	                				if(Globals.isAdmin()){
	                					if(!Globals.locked){
		                				if(count_symbol<editor.symbols.size()){
						        			TouchImageView symbol =  editor.symbols.get(count_symbol);
						        			count_symbol++;	
						        		
						        			if(symbol.Inside(curr[0].x,curr[0].y)==true)
						        			{
						        				
						        				symbol.onTouch(symbol,event);
						        				activeElement=SYMBOL;
												act_symbol = symbol;
						        				return true;
						        			}
						        			}
	                					}
	                					}
	                			break;
	                			case Element.TYPE_TEXTFIELD:// if Element Textfield was tapped
	                				
	                				if(Globals.isAdmin()){
	                					if(!Globals.locked)
	                					{
		                				if(count_textbox<editor.textboxes.size()){
						        			TouchTextView textbox = editor.textboxes.get(count_textbox);
						        			count_textbox++;
						        			if(textbox.Inside(curr[0].x,curr[0].y)==true)
						        			{
						        				
						        				textbox.onTouch(textbox,event);
	                							activeElement=TEXT;
	                							act_textbox=textbox;
						        				return true;
						        			}
						        			
		                				}
	                					}
	                				}
	                				
	                				
	                			
	                			break;
	                			
	                			case Element.TYPE_CLICKAREA:// if Element Clickarea was tapped
	                				
		            				
				        			// Click areas are tested whatever the admin state. When
				        			// locked, a hit calls editor.onClickerClicked without making
				        			// the area active.
				        			TouchScaleTextView click = editor.clickrects.get(count_clickarea);
				        			count_clickarea++;
				        			if(click.Inside(curr[0].x,curr[0].y)==true)
				        			{
				        				if(Globals.locked){
				        					editor.onClickerClicked();
				        					return true;
				        				}
				        				
				        				click.onTouch(click,event);
			        					activeElement=CLICK;
			        					act_clickarea=click;
				        				return true;
				        			}
				        			
				        		
	                			break;
	                					case Element.TYPE_WEBSITE:// Element Website
	                					
	                					
	                					// count_website is not advanced, so every website element
	                					// takes websites.get(0). This case returns nothing, so the
	                					// scan continues and a later hit can replace the active
	                					// element.
	                					TouchWebView website = website_editor.websites.get(count_website);
					        			activeElement=WEBSITE;
					        			act_website=website;
					        			
	                					
					        		break;			        		
	                	} 
        			}
        		}
        	break;
            			
        	case MotionEvent.ACTION_MOVE:// if an already touched element was moved
	          	         		          		
					// Moves go only to an active click area, text box or symbol.
					if(activeElement==CLICK)
					{clickareaonTouch(event);
					
					}
					else {if(activeElement==TEXT)
						{textonTouch(event);
					
						}
						else{if(activeElement==SYMBOL)
							{symbolonTouch(event);
							
							}
						}
					
					}
					
					
            		break;
            		
        	case MotionEvent.ACTION_POINTER_DOWN:
        		
					// Second-finger down and up go to click areas and symbols only; text boxes
					// never receive them.
					if(activeElement==CLICK)
					{clickareaonTouch(event);
					}
					else{if(activeElement==SYMBOL)
						{symbolonTouch(event);
						}
					}
            	         
            	break;
            	
        	case MotionEvent.ACTION_POINTER_UP:
        		
					if(activeElement==CLICK)
					{clickareaonTouch(event);
					}
					else{if(activeElement==SYMBOL)
						{symbolonTouch(event);
						}
					}
            	         
            	break;
        }

		
		// When called from onInterceptTouchEvent this result is discarded, and false is returned
		// there instead.
		return true;
	
	}

}
