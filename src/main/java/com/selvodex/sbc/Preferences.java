/*
 * Runs the settings screen built from R.xml.userpreferences. It registers itself as change or
 * click listener on the preferences it handles and shows their current values as summaries.
 * onPreferenceChange refreshes those summaries, and for the notification keys it calls
 * S.RunStatusBarCalendarIcon or S.StopStatusBarCalendarIcon. onPreferenceClick opens the about
 * dialog or, when S.LITE is true, a market search. Both listeners dispatch on the preference key,
 * and every key looked up in onCreate must exist in the XML, or findPreference returns null and
 * the following call throws.
 */
package com.selvodex.sbc;

import android.app.ActionBar;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;

/**
 * The suppression covers PreferenceActivity's deprecated addPreferencesFromResource and
 * findPreference.
 */
@SuppressWarnings("deprecation")
public class Preferences extends PreferenceActivity
            implements Preference.OnPreferenceChangeListener, 
            			Preference.OnPreferenceClickListener
{
	SharedPreferences mPrefs;
	/**
	 * Keys of SeekBarPreference entries. Each one gets the same listener and summary handling in
	 * onCreate and onPreferenceChange.
	 */
	final String [] seekPrefName = {"PREF_SHAPE_BORDER"};

	/**
	 * Prefix that SetSummary puts in front of the chosen entry's label.
	 */
	String mCurrentString;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before any findPreference call, which only finds preferences added here.
		addPreferencesFromResource(R.xml.userpreferences);

		// Home-as-up shows the up arrow, and onOptionsItemSelected turns its android.R.id.home
		// click into finish().
		int opts = ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE;
		getActionBar().setDisplayOptions(opts);
		
		mPrefs = PreferenceManager.getDefaultSharedPreferences(Preferences.this);
		
		mCurrentString = getResources().getString(R.string.msg_current) + " : ";
		
		Preference button = findPreference("PREF_ABOUT");
		button.setOnPreferenceClickListener(this);	
		
		Preference userfont = findPreference("PREF_FONT_PATH");
		userfont.setOnPreferenceChangeListener(this);
		
		// The summary starts from the stored path, the same value onPreferenceChange shows later.
		String fname = S.GetStringPreference(mPrefs, "PREF_FONT_PATH", "" );
		userfont.setSummary(fname);
				
		for (int i = 0; i < seekPrefName.length; i++)
		{
			SeekBarPreference sekp = (SeekBarPreference)findPreference(seekPrefName[i]);
			sekp.setOnPreferenceChangeListener(this);
			sekp.setSummary(sekp.toString(-1));				
		}		
		
		Preference notiuse = findPreference ("PREF_NOTI_USING");
		notiuse.setOnPreferenceChangeListener(this);
		
		Preference noticon = findPreference ("PREF_SMALL_NOTI");
		noticon.setOnPreferenceChangeListener(this);
		
		SetListPreferenceItem("CALENDAR_LUNAR");
		SetWidgetLocPreference("PREF_WIDGET_LOC");
		SetWidgetResPreference("PREF_WIDGET_RES");
			
		// PREF_AD gets a click listener only when S.LITE is true, and onPreferenceClick checks
		// S.LITE again before handling it.
		if(S.LITE)
		{
			Preference adpref = findPreference ("PREF_AD");
			adpref.setOnPreferenceClickListener(this);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home )
		{
			finish();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	
	/**
	 * Shows the label of the entry whose value equals value. With no match the summary stays as it
	 * was, and with duplicate values the last match wins. value must not be null.
	 */
	private void SetSummary(ListPreference lp, String value)
	{
	    int index = -1; 
	    CharSequence[] entries = lp.getEntries();
	    CharSequence[] entryValues = lp.getEntryValues();
	    
	    for (int i = 0; i < entryValues.length; i++)
	    { 
	    	if (value.equals(entryValues[i]) == true) index = i;
	    }

	    if (index >= 0) 
	    {
	        lp.setSummary(mCurrentString + entries[index]);
	    }		
	}
	
	private void SetListPreferenceItem(String prefName)
	{
		ListPreference lPref = (ListPreference)findPreference(prefName);
		lPref.setOnPreferenceChangeListener(this);
		// getValue is the saved choice, so the summary matches what is stored when the screen
		// opens.
		SetSummary ( lPref, lPref.getValue());		
	}
	private void SetWidgetLocPreference(String prefName)
	{
		WidgetLocPreference lPref = (WidgetLocPreference)findPreference(prefName);
		lPref.setOnPreferenceChangeListener(this);		
		lPref.setSummary(lPref.toString());
	}
	
	private void SetWidgetResPreference(String prefName)
	{
		WidgetResPreference lPref = (WidgetResPreference)findPreference(prefName);
		lPref.setOnPreferenceChangeListener(this);		
		lPref.setSummary(lPref.toString());
	}

	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String name = preference.getKey();
		
		if (name.equals("PREF_FONT_PATH") == true)
		{
			S.gUserFont = S.GetStringPreference(mPrefs, "PREF_FONT_PATH", "" );
			preference.setSummary(S.gUserFont);
			// Returning false makes the framework drop newValue instead of saving it, so
			// S.gUserFont and the summary come from what mPrefs already holds.
			return false;
		}
		else 
		{
			for ( int i = 0; i < seekPrefName.length; i++)
			{
				if (name.equals(seekPrefName[i]) == true)
				{
					// newValue is cast to Integer, so the seek bar must report its value as one.
					// Returning true lets the value be saved.
					preference.setSummary(((SeekBarPreference)preference).toString((Integer) newValue));				
					return true;
				}
			}
		}
		// start statusbar calendar icon activating
		if (name.equals("PREF_NOTI_USING") == true )
		{
			// newValue is the new checkbox state as a Boolean, not yet saved when this runs.
			if ((Boolean)newValue == true)
				S.RunStatusBarCalendarIcon(getApplicationContext());
			else S.StopStatusBarCalendarIcon(getApplicationContext());
		
			return true;
		}
		if (name.equals("PREF_SMALL_NOTI") == true)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			
			if (S.GetBooleanPreference(prefs, "PREF_NOTI_USING", true) == true)
			{
				// The delayed call runs on this thread's looper after this method has returned
				// true and the framework has stored the new value, which the call may then read.
				Handler handler = new Handler();
				handler.postDelayed( new Runnable() {
					public void run() {
						S.RunStatusBarCalendarIcon(getApplicationContext());
					}				
				}, 250);
			}
			return true;
		}
		else if (name.equals("CALENDAR_LUNAR") == true )
		{
			// The summary uses newValue because lPref.getValue() still holds the old choice at
			// this point.
			SetSummary ( (ListPreference)preference, (String) newValue );
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			
			if (S.GetBooleanPreference(prefs, "PREF_NOTI_USING", true) == true)
			{ // if notification is displaying, will change with updated calendar type
				Handler handler = new Handler();
				handler.postDelayed( new Runnable() {
					public void run() {
						S.RunStatusBarCalendarIcon(getApplicationContext());
					}				
				}, 250);
			}			
			return true;
		}
		else if (name.equals("PREF_WIDGET_LOC") == true)
		{
			preference.setSummary(preference.toString());
			return true;
		}
		else if (name.equals("PREF_WIDGET_RES") == true)
		{
			preference.setSummary(preference.toString());
			return true;
		}
		
		// A key with no branch above returns false, so its new value is not saved.
		return false;
	}


	@Override
	public boolean onPreferenceClick(Preference preference) {
		String name = preference.getKey();
		
		if (name.equals("PREF_ABOUT") == true)
		{
			S.AboutDialog(this);
			return true;
		}
		else if (S.LITE == true) 
		{
			// AD_Preference
			if (name.equals("PREF_AD") == true)
			{			
				S.IntentActionView(this, "market://search?q=pub:ExamplePublisher");
				return true;
			}
		}
		// Returning false for any other key leaves the click to the default handling.
		return false;
	}

	
}
