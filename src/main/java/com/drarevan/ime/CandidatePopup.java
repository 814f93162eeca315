/*
 * Shows the input method's candidate strings in a popup grid of four rows by four cells, with
 * buttons to page up, page down, close and delete. setCandidates copies the list, estimates each
 * string's pixel width and rounds it up to one to four columns. layoutCells then packs those
 * widths row by row into cellWidths from a given candidate offset, and a fill loop in
 * setCandidates and in each page handler writes the strings into the cells in the same row-major
 * order. displayedCount, pageIndex and pageCounts hold the paging state that these handlers share.
 * columnWidth is only set in showAt, so width estimates use the width from the latest showAt and
 * are all zero before one.
 */
package com.drarevan.ime;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.teldenix.AnySoftKeyboard;
import com.linpusime_tc.android.teldenix.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Must be built with the AnySoftKeyboard service as its Context, which it casts and then calls
 * back for picks, deletes and fresh suggestions.
 */
public final class CandidatePopup extends PopupWindow {
	
	/**
	 * Pixel width of one grid column, set by showAt from the popup width. Every candidate width is
	 * a whole multiple of it, and a row holds at most 4 * columnWidth.
	 */
	int columnWidth;
	/**
	 * One seventh of the popup width, applied by showAt to all four buttons.
	 */
	int buttonWidth;
	ViewGroup contentView;
	
	AnySoftKeyboard keyboard;
	float density;
	
	// candidate
	ArrayList<String> candidates;
	/**
	 * Number of candidates from the start of the list through the end of the current page, so it
	 * is also the index where the next page begins.
	 */
	int displayedCount = 0;
	TextView candidateViews[][]; // 4 rows, 4 columns
	/**
	 * Pixel width that layoutCells gives each cell; a zero hides the cell, and that cell takes no
	 * candidate.
	 */
	int cellWidths[][]; // 4 rows, 4 columns
	/**
	 * Estimated width of each candidate, in list order, rounded up to one, two, three or four
	 * columns.
	 */
	int candidateWidths[];
	
	// page buttons
	ImageButton pageUpButton;
	ImageButton pageDownButton;
	ImageButton closeButton;
	ImageButton deleteButton;
	
	/**
	 * How many candidates each visited page showed, indexed by page number; page up subtracts
	 * these to find where the previous page began.
	 */
	int pageCounts[];
	/**
	 * Current page, 0 for the first; page up is enabled only while it is above 0.
	 */
	int pageIndex = 0;
	
	/**
	 * Text size of the top-left cell in pixels, as TextView.getTextSize returns it, used to set up
	 * the measuring paint.
	 */
	float textSize;
	
	// auto hide
	int hideDelay = 10;
	boolean autoHide = true;
	/**
	 * Timer whose pending task will dismiss the popup; scheduleDismiss replaces it on each call
	 * and the handler cancels it once it has fired.
	 */
	public Timer hideTimer = null;
	/**
	 * Created with no Looper argument, so it is bound to the thread that builds the popup; message
	 * 1 from DismissTask is handled there, and dismiss runs on that thread rather than on the
	 * Timer's background thread.
	 */
	final Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
               switch (msg.what) {
               case 1:
            	   // the timer has fired its only task, so its thread is ended
            	   if (hideTimer != null) hideTimer.cancel();
            	   dismiss();
            	   break;
               }
        }
	};
	
	//text bounds
	Paint paint;
    float fontSpacing;
	
	/**
	 * Cancels any earlier Timer first, which drops a dismissal that has not yet run, so several
	 * quick picks leave only the newest one pending. hideDelay is in milliseconds: with 10, the
	 * popup closes about 10 ms after a pick.
	 */
	public final void scheduleDismiss() {
		if (hideTimer != null) {
			hideTimer.cancel();
			hideTimer = null;
		}
		hideTimer = new Timer();
		
		hideTimer.schedule(new DismissTask(), hideDelay);
	}
	
	/**
	 * Runs on the Timer's own thread and only posts message 1 to handler, leaving the dismiss
	 * itself to the handler's thread.
	 */
	final class DismissTask extends TimerTask {
		@Override
		public final void run() {
			Message message = new Message();
			message.what = 1;
			handler.sendMessage(message);
		}
	}
	
	public CandidatePopup(Context context) {
		super(context);
		
		// Screen density scales the fixed padding added to each width estimate in setCandidates.
		density = context.getResources().getDisplayMetrics().density;
		
		// The cast throws ClassCastException unless the context passed in is the keyboard service
		// itself.
		keyboard = (AnySoftKeyboard)context;

		// The findViewById calls below expect views ctxt1 to ctxt16 and cbtn1 to cbtn4 in this
		// layout.
		contentView = (ViewGroup)keyboard.getLayoutInflater().inflate(R.layout.cang, null);
		
		this.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		this.setContentView(contentView);
		
		// Both grids are indexed [row][column], and the fill loops walk them row by row, left to
		// right.
		candidateViews = new TextView[4][4];
		cellWidths = new int[4][4];
		
		// candidate area
		displayedCount = 0;
		
		// top left cell
		candidateViews[0][0] = (TextView)contentView.findViewById(R.id.ctxt1);
		// Taken from the first cell only, on the assumption that all cells share its text size for
		// measuring.
		textSize = candidateViews[0][0].getTextSize();
		// Only cells holding text change background.
		// Returning false leaves the event unconsumed so the click listener still fires.
		candidateViews[0][0].setOnTouchListener(new View.OnTouchListener() {
			// On press, the top-left cell shows the pressed key drawable, while the other fifteen
			// cells show a flat color. On release it returns to more_content_bg, the same
			// background the fill loops give cells that have a width.
			public final boolean onTouch(View view, MotionEvent motionevent)
	        {				
				String text = ((TextView)view).getText().toString();
				
				if(motionevent.getAction() == MotionEvent.ACTION_DOWN) {					
					if(!text.equals("")) {
						view.setBackgroundResource(R.drawable.btn_keyboard_key_action_pressed);
					}
				}
				else if(motionevent.getAction() == MotionEvent.ACTION_UP) {
					if(!text.equals("")) {		
						view.setBackgroundResource(R.drawable.more_content_bg);
					}
				}

				return false;
	        }
		});
		candidateViews[0][0].setOnClickListener(new View.OnClickListener() {
			// Blank cells stay clickable, but the empty-text check makes a tap on them do nothing.
			public final void onClick(View v) {
				String text = ((TextView)v).getText().toString();
				
				if(!text.equals("")) {					
					// indexOf returns the first position of an equal string, so if the list holds
					// the same text twice, the first one's index is passed for either cell.
					keyboard.pickSuggestion(candidates.indexOf(text), text);
					// The popup closes shortly after each pick, through the Timer and handler, not
					// at once.
					scheduleDismiss();
				}	
			}
		});
		// rest of 1st row
		candidateViews[0][1] = (TextView)contentView.findViewById(R.id.ctxt2);
		// From here on, each cell's pressed state is the flat color rgb(0, 99, 144) instead of a
		// drawable.
		candidateViews[0][1].setOnTouchListener(new View.OnTouchListener() {
			public final boolean onTouch(View view, MotionEvent motionevent)
	        {				
				String text = ((TextView)view).getText().toString();
				
				if(motionevent.getAction() == MotionEvent.ACTION_DOWN) {					
					if(!text.equals("")) {
						view.setBackgroundColor(Color.rgb(0, 99, 144));
					}
				}
				else if(motionevent.getAction() == MotionEvent.ACTION_UP) {
					if(!text.equals("")) {		
						view.setBackgroundResource(R.drawable.more_content_bg);
					}
				}

				return false;
	        }
		});
		// Each of the sixteen cells has its own copy of this click handling, so a change to how
		// picks are reported has to be made in all of them.
		candidateViews[0][1].setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				String text = ((TextView)v).getText().toString();
				
				if(!text.equals("")) {					
					keyboard.pickSuggestion(candidates.indexOf(text), text);
					scheduleDismiss();
				}
			}
		});
		candidateViews[0][2] = (TextView)contentView.findViewById(R.id.ctxt3);
		candidateViews[0][2].setOnTouchListener(new View.OnTouchListener() {
			public final boolean onTouch(View view, MotionEvent motionevent)
	        {				
				String text = ((TextView)view).getText().toString();
				
				if(motionevent.getAction() == MotionEvent.ACTION_DOWN) {					
					if(!text.equals("")) {
						view.setBackgroundColor(Color.rgb(0, 99, 144));
					}
				}
				else if(motionevent.getAction() == MotionEvent.ACTION_UP) {
					if(!text.equals("")) {
						view.setBackgroundResource(R.drawable.more_content_bg);
					}
				}

				return false;
	        }
		});
		candidateViews[0][2].setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				String text = ((TextView)v).getText().toString();
				
				if(!text.equals("")) {
					keyboard.pickSuggestion(candidates.indexOf(text), text);
					scheduleDismiss();
				}
			}
		});
		candidateViews[0][3] = (TextView)contentView.findViewById(R.id.ctxt4);
		candidateViews[0][3].setOnTouchListener(new View.OnTouchListener() {
			public final boolean onTouch(View view, MotionEvent motionevent)
	        {				
				String text = ((TextView)view).getText().toString();
				
				if(motionevent.getAction() == MotionEvent.ACTION_DOWN) {				
					if(!text.equals("")) {
						view.setBackgroundColor(Color.rgb(0, 99, 144));
					}
				}
				else if(motionevent.getAction() == MotionEvent.ACTION_UP) {
					if(!text.equals("")) {			
						view.setBackgroundResource(R.drawable.more_content_bg);
					}
				}

				return false;
	        }
		});
		candidateViews[0][3].setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				String text = ((TextView)v).getText().toString();
				
				if(!text.equals("")) {
					keyboard.pickSuggestion(candidates.indexOf(text), text);
					scheduleDismiss();
				}
			}
		});
		// 2nd row
		candidateViews[1][0] = (TextView)contentView.findViewById(R.id.ctxt5);
		// The ctxt ids are assigned to candidateViews in row-major order, matching the order in
		// which layoutCells and the fill loops walk the grid, so ctxt5 to ctxt8 form the second
		// row.
		candidateViews[1][0].setOnTouchListener(new View.OnTouchListener() {
			public final boolean onTouch(View view, MotionEvent motionevent)
	        {				
				String text = ((TextView)view).getText().toString();
				
				if(motionevent.getAction() == MotionEvent.ACTION_DOWN) {
					if(!text.equals("")) {
						view.setBackgroundColor(Color.rgb(0, 99, 144));
					}
				}
				else if(motionevent.getAction() == MotionEvent.ACTION_UP) {
					if(!text.equals("")) {
						view.setBackgroundResource(R.drawable.more_content_bg);
					}
				}

				return false;
	        }
		});
		candidateViews[1][0].setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				String text = ((TextView)v).getText().toString();
				
				if(!text.equals("")) {
					keyboard.pickSuggestion(candidates.indexOf(text), text);
					scheduleDismiss();
				}
			}
		});
		candidateViews[1][1] = (TextView)contentView.findViewById(R.id.ctxt6);
		candidateViews[1][1].setOnTouchListener(new View.OnTouchListener() {
			public final boolean onTouch(View view, MotionEvent motionevent)
	        {				
				String text = ((TextView)view).getText().toString();
				
				if(motionevent.getAction() == MotionEvent.ACTION_DOWN) {
					if(!text.equals("")) {
						view.setBackgroundColor(Color.rgb(0, 99, 144));
					}
				}
				else if(motionevent.getAction() == MotionEvent.ACTION_UP) {
					if(!text.equals("")) {
						view.setBackgroundResource(R.drawable.more_content_bg);
					}
				}

				return false;
	        }
		});
		candidateViews[1][1].setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				String text = ((TextView)v).getText().toString();
				
				if(!text.equals("")) {
					keyboard.pickSuggestion(candidates.indexOf(text), text);
					scheduleDismiss();
				}
			}
		});
		candidateViews[1][2] = (TextView)contentView.findViewById(R.id.ctxt7);
		candidateViews[1][2].setOnTouchListener(new View.OnTouchListener() {
			public final boolean onTouch(View view, MotionEvent motionevent)
	        {				
				String text = ((TextView)view).getText().toString();
				
				if(motionevent.getAction() == MotionEvent.ACTION_DOWN) {
					if(!text.equals("")) {
						view.setBackgroundColor(Color.rgb(0, 99, 144));
					}
				}
				else if(motionevent.getAction() == MotionEvent.ACTION_UP) {
					if(!text.equals("")) {
						view.setBackgroundResource(R.drawable.more_content_bg);
					}
				}

				return false;
	        }
		});
		candidateViews[1][2].setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				String text = ((TextView)v).getText().toString();
				
				if(!text.equals("")) {
					keyboard.pickSuggestion(candidates.indexOf(text), text);
					scheduleDismiss();
				}
			}
		});
		candidateViews[1][3] = (TextView)contentView.findViewById(R.id.ctxt8);
		candidateViews[1][3].setOnTouchListener(new View.OnTouchListener() {
			public final boolean onTouch(View view, MotionEvent motionevent)
	        {				
				String text = ((TextView)view).getText().toString();
				
				if(motionevent.getAction() == MotionEvent.ACTION_DOWN) {
					if(!text.equals("")) {
						view.setBackgroundColor(Color.rgb(0, 99, 144));
					}
				}
				else if(motionevent.getAction() == MotionEvent.ACTION_UP) {
					if(!text.equals("")) {
						view.setBackgroundResource(R.drawable.more_content_bg);
					}
				}

				return false;
	        }
		});
		candidateViews[1][3].setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				String text = ((TextView)v).getText().toString();
				
				if(!text.equals("")) {
					keyboard.pickSuggestion(candidates.indexOf(text), text);
					scheduleDismiss();
				}
			}
		});
		// 3rd row
		candidateViews[2][0] = (TextView)contentView.findViewById(R.id.ctxt9);
		candidateViews[2][0].setOnTouchListener(new View.OnTouchListener() {
			public final boolean onTouch(View view, MotionEvent motionevent)
	        {				
				String text = ((TextView)view).getText().toString();
				
				if(motionevent.getAction() == MotionEvent.ACTION_DOWN) {
					if(!text.equals("")) {
						view.setBackgroundColor(Color.rgb(0, 99, 144));
					}
				}
				else if(motionevent.getAction() == MotionEvent.ACTION_UP) {
					if(!text.equals("")) {
						view.setBackgroundResource(R.drawable.more_content_bg);
					}
				}

				return false;
	        }
		});
		candidateViews[2][0].setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				String text = ((TextView)v).getText().toString();
				
				if(!text.equals("")) {
					keyboard.pickSuggestion(candidates.indexOf(text), text);
					scheduleDismiss();
				}
			}
		});
		candidateViews[2][1] = (TextView)contentView.findViewById(R.id.ctxt10);
		candidateViews[2][1].setOnTouchListener(new View.OnTouchListener() {
			public final boolean onTouch(View view, MotionEvent motionevent)
	        {				
				String text = ((TextView)view).getText().toString();
				
				if(motionevent.getAction() == MotionEvent.ACTION_DOWN) {
					if(!text.equals("")) {
						view.setBackgroundColor(Color.rgb(0, 99, 144));
					}
				}
				else if(motionevent.getAction() == MotionEvent.ACTION_UP) {
					if(!text.equals("")) {
						view.setBackgroundResource(R.drawable.more_content_bg);
					}
				}

				return false;
	        }
		});
		candidateViews[2][1].setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				String text = ((TextView)v).getText().toString();
				
				if(!text.equals("")) {
					keyboard.pickSuggestion(candidates.indexOf(text), text);
					scheduleDismiss();
				}
			}
		});
		candidateViews[2][2] = (TextView)contentView.findViewById(R.id.ctxt11);
		candidateViews[2][2].setOnTouchListener(new View.OnTouchListener() {
			public final boolean onTouch(View view, MotionEvent motionevent)
	        {				
				String text = ((TextView)view).getText().toString();
				
				if(motionevent.getAction() == MotionEvent.ACTION_DOWN) {
					if(!text.equals("")) {
						view.setBackgroundColor(Color.rgb(0, 99, 144));
					}
				}
				else if(motionevent.getAction() == MotionEvent.ACTION_UP) {
					if(!text.equals("")) {
						view.setBackgroundResource(R.drawable.more_content_bg);
					}
				}

				return false;
	        }
		});
		candidateViews[2][2].setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				String text = ((TextView)v).getText().toString();
				
				if(!text.equals("")) {
					keyboard.pickSuggestion(candidates.indexOf(text), text);
					scheduleDismiss();
				}
			}
		});
		candidateViews[2][3] = (TextView)contentView.findViewById(R.id.ctxt12);
		candidateViews[2][3].setOnTouchListener(new View.OnTouchListener() {
			public final boolean onTouch(View view, MotionEvent motionevent)
	        {				
				String text = ((TextView)view).getText().toString();
				
				if(motionevent.getAction() == MotionEvent.ACTION_DOWN) {
					if(!text.equals("")) {
						view.setBackgroundColor(Color.rgb(0, 99, 144));
					}
				}
				else if(motionevent.getAction() == MotionEvent.ACTION_UP) {
					if(!text.equals("")) {
						view.setBackgroundResource(R.drawable.more_content_bg);
					}
				}

				return false;
	        }
		});
		candidateViews[2][3].setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				String text = ((TextView)v).getText().toString();
				
				if(!text.equals("")) {
					keyboard.pickSuggestion(candidates.indexOf(text), text);
					scheduleDismiss();
				}
			}
		});
		// 4th row
		candidateViews[3][0] = (TextView)contentView.findViewById(R.id.ctxt13);
		candidateViews[3][0].setOnTouchListener(new View.OnTouchListener() {
			public final boolean onTouch(View view, MotionEvent motionevent)
	        {				
				String text = ((TextView)view).getText().toString();
				
				if(motionevent.getAction() == MotionEvent.ACTION_DOWN) {
					if(!text.equals("")) {
						view.setBackgroundColor(Color.rgb(0, 99, 144));
					}
				}
				else if(motionevent.getAction() == MotionEvent.ACTION_UP) {
					if(!text.equals("")) {
						view.setBackgroundResource(R.drawable.more_content_bg);
					}
				}

				return false;
	        }
		});
		candidateViews[3][0].setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				String text = ((TextView)v).getText().toString();
				
				if(!text.equals("")) {
					keyboard.pickSuggestion(candidates.indexOf(text), text);
					scheduleDismiss();
				}
			}
		});
		candidateViews[3][1] = (TextView)contentView.findViewById(R.id.ctxt14);
		candidateViews[3][1].setOnTouchListener(new View.OnTouchListener() {
			public final boolean onTouch(View view, MotionEvent motionevent)
	        {				
				String text = ((TextView)view).getText().toString();
				
				if(motionevent.getAction() == MotionEvent.ACTION_DOWN) {
					if(!text.equals("")) {
						view.setBackgroundColor(Color.rgb(0, 99, 144));
					}
				}
				else if(motionevent.getAction() == MotionEvent.ACTION_UP) {
					if(!text.equals("")) {
						view.setBackgroundResource(R.drawable.more_content_bg);
					}
				}

				return false;
	        }
		});
		candidateViews[3][1].setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				String text = ((TextView)v).getText().toString();
				
				if(!text.equals("")) {
					keyboard.pickSuggestion(candidates.indexOf(text), text);
					scheduleDismiss();
				}
			}
		});
		candidateViews[3][2] = (TextView)contentView.findViewById(R.id.ctxt15);
		candidateViews[3][2].setOnTouchListener(new View.OnTouchListener() {
			public final boolean onTouch(View view, MotionEvent motionevent)
	        {				
				String text = ((TextView)view).getText().toString();
				
				if(motionevent.getAction() == MotionEvent.ACTION_DOWN) {
					if(!text.equals("")) {
						view.setBackgroundColor(Color.rgb(0, 99, 144));
					}
				}
				else if(motionevent.getAction() == MotionEvent.ACTION_UP) {
					if(!text.equals("")) {
						view.setBackgroundResource(R.drawable.more_content_bg);
					}
				}

				return false;
	        }
		});
		candidateViews[3][2].setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				String text = ((TextView)v).getText().toString();
				
				if(!text.equals("")) {
					keyboard.pickSuggestion(candidates.indexOf(text), text);
					scheduleDismiss();
				}
			}
		});
		// The last cell; after it all sixteen entries are set, which the fill loops need because
		// they touch every cell.
		candidateViews[3][3] = (TextView)contentView.findViewById(R.id.ctxt16);
		candidateViews[3][3].setOnTouchListener(new View.OnTouchListener() {
			public final boolean onTouch(View view, MotionEvent motionevent)
	        {				
				String text = ((TextView)view).getText().toString();
				
				if(motionevent.getAction() == MotionEvent.ACTION_DOWN) {
					if(!text.equals("")) {
						view.setBackgroundColor(Color.rgb(0, 99, 144));
					}
				}
				else if(motionevent.getAction() == MotionEvent.ACTION_UP) {
					if(!text.equals("")) {
						view.setBackgroundResource(R.drawable.more_content_bg);			
					}
				}

				return false;
	        }
		});
		candidateViews[3][3].setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				String text = ((TextView)v).getText().toString();
				
				if(!text.equals("")) {
					keyboard.pickSuggestion(candidates.indexOf(text), text);
					scheduleDismiss();
				}
			}
		});
		
		// Page Up and Down Button
		pageUpButton = (ImageButton)contentView.findViewById(R.id.cbtn2);
		// Only clickable after at least one page down, since setCandidates and this handler
		// disable it on page 0; that keeps pageIndex - 1 in range below.
		pageUpButton.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				KeyFeedback.getInstance(keyboard.getApplicationContext()).playFeedback(100);
				
				// displayedCount is the end of the current page, so subtracting this page's count
				// and the previous page's count gives the previous page's first index. Example:
				// pages of 7 then 9 shown give displayedCount 16, and 16 - (9 + 7) = 0.
				displayedCount -= pageCounts[pageIndex] + pageCounts[pageIndex - 1];
				if(displayedCount < 0) {
					displayedCount = 0;
				}
				
				// Zeroes the count of the page being left, then steps back. The previous page
				// keeps its stored count, so this refill does not add to pageCounts, unlike page
				// down.
				pageCounts[pageIndex--] = 0;
				
				// Recomputes cellWidths for the previous page, starting from its first candidate.
				layoutCells(displayedCount);
				
				// Refilling adds one to displayedCount for each candidate written, so it ends at
				// the end of the previous page again, which is 7 in the example above.
				int loop = displayedCount;
				for(int i = 0; i < 4; i++) {
					for(int j = 0; j < 4; j++) {
						candidateViews[i][j].setWidth(cellWidths[i][j]);
						
						// A cell with width and a remaining candidate gets the next string. A cell
						// with width past the list end is left blank but keeps the cell
						// background. A zero-width cell is blanked and loses its background.
						if((cellWidths[i][j] > 0) && (loop < candidates.size())) {
							try {
								candidateViews[i][j].setText(candidates.get(loop++));
							}
							catch(Exception e) {
								// Just ignore it.
								candidateViews[i][j].setText("");
							}
							displayedCount++;
							candidateViews[i][j].setBackgroundResource(R.drawable.more_content_bg);
						}
						else if((cellWidths[i][j] > 0) && (loop >= candidates.size())) {
							candidateViews[i][j].setText("");	
							candidateViews[i][j].setBackgroundResource(R.drawable.more_content_bg);
						}
						else {
							candidateViews[i][j].setText("");
							candidateViews[i][j].setBackgroundDrawable(null);
						}
					}
				}
				
				// Page up stays enabled only if there is still an earlier page. Page down is
				// always re-enabled because the page just left lies ahead.
				boolean enabled = (pageIndex > 0);
				pageUpButton.setEnabled(enabled);			
				if(true == enabled) {				
					pageUpButton.setImageResource(R.drawable.pageup);		
		 		}
				else {				
					pageUpButton.setImageResource(R.drawable.pageup_gray);
		     	}			 		
				
		     	enabled = true;
		     	pageDownButton.setEnabled(enabled);
		     	pageDownButton.setImageResource(R.drawable.pagedown);
			}
		});
		// Returning false lets the click listener still run. The pressed drawable is swapped back
		// to candidate_more_right_btn on release, the same pattern the other three buttons use.
		pageUpButton.setOnTouchListener(new View.OnTouchListener() {
			public final boolean onTouch(View view, MotionEvent motionevent)
	        {
				if(motionevent.getAction() == MotionEvent.ACTION_DOWN) {		
					view.setBackgroundResource(R.drawable.btn_keyboard_key_action_pressed);								
				}
				else if(motionevent.getAction() == MotionEvent.ACTION_UP) {					
					view.setBackgroundResource(R.drawable.candidate_more_right_btn);					
				}	
				
				return false;
				
	        }
		});
		pageDownButton = (ImageButton)contentView.findViewById(R.id.cbtn3);
		pageDownButton.setOnClickListener(new View.OnClickListener() {
			// Only enabled while displayedCount is below the candidate count, so the new page
			// always starts at a real candidate.
			public final void onClick(View v) {
				KeyFeedback.getInstance(keyboard.getApplicationContext()).playFeedback(100);
				
				// Advanced before filling, so the per-cell increments below land in the new page's
				// slot of pageCounts.
				pageIndex++;
				
				// The new page starts right after the last candidate shown, which is the index
				// displayedCount holds.
				layoutCells(displayedCount);
				
				int loop = displayedCount;
				for(int i = 0; i < 4; i++) {
					for(int j = 0; j < 4; j++) {
						candidateViews[i][j].setWidth(cellWidths[i][j]);
						
						if((cellWidths[i][j] > 0) && (loop < candidates.size())) {
							try {
								candidateViews[i][j].setText(candidates.get(loop++));	
							}
							catch(Exception e) {
								// Just ignore it.
								candidateViews[i][j].setText("");
							}
							displayedCount++;
							// This slot starts at zero, either from setCandidates or from page up
							// zeroing it when that page was last left.
							pageCounts[pageIndex]++;
							candidateViews[i][j].setBackgroundResource(R.drawable.more_content_bg);
						}
						else if((cellWidths[i][j] > 0) && (loop >= candidates.size())) {
							candidateViews[i][j].setText("");	
							candidateViews[i][j].setBackgroundResource(R.drawable.more_content_bg);
						}
						else {
							candidateViews[i][j].setText("");
							candidateViews[i][j].setBackgroundDrawable(null);		
						}
					}
				}
				
				boolean enabled = true;
				pageUpButton.setEnabled(enabled);
				pageUpButton.setImageResource(R.drawable.pageup);
						
				// Example: with 20 candidates and pages of 7 and 9 shown, displayedCount is 16, so
				// page down stays enabled. After a third page shows the last 4, it is 20 and the
				// button is greyed out.
				enabled = displayedCount < candidates.size();		
				pageDownButton.setEnabled(enabled);
				if(true == enabled) {
					pageDownButton.setImageResource(R.drawable.pagedown);			
		 		}
				else {
					pageDownButton.setImageResource(R.drawable.pagedown_gray);
		     	}
			}
		});
		pageDownButton.setOnTouchListener(new View.OnTouchListener() {
			public final boolean onTouch(View view, MotionEvent motionevent)
	        {
				if(motionevent.getAction() == MotionEvent.ACTION_DOWN) {		
					view.setBackgroundResource(R.drawable.btn_keyboard_key_action_pressed);								
				}
				else if(motionevent.getAction() == MotionEvent.ACTION_UP) {										
					view.setBackgroundResource(R.drawable.candidate_more_right_btn);
				}	
				
				return false;
				
	        }
		});
				
		// Close Button (dismiss button)
		closeButton = (ImageButton)contentView.findViewById(R.id.cbtn1);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				KeyFeedback.getInstance(keyboard.getApplicationContext()).playFeedback(100);
				
				// The list is emptied before the popup is dismissed, but the cells keep their old
				// text until the next setCandidates.
				candidates.clear();
				dismiss();
			}
		});		
		closeButton.setOnTouchListener(new View.OnTouchListener() {
			public final boolean onTouch(View view, MotionEvent motionevent)
	        {
				if(motionevent.getAction() == MotionEvent.ACTION_DOWN) {		
					view.setBackgroundResource(R.drawable.btn_keyboard_key_action_pressed);									
				}
				else if(motionevent.getAction() == MotionEvent.ACTION_UP) {															
					view.setBackgroundResource(R.drawable.candidate_more_right_btn);
				}	
				
				return false;				
	        }
		});
		
		deleteButton = (ImageButton)contentView.findViewById(R.id.cbtn4);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				KeyFeedback.getInstance(keyboard.getApplicationContext()).playFeedback(100);
				
				// The keyboard's feedback code is passed as the only entry of the key-code array
				// that goes with the key event.
				int keyCode = keyboard.getConfig().getFeedbackCode();
				
				int[] caps = new int[1];
				caps[0] = keyCode;
				// Sends key code -5 through the keyboard's own onKey path, then rebuilds the grid
				// from whatever suggestions the keyboard holds afterwards, starting again at the
				// first page.
				keyboard.onKey(-5, null, -1, caps, false);
				
				if(true == keyboard.hasSuggestions()) {
					List<CharSequence> newCandidates = keyboard.getSuggestions();
					
					setCandidates(newCandidates);
				}
				else {
					// With no suggestions left, setCandidates(null) dismisses the popup.
					setCandidates(null);
				}
				
			}
		});
		deleteButton.setOnTouchListener(new View.OnTouchListener() {
			public final boolean onTouch(View view, MotionEvent motionevent)
	        {
				if(motionevent.getAction() == MotionEvent.ACTION_DOWN) {					
					view.setBackgroundResource(R.drawable.btn_keyboard_key_action_pressed);									
				}
				else if(motionevent.getAction() == MotionEvent.ACTION_UP) {																
					view.setBackgroundResource(R.drawable.candidate_more_right_btn);			
				}	
				
				return false;				
	        }
		});		
		
		// For text bounds
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);        
        paint.setTextSize(density * textSize + 0.5f);
        paint.setTextSize(textSize);
        // The later setTextSize call is the one in effect, so fontSpacing is the paint's line
        // spacing at the cells' pixel text size; setCandidates multiplies it by a character count
        // to estimate a width.
        fontSpacing = paint.getFontSpacing();
        
	}
	
	/**
	 * A null or empty list only dismisses and returns, leaving the previous list, widths and
	 * paging state in place.
	 */
	public final void setCandidates(List<CharSequence> newCandidates) {
		if((null == newCandidates) || (0 == newCandidates.size())) {
			dismiss();			
			return;			
		}
		
		// One slot per candidate is always enough, because every page shows at least one
		// candidate.
		pageCounts = new int[newCandidates.size()];
		for(int loop = 0; loop < newCandidates.size(); loop++) {
			pageCounts[loop] = 0;
		}
		
		this.candidates = new ArrayList<String>();
		candidateWidths = new int[newCandidates.size()];
		for(int loop = 0; loop < newCandidates.size(); loop++)
		{
			// Stored as String so that indexOf in the cell click listeners, which compares with
			// equals, matches the String read back from a cell's text.
			candidates.add(newCandidates.get(loop).toString());
			
			//
			// Calculate suggestion width
			//
			CharSequence suggestion = newCandidates.get(loop);
			Rect bounds = new Rect();
            paint.getTextBounds(suggestion.toString(), 0, suggestion.length(), bounds);
            
            // The width is estimated as character count times line spacing, plus 10 dp of padding.
            // Example: fontSpacing 30, density 2 and 3 characters give 3 * 30 + 20 = 110 px.
            int wordWidth = (int)((float)suggestion.length() * fontSpacing + 10 * density);
            
            // Rounds up to whole columns, with four as the cap. Example: with columnWidth 150, an
            // estimate of 110 takes 150, 200 takes 300, and 620 takes 600, a full row.
            if(wordWidth < columnWidth) {
            	candidateWidths[loop] = columnWidth;
            }
            else if((columnWidth <= wordWidth) && (wordWidth < 2 * columnWidth)) {
            	candidateWidths[loop] = 2 * columnWidth;
            }
            else if((2 * columnWidth <= wordWidth) && (wordWidth < 3 * columnWidth)) {
            	candidateWidths[loop] = 3 * columnWidth;
            }
            else if((3 * columnWidth <= wordWidth)) {
            	candidateWidths[loop] = 4 * columnWidth;
            }
            else {
            	candidateWidths[loop] = -1;
            }
		}
		
		// Lays out the first page from candidate 0; layoutCells reads only candidates,
		// candidateWidths and columnWidth, all already set for the new list.
		layoutCells(0);
				
		// Reset before filling, because the loop increments pageCounts[pageIndex] and
		// displayedCount. A stale pageIndex from an earlier, longer list could index past the new
		// pageCounts.
		pageIndex = 0;
		displayedCount = 0;
		
		int loop = 0;
		for(int i = 0; i < 4; i++) {
			for(int j = 0; j < 4; j++) {
				candidateViews[i][j].setWidth(cellWidths[i][j]);
				
				// Same three cell cases as in the page handlers, except that here the first page's
				// count is also recorded in pageCounts[0].
				if((cellWidths[i][j] > 0) && (loop < candidates.size())) {
					try {
						candidateViews[i][j].setText(candidates.get(loop++));
					}
					catch(Exception e) {
						// Just ignore it.
						candidateViews[i][j].setText("");
					}
					displayedCount++;
					pageCounts[pageIndex]++;
					candidateViews[i][j].setBackgroundResource(R.drawable.more_content_bg);
				}
				else if((cellWidths[i][j] > 0) && (loop >= candidates.size())) {
					candidateViews[i][j].setText("");	
					candidateViews[i][j].setBackgroundResource(R.drawable.more_content_bg);
				}
				else {
					candidateViews[i][j].setText("");
					candidateViews[i][j].setBackgroundDrawable(null);
				}
			}
		}
	       
		// The first page never has an earlier one, so page up is always disabled here.
		pageUpButton.setEnabled(false);
		pageUpButton.setImageResource(R.drawable.pageup_gray);
        
        // True only when some candidates did not fit on the first page. Example: 5 candidates that
        // are all shown give displayedCount 5, which disables page down.
        boolean enabled = (displayedCount != candidates.size()) && (displayedCount < candidates.size());         
        pageDownButton.setEnabled(enabled);
        if(true == enabled) {
        	pageDownButton.setImageResource(R.drawable.pagedown);
 		}
		else {
			pageDownButton.setImageResource(R.drawable.pagedown_gray);
     	}
        
        // Cell widths changed through setWidth, so the content is measured and drawn again.
        contentView.invalidate();
        contentView.requestLayout();
	}
	
	/**
	 * Shows the popup at the top-left of the window that holds who, then derives the grid geometry
	 * from the popup's width. setCandidates depends on this, because its width estimates are
	 * compared against columnWidth.
	 */
	public final void showAt(View who) {
		showAtLocation(who, Gravity.TOP | Gravity.LEFT, 0, 0);
		// Example: a 700 px wide popup gives buttonWidth 100 and columnWidth (700 - 100) / 4 =
		// 150, with integer division dropping any remainder.
		buttonWidth = this.getWidth() / 7;
		columnWidth = (this.getWidth() - buttonWidth) / 4;
		
		// Each button's layout params are changed in place and then set back, so the new width
		// takes effect on the next layout.
		ViewGroup.LayoutParams layoutParams = pageUpButton.getLayoutParams();
		layoutParams.width = buttonWidth;
		pageUpButton.setLayoutParams(layoutParams);
		
		layoutParams = pageDownButton.getLayoutParams();
		layoutParams.width = buttonWidth;
		pageDownButton.setLayoutParams(layoutParams);
		
		layoutParams = closeButton.getLayoutParams();
		layoutParams.width = buttonWidth;
		closeButton.setLayoutParams(layoutParams);
		
		layoutParams = deleteButton.getLayoutParams();
		layoutParams.width = buttonWidth;
		deleteButton.setLayoutParams(layoutParams);
		
		// Only the paging counters are reset; the cells and button states stay as the last
		// setCandidates or page handler left them.
		pageIndex = 0;
		displayedCount = 0;		
	}
	
	/**
	 * Fills cellWidths for one page starting at candidate index offset, placing candidates left to
	 * right in each row while their widths add up to at most 4 * columnWidth. A candidate that
	 * does not fit opens the next row. Example with columnWidth 100 and widths 100, 200, 200: row
	 * 0 takes 100 and 200, the third would make 500, so the 200 cell widens to 300, cells 2 and 3
	 * get 0, and row 1 starts with the third candidate.
	 */
	public final void layoutCells(int offset) {
        int loop = offset;
        
        int count = candidates.size();
        
        int totalWidth = 0;
        for(int i = 0; i < 4; i++) {
        	totalWidth = 0;
        	
        	for(int j = 0; j < 4; j++) {
        		// Slots past the end of the list get one column each, so rows beyond the
        		// candidates still hold four blank cells.
        		int cellWidth = (loop < count) ? candidateWidths[loop] : columnWidth;
        		
        		// The first cell of every row passes this test, since no width exceeds 4 *
        		// columnWidth; this keeps j - 1 in the else branch at 0 or more.
        		if((totalWidth + cellWidth) <= (4 * columnWidth)) {
        			cellWidths[i][j] = ((loop < count) ? candidateWidths[loop] : columnWidth);
        			totalWidth += cellWidth;
        			
        			// Advances only for placed cells, matching the fill loops, which move to the
        			// next candidate only on cells with a nonzero width.
        			loop++;
        		}
        		else {
        			// last fitting cell takes the remaining row width
        			cellWidths[i][j - 1] += (4 * columnWidth) - totalWidth;
        			// The rest of the row gets width 0, so the fill loops blank these cells and
        			// skip them when handing out candidates.
        			for(; j < 4; j++) {
        				cellWidths[i][j] = 0;
        			}
        			
        			// Ends this row; the candidate that did not fit is still at loop and opens the
        			// next row.
        			break;
        		}
        	}
        }
    }
}
