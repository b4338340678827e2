/*
 * Handles each broadcast it receives using the default preferences. S.SetAlarm runs for every
 * action except DAY_ALARM, the status bar icon call runs only while PREF_NOTI_USING is true
 * (default true), and S.updateAppWidget always runs.
 */
package com.selvodex.sbc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class StatusBarCalendarReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent_)
	{
		String action_=intent_.getAction();

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		
		boolean bUsing = S.GetBooleanPreference(pref,"PREF_NOTI_USING",true);

		S.CheckGenuine(S.GetStringPreference(pref,"PREF_GENUINE_CODE",""));

		if(!action_.equals("com.selvodex.sbc.DAY_ALARM"))
			S.SetAlarm(context);

		if (bUsing)
			S.RunStatusBarCalendarIcon(context);

		S.updateAppWidget(context);

		return;
	}
}
