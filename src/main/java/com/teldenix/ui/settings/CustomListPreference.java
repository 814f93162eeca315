/*
 * A theme picker built on ListPreference whose dialog rows show each keyboard theme with an icon
 * and a purchase marker. Paid themes can be chosen only when the global "tck_themes" purchase flag
 * or that theme's trial flag is set; otherwise tapping the row offers a free trial once, then a
 * purchase. The constructor seeds per-theme "firstfreeuse_N" keys and fills the paid-position
 * list. onPrepareDialogBuilder installs ThemeAdapter, whose row click listeners do the selecting,
 * write trial state to the shared preferences and call back into the hosting KeyboardSetting to
 * start a purchase.
 */
package com.teldenix.ui.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.linpusime_tc.android.teldenix.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class CustomListPreference extends ListPreference {
	
	private LayoutInflater inflater;
	
	CharSequence[] entries;
	CharSequence[] entryValues;
	
	ThemeAdapter adapter = null;
	Context context;
	
	//廣告相關變數設定

	RewardedVideoAd adHelper;
	/**
	 * Opened by explicit file name so the constructor, getView and every click handler read and
	 * write one preference set.
	 */
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	/**
	 * Positions 1, 4, 5, 6, 7 and 8 are paid; getView tests the same six positions by hand, and
	 * trailFlagIds and timeIds hold non-zero ids at exactly these positions, so all three must
	 * change together.
	 */
	Vector<Integer> paidThemeIndices = new Vector<Integer>(0);
	
	public CustomListPreference(Context context, AttributeSet attrs) {
		
		super(context, attrs);		
		this.context = context;
		inflater = LayoutInflater.from(this.context);
		
		prefs = this.context.getSharedPreferences("com.linpusime_tc.android.teldenix_preferences", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		
		// Covers positions 0 to 8, matching the nine theme icons; a key is written only when
		// absent, so a trial already used (stored false) is not re-offered when the preference is
		// built again.
		for(int i = 0; i < 9; i++)
		{
			String firstfreeuseStr = "firstfreeuse_" + Integer.toString(i);
		    if(!prefs.contains(firstfreeuseStr))
		    {
		    	prefsEditor.putBoolean(firstfreeuseStr, true);
		    	prefsEditor.commit();
		    }
		    
		}
		
		Log.e("before init","xxxxxxxxxxxxxxx");
		//廣告
		MobileAds.initialize(this.context, "ca-app-pub-0000000000000000/0000000000");
		Log.e("before init","xxxxxxxxxxxxx");
		adHelper = MobileAds.getRewardedVideoAdInstance(context);
		
		paidThemeIndices.add(1);
		paidThemeIndices.add(4);
		paidThemeIndices.add(5);
		paidThemeIndices.add(6);
		paidThemeIndices.add(7);
		paidThemeIndices.add(8);

	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		
		entries = getEntries();
        entryValues = getEntryValues();

        // Every row indexes entries and entryValues by the same position, so both arrays must
        // exist and match in length.
        if (entries == null || entryValues == null || entries.length != entryValues.length ) {
            throw new IllegalStateException("ListPreference requires an entries array and an entryValues array which are both the same length");
        }

        adapter = new ThemeAdapter();

        // The dialog-level listener only logs, because each row view sets its own click listener
        // in getView and handles the tap there.
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
            	
            	Log.d("custom", "Dialog Inteface");
            }
        });
        // With no positive button the dialog closes only through a row tap or cancel.
        builder.setPositiveButton(null, null);
	}

	//-------------------------------- Adapter -----------------------------
	private final class ThemeAdapter extends BaseAdapter {

        /**
         * Indexed by row position, so the preference may list at most nine entries.
         */
        int[] themeIcons = {
        						R.drawable.keyboard_white, 	R.drawable.keyboard_black, 
        						R.drawable.keyboard_wood,  	R.drawable.keyboard_beige, 
        						R.drawable.keyboard_leather,R.drawable.keyboard_purple,
        						R.drawable.keyboard_blackberry,
        						R.drawable.keyboard_7,
        						R.drawable.keyboard_8
        					};     

        private final int baseId = 10001;
        
        /**
         * Row count follows the entries array, not the icon table.
         */
        public final int getCount() {
            return entries.length;
        }

        public final Object getItem(int position) {
            return position;
        }

        public final long getItemId(int position) {
            return position;
        }

        public final View getView(int position, View convertView, ViewGroup parent) {
        	// Each non-zero id names a string resource whose text is the preference key for that
        	// theme's trial flag; free themes hold 0 and are never looked up.
        	int[] trailFlagIds = {0, 
					              R.string.keyboard_black_trail_flag,
					              0,
					              0,
					              R.string.keyboard_leather_trail_flag,
					              R.string.keyboard_purple_trail_flag,
					              R.string.keyboard_blackberry_trail_flag,
					              R.string.keyboard_7_trail_flag,
                                  R.string.keyboard_8_trail_flag
                                  };
        	
        	// Same layout as trailFlagIds, but each resource text is the key under which the trial
        	// start time is stored.
        	int[] timeIds = {       0, 
				                    R.string.keyboard_black_time,
				                    0,
				                    0,
				                    R.string.keyboard_leather_time,
				                    R.string.keyboard_purple_time,
				                    R.string.keyboard_blackberry_time,
				                    R.string.keyboard_7_time,
	                                R.string.keyboard_8_time
	                                };
            // A fresh row is inflated on every call, so convertView is never reused and each row
            // gets its own click listener bound to its position.
            View v = inflater.inflate(R.layout.custom_listpref_layout, parent, false);
            
            TextView tv = (TextView) v.findViewById(R.id.custom_list_view_row_text_view);
            
           
            tv.setText(entries[position]);
            ImageView themeImagView = (ImageView)v.findViewById(R.id.themeImage);
            themeImagView.setImageResource(themeIcons[position]);
            
            ImageView themeBuy = (ImageView)v.findViewById(R.id.themeBuy);
            // The buy marker stays visible only when the global purchase flag is false, the
            // position is paid and its trial flag is false; for example position 4 with both flags
            // false keeps the marker, while position 2 hides it.
            Boolean bought = prefs.getBoolean("tck_themes", false);
            if(!bought)
            {
            	 if(position == 1 || position == 4 || position == 5 || position == 6 || position == 7 || position == 8 )//付费项目
                 {
                	 Boolean bought_item = prefs.getBoolean(context.getResources().getString(trailFlagIds[position]), false);
                	 if(bought_item)
                	 {
                		 themeBuy.setVisibility(View.INVISIBLE);
                	 }
                 }
                 else
                 {
                	 themeBuy.setVisibility(View.INVISIBLE);
                 }
            }
            else
            {
                themeBuy.setVisibility(View.INVISIBLE);
            } 
            
            v.setClickable(true);
            v.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					//------------------ Trial -------------------
					Boolean bought_item = false;
					
					// Free positions hold a zero id, so the trial flag is read only for paid
					// themes and stays false otherwise.
					if(trailFlagIds[position] != 0)
					{
						bought_item = prefs.getBoolean(context.getResources().getString(trailFlagIds[position]), false);
					}
					
					boolean isPaidTheme = false;
					Integer iPosition = new Integer(position);
					// The position is boxed so indexOf matches it by equals against the stored
					// Integer values.
					isPaidTheme = (paidThemeIndices.indexOf(iPosition) >= 0);
					
					Boolean bought = prefs.getBoolean("tck_themes", false);
					
					//永久购买或是试用状态或者为免费主题
					if(bought || bought_item || !isPaidTheme)
					{
						setValue((String) entryValues[position]);
						setSummary((String) entries[position]);
						getDialog().dismiss();
					}
					else
					{
						// The picker closes before the trial or purchase dialog is built, so only
						// one dialog is on screen.
						getDialog().dismiss();
						String[] keyboard_skin_strings = context.getResources().getStringArray(R.array.select_keyboard_skin);

						String firstfreeuseStr = "firstfreeuse_" + Integer.toString(position);
						// Defaults to false, so the trial offer appears only where the constructor
						// seeded the key and no trial has cleared it.
						boolean firstFreeUse =prefs.getBoolean(firstfreeuseStr, false);
						AlertDialog.Builder trialDialogBuilder = new AlertDialog.Builder(context);
				        // First tap on a locked theme: the positive button starts a trial, the
				        // negative one opens the purchase flow instead.
				        if(firstFreeUse)//第一次点击收费项目弹出是否免费试用对话框
				        {
				        	trialDialogBuilder.setTitle(R.string.trial_dialog_first_free);
				        	String strMsg = context.getString(R.string.trial_dialog_first_free_use);
				        	strMsg += keyboard_skin_strings[position];
				        	trialDialogBuilder.setMessage(strMsg);
				        	trialDialogBuilder.setPositiveButton("免費試用", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Log.e("TAG","免費試用觸發");
									//更改当前主题
									setValue((String) entryValues[position]);
						            setSummary((String) entries[position]);
						            //更改购买标志位，开始试用状态
									prefsEditor.putBoolean(context.getResources().getString(trailFlagIds[position]),true);
									//记录下开始试用时间
									SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddhhmm");
									Date curDate  = new Date();  
									String dataStr =formatter.format(curDate);  
									Log.d("AdColonyTag", "trial start time:"+dataStr);
									//试用计时开始
									prefsEditor.putLong(context.getResources().getString(timeIds[position]), Long.parseLong(dataStr));
									//第一次使用之后清除标记
									
									prefsEditor.putBoolean("firstfreeuse_" + Integer.toString(position), false);
									
									// One commit writes the trial flag, start time and cleared
									// first-use mark together.
									prefsEditor.commit();
									Log.e("AdColonyTag",prefs.getString("settings_key_keyboard_theme_key", "null"));
								}
							});
				        	// Casting the context requires this preference to live inside a
				        	// KeyboardSetting screen; any other host throws ClassCastException
				        	// here.
				        	trialDialogBuilder.setNegativeButton(R.string.trial_dialog_negative_button, new DialogInterface.OnClickListener() {
			                	   public void onClick(DialogInterface dialog, int id) {
	                            	   	((KeyboardSetting) context).launchPurchase("tck_themes", "lzuV7gyqDXvKRqqJTFn4uQZbPiQJo4pf9Kmg");
			                           }
			                       });
				        }
				        else//不是第一次使用
				        {
				        	// Once the trial has been used, the only choices are to buy or to
				        	// dismiss.
				        	trialDialogBuilder.setTitle(R.string.check_buy);	        	
				        	trialDialogBuilder.setMessage(R.string.check_buy_message);
				        	trialDialogBuilder.setPositiveButton(R.string.check_buy_positive_button, new DialogInterface.OnClickListener() {
				                   public void onClick(DialogInterface dialog, int id) {
				                	   	((KeyboardSetting) context).launchPurchase("tck_themes", "lzuV7gyqDXvKRqqJTFn4uQZbPiQJo4pf9Kmg");
				                   }
				               });
				        	trialDialogBuilder.setNegativeButton(R.string.check_buy_negative_button, new DialogInterface.OnClickListener() {
			                	   public void onClick(DialogInterface dialog, int id) {
	                                   dialog.dismiss();
			                           }
			                       });
				        }
				        AlertDialog trialDialog = trialDialogBuilder.create();
				        // show the alert
				        trialDialog.show();
					}
					Log.d("AdColonyTag",prefs.getString("settings_key_keyboard_theme_key", "null"));
				}
            });
            return v;
        }

	}
}
