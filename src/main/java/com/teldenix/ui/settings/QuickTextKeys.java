package com.teldenix.ui.settings;

import com.teldenix.d.KeyLabel;
import com.teldenix.d.QuickTextLoader;
import com.linpusime_tc.android.teldenix.R;

import java.util.List;

/**
 * Selector for quick text key add-ons. Unlike the top row selector, its entries are customizable.
 */
public class QuickTextKeys extends AddOnSelector<KeyLabel> {
  @Override
  protected final String getKindName() {
    return " quick key";
  }

  @Override
  protected final int getTitleResId() {
    return R.string.settings_key_active_quick_text_key;
  }

  @Override
  protected final int getLayoutResId() {
    return R.layout.prefs_addon_quick_keys_selector;
  }

  @Override
  protected final List<KeyLabel> loadAddOns() {
    return QuickTextLoader.loadAddOns(getApplicationContext());
  }

  @Override
  protected final boolean isCustomizable() {
    return true;
  }
}
