/*
 * Preference row that shows a dedicated widget layout; onCreateView installs that layout and keeps
 * the resulting view, and clicks go straight to the base class.
 */
package com.teldenix.ui.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.linpusime_tc.android.teldenix.R;

public class BuyFullVersionPreference extends Preference {

	private Context context;
	private View widgetView;

	public BuyFullVersionPreference(Context context) {
		super(context);
		this.context = context;
	}

	public BuyFullVersionPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		// The widget layout is set before super.onCreateView so the base class inflates it into
		// the row's widget area while building the view.
		setWidgetLayoutResource(R.layout.buy_full_version_preference);
		widgetView = super.onCreateView(parent);
		return widgetView;
	}

	public void onClick() {
		super.onClick();
	}
}
