/*
 * Backs a list of mixed rows (button bars, text rows, spinner labels and preview rows), each
 * stored as a ContentClass whose type picks the layout getView inflates and fills. Rows are
 * appended through the add methods, each of which calls notifyDataSetChanged. The first preview or
 * move-text row records its index in firstContent, and row index minus firstContent gives the
 * index into the model list chosen by contentMode. Drag and remove callbacks from the hosting
 * CustomListActivity reach onDrop and onRemove, which reorder or delete rows and make the same
 * change in Globals.T.frames or in the elements of the current content. Button rows forward their
 * clicks to the activity's hook methods.
 */
package com.htc.elearning;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomAdapter extends BaseAdapter {
	/**
	 * Rows in display order; every position, from, to and which argument in this class is an index
	 * into this list.
	 */
	private ArrayList<ContentClass> mData = new ArrayList<>();

	private LayoutInflater mInflater;
	/**
	 * Hosting activity; the shared click listeners call its button hooks, so it must be set before
	 * any button row is clicked.
	 */
	CustomListActivity context;
	
	/**
	 * Select which model list onRemove, removeFromContent and addToContent edit: none (no case
	 * matches, so only rows change), Globals.T.frames, or the elements of
	 * Globals.T.getAktContent().
	 */
	public static final int MODE_MOVE_NONE = 0;
	public static final int MODE_MOVE_FRAMES = 1;
	public static final int MODE_MOVE_SYMBOLS = 2;

	/**
	 * Row type codes stored in ContentClass.type and returned unchanged by getItemViewType; they
	 * run from 1 to 8.
	 */
	public static final int CONTENT_BUTTON3 = 1;
	public static final int CONTENT_TEXT2 = 2;
	public static final int CONTENT_SPINNER1 = 3;
	public static final int CONTENT_SPINNER2 = 4;
	public static final int CONTENT_PREVIEW = 5;
	public static final int CONTENT_MOVETEXT2 = 6;
	public static final int CONTENT_BUTTON2 = 7;
	public static final int CONTENT_BUTTON1 = 8;
	
	public int contentMode;
	/**
	 * Row index of the first moveable row, or -1 until addPreview or addMoveText2 runs;
	 * subtracting it turns a row index into a model index, e.g. with firstContent 2, row 5 maps to
	 * model index 3.
	 */
	public int firstContent;

	/**
	 * Optional; when set, onDrop calls its updateAdapter only after a row has actually moved.
	 */
	EditFrame	editFrame;

	/**
	 * Android requires every view type to lie in 0 to count-1; with 9 the highest code, 8, still
	 * fits.
	 */
	public static final int VIEW_TYPE_COUNT = 9;

	/**
	 * One row's data. Which fields matter depends on type: button rows use text1 and tag, text
	 * rows use text1, text2 and preview (a symbol or thumbnail), and moveable marks rows that
	 * onDrop accepts a drop next to.
	 */
	public class ContentClass {
		int type;
		String text1;
		String text2;
		Bitmap preview;
		boolean moveable;
		/**
		 * Applied by getView to the bold text of button1, text2, spinner and move-text rows;
		 * preview rows and button bars ignore it.
		 */
		int	textcolor = 0xff050505;	// default color
		/**
		 * For button1 rows, a tag below 2 selects OnButton1ClickListener and 2 or more selects
		 * OnButton1aClickListener.
		 */
		int tag = 0;
	}
	
	public CustomAdapter() {
		
	}
	
	/**
	 * Binds the adapter to the activity whose hooks the button listeners call and fixes
	 * contentMode, which decides which model list drag and remove edit.
	 */
	public CustomAdapter(CustomListActivity _context, int _contentMode) {
		context = _context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		contentMode = _contentMode;
		firstContent = -1;
		editFrame = null;
	}

	/**
	 * Empties only the row list; the model lists in Globals.T are not touched.
	 */
	public void clear() {
		mData.clear();
		notifyDataSetChanged();
	}
	
	public void setEditFrame(EditFrame e) {
		editFrame = e;
	}

	/**
	 * Adds a fixed two-line row; a null symbol leaves the row's image hidden.
	 */
	public void addText2(String boldText, String smallText, int _tag, Bitmap symbol) {
		ContentClass c = new ContentClass();
		c.type = CONTENT_TEXT2;
		c.text1 = boldText;
		c.text2 = smallText;
		c.tag = _tag;
		c.moveable = false;
		c.preview = symbol;
		
		mData.add(c);
		notifyDataSetChanged();
	}

	public void addButton1(String buttontext, int _tag) {	// eine Button für TextView mit Labeltext
		ContentClass c = new ContentClass();
		c.type = CONTENT_BUTTON1;
		c.text1 = buttontext;
		c.tag = _tag;
		c.moveable = false;
		
		mData.add(c);
		notifyDataSetChanged();
	} 
	
	public void addButton2() {	// Zurück und Vorschau Button Layout
		ContentClass c = new ContentClass();
		c.type = CONTENT_BUTTON2;
		c.moveable = false;
		
		mData.add(c);
		notifyDataSetChanged();
	} 
	
	public void addButton3(int _tag) {	// ein Zurück, Plus, Vorschau Button Layout
		ContentClass c = new ContentClass();
		c.type = CONTENT_BUTTON3;
		c.tag = _tag;
		c.moveable = false;
		
		mData.add(c);
		notifyDataSetChanged();
	} 
	
	public void addSpinner1(String boldText) {
		ContentClass c = new ContentClass();
		c.type = CONTENT_SPINNER1;
		c.text1 = boldText;
		c.moveable = false;
		
		mData.add(c);
		notifyDataSetChanged();
	}
	
	public void addSpinner2(String boldText, String smallText) {
		ContentClass c = new ContentClass();
		c.type = CONTENT_SPINNER2;
		c.text1 = boldText;
		c.text2 = smallText;
		c.moveable = false;

		mData.add(c);
		notifyDataSetChanged();
	}
	
	/**
	 * Adds a moveable row. Moveable rows must follow one another from firstContent on, or row
	 * index minus firstContent no longer equals the model index.
	 */
	public void addPreview(String boldText, String smallText, Bitmap preview) {
		ContentClass c = new ContentClass();
		c.type = CONTENT_PREVIEW;
		c.text1 = boldText;
		c.text2 = smallText;
		c.preview = preview;
		c.moveable = true;

		mData.add(c);
		// Only the first moveable row sets it; later calls keep that first index.
		if (firstContent == -1)
			firstContent = mData.size()-1;
		notifyDataSetChanged();
	}
	
	public void addMoveText2(String boldText, String smallText, int _tag, Bitmap symbol) {
		ContentClass c = new ContentClass();
		c.type = CONTENT_MOVETEXT2;
		c.text1 = boldText;
		c.text2 = smallText;
		c.tag = _tag;
		c.moveable = true;
		c.preview = symbol;

		mData.add(c);
		if (firstContent == -1)
			firstContent = mData.size()-1;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public ContentClass getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Because of this type, the list recycles only convertViews of the same type into getView,
	 * which is why each case can cast the tag back to a ViewHolder filled for that layout.
	 */
	@Override
	public int getItemViewType(int position) {
		ContentClass c = mData.get(position);
		return c.type;
	}
	
	/**
	 * Setters change a row in place and redraw; position must be a valid row index or
	 * ArrayList.get throws IndexOutOfBoundsException.
	 */
	public void setText1Color(int position, int color) {
		ContentClass c = mData.get(position);
		c.textcolor = color;
		notifyDataSetChanged();
	}

	/**
	 * Replaces both the bold text and the image; passing null hides the image in rows that show
	 * one.
	 */
	public void setText1(int position, String text, Bitmap b) {
		ContentClass c = mData.get(position);
		c.text1 = text;
		c.preview = b;
		notifyDataSetChanged();
	}

	public void setText2(int position, String text) {
		ContentClass c = mData.get(position);
		c.text2 = text;
		notifyDataSetChanged();
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	/**
	 * Each listener is one shared instance set on every matching button and forwards to an
	 * activity hook; the hooks do nothing in CustomListActivity itself.
	 */
	private OnClickListener OnBackButtonClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			context.OnBackButtonPressed();
		}
	};
	
	private OnClickListener OnPreviewButtonClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			context.OnPreviewButtonPressed();
		}
	};
	
	private OnClickListener OnPlusButtonClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			context.OnPlusButtonPressed();
		}
	};

	private OnClickListener OnButton1ClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			context.OnButton1Pressed();
		}
	};

	private OnClickListener OnButton1aClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			context.OnButton1aPressed();
		}
	};
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is non-null only when a row of the same type is reused, so the ViewHolder in
		// its tag matches the case below.
		View view = convertView;
		int type = getItemViewType(position);
		switch (type) {
		case CONTENT_BUTTON1:
			// Declared in the first case; Java's switch scope lets the later cases assign the same
			// variable.
			ViewHolder holder = null;
			if (view == null) {
				view = mInflater.inflate(R.layout.list_button1, null);
				holder = new ViewHolder();
				holder.buttonBack = (Button) view.findViewById(R.id.buttonCustom);
				view.setTag(holder);
			} 
			else {
				holder = (ViewHolder)view.getTag();
			}
			ContentClass content = mData.get(position);
			// Example: tag 0 or 1 goes to OnButton1ClickListener, tag 2 to
			// OnButton1aClickListener. Listener, text and color are set again on every call
			// because a recycled view may carry another row's values.
			if (content.tag < 2)
				holder.buttonBack.setOnClickListener(OnButton1ClickListener);
			else
				holder.buttonBack.setOnClickListener(OnButton1aClickListener);
			holder.buttonBack.setText(content.text1);
			holder.buttonBack.setTextColor(content.textcolor);

			break;
			
		case CONTENT_BUTTON2:
				if (view == null) {
					// Button2 reuses the three-button layout and sets the plus button to GONE so
					// it takes no space; buttonPlus stays null in this holder.
					view = mInflater.inflate(R.layout.list_button3, null);
					holder = new ViewHolder();
					holder.buttonBack = (Button) view.findViewById(R.id.buttonBack);
					holder.buttonPreview = (Button) view.findViewById(R.id.buttonPreview);
					Button button = (Button) view.findViewById(R.id.buttonPlus);
					button.setVisibility(View.GONE);
					view.setTag(holder);
				} 
				else {
					holder = (ViewHolder)view.getTag();
				}
				// Listeners are set outside the inflate branch, so new and recycled views both get
				// them.
				holder.buttonBack.setOnClickListener(OnBackButtonClickListener);
				holder.buttonPreview.setOnClickListener(OnPreviewButtonClickListener);

				break;

		case CONTENT_BUTTON3:
			if (view == null) {
				view = mInflater.inflate(R.layout.list_button3, null);
				holder = new ViewHolder();
				holder.buttonBack = (Button) view.findViewById(R.id.buttonBack);
				holder.buttonPreview = (Button) view.findViewById(R.id.buttonPreview);
				holder.buttonPlus = (Button) view.findViewById(R.id.buttonPlus);
				view.setTag(holder);
			} 
			else {
				holder = (ViewHolder)view.getTag();
			}
			holder.buttonBack.setOnClickListener(OnBackButtonClickListener);
			holder.buttonPreview.setOnClickListener(OnPreviewButtonClickListener);
			holder.buttonPlus.setOnClickListener(OnPlusButtonClickListener);

			break;

		case CONTENT_TEXT2:
			/*
			 * Zwei Texts, einer bold und einer normal, bei Text2 der Text2symbol
			 */
			if (view == null) {
				view = mInflater.inflate(R.layout.list_text2, null);
				holder = new ViewHolder();
				holder.textBold = (TextView) view.findViewById(R.id.text1);
				holder.textSmall = (TextView) view.findViewById(R.id.text2);
				holder.preview = (ImageView) view.findViewById(R.id.text2symbol);
				view.setTag(holder);
			} 
			else {
				holder = (ViewHolder)view.getTag();
			}
			ContentClass content1 = mData.get(position);
			holder.textBold.setText(content1.text1);
			holder.textSmall.setText(content1.text2);
			holder.textBold.setTextColor(content1.textcolor);
			// A recycled view may have been hidden for an earlier row, so the image is made
			// visible again whenever a bitmap is set; INVISIBLE, unlike GONE, keeps the image's
			// space in the layout.
			if (content1.preview == null)
				holder.preview.setVisibility(View.INVISIBLE);
			else  {
				holder.preview.setImageBitmap(content1.preview);
				holder.preview.setVisibility(View.VISIBLE);
			}
			
			break;
			
		case CONTENT_SPINNER1:
			/*
			 * Nur ein Label als Textview
			 */
			if (view == null) {
				view = mInflater.inflate(R.layout.list_spinner1, null);
				holder = new ViewHolder();
				holder.textBold = (TextView) view.findViewById(R.id.spinner1text1);
				view.setTag(holder);
			} 
			else {
				holder = (ViewHolder)view.getTag();
			}
			ContentClass content2 = mData.get(position);
			holder.textBold.setText(content2.text1);
			holder.textBold.setTextColor(content2.textcolor);
	
			break;
			
		case CONTENT_SPINNER2:
			/*
			 * Zwei Textviews, einer bold und einer normal
			 */
			if (view == null) {
				view = mInflater.inflate(R.layout.list_spinner2, null);
				holder = new ViewHolder();
				holder.textBold = (TextView) view.findViewById(R.id.spinner2text1);
				holder.textSmall = (TextView) view.findViewById(R.id.spinner2text2);
				view.setTag(holder);
			} 
			else {
				holder = (ViewHolder)view.getTag();
			}
			ContentClass content3 = mData.get(position);
			holder.textBold.setText(content3.text1);
			holder.textBold.setTextColor(content3.textcolor);
			holder.textSmall.setText(content3.text2);
			
			break;
			
		case CONTENT_PREVIEW:
			/*
			 * Zwei Textviews, einer bold und einer normal, mit Vorschaubild
			 */
			if (view == null) {
				view = mInflater.inflate(R.layout.list_preview, null);
				holder = new ViewHolder();
				holder.textBold = (TextView) view.findViewById(R.id.previewtext1);
				holder.textSmall = (TextView) view.findViewById(R.id.previewtext2);
				holder.preview = (ImageView) view.findViewById(R.id.preview);
				view.setTag(holder);
			} 
			else {
				holder = (ViewHolder)view.getTag();
			}

			ContentClass content4 = mData.get(position);
			holder.textBold.setText(content4.text1);
			holder.textSmall.setText(content4.text2);
			if (content4.preview == null)
				holder.preview.setVisibility(View.INVISIBLE);
			else  {
				holder.preview.setImageBitmap(content4.preview);
				holder.preview.setVisibility(View.VISIBLE);
			}

			break;
			
		case CONTENT_MOVETEXT2:
			/*
			 * Zwei Textviews, einer bold und einer normal, bei Text2 dem Text2symbol
			 */
			if (view == null) {
				view = mInflater.inflate(R.layout.list_movetext2, null);
				holder = new ViewHolder();
				holder.textBold = (TextView) view.findViewById(R.id.movetext1);
				holder.textSmall = (TextView) view.findViewById(R.id.movetext2);
				holder.preview = (ImageView) view.findViewById(R.id.movetextsymbol);
				view.setTag(holder);
			} 
			else {
				holder = (ViewHolder)view.getTag();
			}
			
			ContentClass content5 = mData.get(position);
			holder.textBold.setText(content5.text1);
			holder.textBold.setTextColor(content5.textcolor);
			holder.textSmall.setText(content5.text2);
			if (content5.preview == null)
				holder.preview.setVisibility(View.INVISIBLE);
			else  {
				holder.preview.setImageBitmap(content5.preview);
				holder.preview.setVisibility(View.VISIBLE);
			}
			
			break;
			
		default:
			break;
		}
		
		return view;
	}

	/**
	 * Caches the child views found at inflate time so reused rows skip findViewById; each layout
	 * fills only the fields it has and leaves the rest null.
	 */
	public static class ViewHolder {
		public Button buttonBack = null;		// fuer die Button-Layouts
		public Button buttonPreview = null;		// fuer die Zurück/Vorschau Button-Layouts
		public Button buttonPlus = null;		// nur fuer die drei-Button Version
		
		public TextView textBold = null; 		// fuer die Text-Layouts
		public TextView textSmall = null; 
		public ImageView preview = null;

		public CheckedTextView checkedTextView;
		public TextView textView;
	}

	/**
	 * Model item taken out by removeFromContent and put back by addToContent: tempT in frames
	 * mode, tempE in symbols mode.
	 */
	Element tempE;
	Content tempT;
	
	/**
	 * Removes the row, then the model item at which minus firstContent if that index is below the
	 * model list's size. Example: firstContent 2, which 4 removes frames entry 2; a which outside
	 * the rows changes nothing.
	 */
	public void onRemove(int which) {
		if (which < 0 || which >= mData.size()) return;
		mData.remove(which);
		int contentNr = which - firstContent;
		switch (contentMode) {
		case MODE_MOVE_FRAMES:
			if (contentNr < Globals.T.frames.size())
				Globals.T.frames.remove(contentNr);
			break;
		
		case MODE_MOVE_SYMBOLS:
			if (contentNr < Globals.T.getAktContent().elements.size())
				Globals.T.getAktContent().elements.remove(contentNr);
			break;
		}

		notifyDataSetChanged();
	}

	/**
	 * First half of a move: the model item for row from is taken out and kept for addToContent. In
	 * MODE_MOVE_NONE nothing is removed or kept.
	 */
	public void removeFromContent(int from) {
		int contentNr = from - firstContent;
		switch (contentMode) {
		case MODE_MOVE_FRAMES:
			if (contentNr < Globals.T.frames.size()) {
				tempT = Globals.T.frames.get(contentNr);
				Globals.T.frames.remove(contentNr);
			}
			break;
	
		case MODE_MOVE_SYMBOLS:
			if (contentNr < Globals.T.getAktContent().elements.size()) {
				tempE = Globals.T.getAktContent().elements.get(contentNr);
				Globals.T.getAktContent().elements.remove(contentNr);
			}
			break;
		}
	}
	
	/**
	 * Inserts the item kept by removeFromContent. This only happens while the model index is within
	 * the model list's current size; at the size, the item is appended.
	 */
	public void addToContent(int to) {
		int contentNr = to - firstContent;
		switch (contentMode) {
		case MODE_MOVE_FRAMES:
			if (contentNr <= Globals.T.frames.size())
				Globals.T.frames.add(contentNr, tempT);
			break;
	
		case MODE_MOVE_SYMBOLS:
			if (contentNr <= Globals.T.getAktContent().elements.size())
				Globals.T.getAktContent().elements.add(contentNr, tempE);
			break;
		}
	}
	
	/**
	 * Moves the row at from to to. The row and its model item are removed first, so to is read as
	 * an index into the shortened list. The move is then either undone or completed, and
	 * addToContent runs on both paths so the model item goes back where the row goes.
	 */
	public void onDrop(int from, int to) {
		ContentClass temp = mData.get(from);
		mData.remove(from);
		removeFromContent(from);
		
		// A drop at the top (to 0) or at or past the end of the shortened list has no neighbour on
		// one side, so the row returns to from. Example: 6 rows, dragging row 3 leaves 5, so to 5
		// is refused.
		if ((to-1) < 0 || to >= mData.size()) {	// Schutz der Randelemente
			mData.add(from, temp);				
			addToContent(from);
		}
		else {
			ContentClass prev;
			ContentClass next;
			prev = mData.get(to-1);
			next = mData.get(to);
			
			// The row would sit between prev and next; if neither is moveable the drop lands among
			// fixed rows, so it goes back.
			if (!next.moveable && !prev.moveable) {	// beidseitig Schutz
				mData.add(from, temp);				
				addToContent(from);
			}
			else {
				mData.add(to, temp);
		
				if (contentMode == MODE_MOVE_FRAMES) {
					// Frame numbers are 1-based. With firstContent 2, row 4 gets "3". Every moveable
					// row is renumbered, since all rows between from and to shift by one.
					for (int i = firstContent; i < mData.size(); i++)
						if (mData.get(i).moveable)
							mData.get(i).text1 = String.valueOf(i-firstContent+1);
					
				}
				else {
					ContentClass cc1 = mData.get(to-1);
					ContentClass cc2 = mData.get(to+1);
					
				}
				// Model index to minus firstContent matches the row's new position.
				addToContent(to);
				
				if (editFrame != null)
					editFrame.updateAdapter();
			}
		}
		
		// Needed on every path, including the undo ones, because rows were removed and re-added.
		notifyDataSetChanged();
	}
	
}
