/*
 * Feeds the top-row add-ons from AddOnLoader into the shared add-on selector, with its own kind
 * name, preference key and layout.
 */
package com.teldenix.ui.settings;

import com.teldenix.addons.AddOn;
import com.teldenix.addons.AddOnLoader;
import com.linpusime_tc.android.teldenix.R;

import java.util.List;

public class TopRowSelector extends AddOnSelector<AddOn> {

  @Override
  protected final String getKindName() {
    return " top row";
  }

  @Override
  protected final List<AddOn> loadAddOns() {
      return AddOnLoader.getAddOns(getApplicationContext(), 2);
  }

  @Override
  protected final int getLayoutResId() {
    return R.layout.prefs_addon_top_row_selector;
  }

  @Override
  protected final int getKeyResId() {
    return R.string.settings_key_ext_kbd_top_row_key;
  }

  /**
   * Returning false marks the chosen top row as not customizable, unlike the quick text keys.
   */
  @Override
  protected final boolean isCustomizable() {
    return false;
  }
}
