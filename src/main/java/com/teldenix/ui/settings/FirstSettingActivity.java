/*
 * Walks the user through making this app the active keyboard, on a one-page ViewPager whose rows
 * each open the system screen for one step. onCreate starts a billing check, sets up analytics,
 * and binds the rows from one of two layouts, chosen by whether the API level is 28 or higher.
 * Each resume or regain of window focus re-derives every row's state from system settings and from
 * the "flag2isfalse" preference, which records the layout step. guideStep carries over between
 * these refreshes and decides when a warning appears. The start button shows once every step is
 * met and finishes the activity.
 */
package com.teldenix.ui.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;
import com.teldenix.AnySoftKeyboard;
import com.teldenix.ui.billing.BillingHelper;
import com.linpusime_tc.android.teldenix.AnyApplication;
import com.linpusime_tc.android.teldenix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The step rows are numbered in the order the user must complete them: 1 enable, 2 default, 3
 * layout, and 4 overlay permission on API 28 and up.
 */
public class FirstSettingActivity extends Activity{
	
	private ViewPager viewPager;
	private FirstSettingView firstSettingView;
	
	RelativeLayout layout1,layout2,layout3;
	ImageView guiderImage1,guiderImage2,guiderImage3;
	/**
	 * Advances one step at a time as the refreshes find steps pending, from 0 up to 4 on API 28
	 * and up. A warning is shown only when a refresh finds the step it already recorded still
	 * unmet.
	 */
	private int guideStep = 0;
	TextView tipsText1,tipsText2,tipsText3;
	InputMethodManager inputMethodManager;
	List<InputMethodInfo> enabledInputMethods;
	RelativeLayout warning1,warning2;
	Resources resources;
	/**
	 * Assigned by isLayoutChosen, setLayoutChosen and onBackPressed, and read by
	 * refreshStepsLegacy after isLayoutChosen has assigned it.
	 */
	SharedPreferences preferences;
	Button startButton;
	TextView startText;
	Tracker tracker;
	RelativeLayout layout4;
	TextView tipsText4;
	ImageView guiderImage4;
	/**
	 * These fourth-row views are bound only on API 28 and up and stay null below that, so only
	 * refreshSteps and the API-guarded code may touch them.
	 */
	RelativeLayout warning4,warning4Second;
	ProgressDialog loadingDialog;
	boolean started = false;
	/**
	 * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
	 * that builds the activity, and any message it gets dismisses the loading dialog.
	 */
	Handler dismissHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (loadingDialog != null)
				loadingDialog.dismiss();
		}
	};
	private boolean premiumChecked = false;
	private boolean setupStarted = false;
	
	//premium
	boolean isPremium;
	/**
	 * Set in onCreate and read by both billing listeners through the activity.
	 */
	BillingHelper billingHelper;
	BillingHelper.InventoryListener inventoryListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first_viewpage);
		
		//init premium
		isPremium = false;
		String key = getResources().getString(R.string.iab_app_key);
		billingHelper = new BillingHelper(this, key);
		billingHelper.init();
		// The inventory listener is stored before startSetup so the setup callback finds it in
		// place when it starts the query.
		inventoryListener = new FirstSettingActivity$8(this);
		billingHelper.startSetup(new FirstSettingActivity$9(this));
		
		tracker = ((AnyApplication)getApplication()).getTracker();
		tracker.setScreenName( "com.linpusime_tc.android.teldenix.FirstTimeSetting");

		firstSettingView = (FirstSettingView) findViewById(R.id.first_view);
		
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		enabledInputMethods = new ArrayList<InputMethodInfo>();
		resources = getResources();
		LayoutInflater inflater = LayoutInflater.from(this);
		LayoutInflater inflater2 = LayoutInflater.from(this);
		inflater.inflate(R.layout.first_viewpage_layout, null);
		inflater.inflate(R.layout.first_viewpage_layout2, null);
		inflater.inflate(R.layout.first_viewpage_layout3, null);
		inflater.inflate(R.layout.first_viewpage_layout4, null);
		// Of these inflations only the language-list views are kept. The views used below come
		// from view, or from viewPie on API 28 and up.
		View view = inflater.inflate(R.layout.first_use_language_list, null);
		inflater2.inflate(R.layout.first_viewpage_layout, null);
		inflater2.inflate(R.layout.first_viewpage_layout2, null);
		inflater2.inflate(R.layout.first_viewpage_layout3, null);
		inflater2.inflate(R.layout.first_viewpage_layout4, null);
		View viewPie = inflater2.inflate(R.layout.first_use_language_list_pie, null);
		
		layout1 = (RelativeLayout) view.findViewById(R.id.linearlayouy_click1);
		layout2 = (RelativeLayout) view.findViewById(R.id.linearlayouy_click2);
		layout3 = (RelativeLayout) view.findViewById(R.id.linearlayouy_click3);
		guiderImage1 = (ImageView) view.findViewById(R.id.guider_image1);
		guiderImage2 = (ImageView) view.findViewById(R.id.guider_image2);
		guiderImage3 = (ImageView) view.findViewById(R.id.guider_image3);
		tipsText1 = (TextView) view.findViewById(R.id.tips_text12);
		tipsText2 = (TextView) view.findViewById(R.id.tips_text22);
		tipsText3 = (TextView) view.findViewById(R.id.tips_text32);
		warning1 = (RelativeLayout) view.findViewById(R.id.warning1);
		warning2 = (RelativeLayout) view.findViewById(R.id.warning2);
		startButton = (Button) view.findViewById(R.id.layout4_button);
		startText = (TextView) view.findViewById(R.id.textView1);
		
		// On API 28 and up every row view is rebound from the pie layout, which also holds the
		// overlay-permission row. That layout is the one shown as the page below.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
		{
			layout1 = (RelativeLayout) viewPie.findViewById(R.id.linearlayouy_click1);
			layout2 = (RelativeLayout) viewPie.findViewById(R.id.linearlayouy_click2);
			layout3 = (RelativeLayout) viewPie.findViewById(R.id.linearlayouy_click3);
			guiderImage1 = (ImageView) viewPie.findViewById(R.id.guider_image1);
			guiderImage2 = (ImageView) viewPie.findViewById(R.id.guider_image2);
			guiderImage3 = (ImageView) viewPie.findViewById(R.id.guider_image3);
			tipsText1 = (TextView) viewPie.findViewById(R.id.tips_text12);
			tipsText2 = (TextView) viewPie.findViewById(R.id.tips_text22);
			tipsText3 = (TextView) viewPie.findViewById(R.id.tips_text32);
			warning1 = (RelativeLayout) viewPie.findViewById(R.id.warning1);
			warning2 = (RelativeLayout) viewPie.findViewById(R.id.warning2);
			startButton = (Button) viewPie.findViewById(R.id.layout4_button);
			startText = (TextView) viewPie.findViewById(R.id.textView1);
			layout4 = (RelativeLayout) viewPie.findViewById(R.id.linearlayouy_click4);
			guiderImage4 = (ImageView) viewPie.findViewById(R.id.guider_image4);
			tipsText4 = (TextView) viewPie.findViewById(R.id.tips_text42);
			warning4 = (RelativeLayout) viewPie.findViewById(R.id.warning4);
			warning4Second = (RelativeLayout) viewPie.findViewById(R.id.warning4_2);
			
		}
		startButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tracker.send(new HitBuilders.EventBuilder()
				.setCategory("FirstTimeSettings")
				.setAction("StartToUse")
				.setLabel("Start to Use").build());
				// The fade animation is set after finish, so it applies to the transition that
				// closes this activity.
				finish();
				startButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_layout));
				overridePendingTransition(R.anim.guider_fadein, R.anim.guider_fadeout);
			}
		});
		
		// The pager holds a single page, the same layout variant whose views were bound above, so
		// the rows being refreshed are the ones on screen.
		final List<View> pages = new ArrayList<View>();
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
			pages.add(viewPie);
		else
			pages.add(view);
        PagerAdapter adapter = new PagerAdapter() {         
            @Override
            public void destroyItem(View container, int position, Object object) {
                ((ViewPager) container).removeView(pages.get(position));
             }      
             @Override
             public Object instantiateItem(View container, int position) {
                 ((ViewPager) container).addView(pages.get(position)); 
                 return pages.get(position);
             }
			@Override
			public int getCount() 
			{
				return pages.size();
			}
			@Override
			public boolean isViewFromObject(View view, Object object) 
			{
				return view == object;
			}      
        };          
        viewPager.setAdapter(adapter);
        
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageSelected(int position) {
				// The selected index is handed to the custom view, which is then redrawn to show
				// it.
				firstSettingView.selectedPage = position;
				firstSettingView.invalidate();
			}
		});
        
        // Rows 1 to 4 open, in order, the input method settings, the Keyboards screen for the
        // layout, the input method picker, and the overlay permission screen. The code wires the
        // layout screen to layout3 and the picker to layout2.
        layout1.setOnClickListener(new OpenInputMethodSettingsListener(this));
        
        layout3.setOnClickListener(new OpenKeyboardsListener(this));
        
        layout2.setOnClickListener(new ShowInputMethodPickerListener(this));
        
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
        {
	        layout4.setOnClickListener(new OpenOverlayPermissionListener(this));
        }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing on every resume picks up changes the user made in the system screens opened
		// from the rows.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
			refreshSteps();
		else
			refreshStepsLegacy();	
	}
	
	/**
	 * Three-step order: enabled, then default, then layout. Rows of finished steps get
	 * shape_layout_1 and a visible guider image. The pending row gets shape_layout and is the only
	 * clickable one. Any unmet earlier step clears the layout choice, so it must be made again.
	 */
	private void refreshStepsLegacy() {
		// The checks nest in step order, so a row becomes clickable only once every earlier step
		// is met. Example: a first refresh with the keyboard not enabled moves guideStep from 0 to
		// 1 without a warning. A later refresh that still finds it disabled sees 1 and shows
		// warning1.
		if (isInputMethodEnabled()) {
			warning1.setVisibility(View.GONE);
			if (isDefaultInputMethodSet()) {
				warning2.setVisibility(View.GONE);
				// setted all things
				if (isLayoutChosen()) {
					guiderImage1.setVisibility(View.VISIBLE);
					guiderImage2.setVisibility(View.VISIBLE);
					guiderImage3.setVisibility(View.VISIBLE);
					layout1.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.shape_layout_1));
					layout2.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.shape_layout_1));
					layout3.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.shape_layout_1));
					layout1.setClickable(false);
					layout2.setClickable(false);
					layout3.setClickable(false);
					showStartButton();
					//check first show dialog
					if(preferences.getBoolean("isShowDialog",false) == false)
					{
						//add data to preference
						SharedPreferences.Editor editorDialog = preferences.edit();
						editorDialog.putBoolean("isShowDialog", true);
						editorDialog.commit();
					}
				} else {
					
					// Data not yet loaded leads to a progress dialog that is indeterminate and not
					// cancelable, which blocks the layout step until loading ends.
					if(!AnySoftKeyboard.dataLoaded)
					{
						loadingDialog = ProgressDialog.show(
								this,
								getString(R.string.db_loading_title),
								getString(R.string.db_loading_message),
								true, false);
						Thread t = new Thread() {
							public void run() {
								// Polls the flag once a second on this background thread and
								// dismisses the dialog only after the flag turns true.
								while (!AnySoftKeyboard.dataLoaded) {
									SystemClock.sleep(1000);
									continue;
								}
								if (loadingDialog != null)
									loadingDialog.dismiss();
							}
						};
						t.start();
					}
					
					guiderImage1.setVisibility(View.VISIBLE);
					guiderImage2.setVisibility(View.VISIBLE);
					guiderImage3.setVisibility(View.INVISIBLE);
					layout1.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.shape_layout_1));
					layout2.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.shape_layout_1));
					layout3.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.shape_layout));
					layout1.setClickable(false);
					layout2.setClickable(false);
					layout3.setClickable(true);
					if (guideStep == 2) {
						guideStep = 3;
					}
					hideStartButton();
				}

			} else {
				// Clearing the layout choice whenever the default step is unmet means the layout
				// step must be done again after the default is set.
				setLayoutChosen(false);
				guiderImage1.setVisibility(View.VISIBLE);
				guiderImage2.setVisibility(View.INVISIBLE);
				guiderImage3.setVisibility(View.INVISIBLE);
				layout1.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.shape_layout_1));
				layout2.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.shape_layout));
				layout3.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.shape_layout_1));
				layout1.setClickable(false);
				layout2.setClickable(true);
				layout3.setClickable(false);
				if (guideStep == 2)
					warning2.setVisibility(View.VISIBLE);
				if (guideStep == 1)
					guideStep = 2;
				hideStartButton();
			}
		} else {
			setLayoutChosen(false);
			guiderImage1.setVisibility(View.INVISIBLE);
			guiderImage2.setVisibility(View.INVISIBLE);
			guiderImage3.setVisibility(View.INVISIBLE);
			layout1.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.shape_layout));
			layout2.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.shape_layout_1));
			layout3.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.shape_layout_1));
			layout1.setClickable(true);
			layout2.setClickable(false);
			layout3.setClickable(false);
			if (guideStep == 1)
				warning1.setVisibility(View.VISIBLE);
			if (guideStep == 0)
				guideStep = 1;
			hideStartButton();
		}
	}
	
	/**
	 * API 28 and up: the same three steps, plus a fourth, the overlay permission, after layout.
	 */
	private void refreshSteps() {
		// Follows the same nesting and guideStep rules as refreshStepsLegacy. The overlay
		// permission adds a fourth level, reached only after the layout step is met.
		if (isInputMethodEnabled()) {
			warning1.setVisibility(View.GONE);
			if (isDefaultInputMethodSet()) {
				warning2.setVisibility(View.GONE);
				if (isLayoutChosen()) {
					// Shown ahead of the permission check and hidden again when the permission
					// turns out to be granted.
					warning4Second.setVisibility(View.VISIBLE);
					boolean pendingFlag = false;
					// canDrawOverlays exists only from API 23. Below that, overlay permission is
					// given at install, so the step counts as met.
					if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
					{
						if(Settings.canDrawOverlays(this))
						{
							pendingFlag = true;
						}
					}
					else
						pendingFlag = true;
					
					if (pendingFlag)
					{
						warning4.setVisibility(View.GONE);
						warning4Second.setVisibility(View.GONE);
						guiderImage1.setVisibility(View.VISIBLE);
						guiderImage2.setVisibility(View.VISIBLE);
						guiderImage3.setVisibility(View.VISIBLE);
						guiderImage4.setVisibility(View.VISIBLE);
						layout1.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.shape_layout_1));
						layout2.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.shape_layout_1));
						layout3.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.shape_layout_1));
						layout4.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.shape_layout_1));
						layout1.setClickable(false);
						layout2.setClickable(false);
						layout3.setClickable(false);
						layout4.setClickable(false);
						showStartButton();
					}
					else
					{
						guiderImage1.setVisibility(View.VISIBLE);
						guiderImage2.setVisibility(View.VISIBLE);
						guiderImage3.setVisibility(View.VISIBLE);
						guiderImage4.setVisibility(View.INVISIBLE);
						layout1.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.shape_layout_1));
						layout2.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.shape_layout_1));
						layout3.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.shape_layout_1));
						layout4.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.shape_layout));
						layout1.setClickable(false);
						layout2.setClickable(false);
						layout3.setClickable(false);
						layout4.setClickable(true);
						// As with the other steps, warning4 appears only when a refresh already at
						// guideStep 4 still finds the permission missing. The refresh before that
						// only moves guideStep from 3 to 4.
						if (guideStep == 4)
							warning4.setVisibility(View.VISIBLE);
						if (guideStep == 3) {
							guideStep = 4;
						}
						hideStartButton();
					}
				} else {
					
					// Same loading wait as in refreshStepsLegacy: a progress dialog that cannot be
					// cancelled, closed by a thread polling once a second.
					if(!AnySoftKeyboard.dataLoaded)
					{
						loadingDialog = ProgressDialog.show(
								this,
								getString(R.string.db_loading_title),
								getString(R.string.db_loading_message),
								true, false);
						Thread t = new Thread() {
							public void run() {
								while (!AnySoftKeyboard.dataLoaded) {
									SystemClock.sleep(1000);
									continue;
								}
								if (loadingDialog != null)
									loadingDialog.dismiss();
							}
						};
						t.start();
					}
					
					guiderImage1.setVisibility(View.VISIBLE);
					guiderImage2.setVisibility(View.VISIBLE);
					guiderImage3.setVisibility(View.INVISIBLE);
					guiderImage4.setVisibility(View.INVISIBLE);
					layout1.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.shape_layout_1));
					layout2.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.shape_layout_1));
					layout3.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.shape_layout));
					layout4.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.shape_layout_1));
					layout1.setClickable(false);
					layout2.setClickable(false);
					layout3.setClickable(true);
					layout4.setClickable(false);
					if (guideStep == 2) {
						guideStep = 3;
					}
					hideStartButton();
				}

			} else {
				setLayoutChosen(false);
				guiderImage1.setVisibility(View.VISIBLE);
				guiderImage2.setVisibility(View.INVISIBLE);
				guiderImage3.setVisibility(View.INVISIBLE);
				guiderImage4.setVisibility(View.INVISIBLE);
				layout1.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.shape_layout_1));
				layout2.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.shape_layout));
				layout3.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.shape_layout_1));
				layout4.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.shape_layout_1));
				layout1.setClickable(false);
				layout2.setClickable(true);
				layout3.setClickable(false);
				layout4.setClickable(false);
				if (guideStep == 2)
					warning2.setVisibility(View.VISIBLE);
				if (guideStep == 1)
					guideStep = 2;
				hideStartButton();
			}
		} else {
			setLayoutChosen(false);
			guiderImage1.setVisibility(View.INVISIBLE);
			guiderImage2.setVisibility(View.INVISIBLE);
			guiderImage3.setVisibility(View.INVISIBLE);
			guiderImage4.setVisibility(View.INVISIBLE);
			layout1.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.shape_layout));
			layout2.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.shape_layout_1));
			layout3.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.shape_layout_1));
			layout4.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.shape_layout_1));
			layout1.setClickable(true);
			layout2.setClickable(false);
			layout3.setClickable(false);
			layout4.setClickable(false);
			if (guideStep == 1)
				warning1.setVisibility(View.VISIBLE);
			if (guideStep == 0)
				guideStep = 1;
			hideStartButton();
		}
	}

	/**
	 * Counts as enabled when any enabled input method belongs to this app's package. The
	 * enabledInputMethods field is refreshed as a side effect.
	 */
	private boolean isInputMethodEnabled() {
		enabledInputMethods = inputMethodManager.getEnabledInputMethodList();
		for (InputMethodInfo mInputMethodProperty : enabledInputMethods) {
			if (mInputMethodProperty.getPackageName().equals(getPackageName())) {
				return true;
			}
		}
		return false;
	}
	
	private boolean isDefaultInputMethodSet() {
		// The secure setting holds the default input method as a component string "package/class".
		// Example: "pkg/.Service" gives "pkg", which is compared with this app's package.
		String defaultInputMethod = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.DEFAULT_INPUT_METHOD);
		boolean isDefaultInputMethodSet = false;
		try {
			int endIndexTag = defaultInputMethod.indexOf("/");
			String packageName = defaultInputMethod.substring(0, endIndexTag);

			if (getPackageName().equals(packageName)) {
				isDefaultInputMethodSet = true;
			}
		} catch (Exception e) {

		}

		return isDefaultInputMethodSet;
	}

	/**
	 * The layout step has no system setting to check, so it is known only from this preference. It
	 * reads false until setLayoutChosen stores true.
	 */
	private boolean isLayoutChosen()
	{
		boolean result = false;
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		result = preferences.getBoolean("flag2isfalse", false);
		return result;
	}
	
	public void setLayoutChosen(boolean layoutChosen)
	{
		// commit writes synchronously, so the next isLayoutChosen call in a refresh sees the new
		// value.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("flag2isfalse", layoutChosen);
		editor.commit();
	}
	
	private void showStartButton() {
		startButton.setVisibility(View.VISIBLE);
		startText.setVisibility(View.VISIBLE);
	}
	
	private void hideStartButton() {
		startButton.setVisibility(View.INVISIBLE);
		startText.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
				refreshSteps(); 
			else
				refreshStepsLegacy();
		}
	}
	
	@Override
	protected void onDestroy() {
		// The loading dialog goes with the activity; the waiting thread's later dismiss does nothing.
		if (loadingDialog != null)
			loadingDialog.dismiss();
		super.onDestroy();
		// Releasing runs after super.onDestroy, starting from the root layout found by id. A null
		// root is allowed and skipped.
		View view = findViewById(R.id.first_use_layout);
		releaseViewTree(view);

		System.gc();
	}

	/**
	 * Depth-first: each drawable's callback is cleared so it no longer refers back to its view,
	 * children are released first, and then each group is emptied.
	 */
	private void releaseViewTree(View viewTree) {
		if (viewTree != null) {
			if (viewTree.getBackground() != null) {
				viewTree.getBackground().setCallback(null);
			}
			// AdapterView is skipped because its removeAllViews throws
			// UnsupportedOperationException.
			if (viewTree instanceof ViewGroup
					&& !(viewTree instanceof AdapterView<?>)) {
				for (int i = 0; i < ((ViewGroup) viewTree).getChildCount(); i++) {
					releaseViewTree(((ViewGroup) viewTree).getChildAt(i));
				}
				((ViewGroup) viewTree).removeAllViews();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Reloads the preferences field, and the default back handling then finishes the activity.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		super.onBackPressed();
	}
	
	/**
	 * Each row listener is a static nested class that holds the activity explicitly. It sends an
	 * analytics event before starting the system screen.
	 */
	static final class OpenInputMethodSettingsListener
	implements View.OnClickListener {
		final FirstSettingActivity activity;

		OpenInputMethodSettingsListener(FirstSettingActivity firstSettingActivity) {
			this.activity = firstSettingActivity;
		}

		@Override
		public final void onClick(View view) {
			this.activity.tracker.send(new HitBuilders.EventBuilder().setCategory("FirstTimeSettings").setAction("EnableTraditionalChineseKeyboard").setLabel("Enable Traditional Chinese Keyboard").build());
			Intent intent = new Intent();
			// Opens the system list of input methods, where the user enables this keyboard.
			intent.setAction("android.settings.INPUT_METHOD_SETTINGS");
			this.activity.startActivity(intent);
		}
	}
	
	static final class OpenKeyboardsListener
	implements View.OnClickListener {
		final FirstSettingActivity activity;

		OpenKeyboardsListener(FirstSettingActivity firstSettingActivity) {
			this.activity = firstSettingActivity;
		}

		@Override
		public final void onClick(View view) {
			// The layout choice is set right after launching Keyboards, so on return that step counts as
			// done whatever was chosen there.
			this.activity.tracker.send(new HitBuilders.EventBuilder().setCategory("FirstTimeSettings").setAction("ChooseTheKeyboardLayout").setLabel("Choose the keyboard layout").build());
			Intent intent = new Intent(this.activity, Keyboards.class);
			this.activity.startActivity(intent);
			// The layout choice is stored right after startActivity returns, before the Keyboards
			// screen has been used.
			this.activity.setLayoutChosen(true);
		}
	}
	
	static final class ShowInputMethodPickerListener
	implements View.OnClickListener {
		final FirstSettingActivity activity;

		ShowInputMethodPickerListener(FirstSettingActivity firstSettingActivity) {
			this.activity = firstSettingActivity;
		}

		@Override
		public final void onClick(View view) {
			this.activity.tracker.send(new HitBuilders.EventBuilder().setCategory("FirstTimeSettings").setAction("SetAsDefaultKeyboard").setLabel("Set as default keyboard").build());
			// "input_method" is the value of Context.INPUT_METHOD_SERVICE.
			InputMethodManager inputMethodManager = (InputMethodManager)this.activity.getSystemService("input_method");
			// The picker is a system dialog over this activity, so returning from it may regain
			// window focus without a resume, which is why onWindowFocusChanged also refreshes.
			inputMethodManager.showInputMethodPicker();
		}
	}
	
	static final class OpenOverlayPermissionListener
	implements View.OnClickListener {
		final FirstSettingActivity activity;

		OpenOverlayPermissionListener(FirstSettingActivity firstSettingActivity) {
			this.activity = firstSettingActivity;
		}

		@Override
		public final void onClick(View view) {
			this.activity.tracker.send(new HitBuilders.EventBuilder().setCategory("FirstTimeSettings").setAction("SetShowOnOtherProgram").setLabel("Set show on other program").build());
			// The "package:" URI points the overlay settings screen at this app's own entry.
			Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + this.activity.getPackageName()));
			this.activity.startActivity(intent);
		}
	}
}
