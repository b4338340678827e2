/*
 * On each widget update request it calls S.SetAlarm and S.updateAppWidget with the context, then
 * passes the ids on to the base class.
 */
package com.selvodex.sbc;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

public class StatusBarCalendarWidget extends AppWidgetProvider 
{
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
		    int[] appWidgetIds) 
	{
		S.SetAlarm(context);

		S.updateAppWidget(context);
		
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
