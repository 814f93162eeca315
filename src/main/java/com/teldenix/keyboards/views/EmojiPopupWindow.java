/*
 * Shows a popup panel of six emoji and emoticon pages for the keyboard passed as context. A
 * ViewPager and a TabHost are kept on the same index, and buttons hide the panel, commit a space
 * or a newline, delete with auto-repeat, and switch between a basic and a full emoji set. The
 * constructor builds the static EmojiData lists. Then setupTabs inflates one GridView per page,
 * and its EmojiGridAdapter reads those lists, so the lists must exist before any setupTabs call.
 * The set choice is kept in the "show_emoji_basic" preference and rebuilt on each toggle, and
 * resizeForScreen later fits text sizes and button widths to a window size.
 */
package com.teldenix.keyboards.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.teldenix.AnySoftKeyboard;
import com.teldenix.keyboards.EmojiData;
import com.linpusime_tc.android.teldenix.R;

import java.util.List;

public final class EmojiPopupWindow extends PopupWindow {
   /**
    * True while only the basic set is shown, which is the case when the "show_emoji_basic"
    * preference is false or absent.
    */
   private boolean basicOnly;
   /**
    * One inflated GridView per page. setupTabs walks this, pageLayouts, tabTags, emojiTexts,
    * tabSpecs and emptyViewIds by the same index, so they must all have the same length.
    */
   View[] pageViews;
   String[] tabTags;
   private RelativeLayout contentView;
   private AnySoftKeyboard keyboard;
   private Context context;
   private SharedPreferences preferences;
   private SharedPreferences.Editor preferencesEditor;
   private int largeTextSize;
   private int smallTextSize;
   private int tabTextSize;
   private ImageView dividerView;
   private ImageView switchEmojiButton;
   ViewPager emojiPager;
   private PagerAdapter pagerAdapter;
   private boolean pagerReady;
   TabHost tabHost;
   private String[] emojiTexts;
   private TabHost.TabSpec[] tabSpecs;
   private String[] tabSymbols;
   private TabHost.TabSpec[] extraTabSpecs;
   private int[] emptyViewIds;
   /**
    * Set on backspace press and cleared on release. It gates the delayed handler message, so a
    * release before 500 ms starts no repeat.
    */
   private boolean repeating;
   private EmojiPopupWindow.RepeatHandler repeatHandler;
   private Runnable repeatRunnable;
   int[] pageLayouts;
   private int selectedTab;

   public EmojiPopupWindow(final Context context) {
      super(context);
      this.largeTextSize = 32;
      this.smallTextSize = 20;
      this.tabTextSize = 22;
      this.pagerReady = true;
      // Tab labels, one per page; below API 19 two of them use other characters.
      this.emojiTexts = new String[]{"😃", "👑", "🌼", Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT?"🚗":"💎", Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT?"🔽":"▶", ":-)"};
      this.pageLayouts = new int[]{R.layout.emoji_face_icon, R.layout.emoji_merchandise_icon, R.layout.emoji_nature_icon, R.layout.emoji_artificial_icon, R.layout.emoji_symbol_icon, R.layout.emoji_emot_icon};
      this.pageViews = new View[this.pageLayouts.length];
      this.tabTags = new String[]{"faceIcon", "merchandiseIcon", "natureIcon", "artificialIcon", "symbolIcon", "emiticon"};
      this.tabSpecs = new TabHost.TabSpec[this.tabTags.length];
      this.tabSymbols = new String[]{"💑", "🌞", "🌜", "🎂", "🙋", "👍"};
      this.extraTabSpecs = new TabHost.TabSpec[this.tabSymbols.length];
      this.emptyViewIds = new int[]{R.id.empty_face_icon, R.id.empty_merchandise_icon, R.id.empty_nature_icon, R.id.empty_artificial_icon, R.id.empty_symbol_icon, R.id.empty_emot_icon};
      this.selectedTab = 0;
      this.repeating = false;
      // Repeats backspace every 50 ms until the button is released.
      this.repeatRunnable = new Runnable() {
         @Override
         public final void run() {
            // Clears the flag once the loop has begun. From then on the loop lives only in its own
            // reposts, which the release handler removes with removeCallbacks.
            EmojiPopupWindow.this.repeating = false;
            EmojiPopupWindow.this.keyboard.sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
            EmojiPopupWindow.this.keyboard.resetComposing();
            EmojiPopupWindow.this.repeatHandler.postDelayed(this, 50L);
         }
      };
      // Created here, so it runs on the looper of the thread that builds the window.
      this.repeatHandler = new EmojiPopupWindow.RepeatHandler();
      // The context must be the keyboard itself; any other context fails this cast with
      // ClassCastException.
      this.keyboard = (AnySoftKeyboard)context;
      this.context = context;
      this.contentView = (RelativeLayout)this.keyboard.getLayoutInflater().inflate(R.layout.emoji_pager, null);
      this.setContentView(this.contentView);
      this.tabHost = (TabHost)this.contentView.findViewById(android.R.id.tabhost);
      this.tabHost.setup();
      this.dividerView = (ImageView)this.contentView.findViewById(R.id.switch_emoji_button_divider);
      // These lists must be built before setupTabs at the end of this constructor, because each
      // grid adapter copies the list references when it is created.
      EmojiData.initialize();
      EmojiData.prepare();
      EmojiData.buildEmojiLists();
      EmojiData.buildEmoticons();
      this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
      // A false or missing "show_emoji_basic" selects the basic set; true appends the extra emojis
      // to the lists just built.
      if(!this.preferences.getBoolean("show_emoji_basic", false)) {
         this.basicOnly = true;
      } else {
         this.basicOnly = false;
         EmojiData.addExtraEmojis();
      }

      this.tabHost.getTabWidget().setDividerDrawable(android.R.color.holo_blue_dark);
      // setAlpha exists only from API 11.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
         this.contentView.findViewById(R.id.emoji_function_buttons).setAlpha(0.7F);
      }

      ImageView hideButton = (ImageView)this.contentView.findViewById(R.id.hide_emoji_window);
      hideButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            EmojiPopupWindow.this.dismiss();
         }
      });
      hideButton.setBackgroundResource(R.drawable.click_background);
      ImageView spaceButton = (ImageView)this.contentView.findViewById(R.id.space_button);
      spaceButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            EmojiPopupWindow.this.keyboard.getCurrentInputConnection().commitText(" ", 1);
         }
      });
      spaceButton.setBackgroundResource(R.drawable.click_background);
      ImageView backspaceButton = (ImageView)this.contentView.findViewById(R.id.backspace_button);
      backspaceButton.setOnTouchListener(new View.OnTouchListener() {
         @Override
         public final boolean onTouch(View view, MotionEvent event) {
            // A press deletes one character at once, then asks the handler for message 1 after 500
            // ms. If the finger is still down then, that message starts the 50 ms repeat.
            switch(event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
               EmojiPopupWindow.this.keyboard.sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
               EmojiPopupWindow.this.keyboard.resetComposing();
               EmojiPopupWindow.this.repeatHandler.sendEmptyMessageDelayed(1, 500L);
               EmojiPopupWindow.this.repeating = true;
               break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
               // removeCallbacks drops only the reposted runnable, not a still-pending message 1,
               // so clearing the flag is what stops that message from starting a repeat.
               EmojiPopupWindow.this.repeatHandler.removeCallbacks(EmojiPopupWindow.this.repeatRunnable);
               EmojiPopupWindow.this.repeating = false;
               break;
            default:
               break;
            }

            // Not consuming the event lets the view's own touch handling run too, which shows the
            // pressed background.
            return false;
         }
      });
      // The empty click listener makes the view clickable. Its touch handling then consumes
      // ACTION_DOWN, so the later ACTION_UP or ACTION_CANCEL still reach the touch listener.
      backspaceButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
         }
      });
      backspaceButton.setBackgroundResource(R.drawable.click_background);
      ImageView returnButton = (ImageView)this.contentView.findViewById(R.id.return_button);
      returnButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            EmojiPopupWindow.this.keyboard.getCurrentInputConnection().commitText("\n", 1);
         }
      });
      returnButton.setBackgroundResource(R.drawable.click_background);
      this.switchEmojiButton = (ImageView)this.contentView.findViewById(R.id.switch_emoji_button);
      if(this.basicOnly) {
         this.switchEmojiButton.setImageResource(R.drawable.emoji_basic);
      } else {
         this.switchEmojiButton.setImageResource(R.drawable.emoji_all);
      }

      this.switchEmojiButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            // Only the five emoji lists are dropped; the emoticon list stays as built in the
            // constructor.
            EmojiData.faceEmojis = null;
            EmojiData.merchandiseEmojis = null;
            EmojiData.natureEmojis = null;
            EmojiData.artificialEmojis = null;
            EmojiData.symbolEmojis = null;
            EmojiPopupWindow.this.pagerReady = true;
            EmojiPopupWindow.this.preferencesEditor = EmojiPopupWindow.this.preferences.edit();
            // Basic becomes full by rebuilding the lists and appending the extras; full becomes
            // basic by rebuilding alone. The new choice is written with a synchronous commit.
            if(EmojiPopupWindow.this.basicOnly) {
               EmojiData.buildEmojiLists();
               EmojiData.addExtraEmojis();
               EmojiPopupWindow.this.basicOnly = false;
               EmojiPopupWindow.this.switchEmojiButton.setImageResource(R.drawable.emoji_all);
               EmojiPopupWindow.this.preferencesEditor.putBoolean("show_emoji_basic", true);
            } else {
               EmojiData.buildEmojiLists();
               EmojiPopupWindow.this.basicOnly = true;
               EmojiPopupWindow.this.switchEmojiButton.setImageResource(R.drawable.emoji_basic);
               EmojiPopupWindow.this.preferencesEditor.putBoolean("show_emoji_basic", false);
            }

            EmojiPopupWindow.this.preferencesEditor.commit();
            // Rebuilds every page and adapter so they pick up the new list objects, since the old
            // adapters still hold the old ones.
            EmojiPopupWindow.this.setupTabs();

            // The rebuilt tab views need their text size set again.
            for(int i = 0; i < EmojiPopupWindow.this.pageViews.length; ++i) {
               ((TextView)EmojiPopupWindow.this.tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title)).setTextSize(TypedValue.COMPLEX_UNIT_SP, EmojiPopupWindow.this.tabTextSize);
            }

            // setupTabs selects tab 0 without calling highlightTab, so its highlight is set here.
            EmojiPopupWindow.this.tabHost.getTabWidget().getChildTabViewAt(0).setBackgroundResource(R.drawable.emoji_tab_background);
         }
      });
      this.switchEmojiButton.setBackgroundResource(R.drawable.click_background);
      this.setupTabs();
      // setupTabs selects tab 0, but only this call highlights it.
      this.highlightTab(0);
      // The divider beside the switch button is hidden below API 19.
      if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
         this.contentView.findViewById(R.id.switch_emoji_button_divider).setVisibility(View.GONE);
      }

   }

   /**
    * Clears the tab strip and rebuilds every page. For each index it inflates the grid, gives it
    * an adapter for that index, and adds a tab with the matching tag, label and content id. It
    * then links tab changes to the pager and page changes back to the tabs, and sets a new pager
    * adapter over the fresh pages.
    */
   private void setupTabs() {
      this.tabHost.getTabWidget().removeAllViews();

      for(int i = 0; i < this.pageViews.length; ++i) {
         this.pageViews[i] = this.keyboard.getLayoutInflater().inflate(this.pageLayouts[i], null);
         EmojiPopupWindow.EmojiGridAdapter adapter = new EmojiPopupWindow.EmojiGridAdapter();
         // Set after construction, so getCount and getView read this page's list.
         adapter.pageIndex = i;
         ((GridView)this.pageViews[i]).setAdapter(adapter);
         this.tabSpecs[i] = this.tabHost.newTabSpec(this.tabTags[i]);
         this.tabSpecs[i].setIndicator(this.emojiTexts[i]);
         // The tab's content is only a view id from the layout; the grid for this index is shown
         // by the pager.
         this.tabSpecs[i].setContent(this.emptyViewIds[i]);
         this.tabHost.addTab(this.tabSpecs[i]);
      }

      this.tabHost.setCurrentTabByTag(this.tabTags[0]);
      this.tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
         @Override
         public final void onTabChanged(String tag) {
            // Looks the tag up in tabTags and falls back to 0 when none matches; for example,
            // "natureIcon" gives 2.
            int candidate = 0;

            int index;
            while(true) {
               int count = EmojiPopupWindow.this.tabTags.length;
               index = 0;
               if(candidate >= count) {
                  break;
               }

               if(tag.equals(EmojiPopupWindow.this.tabTags[candidate])) {
                  index = candidate;
                  break;
               }

               ++candidate;
            }

            EmojiPopupWindow.this.highlightTab(index);
            // The tab and page listeners call each other. setCurrentItem and setCurrentTab return
            // early for the item already shown, so each change settles after one round.
            EmojiPopupWindow.this.emojiPager.setCurrentItem(index);
         }
      });
      this.emojiPager = (ViewPager)this.contentView.findViewById(R.id.emoji_view_pager);
      this.pagerAdapter = new PagerAdapter() {
         @Override
         public final int getCount() {
            return EmojiPopupWindow.this.pageLayouts.length;
         }

         @Override
         public final boolean isViewFromObject(View view, Object object) {
            // Pages are keyed by their own view, which is what instantiateItem returns.
            return view == object;
         }

         @Override
         public final Object instantiateItem(ViewGroup container, int position) {
            // Adds the page built in setupTabs rather than creating one, so the same view object
            // comes back each time.
            container.addView(EmojiPopupWindow.this.pageViews[position]);
            return EmojiPopupWindow.this.pageViews[position];
         }

         @Override
         public final void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(EmojiPopupWindow.this.pageViews[position]);
         }
      };
      this.emojiPager.setAdapter(this.pagerAdapter);
      this.emojiPager.setCurrentItem(0);
      this.emojiPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
         @Override
         public final void onPageScrollStateChanged(int state) {
         }

         @Override
         public final void onPageScrolled(int position, float offset, int offsetPixels) {
         }

         @Override
         public final void onPageSelected(int position) {
            EmojiPopupWindow.this.highlightTab(position);
            EmojiPopupWindow.this.tabHost.setCurrentTab(position);
         }
      });
   }

   /**
    * Gives the tab at the selected index the highlight background and every other tab a
    * transparent one. An index outside the page range leaves no tab highlighted.
    */
   final void highlightTab(int selected) {
      for(int i = 0; i < this.pageViews.length; ++i) {
         if(i == selected) {
            this.tabHost.getTabWidget().getChildTabViewAt(i).setBackgroundResource(R.drawable.emoji_tab_background);
         } else {
            this.tabHost.getTabWidget().getChildTabViewAt(i).setBackgroundResource(android.R.color.transparent);
         }
      }

   }

   /**
    * Picks grid and tab text sizes from the window shape and the physical screen width.
    * Example: 1080x600 in portrait gives about 0.56,
    * which is above 0.5, so sizes 26 and 14; 1920x540 in landscape gives 0.28, which is above
    * 0.26, so the same sizes. The four function buttons get 12% of the width, so a width of 1080
    * gives 129 px.
    */
   public final void resizeForScreen(int width, int height) {
      // Float division, so a zero width gives infinity or NaN rather than an exception. NaN fails
      // both tests and takes the default sizes, as does any orientation other than portrait or
      // landscape.
      if((float)height / width > 0.5D && this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
         this.largeTextSize = 26;
         this.smallTextSize = 14;
      } else if((float)height / width > 0.26D && this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
         this.largeTextSize = 26;
         this.smallTextSize = 14;
      } else {
         // Grid cells read these two sizes in getView, so they take effect as cells are next
         // bound.
         this.largeTextSize = 32;
         this.smallTextSize = 20;
      }

      // Physical width in inches: for example, 1080 pixels at 420 dpi gives about 2.57, which
      // falls in the 18 band.
      float screenInches = this.context.getResources().getDisplayMetrics().widthPixels / this.context.getResources().getDisplayMetrics().xdpi;
      if(screenInches < 2.2D) {
         this.tabTextSize = 15;
      } else if(screenInches < 3.0F) {
         this.tabTextSize = 18;
      } else {
         this.tabTextSize = 24;
      }

      for(int i = 0; i < this.pageViews.length; ++i) {
         ((TextView)this.tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title)).setTextSize(this.tabTextSize);
      }

      // These widths come from the width argument, not from the display metrics read above.
      this.contentView.findViewById(R.id.hide_emoji_window).getLayoutParams().width = (int)(width * 0.12D);
      this.contentView.findViewById(R.id.backspace_button).getLayoutParams().width = (int)(width * 0.12D);
      this.contentView.findViewById(R.id.return_button).getLayoutParams().width = (int)(width * 0.12D);
      this.contentView.findViewById(R.id.switch_emoji_button).getLayoutParams().width = (int)(width * 0.12D);
   }

   /**
    * Supplies one page's cells. It copies the six static list references when constructed and
    * reads the list at pageIndex, so page 5 shows emoticons and pages 0 to 4 show emojis.
    */
   private final class EmojiGridAdapter extends BaseAdapter {
      int pageIndex;
      List[] pageItems;

      private EmojiGridAdapter() {
         this.pageItems = new List[]{EmojiData.faceEmojis, EmojiData.merchandiseEmojis, EmojiData.natureEmojis, EmojiData.artificialEmojis, EmojiData.symbolEmojis, EmojiData.emoticons};
         this.pageIndex = 0;
      }

      @Override
      public final int getCount() {
         return this.pageItems[this.pageIndex].size();
      }

      @Override
      public final Object getItem(int position) {
         // Returns the position, not the string; the text is read from the cell view instead.
         return position;
      }

      @Override
      public final long getItemId(int position) {
         return position;
      }

      @Override
      public final View getView(int position, View convertView, ViewGroup parent) {
         TextView textView;
         // Reuses a recycled cell when one is given, so every property below is set again on each
         // bind.
         if(convertView == null) {
            textView = new TextView(EmojiPopupWindow.this.context);
         } else {
            textView = (TextView)convertView;
         }

         textView.setText((String)this.pageItems[this.pageIndex].get(position));
         textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
               // Commits the view's current text, so a recycled cell inserts what it now shows.
               EmojiPopupWindow.this.keyboard.getCurrentInputConnection().commitText(((TextView)view).getText(), 1);
            }
         });
         textView.setGravity(Gravity.CENTER);
         textView.setPadding(0, 0, 0, 6);
         textView.setBackgroundResource(R.drawable.click_background);
         // The last page holds text emoticons, shown smaller.
         if(this.pageIndex < 5) {
            textView.setTextSize(EmojiPopupWindow.this.largeTextSize);
         } else {
            textView.setTextSize(EmojiPopupWindow.this.smallTextSize);
         }

         return textView;
      }
   }

   private final class RepeatHandler extends Handler {
      private RepeatHandler() {
      }

      @Override
      public final void handleMessage(Message message) {
         // Runs the repeat only while backspace is still held. Any message that arrives makes this
         // check, whatever its what value.
         if(EmojiPopupWindow.this.repeating) {
            EmojiPopupWindow.this.repeatRunnable.run();
         }

      }
   }
}
