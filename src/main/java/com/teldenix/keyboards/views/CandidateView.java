/*
 * Shows a horizontally scrolling strip of word candidates and function-key icons for the keyboard,
 * and turns taps, drags and hardware-key navigation into picks or key presses. setSuggestions
 * copies the incoming list, or falls back to a built-in list of keyPrefix-plus-key-code entries
 * when the list is empty. onDraw then lays the items out left to right, fills itemWidths,
 * itemStarts, lineBreaks and contentX_, and records the item under the last touch. Touch handling,
 * pickSuggestion, paging and selectNext/selectPrevious read those arrays to map positions to
 * indices and to find page edges, so they depend on a draw having run after the latest
 * setSuggestions. setKeyboard must be called before the first draw or touch, because both call
 * into the keyboard.
 */
package com.teldenix.keyboards.views;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.teldenix.AnySoftKeyboard;
import com.teldenix.InputHandler;
import com.teldenix.theme.KeyboardTheme;
import com.teldenix.theme.KeyboardThemeFactory;
import com.linpusime_tc.android.teldenix.AnyApplication;
import com.linpusime_tc.android.teldenix.R;
import com.linpusime_tc.android.teldenix.StyleableResources;
import com.welrolix.dictionaries.WordLearner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;

public class CandidateView extends View {
	 private Rect padding;
	 private boolean pending = false;
	 /**
	  * Last touch x in view coordinates, or -1 when there is none; hit tests add the scroll offset
	  * to compare it with item starts, which are in content coordinates.
	  */
	 private int touchX = -1;
	 /**
	  * onDraw and ACTION_DOWN visit only the first pageOffset + 20 suggestions. Paging forward
	  * adds 20, paging back subtracts 20 with a floor of 0, and setSuggestions resets it to 0.
	  */
	 private int pageOffset = 0 ;
	 /**
	  * Set by the gesture handler once a drag passes the touch slop, and cleared on every down;
	  * while set, no item is recorded as pressed and ACTION_UP commits nothing.
	  */
	 private boolean isScrolling;
	 /**
	  * Per-index item widths written by onDraw and zeroed by clearSuggestions; an icon item keeps
	  * its first nonzero width until the next clear.
	  */
	 private final int[] itemWidths = new int[MAX_NUMBER_OF_SUGGESTION];
	 /**
	  * Left edge of each item in content coordinates; paging looks here for an exact match with a
	  * page edge.
	  */
	 private final int[] itemStarts = new int[MAX_NUMBER_OF_SUGGESTION];
	 /**
	  * One ninth of the view width, used in hardware-keyboard layout to round item widths up to
	  * whole units.
	  */
	 private int widthUnit = 0;
	 /**
	  * Indices at which hardware-keyboard layout moved an item to the next view-width page,
	  * rebuilt on every draw; pickSuggestion uses them to turn an index within the visible line
	  * into a list index.
	  */
	 private ArrayList<Integer> lineBreaks=new ArrayList<Integer>();
	 int sdkVersion = Build.VERSION.SDK_INT;

	 /**
	  * The list that is actually drawn; setSuggestions fills it with at most
	  * MAX_NUMBER_OF_SUGGESTION entries, and getSuggestions returns this same list object.
	  */
	 private ArrayList<CharSequence> suggestions = new ArrayList<CharSequence>();
	 private final ArrayList<CharSequence> defaultSuggestions = new ArrayList<CharSequence>();
	 /**
	  * Same entries as the default list minus its first one, used only when the handwriting
	  * keyboard is shown full screen.
	  */
	 private final ArrayList<CharSequence> handwritingSuggestions = new ArrayList<CharSequence>();
	 private Timer timer = null;
	 /**
	  * Entries that begin with this prefix are drawn as icons and, when tapped, sent to
	  * keyboard.onKey with the number that follows the prefix, instead of being picked as words.
	  */
	 private String keyPrefix = "#_Key_#" ;
	 private boolean suppressed;
	 /**
	  * False when setSuggestions fell back to a built-in list; getSelectedSuggestion then returns
	  * null.
	  */
	 private boolean hasCandidates = false;
	 private AnySoftKeyboard keyboard;
     /**
      * selectionEnabled turns on the highlight of the selected or recommended item in onDraw;
      * setSuggestions sets it, and selectNext/selectPrevious turn it on.
      */
     private boolean simplifiedMode = false, selectionEnabled;
     public int viewMode = 1;
	 public int state = 0 ;
	 /**
	  * Index into suggestions, or -1 after setSuggestions receives haveMinimalSuggestion false; in
	  * touch layout, onDraw moves it to the recommended item.
	  */
	 private int selectedIndex = 0 ;
	 /**
	  * Icon resource ids start at zero. setKeyboard fills most of them, and onDraw picks
	  * modeIconRes and enIconRes again on every draw.
	  */
	 private int enIconRes = 0;
	 private int modeIconRes = 0;
	 private int utilityIconRes = 0 ;
	 private int emojiIconRes  = 0;
	 private int voiceIconRes  = 0;
	 private int settingsIconRes  = 0;
	 private int googlePlayIconRes  = R.drawable.googleplay_bw ;
	 private int topicIconRes  = 0;
	 private int greetIconRes  = 0;
	/**
	 * True from ACTION_DOWN to ACTION_UP; only while it is set does onDraw paint the selector
	 * behind a pressed text item.
	 */
	private boolean pressActive = false ;
	/**
	 * Copied from the completions argument; when false, every commit first passes the first
	 * suggestion and the picked item to WordLearner.learn.
	 */
	private boolean learnEnabled;
	/**
	 * Copied from typedWordValid; decides whether index 1 (false) or index 0 (true) gets the
	 * recommended bold highlight.
	 */
	private boolean reversed;
	/**
	 * The item under the touch, set by onDraw's hit test and by ACTION_DOWN, and cleared after a
	 * commit or ACTION_UP.
	 */
	private CharSequence pressedItem;
	private int pressedIndex;
	private LayoutInflater inflater;
	private Resources resources;
	boolean themeBeige;
    /**
     * Right edge of the last laid-out item from the most recent draw; it serves as the scroll
     * range and as the limit for paging forward.
     */
    private int contentX_;
	/**
	 * Reused for each icon item in the draw loop; icons are decoded and scaled again on every
	 * draw.
	 */
	Bitmap iconBitmap ;
	Bitmap scaledIcon ;
    SharedPreferences prefs;
    /**
     * Theme flags are set once in the constructor by comparing the stored theme key with resource
     * strings; they choose the background, icon set and colors.
     */
    boolean themeDefault, themePink, themeGreen;
    private final Drawable selectorBackground;
    /**
     * Created only on API 14 and later and replaced by a new ObjectAnimator on each page move;
     * isScrollAnimating checks the version before touching it.
     */
    private ValueAnimator scrollAnimator;
    private CharSequence addToDictionaryHint;
    boolean themeWood;
	boolean themeLeather;
	boolean themePurple;

	/**
	 * Stores the keyboard and fills the icon ids when any of the five checked ids is still zero,
	 * so later calls leave them alone. It depends on the theme flags the constructor has already
	 * set; topicIconRes is filled in the same branch. The Google Play icon id is fixed and is not
	 * themed.
	 */
	public final void setKeyboard(AnySoftKeyboard k) {
		keyboard = k;
        if (utilityIconRes <= 0 || emojiIconRes <= 0 || voiceIconRes <= 0 || settingsIconRes <= 0 || greetIconRes <= 0) {
            if (themeWood || themeLeather) {
                utilityIconRes = R.drawable.utility_wood;
                emojiIconRes = R.drawable.test_emoji_wood;
                voiceIconRes = R.drawable.candidate_voice_wood;
                settingsIconRes = R.drawable.candidate_settings_wood;
                greetIconRes = R.drawable.candidate_greet_wood;
                topicIconRes = R.drawable.candidate_topic_wood;
            }else if (themePurple) {
				utilityIconRes = R.drawable.utility_keyboard_purple;
				emojiIconRes = R.drawable.test_emoji_purple;
				voiceIconRes = R.drawable.candidate_voice_purple;
				settingsIconRes = R.drawable.candidate_settings_purple;
				greetIconRes = R.drawable.candidate_greet_purple;
				topicIconRes = R.drawable.candidate_topic_purple;
			} else if (themePink || themeGreen) {
                utilityIconRes = R.drawable.utility_new;
                emojiIconRes = R.drawable.test_emoji_new;
                voiceIconRes = R.drawable.candidate_voice_new;
                settingsIconRes = R.drawable.candidate_settings_new;
                greetIconRes = R.drawable.candidate_greet_new;
                topicIconRes = R.drawable.candidate_topic_new;
            }else{
                utilityIconRes = R.drawable.utility_keyboard;
                emojiIconRes = R.drawable.test_emotion1;
                voiceIconRes = R.drawable.candidate_voice;
                settingsIconRes = R.drawable.candidate_settings;
                greetIconRes = R.drawable.candidate_greet;
                topicIconRes = R.drawable.candidate_topic;
            }
        }
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
    	// For example, a 1080 px wide strip gives widthUnit 120.
    	widthUnit = w/9;
	}
	

	/**
	 * Taken from theme attribute index 33, or from a fallback drawable; its bounds are set on the
	 * first draw.
	 */
	private Drawable divider;

	/**
	 * Added to both sides of a text item in touch layout, and subtracted from the x of non-direct
	 * text drawing.
	 */
	private final float pressPadding;
    /**
     * Colors start from app resources and can be overridden by the theme. onDraw reassigns
     * recommendedColor on each draw, and under the purple theme it also reassigns normalColor and
     * otherColor.
     */
    private int normalColor;
    private int recommendedColor;
	private int selectColor;
	private int otherColor;

	/**
	 * Shared paint for item text. Color and typeface change per item, and the typeface is reset to
	 * default after each item so bold does not carry over.
	 */
	private final Paint textPaint;
    /**
     * Half-size paint for the numbered " n. " tags drawn in hardware-keyboard layout.
     */
    private final Paint smallPaint;
	/**
	 * Touch-width dimension that is also handed to GestureHandler as its touch slop.
	 */
	private final int minTouchWidth;

	private final GestureDetector gestureDetector;

	public CandidateView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/**
	 * Reads preferences and the current keyboard theme, builds the built-in key lists, resolves
	 * colors, background and divider, then sets up paints, gesture detection and the default icon
	 * item width.
	 */
	public CandidateView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		inflater = LayoutInflater.from(context);
		resources = context.getResources();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        simplifiedMode = prefs.getBoolean("tctosc", false) ;
		this.selectorBackground  = (context.getResources().getDrawable(R.drawable.list_selector_background_pressed));

        // The animator is created only where ObjectAnimator scrolling is used; older versions jump
        // with scrollTo instead.
        if (sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            scrollAnimator = new ValueAnimator();
		}

        addToDictionaryHint = context.getString(R.string.hint_add_to_dictionary);
		// Function keys shown when there are no candidates, encoded as keyPrefix + key code
		defaultSuggestions.add(keyPrefix+"-26");
		defaultSuggestions.add(keyPrefix+"15");
		defaultSuggestions.add(keyPrefix+"-17");
		defaultSuggestions.add(keyPrefix+"-15");
		defaultSuggestions.add(keyPrefix+"-4");
		defaultSuggestions.add(keyPrefix+"-27");
		defaultSuggestions.add(keyPrefix+"-100");
		defaultSuggestions.add(keyPrefix+"-33");
		defaultSuggestions.add(keyPrefix+"-30");
		
		handwritingSuggestions.add(keyPrefix+"15");
		handwritingSuggestions.add(keyPrefix+"-17");
		handwritingSuggestions.add(keyPrefix+"-15");
		handwritingSuggestions.add(keyPrefix+"-4");
		handwritingSuggestions.add(keyPrefix+"-27");
		handwritingSuggestions.add(keyPrefix+"-100");
		handwritingSuggestions.add(keyPrefix+"-33");
		handwritingSuggestions.add(keyPrefix+"-30");

		int normalColor;
		int recommendedColor;
		int otherColor;
		// The main text size; smallPaint uses half of it.
		float fontHeight = context.getResources().getDimensionPixelSize(R.dimen.candidate_font_height_2);

		KeyboardTheme keyboardTheme = KeyboardThemeFactory.getCurrentTheme(context);
		// Attributes come from the current keyboard theme's package context; the array is recycled
		// below, after all reads, outside the try block.
		TypedArray a = keyboardTheme.getPackageContext().obtainStyledAttributes(
				attrs, StyleableResources.CandidateStyleable.candidateAttrs, 0,
				keyboardTheme.getThemeResId());
		

		// Resource colors act as defaults that theme attributes may replace.
		normalColor = context.getResources().getColor(R.color.candidate_normal);
		recommendedColor = context.getResources().getColor(R.color.candidate_recommended);
		int selectColor = context.getResources().getColor(R.color.candidate_select);
		otherColor = context.getResources().getColor(R.color.candidate_other);
        // Each theme flag is true when the stored key equals one particular theme key string from
        // resources.
        String themeKey = prefs.getString("settings_key_keyboard_theme_key",
                context.getResources().getString(R.string.settings_default_keyboard_theme_key));
        themeWood = themeKey.equals(context.getResources().getString(R.string.settings_select_keyboard_theme_key_2));
        themeBeige = themeKey.equals(context.getResources().getString(R.string.settings_select_keyboard_theme_key_4));
        themeDefault = themeKey.equals(context.getResources().getString(R.string.settings_select_keyboard_theme_key));
		themePurple = themeKey.equals(context.getResources().getString(R.string.settings_select_keyboard_theme_key_6));
        themeLeather =  themeKey.equals(context.getResources().getString(R.string.settings_select_keyboard_theme_key_3));
        themePink =  themeKey.equals(context.getResources().getString(R.string.settings_select_keyboard_theme_key_7));
        themeGreen =  themeKey.equals(context.getResources().getString(R.string.settings_select_keyboard_theme_key_8));
		// Any exception while reading theme attributes is printed, and the resource defaults read
		// so far are kept.
		try{
			// These indices are positions within
			// StyleableResources.CandidateStyleable.candidateAttrs.
			normalColor = a.getColor(28, normalColor);
			recommendedColor = a.getColor(29, recommendedColor);
			otherColor = a.getColor(30, otherColor);

			this.divider =  (a.getDrawable(33));
			
			// The drawable at index 32 only decides whether a theme-specific color is used:
			// without it the background is black; with it, the color depends on the theme flag
			// rather than the drawable itself.
			if (a.getDrawable(32) == null){
				this.setBackgroundColor(Color.BLACK);
            }else{
                if (themeWood || themeLeather){
                    this.setBackgroundColor(0xFF3C0F00);
				}else if (themeBeige){
                    this.setBackgroundColor(0xFF5E463F);
                }else if (themePurple){
					this.setBackgroundColor(Color.argb(250, 251, 255, 223));
				} else if (themeDefault){
                    this.setBackgroundColor(Color.BLACK);
                }else if (themePink){
                    this.setBackgroundColor(Color.rgb(241, 164, 166));
                }
				else if (themeGreen){
					this.setBackgroundColor(Color.rgb(152, 195, 199));
				}
				else{
                    this.setBackgroundColor(0xFF535353);
                }

			}
		}catch(Exception e){
			e.printStackTrace();
		}
		// A final field, assigned outside the try block so it is set on every constructor path.
		pressPadding = 30f;
		a.recycle();
		
		// Copies the resolved local colors into the fields they shadow.
		this.normalColor = normalColor;
		this.recommendedColor = recommendedColor;
        this.selectColor = selectColor;
		this.otherColor = otherColor;
		
		
		if (divider == null){
			divider = context.getResources().getDrawable(R.drawable.dark_suggestions_divider);
		}

		
		textPaint = new Paint();
		
		textPaint.setColor(normalColor);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(fontHeight);
		textPaint.setStrokeWidth(0);
		textPaint.setTextAlign(Paint.Align.CENTER);

        smallPaint = new Paint();
        smallPaint.setColor(this.otherColor);
        smallPaint.setAntiAlias(true);
        smallPaint.setTextSize(fontHeight/2);
		
		minTouchWidth = (int) context.getResources().getDimension(R.dimen.candidate_min_touchable_width);
		// GestureHandler squares this value, so a 10 px dimension becomes a threshold of 100 for
		// squared distance.
		gestureDetector = new GestureDetector(new GestureHandler(minTouchWidth));
		
		// Without this call a View subclass may skip onDraw, and layout and hit-testing happen
		// there.
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		scrollTo(0, getScrollY()) ;
		// Default width for an icon item on narrow portrait screens. Example: 1080 px at 400 dpi
		// is 2.7 inches, so (1080 - 10) / 9 = 118; a screen wider than 3 inches divides by 8
		// instead. itemStartX is the left margin of the first item.
		itemWidth = (getResources().getDisplayMetrics().widthPixels-10) / 9 ;
		itemStartX = 10 ;
		if ((getResources().getDisplayMetrics().widthPixels) / getResources().getDisplayMetrics().xdpi > 3 ) {
			itemWidth = (getResources().getDisplayMetrics().widthPixels-10 ) / 8 ;
		}
	}

    /**
     * onDown returns false so the down event still reaches onTouchEvent's own switch. Once
     * GestureDetector reports a scroll, onScroll returns true, and onTouchEvent then skips its
     * switch for that event.
     */
    private final class GestureHandler extends GestureDetector.SimpleOnGestureListener {
    	private final int touchSlopSquare;

    	public GestureHandler(int touchSlop) {
    		touchSlopSquare = touchSlop * touchSlop;
    	}
    	
    	@Override
    	public final boolean onDown(MotionEvent e) {
    		isScrolling = false;
    		return false;
    	}

    	@Override
    	public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The first qualifying scroll measures from the down point. With a squared slop of
            // 100, a drag of (6, 8) has squared distance 100, which is not below 100, so it starts
            // scrolling.
            if (!isScrolling) {
            	final int deltaX = (int) (e2.getX() - e1.getX());
            	final int deltaY = (int) (e2.getY() - e1.getY());
            	final int distance = (deltaX * deltaX) + (deltaY * deltaY);
        		if (distance < touchSlopSquare) {
        			return true;
        		}
                isScrolling = true;
                // distanceX is the previous x minus the current x, so a positive value means the
                // finger moved left, which pages forward.
                if (distanceX > 0){
                	pageOffset += 20;
                } else {
                	pageOffset += 0;
                }
            }
        	// Every scroll callback past the slop asks for a page move; the paging methods ignore
        	// the request while an animation is running.
        	isScrolling = true;
        	if (distanceX > 0){
				pageForward();
        	}
        	else{ 
				pageBackward();
        	}
    		return true;
    	}

    }

	public final boolean isShowingCandidates(){
		return hasCandidates;
	}

    public final List<CharSequence> getSuggestions() {
        return suggestions;
    }

    /**
     * Returns null when a built-in list is showing, when the index is -1, or when the index is
     * past the end.
     */
    public final CharSequence getSelectedSuggestion() {
    	boolean validSelectedIndex = selectedIndex >= 0 && hasCandidates && selectedIndex < suggestions.size();
    	return validSelectedIndex && suggestions != null ? suggestions.get(selectedIndex) : null;
    }

    /**
     * Clears only when suppressed is set, and reports whether it did.
     */
    public final boolean clearIfPending(){
    	if (suppressed) {
    		clearSuggestions();
    		return true;
    	}else{
    		return false;
    	}
    }
    
    @Override
    public int computeHorizontalScrollRange() {
        // The content width from the last draw.
        return contentX_;
    }

    /**
     * Caps how many suggestions are copied and sizes the width and start arrays.
     */
    private final static int MAX_NUMBER_OF_SUGGESTION = 300;

    @Override
    protected void onDraw(Canvas canvas) {
    	// With a null canvas the rest of the method still lays items out and updates press state,
    	// because every drawing call below checks the canvas first.
    	if (canvas!= null)
        	super.onDraw(canvas);
        else
        	Log.e("canvas == null", " ") ;

        final int h = getHeight();
        Log.e("h in candidateview ", ": " + h) ;
        // Background padding and divider bounds are computed once, on the first draw.
        if (padding == null){

			padding = new Rect(0,0,0,0);

	    	
	    	if (getBackground() != null ){
	    		getBackground().getPadding(padding);
	    	}
			divider.setBounds(0, 0, divider.getIntrinsicWidth(), divider.getIntrinsicHeight());
        }
        
        // Vertical offset that centers the divider; with h 120 and a divider minimum height of 40
        // it is 40.
        int iconHeight = (h - divider.getMinimumHeight()) / 2 ;

		// Number of items to visit: with 45 suggestions and pageOffset 20 it is 40; with 9
		// suggestions it is 9.
		final int count = pageOffset+20 < suggestions.size()?pageOffset+20:suggestions.size();

		final Rect pad = this.padding;
        final Paint paint = textPaint;
        final Paint smallPaint = this.smallPaint;
        final int touchX = this.touchX;

        final int scrollX = getScrollX();
        final boolean scrolling = isScrolling;
        final boolean rtl = reversed;
        int nonEmptySuggestionsCounter = 0;
        // End of the previous item within the current line
        int newItemWidth = 0;
        // Rebuilt from scratch each draw, because line breaks depend on the current widths.
        lineBreaks.clear();
        int startX = itemStartX ;
        // Drag buttons show only when the first entry is a function key and no hardware keyboard
        // is present; a hardware keyboard always hides them.
        if (suggestions.size() != 0){
	        if (suggestions.get(0).toString().startsWith(keyPrefix) && !keyboard.isHardKeyboardShown()) {
				keyboard.setDragButtonsVisibility(View.VISIBLE);
			}else {
				keyboard.setDragButtonsVisibility(View.GONE);
			}
        }
        if (keyboard.isHardKeyboardShown())
            keyboard.setDragButtonsVisibility(View.GONE);	
        // Chosen on every draw because the "tctosc" preference and the keyboard language can
        // change between draws. The preference picks the simple or tradition mode icon, and the
        // language picks the en or ch icon and the recommended color.
        if ( themeWood || themeLeather){
			if (prefs.getBoolean("tctosc", false))
				modeIconRes = R.drawable.candidate_simple_wood;
			else
				modeIconRes = R.drawable.candidate_tradition_wood;
	        if (keyboard.isEnglishKeyboard()){
	        	enIconRes = R.drawable.candidate_en_wood;
				recommendedColor = (getResources().getColor(R.color.candidate_recommended));
	        }else{
	        	enIconRes = R.drawable.candidate_ch_wood;
				recommendedColor = (getResources().getColor(R.color.candidate_recommended_ch));
	        }
		}else	if (themePurple) {
			if (prefs.getBoolean("tctosc", false))
				modeIconRes = R.drawable.candidate_simple_purple;
			else
				modeIconRes = R.drawable.candidate_tradition_purple;
			if (keyboard.isEnglishKeyboard()) {
				enIconRes = R.drawable.candidate_en_purple;
				recommendedColor = (getResources().getColor(R.color.candidate_recommended));
			} else {
				enIconRes = R.drawable.candidate_ch_purple;
				recommendedColor = (getResources().getColor(R.color.trace_pink));

			}

		} else{
	    	if ( themePink|| themeGreen){
                if (prefs.getBoolean("tctosc", false))
                    modeIconRes = R.drawable.candidate_simple_new;
                else
                    modeIconRes = R.drawable.candidate_tradition_new;
                if (keyboard.isEnglishKeyboard()) {
                    enIconRes = R.drawable.candidate_en_new;
                    recommendedColor = (Color.rgb(0, 0, 128));
                } else {
                    enIconRes = R.drawable.candidate_ch_new;
                    recommendedColor = (Color.rgb(0, 0, 128)) ;
                }
			}else{
                if (prefs.getBoolean("tctosc", false))
                    modeIconRes = R.drawable.candidate_simple;
                else
                    modeIconRes = R.drawable.candidate_tradition;
                if (keyboard.isEnglishKeyboard()) {
                    enIconRes = R.drawable.candidate_en;
                    recommendedColor = (getResources().getColor(R.color.candidate_recommended));
                } else {
                    enIconRes = R.drawable.candidate_ch;
                    recommendedColor = (getResources().getColor(R.color.candidate_recommended_ch));
                }
            }

        }

        for (int i = 0; i < count ; i++) {

            final CharSequence suggestion = suggestions.get(i);
        	// Null entries take no width and get no start.
        	if (suggestion == null) continue;
        	
        	            	
            if(suggestion.toString().startsWith(keyPrefix)) {
                divider.setAlpha(0);
            }else {
            	divider.setAlpha(255);
            }
            
        	// With a hardware keyboard shown, function-key entries are skipped entirely and take
        	// no space.
        	if (!(	suggestion.toString().startsWith(keyPrefix) &&
        								keyboard.isHardKeyboardShown())
        	   ){
            
	            if(suggestion.toString().startsWith(keyPrefix)){
	            	// The key code is the text after the prefix; for example keyPrefix + "-17"
	            	// parses to -17.
	            	int strLength = suggestion.length();
	            	CharSequence cs = suggestion.subSequence(keyPrefix.length(), strLength);
	            	int keycode = Integer.parseInt(cs.toString()) ;

					View customView = this.inflater.inflate(R.layout.imageviewitem_for_candview, null);

	            	switch(keycode){
		            	case -17: // utility
		            			iconBitmap = BitmapFactory.decodeResource(resources, utilityIconRes);
			            	break ;
		            	case -4: // voice
		            			iconBitmap = BitmapFactory.decodeResource(resources, voiceIconRes);
			            	break ;
		            	case 15: // switch traditional/simplified
		            			iconBitmap = BitmapFactory.decodeResource(resources, modeIconRes);
			            	break ;
		            	case -15: // switch language
		            			iconBitmap = BitmapFactory.decodeResource(resources, enIconRes);
			            	break ;
		            	case -26: // emoji
		            			iconBitmap = BitmapFactory.decodeResource(resources, emojiIconRes);
			            	break ;
		            	case -27: // greeting
		            			iconBitmap = BitmapFactory.decodeResource(resources, greetIconRes);
			            	break ;
		            	case -30: // google play
		            			iconBitmap = BitmapFactory.decodeResource(resources, googlePlayIconRes);
			            	break ;
		            	case -100: // setting
		            			iconBitmap = BitmapFactory.decodeResource(resources, settingsIconRes);
			            	break ;
		            	case -33: // topic
		            			iconBitmap = BitmapFactory.decodeResource(resources, topicIconRes);
			            	break ;
	            	}
	            	// Icons are scaled to a square of 60% of the strip height in portrait and 70%
	            	// in landscape: a 100 px strip gives 60 x 60. The -30 icon is then reshaped to
	            	// 48/50 of that width and 40/48 of that height, giving 57 x 50.
	            	int candSetHeight = (int) getResources().getDimension(R.dimen.candidate_strip_height);
                    Double scaledWidth = (double) Math.abs(iconBitmap.getWidth());
                    Double scaledHeight = (double) Math.abs(iconBitmap.getHeight());
	            	if (getResources().getDisplayMetrics().widthPixels < getResources().getDisplayMetrics().heightPixels) {
	            		scaledWidth = candSetHeight * 0.6 ;
				    	scaledHeight = candSetHeight * 0.6 ;
	            	}else {
	            		scaledWidth = candSetHeight * 0.7 ;
				    	scaledHeight = candSetHeight * 0.7 ;
	            	}
	            	 scaledIcon= Bitmap.createScaledBitmap(iconBitmap, scaledWidth.intValue(), scaledHeight.intValue(), true);
                    if (keycode == -30) {
						scaledIcon = Bitmap.createScaledBitmap(iconBitmap, (int) (scaledWidth * 48 / 50), (int) (scaledHeight * 40 / 48), true);
					}
	            	if (keycode == -33) { // topic
	            		if (getResources().getDisplayMetrics().widthPixels < getResources().getDisplayMetrics().heightPixels){
		            		scaledIcon= Bitmap.createScaledBitmap(iconBitmap, (int) (candSetHeight * 0.6), (int) (candSetHeight * 0.6), true);
	            		}else{
		            		scaledIcon= Bitmap.createScaledBitmap(iconBitmap, (int) (candSetHeight * 0.7), (int) (candSetHeight * 0.7), true);

	            		}
	            	}
					// These assignments change the fields, so the purple colors persist for later
					// items and later draws.
					if (themePurple) {
						normalColor = getResources().getColor(R.color.trace_pink);
						otherColor = getResources().getColor(R.color.trace_pink);
					}
					int suggestionLength  = suggestion.length();
					paint.setColor(normalColor);
					if (selectionEnabled && (i == 1 && !rtl || i == 0 && rtl)) {
						paint.setTypeface(Typeface.DEFAULT_BOLD);
						paint.setColor(recommendedColor);
					} else if (i == 0 && (suggestionLength != 1 || count <= 1)) {
						paint.setColor(normalColor);
					} else {
						paint.setColor(this.otherColor);
					}
					// The width is computed once per index and kept until clearSuggestions. Narrow
					// portrait screens use the constructor's itemWidth. Wider portrait screens use
					// the scaled icon width plus 20 px (screens under 900 px) or 35 px, so a 60 px
					// icon on a 1200 px screen gives 95. Landscape uses the unscaled bitmap width.
					int itemWidth = itemWidths[i];
					if (itemWidth == 0) {
						if (getResources().getDisplayMetrics().widthPixels < getResources().getDisplayMetrics().heightPixels) {
							if (getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().xdpi < 3) {
								itemWidth = this.itemWidth;
							} else {
								itemWidth = (getResources().getDisplayMetrics().widthPixels < 900 ? 20 : 35) + scaledIcon.getWidth();
							}
						} else {
							itemWidth = iconBitmap.getWidth();
						}
						itemWidths[i] = itemWidth;
					}
					itemStarts[i] = startX;
					// Hit test in content coordinates: with startX 128, width 118, touchX 50 and
					// scrollX 100, the point 150 falls inside, so this item becomes the pressed
					// one.
					if (touchX != -1 && !scrolling &&
						touchX + scrollX >= startX && touchX + scrollX < startX + itemWidth){
						if (canvas != null && !suppressed) {
							canvas.translate(startX, 0);
							canvas.drawBitmap(scaledIcon, 0, (h - scaledIcon.getHeight()) / 2, null);
							canvas.translate(-startX, 0);
						}
						pressedItem = suggestion;
						pressedIndex = i;
					}

                    if (canvas != null){
						// The config flag chooses between drawing the bitmap directly at startX
						// and translating the canvas around the draw.
						if (AnyApplication.getConfig().isDirectTextDrawing()){
							float fontHeight = textPaint.getTextSize();
							float fontDecentHeight = textPaint.descent();
							float y = (h - scaledIcon.getHeight())/2;
							canvas.drawBitmap(scaledIcon, startX, y, null);
						}else{
							canvas.translate(startX, 0);
							canvas.drawBitmap(scaledIcon, 0, (h - scaledIcon.getHeight())/2 , null);
							invalidate();
							canvas.translate(-startX, -0);
                        }
					}
					// Advances by the cached width so the next item starts right after this one.
					paint.setTypeface(Typeface.DEFAULT) ;
					startX += itemWidth;
                }else {
					if (themePurple) {
						normalColor = getResources().getColor(R.color.trace_pink);
						otherColor = getResources().getColor(R.color.trace_pink);
					}
                    int suggestionLength  = suggestion.length();
                    int mItemWidth = 0;
                    // With a hardware keyboard, the highlight follows selectedIndex. Otherwise the
                    // recommended position (index 1, or 0 when reversed) is highlighted and also
                    // becomes selectedIndex.
                    if (keyboard.isHardKeyboardShown()){
                        if (selectionEnabled && i==selectedIndex) {
                            paint.setColor(selectColor);
                        } else {
                            paint.setColor(normalColor);
                        }
                    } else {
                        if (selectionEnabled && (i == 1 && !rtl || i == 0 && rtl)) {
                            selectedIndex = i;
                            paint.setTypeface(Typeface.DEFAULT_BOLD);
                            paint.setColor(recommendedColor);
                        } else if (i == 0 && (suggestionLength != 1 || count <= 1)) {
                            paint.setColor(normalColor);
                        } else {
                            paint.setColor(this.otherColor);
                        }
                    }
                    int leftoverSpace;
					// Tags count from 1 within each line; the counter resets when an item wraps,
					// so the third item on a line gets " 3. ".
					String indexTag = " " + String.valueOf(nonEmptySuggestionsCounter + 1) + ". ";
                    float tagWidth = smallPaint.measureText(indexTag);
					float textWidthWithTag = paint.measureText(suggestion.toString()) + tagWidth;

                    // Example with widthUnit 120: text plus tag of 130 px rounds up to 240, and
                    // leftoverSpace (240 - 130) / 2 = 55 centers the tag and text in the item.
                    if (keyboard.isHardKeyboardShown()){
                        // Round the item up to a whole number of width units
                        if (((int)textWidthWithTag % widthUnit) == 0)
                            mItemWidth = (int)(textWidthWithTag)/widthUnit * widthUnit;
                        else
                            mItemWidth = ((int)(textWidthWithTag) / widthUnit + 1) * widthUnit;

                        leftoverSpace = (mItemWidth - (int)(textWidthWithTag))/2;
                        // The item crosses a page edge when its end, taken modulo the view width,
                        // is below the end of the previous item. With width 1080, startX 960,
                        // previous end 960 and an item of 240, the end 1200 % 1080 = 120 is below
                        // 960, so startX moves to 1080.
                        if ((startX+mItemWidth) % getWidth() < newItemWidth){
                            // Item does not fit on the current line, start a new one
                            startX = (startX+mItemWidth)/getWidth() * getWidth();
							indexTag = " 1."  ;
                            lineBreaks.add(i) ;
                            nonEmptySuggestionsCounter = 0;
                        }
                        // The end of this item within its page; for the item just wrapped it is
                        // (1080 + 240) % 1080 = 240.
                        newItemWidth = (startX+mItemWidth) % getWidth();
                    } else {
						// In touch layout no tag is drawn, but the width was measured with the
						// tag, so the item is text plus tag plus 60 px of padding.
						tagWidth = 0;
                        mItemWidth = (int)(textWidthWithTag + pressPadding * 2);
                        leftoverSpace = 0;
                    }

                    itemWidths[i] = mItemWidth;
                	itemStarts[i] = startX ;
                    // The selector is painted only while a finger is down; the pressed item and
                    // index are recorded either way.
                    if ((touchX != -1) && !scrolling &&
						touchX + scrollX >= startX && touchX + scrollX < startX + mItemWidth) {
                        if (canvas != null && !suppressed) {
                            if (pressActive) {
                                canvas.translate(startX, 0);
                                selectorBackground.setBounds(0, pad.top, mItemWidth, h);
                                selectorBackground.draw(canvas);
                                canvas.translate(-startX, 0);
                            }
                        }
                        pressedItem = suggestion;
                        pressedIndex = i;
                    }
					if (canvas != null) {
						if (AnyApplication.getConfig().isDirectTextDrawing()) {
							float fontHeight = textPaint.getTextSize();
							float fontDecentHeight = textPaint.descent();
							// The baseline sits where text of the paint's size is vertically
							// centered. The x is the item center, shifted by half the tag width,
							// which is zero in touch layout.
							float y = (int) (h + fontHeight - fontDecentHeight) / 2;
							if (keyboard.isHardKeyboardShown())
	                            canvas.drawText(indexTag, startX+leftoverSpace, y, smallPaint);
                            canvas.drawText(suggestion, 0, suggestionLength,
                                    mItemWidth / 2 + startX + tagWidth / 2, y, paint);
						} else {
                            float fontHeight = textPaint.getTextSize();
                            float fontDecentHeight = textPaint.descent();
                            float y = (int) (h - fontHeight + fontDecentHeight) / 2;
                            float x = mItemWidth / 2 + startX  - pressPadding;
                            y -= pad.bottom + pad.top;
                            canvas.translate(x, y);
                            TextPaint textp = new TextPaint(paint);
                            StaticLayout staticLayout = new StaticLayout(suggestion,
                                    textp, mItemWidth, Layout.Alignment.ALIGN_CENTER, 0, 0, false);
                            staticLayout.draw(canvas);
                            canvas.translate(-x, -y);
                        }
                        paint.setColor(this.otherColor);
                        // The divider sits at the item's right edge and is lowered by iconHeight;
                        // it is drawn only when more than one item is visited and suppressed is
                        // not set.
                        canvas.translate(startX + mItemWidth, 0);
                        if (count > 1 && !suppressed)  {
                            canvas.translate(0, iconHeight);
                            divider.draw(canvas) ;
                            canvas.translate(0, -iconHeight);
                        }
                        canvas.translate(-startX-mItemWidth, 0);
					}
					paint.setTypeface(Typeface.DEFAULT) ;
					startX += mItemWidth ;
					nonEmptySuggestionsCounter++;
                }
        	}
        }
		// Used as the scroll range and as the paging limit until the next draw.
		contentX_ = startX;
		// While the scroll position differs from scrollTarget, each draw steps 20 px toward it and
		// snaps on arrival. From 0 to 1080 that takes 54 frames, and invalidate keeps the frames
		// coming.
		if (scrollTarget != scrollX) {
			// Scroll to the currently scrolling-to location
			int target = scrollTarget;
			int currentX = getScrollX();
			if (target > currentX) {
				currentX += 20;
				if (currentX >= target) {
					scrollTo(target, getScrollY());
					requestLayout(); // Redo the layout pass when done
				} else {
					scrollTo(currentX, getScrollY());
				}
			} else {
				currentX -= 20;
				if (currentX <= target) {
					scrollTo(target, getScrollY());
					requestLayout(); // Redo the layout pass when done
				} else {
					scrollTo(currentX, getScrollY());
				}
			}
			invalidate(); // Keep scrolling if not yet at the target
		}
    }
    
    /**
     * Replaces the shown list with a copy of at most MAX_NUMBER_OF_SUGGESTION entries and resets
     * selection, scroll and paging. An empty or null list shows a built-in key list and leaves
     * hasCandidates false.
     */
    public final void setSuggestions(List<CharSequence> suggestions, boolean completions,
    		boolean typedWordValid, boolean haveMinimalSuggestion) {
        clearSuggestions();
        hasCandidates = true;
        
        
        if (suggestions == null || suggestions.size() <= 0){
        	hasCandidates = false;
        	// The handwriting list is chosen only when the current keyboard's name equals the
        	// handwriting string and the full-screen handwriting preference is on.
        	if (AnySoftKeyboard.getKeyboard().getKeyboardName().equals(resources.getString(R.string.handwriting))
        			&& prefs.getBoolean("isHandWritingFullScreen", false))
        		suggestions = handwritingSuggestions;
        	else
        		suggestions = defaultSuggestions;
        }

    	if (suggestions != null){
    		int limit = Math.min(suggestions.size(), MAX_NUMBER_OF_SUGGESTION);
            for (CharSequence suggestion : suggestions) {
                this.suggestions.add(suggestion);
            	// The counter is decremented before the test, so with a limit of 3, exactly three
            	// entries are added.
            	if( --limit == 0) break;
            }
        }
    	this.learnEnabled = completions;
    	this.reversed = typedWordValid;

        // Resetting scrollTarget together with the scroll keeps onDraw from stepping back toward
        // an old target.
        scrollTo(0,getScrollY());
        scrollTarget = 0 ;
    	selectionEnabled = haveMinimalSuggestion;		
    	if (!haveMinimalSuggestion) selectedIndex = -1;
    	pageOffset = 0;
    }
       
    public final void pickSuggestion(final int index) {
    	int lineNumber = (this.getScrollX())/this.getWidth();
    	int shiftIndex = 0;
    	if(!lineBreaks.isEmpty() && (!(lineNumber<=0))) shiftIndex = lineBreaks.get(lineNumber-1) ;
    	int suggestionIndex = index + shiftIndex;
    	if ((suggestionIndex + 1) <= this.suggestions.size() ){
    		String sequence = this.suggestions.get(suggestionIndex).toString();
    		keyboard.pickSuggestion(suggestionIndex, sequence);
			invalidate();
    	}
    }
    
    private boolean isScrolledToStart() {
        return getScrollX() == 0;
    }

    /**
     * Index 0 never counts. Indices past the arrays are clamped to the last slot before the
     * lookup, and the result is true when the item's start is an exact multiple of the view width.
     */
    private boolean isSelectionAtPageStart() {
    	// True when the selected suggestion starts a page
    	boolean atPageStart = false;
    	if (selectedIndex > 0) {
    		if (selectedIndex >= MAX_NUMBER_OF_SUGGESTION) {
    			selectedIndex = MAX_NUMBER_OF_SUGGESTION - 1;
    		}
    		if (itemStarts[selectedIndex] % getWidth() == 0) {
    			atPageStart = true;
    		}
    	}
        return atPageStart;
    }
    
    /**
     * Sends the selected suggestion, which may be null, to the dispatcher's current handler as
     * composing text, if a handler exists.
     */
    public final void commitSelection() {
        AnySoftKeyboard keyboard = this.keyboard;
        CharSequence sequence = getSelectedSuggestion();
        InputHandler inputHandler = keyboard.suggestionDispatcher.getHandler();
        if (inputHandler != null) {
            inputHandler.onUpdateComposing(sequence);
        }
    }

    /**
     * Moves only while no scroll animation runs; when the new item starts a page, the strip
     * scrolls forward instead of simply redrawing.
     */
    public final void selectNext() {
        if (selectedIndex + 1 < suggestions.size()) {
            selectionEnabled = true;
            if (!isScrollAnimating()) {
                selectedIndex++;
                if (isSelectionAtPageStart()) {
                    animateScrollForward();
                } else {
                    invalidate(); // Redraw to show the updated selection
                }
            }
        }
    }

    public final void selectPrevious() {
        if (selectedIndex > 0 && !isScrollAnimating()) {
            selectionEnabled = true;
            // The page-start check uses the current item before decrementing: leaving an item that
            // opens a page means moving onto the previous page.
            if (isSelectionAtPageStart()) {
                selectedIndex--;
                animateScrollBack();
            } else {
                selectedIndex--;
                invalidate(); // Redraw to show the updated selection
            }
        }
    }

    private boolean isScrollAnimating() {
        // The version test comes first, so on older versions the animator is never read.
        return (sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && scrollAnimator.isStarted());
    }

    /**
     * Selects the item that begins exactly at the next page's left edge (scrollX + width; for
     * example 1080 from scrollX 0) and then animates there. If no start matches, the loop leaves
     * index at itemStarts.length.
     */
    public final void pageForward() {
        int index = 0;
        if (! isScrollAnimating()) {
            int end = getScrollX() + getWidth();
            boolean isLastPage = end >= contentX_;
            if (!isLastPage) {
                int scrollX = getScrollX();
                if (scrollX + getWidth() < contentX_) {
                    int offsetInPage = scrollX + getWidth();
                    // Select the first suggestion at the next page
                    for (index = 0; index < itemStarts.length; index++) {
                        if (itemStarts[index] == offsetInPage) {
                            break;
                        }
                    }
                } else {
                    index = selectedIndex;
                }
                selectedIndex = index;
                animateScrollForward();
            }
        }
    }

    /**
     * Looks for the item that starts exactly one page width back. If that position is negative,
     * for example from scrollX 500 on a 1080 px view, the index stays 0.
     */
    public final void pageBackward() {
        int index = 0;
        if (! isScrollAnimating() && !isScrolledToStart()) {
            int currentX = getScrollX();
            int width = getWidth();
            int offsetInPage = currentX - width;
            if (offsetInPage >= 0) {
                for (index = 0; index < itemStarts.length; index++) {
                    if (itemStarts[index] == offsetInPage) {
                        break;
                    }
                }
            }
            selectedIndex = index;
            animateScrollBack();
        }
    }

    /**
     * Scrolls one view width forward only when that target lies before the content end, and adds
     * 20 to pageOffset so the next draw lays out 20 more items. On API 14 and later it animates
     * the "scrollX" property over 500 ms; otherwise it jumps.
     */
    private void animateScrollForward() {
        int currentX = getScrollX();
        int width = getWidth();
        int targetX = currentX + width;
        if (targetX < contentX_) {
            if (! isScrollAnimating()) {
                pageOffset += 20;
                scrollTarget = targetX;
			    if (sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    scrollAnimator = ObjectAnimator.ofInt(this, "scrollX", getScrollX(), targetX);
                    scrollAnimator.setDuration(500);
                    scrollAnimator.start();
                } else {
                    scrollTo(targetX,getScrollY());
                    invalidate();
                }
            }
        }
    }

    /**
     * Scrolls one view width back, clamped at 0, and lowers pageOffset by 20 with a floor of 0.
     */
    private void animateScrollBack() {
        int currentX = getScrollX();
        if (! isScrolledToStart()) {
            int width = getWidth();
            int targetX = currentX - width;
            targetX = targetX < 0 ? 0 : targetX;
            if (!isScrollAnimating()) {
                pageOffset-= 20;
                if(pageOffset<0) pageOffset = 0;
                scrollTarget = targetX;
                if (sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    scrollAnimator = ObjectAnimator.ofInt(this, "scrollX", getScrollX(), targetX);
                    scrollAnimator.setDuration(500);
                    scrollAnimator.start();
                } else {
                    scrollTo(targetX,getScrollY());
                    invalidate();
                }
            }
        }
    }

    public final void shrinkDefaults(){
		// Removing index 8 first keeps index 1 pointing at the same entry; in the other order the
		// last entry would shift to 7, and removing 8 would fail. The list goes from 9 to 7
		// entries, and repeated calls do nothing.
		if (defaultSuggestions.size() == 9){
			defaultSuggestions.remove(8);
			defaultSuggestions.remove(1);
		}
	}

	public final void expandDefaults(){
		// Appends the -30 entry and reinserts the 15 entry at index 1, restoring the constructor's
		// order. Only the default list changes, and the change shows at the next setSuggestions
		// that falls back to it.
		if (defaultSuggestions.size() == 7){
			defaultSuggestions.add(keyPrefix+"-30");
			defaultSuggestions.add(1, keyPrefix+"15");
		}
	}

    /**
     * Zeroing itemWidths makes the next draw recompute even cached icon widths.
     */
    public final void clearSuggestions() {
    	suggestions.clear();
    	lineBreaks.clear();
        pending = false;
        touchX = -1;
    	pressedItem = null;
    	pressedIndex = -1;
        suppressed = false;
		selectedIndex = 0;
    	invalidate();
    	Arrays.fill(itemWidths, 0);
    	Arrays.fill(itemStarts, 0);
    }

    @Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
        // The gesture detector sees every event first; when it reports a scroll, this method skips
        // its own switch. Returning true keeps the rest of the gesture coming to this view.
        boolean gestureReturn = gestureDetector.onTouchEvent(motionEvent);
        
        if (!gestureReturn) {
        	int action = motionEvent.getAction();
        	int actionX = (int) motionEvent.getX();
        	int actionY = (int) motionEvent.getY();
        	touchX = actionX;

        	switch (action) {
        	// Hit-tests against the cached itemWidths, accumulating from x 0, then redraws so
        	// onDraw repeats the hit test on its own layout and paints the pressed state.
        	case MotionEvent.ACTION_DOWN:
	            pressActive = true;
        	        int touchX = this.touchX;
        	        final int count = pageOffset + 20 < suggestions.size() ? pageOffset
        	                + 20 : suggestions.size();
        	        final boolean scrolling = isScrolling;

        	        final int scrollX = getScrollX();

        	        int startX = 0;
        	        for (int i = 0; i < count; i++) {
        	            final CharSequence suggestion = suggestions.get(i);
        	            if (suggestion == null) {
        	                continue;
        	            }
        	            int mItemWidth = itemWidths[i];
        	            if (touchX != -1 && !scrolling && touchX + scrollX >= startX &&
        	                    touchX + scrollX < startX + mItemWidth) {
        	                pressedItem = suggestion;
        	                pressedIndex = i;
        	                break;
        	            }
        	            startX += mItemWidth;
        	        }
	    		invalidate();
                break;
        	case MotionEvent.ACTION_UP:
                // commit after scroll finished if up, or cancelled if not on this
        		if (!isScrolling && pressedItem != null && !suppressed){
    	            if (!learnEnabled){
    					WordLearner.learn(suggestions.get(0), pressedItem);
    	            }
        			if (pressedItem.toString().startsWith(keyPrefix)){
                        int strLength = pressedItem.length();
                        CharSequence cs = pressedItem.subSequence(keyPrefix.length(),
                        	strLength);
                        int keycode = Integer.parseInt(cs.toString());
                        Log.d("Candidate", "Action Up:" + keycode);
                        Log.d("Candidate", "Action Up:" + keyPrefix.charAt(6));
                        keyboard.onKey(keycode, null, -1, null, false);
                    }
                    else{
                        keyboard.pickSuggestion(pressedIndex, pressedItem);
                    }
                }
                // Press state is reset after every up, whether or not anything was committed.
                pressActive = false;
                pressedItem = null;
                pressedIndex = -1;
                requestLayout();
                invalidate();
                break;
        	case MotionEvent.ACTION_MOVE:
        		// A finger that slides to or above the strip's top edge commits the pressed item
        		// at once, the same way ACTION_UP would, and clears it so the later up commits
        		// nothing.
        		if (actionY <= 0){
        			if (pressedItem != null) {
                        if (!learnEnabled){
                            WordLearner.learn(suggestions.get(0), pressedItem);
                        }
        				if (pressedItem.toString().startsWith(keyPrefix)){
        	                int strLength = pressedItem.length();
        	                CharSequence cs = pressedItem.subSequence(keyPrefix.length(),
        	                	strLength);
        	                int keycode = Integer.parseInt(cs.toString());
        	                Log.d("Candidate", "Action Up:" + keycode);
        	                Log.d("Candidate", "Action Up:" + keyPrefix.charAt(6));
        	                keyboard.onKey(keycode, null, -1, null, false);
        	            } else{
        	                keyboard.pickSuggestion(pressedIndex, pressedItem);
        	            }
        	            pressedItem = null;
                        pressedIndex = -1;
        			}
        		}
        		break;
        	}
        	
        }
		return true;

	}

    @Override
    public void onDetachedFromWindow() {
		super.onDetachedFromWindow();

	}

    /**
     * Default icon item width from the constructor, used on narrow portrait screens.
     */
    private int itemWidth;
    /**
     * Left margin of the first item in onDraw's layout.
     */
    private int itemStartX;
    /**
     * Scroll position that onDraw steps toward; the paging methods set it, and setSuggestions
     * resets it to 0.
     */
    private int scrollTarget;
}
