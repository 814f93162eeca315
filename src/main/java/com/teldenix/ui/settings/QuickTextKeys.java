/*
 * Plugs quick text keys into the shared add-on selector: it names the kind, gives the preference
 * key and layout, loads the keys from QuickTextKeyFactory with the application context, and lets
 * the chosen key be customized.
 */
package com.teldenix.ui.settings;

import com.teldenix.quicktext.QuickTextKey;
import com.teldenix.quicktext.QuickTextKeyFactory;
import com.linpusime_tc.android.teldenix.R;

import java.util.List;

public class QuickTextKeys extends AddOnSelector<QuickTextKey> {
  @Override
  protected final String getKindName() {
    return " quick key";
  }

  @Override
  protected final int getKeyResId() {
    return R.string.settings_key_active_quick_text_key;
  }

  @Override
  protected final int getLayoutResId() {
    return R.layout.prefs_addon_quick_keys_selector;
  }

  @Override
  protected final List<QuickTextKey> loadAddOns() {
    return QuickTextKeyFactory.loadAddOns(getApplicationContext());
  }

  @Override
  protected final boolean isCustomizable() {
    return true;
  }
}
