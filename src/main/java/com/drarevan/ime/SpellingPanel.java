/*
 * Holds the current list of spelling candidates and supplies rows for a list view through the
 * inner SpellingAdapter. setItems swaps in a new list, sorted longest pinyin first, and tells the
 * adapter to refresh. getView then calls bindItem to set each row's text, id and theme-dependent
 * background, and applyKeyHeight to size it from the keyboard-size preference. Tapping a row marks
 * the items whose score equals the button id as selected and refreshes, so bindItem redraws them
 * with the selected background.
 */
package com.drarevan.ime;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.teldenix.AnySoftKeyboard;
import com.teldenix.addons.AddOnLoader;
import com.linpusime_tc.android.teldenix.AnyApplication;
import com.linpusime_tc.android.teldenix.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * This class represents the layout panel containing the spelling candidates.
 */
public final class SpellingPanel {

	/**
	 * Candidates shown now; the adapter reads the count and rows from it on every redraw, and a
	 * null list counts as zero rows.
	 */
	private List<CandidateItem> items;
	private SharedPreferences Pref;
	private AnySoftKeyboard keyboard;
	private boolean debug;
	private SpellingAdapter adapter;
	/**
	 * Fallback list shown when setItems receives an empty list.
	 */
	private List<CandidateItem> allItems;
	/**
	 * Last pixel height computed by applyKeyHeight, shared by all rows.
	 */
	private int keyHeight;

	public SpellingPanel(AnySoftKeyboard keyboard) {
		this.keyboard = keyboard;
		this.adapter = new SpellingAdapter();
	}

	/**
	 * This class provides views for the listview.
	 */
	public final class SpellingAdapter extends BaseAdapter {

		/**
		 * Taken from the keyboard service when the adapter is created.
		 */
		private LayoutInflater inflater = keyboard.getLayoutInflater();
		
		SpellingPanel owner = SpellingPanel.this;
		
		/**
		 * Holds the button of one row.
		 */
		 public final class ViewHolder {
			public Button button;
		}
		
		/** Make a view to hold each row. */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// A row is inflated only when there is no view to recycle; the root of spellingitem is
			// cast to Button, so that layout must have a Button at its root.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.spellingitem, null);
				holder.button = (Button) convertView;
				((Button) holder.button).setPadding(-1, 5, -1, 5);
				// The holder rides on the view's tag, so a recycled view skips the lookup.
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Every call, for new or recycled rows, rebinds the row, reapplies the height and
			// installs a fresh click listener.
			owner.bindItem(convertView,holder,position);
			owner.applyKeyHeight(holder,AnyApplication.getInstance().getApplicationContext());
			((Button) holder.button).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					KeyFeedback.getInstance(owner.keyboard.getApplicationContext()).playFeedback(100);
					
					Button btn = (Button) v;
					// The text is used only for debug logging.
					String str = (String) btn.getText();
					if (owner.debug) {
						Log.d("T999_splist", "str : " + str);
					}
					// bindItem set this id to the item's score, and blank rows get 0.
					int splid = (int) btn.getId();
					if (owner.debug) {
						Log.d("T999_splist", "splid : " + splid);
					}
					
					// mark only the item whose id matches the clicked button as selected
					Iterator<CandidateItem> items = owner.items.iterator();
					while(items.hasNext()) {
						CandidateItem item = items.next(); 
						// An id of 0 clears every selection. If several items share the clicked
						// score, all of them become selected. Example: id 7 selects each item
						// scoring 7 and deselects the rest.
						if (splid != 0 && item.getScore() == splid ) {
							item.setSelected(true);
						}
						else {	
							item.setSelected(false);
						}
					} 
					// Refreshing makes getView rebind every row, so bindItem shows the new
					// selected background.
					notifyDataSetChanged();
				}
			});
			return convertView;
		}

		@Override
		public int getCount() {
			if (owner.items != null) {
				return owner.items.size();
			}
			else {
				return 0;
			}
			
		}

		@Override
		public Object getItem(int arg0) {
			// Rows are found by position in owner.items, so item and id lookups return fixed
			// values.
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}
	}

	/**
	 * Reset and update the list of candidates.
	 */
	public void setItems(List<CandidateItem> spellingItems) {
		// A null argument throws here. An empty list switches to allItems without sorting it.
		if (spellingItems.isEmpty()) {
			items = allItems;
		} else {
			items = spellingItems;
			 // Sorts the caller's list in place, longest pinyin first; the sort is stable, so
			 // equal lengths keep their order. Example: zhuang, zhu, zhong becomes zhuang, zhong,
			 // zhu.
			 Collections.sort(items, new LengthComparator());
		}
		// The adapter redraws the panel with the new list.
		if (adapter != null)adapter.notifyDataSetChanged();
	}
	
	
	 /** Orders candidates by descending text length. */
	 public final class LengthComparator implements Comparator {

		    @Override
		    public int compare(Object o1, Object o2) {
		      CandidateItem p1 = (CandidateItem) o1;
		      CandidateItem p2 = (CandidateItem) o2;
		      // The difference is positive when o2 is longer, which puts longer strings first;
		      // both pinyin values must be non-null.
		      return p2.getPinyin().length()-p1.getPinyin().length();
		    }
		  }
	
	 /**
	  * Reads keyboard_size, default 3. In portrait, 1 to 5 map onto their own key-height
	  * dimensions and any other number onto the default; landscape always uses the default. A
	  * non-numeric value makes parseInt throw. Example: size 4 gives default_key_height4 in
	  * portrait and default_key_height in landscape.
	  */
	 public void applyKeyHeight(SpellingAdapter.ViewHolder holder, Context context){
			Resources res=context.getResources();
			Pref=PreferenceManager.getDefaultSharedPreferences(context);
			String size = Pref.getString("keyboard_size", "3");
			
			if(context.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
				 switch(Integer.parseInt(size)){
				 case 1:
					 keyHeight = res.getDimensionPixelOffset(R.dimen.default_key_height1);
					 break;
				 case 2:
					 keyHeight = res.getDimensionPixelOffset(R.dimen.default_key_height2);
					 break;
				 case 3:
					 keyHeight = res.getDimensionPixelOffset(R.dimen.default_key_height);
					 break;
				 case 4:
					 keyHeight = res.getDimensionPixelOffset(R.dimen.default_key_height4);
					 break;
				 case 5:
					 keyHeight = res.getDimensionPixelOffset(R.dimen.default_key_height5);
					 break;
				 default:
					 keyHeight = res.getDimensionPixelOffset(R.dimen.default_key_height);
					 break;
				 }
			 }
			 else{
				 keyHeight =  res.getDimensionPixelOffset(R.dimen.default_key_height);
			 }
			 // The height is kept in keyHeight and applied to this row's button.
			 holder.button.setHeight(keyHeight);
	    }
	 
	/**
	 * Styles the row for items at position, which must be in range. The theme name picks the
	 * drawables: a selected row gets a highlighted one, an unselected row a normal one with theme
	 * text colours, and a row with null pinyin becomes blank with id 0, so clicks on it select
	 * nothing.
	 */
	public void bindItem(View view,SpellingAdapter.ViewHolder holder,int position){
		String keyboard_theme = AddOnLoader.getKeyboardTheme(AnyApplication.getInstance().getApplicationContext());

		TextView txt = (TextView) view.findViewById(R.id.ItemText);
		Log.d("SpellingPanel","#######: "+txt);
	    // The ItemText view, if present, starts white on each bind; some branches below switch it
	    // to black.
	    if (txt!=null)txt.setTextColor(Color.WHITE);	

      Log.d("SpellingPanel","keyborad theme is "+"default");
      if (items.get(position).getPinyin() != null) {
			holder.button.setText(items.get(position).getPinyin());
			if(items.get(position).isSelected()){
			    if (keyboard_theme.equals("default")) {
					holder.button.setBackgroundResource(R.drawable.btn_keyboard_key_light_popup_selected);
			    } else if (keyboard_theme.equals("black")){
					holder.button.setBackgroundResource(R.drawable.btn_keyboard_key_dark_pressed);	
			    } else if (keyboard_theme.equals("wood")){			    	
			    	holder.button.setBackgroundResource(R.drawable.btn_keyboard_key_light_popup_selected_2);
			    } else if (keyboard_theme.equals("new_year")){			    	
			    	holder.button.setBackgroundResource(R.drawable.btn_keyboard_key_light_popup_selected_3);
			    } else if (keyboard_theme.equals("pink")){			    	
			    	holder.button.setBackgroundResource(R.drawable.btn_keyboard_key_light_pressed_4);
			    } else {
			    	// Themes not named above fall back to the default highlight with black item
			    	// text.
			    	holder.button.setBackgroundResource(R.drawable.btn_keyboard_key_light_popup_selected);
				    if (txt!=null)txt.setTextColor(Color.BLACK);
			      }	
			}else{
				
				if (keyboard_theme.equals("default")) {
					holder.button.setTextColor(Color.BLACK);
					holder.button.setBackgroundResource(R.drawable.btn_keyboard_key_gingerbread_popup);
			    } else if (keyboard_theme.equals("black")){
			    	holder.button.setTextColor(Color.BLACK);
					holder.button.setBackgroundResource(R.drawable.btn_keyboard_key_gingerbread_popup_1);
					if (txt!=null)txt.setTextColor(Color.BLACK);
			    } else if (keyboard_theme.equals("wood")){
			    	// Wood and pink also change the text size, which stays on the button until
			    	// something sets it again, including after the row is recycled.
			    	holder.button.setTextSize(18);  
			    	holder.button.setTextColor(0xff3c0f00);
			    	holder.button.setBackgroundResource(R.drawable.btn_keyboard_key_gingerbread_popup_2);
			    } else if (keyboard_theme.equals("new_year")){
					holder.button.setBackgroundResource(R.drawable.btn_keyboard_key_gingerbread_popup_3);
			    } else if (keyboard_theme.equals("pink")){
			    	holder.button.setTextSize(12);  
			    	holder.button.setTextColor(0xff807366);
					holder.button.setBackgroundResource(R.drawable.btn_keyboard_key_gingerbread_popup_pink);
					if (txt!=null)txt.setTextColor(Color.BLACK);
			    }
			};
			// The score becomes the view id that the click handler matches against.
			holder.button.setId(items.get(position).getScore());
		} else {
			holder.button.setText("");
			holder.button.setId(0);

			if (keyboard_theme.equals("default")) {								
				holder.button.setBackgroundResource(R.drawable.btn_keyboard_key_light_popup_selected);
			} else if (keyboard_theme.equals("black")){
				holder.button.setBackgroundResource(R.drawable.btn_keyboard_key_dark_normal);	
			} else if (keyboard_theme.equals("wood")){			    	
		    	holder.button.setBackgroundResource(R.drawable.btn_keyboard_key_light_popup_normal_2);
		    } 
			// This second check sets the final background: new_year gets its own normal drawable,
			// and every other theme gets the light normal drawable and black item text, replacing
			// whatever the chain above chose.
			if (keyboard_theme.equals("new_year")){
				holder.button.setBackgroundResource(R.drawable.btn_keyboard_key_light_popup_normal_3);	
			} else {
				  holder.button.setBackgroundResource(R.drawable.btn_keyboard_key_light_popup_normal);
			      if (txt!=null)txt.setTextColor(Color.BLACK);
			 };
		}

	}
}
