/*
 * Lists the optional dictionaries declared in the extended_dict_list XML resource as persisted
 * checkboxes that are off by default. onCreate finds the thesaurus group. Each onResume reads the
 * XML into dictionaries again, then clears the group and rebuilds it from that list, so the shown
 * list follows the resource. Only dict elements inside the dicts element count, and parsing stops
 * at the closing dicts tag.
 */
package com.teldenix.ui.settings;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.util.Xml;

import com.drarevan.ime.Candidate;
import com.linpusime_tc.android.teldenix.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class MyActivity extends PreferenceActivity {
    private PreferenceCategory thesaurusGroup;

    final String displayNameAttr = "displayName";
    final String filenameAttr = "filename";
    final String lemmaNumAttr = "lemmaNum";
    final String dictsTag = "dicts";
    final String dictTag = "dict";

    /**
     * Refilled from scratch on each resume; 30 is only the starting capacity.
     */
    final List<Candidate> dictionaries = new ArrayList<>(30);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.prefs_thesaurus);
        thesaurusGroup = (PreferenceCategory) super.findPreference("optional_thesaurus_group");
    }

    @Override
    protected void onResume() {
        super.onResume();

        String dictName;
        String fileName;
        int lemmaNum;
        Candidate candidate;
        boolean inDict;

        try {
            // Cleared so a second resume does not append the same dictionaries again.
            dictionaries.clear();
            Resources r = getApplicationContext().getResources();
            XmlResourceParser parser = r.getXml(R.xml.extended_dict_list);
            inDict = false;
            int event;
            // Text events have a null name, which the equals calls below handle because the
            // constant names sit on the left.
            while ((event = parser.next()) != XmlResourceParser.END_DOCUMENT) {
                String name = parser.getName();
                if (event == XmlResourceParser.START_TAG) {
                    if (dictsTag.equals(name)) {
                        inDict = true;
                    } else if (inDict && dictTag.equals(name)) {
                        AttributeSet attr = Xml.asAttributeSet(parser);
                        // A missing displayName, or one that is not a resource reference, gives -1
                        // and the placeholder title; a missing lemmaNum gives 0.
                        int resId = attr.getAttributeResourceValue(null, displayNameAttr, -1);
                        if (resId != -1) {
                            dictName = r.getString(resId);
                        } else {
                            dictName = "????";
                        }
                        fileName = attr.getAttributeValue(null, filenameAttr);
                        lemmaNum = attr.getAttributeIntValue(null, lemmaNumAttr, 0);
                        candidate = new Candidate(dictName, fileName, lemmaNum);
                        dictionaries.add(candidate);
                    }
                } else if (event == XmlResourceParser.END_TAG) {
                    if (dictsTag.equals(name)) {
                        inDict = false;
                        // Breaking here ignores everything after the closing dicts tag, including
                        // any second dicts element.
                        break;
                    }
                }
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        thesaurusGroup.removeAll();
        for (Candidate c : dictionaries) {
            CheckBoxPreference pref = new CheckBoxPreference(getApplicationContext());
            pref.setKey(c.pinyin);
            pref.setTitle(c.word);
            pref.setPersistent(true);
            pref.setDefaultValue(false);
            // The summary is the counts label, a colon and the Candidate's frequency; for example,
            // a frequency of 1200 ends the summary with ": 1200".
            pref.setSummary(getResources().getString(R.string.counts) + ": " + c.frequency);
            thesaurusGroup.addPreference(pref);
        }

        thesaurusGroup.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference pref, Object newValue) {
                return false;
            }
        });
    }


}
