/*
 * Runs the home screen widget and its broadcasts under Robolectric, using shadow app widget and
 * alarm managers, and checks the rendered icon's size and pixels, the alarm it schedules and the
 * app that a tap opens. Every test reads the default preferences, so each sets the keys it depends
 * on before it creates a widget or sends a broadcast.
 */
package com.selvodex.sbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
	ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	/**
	 * Fails unless the image view is visible and holds a BitmapDrawable, then returns its bitmap
	 * for pixel checks.
	 */
	private Bitmap shown(View widget, int id) {
		ImageView image = (ImageView) widget.findViewById(id);
		assertEquals(View.VISIBLE, image.getVisibility());
		return ((BitmapDrawable) image.getDrawable()).getBitmap();
	}

	@Test
	public void widgetShowsTodaysIconAtItsSizeAndATapOpensTheChosenApp() throws Exception {
		Driver.installApp("com.example.clock", "Clock");
		prefs.edit().putString("PACKAGE_NAME", "com.example.clock").commit();
		// Creating the widget runs the provider's update, which draws the icon and schedules the
		// alarm checked below.
		int id = widgets.createWidget(StatusBarCalendarWidget.class, R.layout.widget_layout);

		Bitmap icon = shown(widgets.getViewFor(id), R.id.w_msg_auto);
		// With auto resolution the bitmap is 160 by 200.
		assertEquals(160, icon.getWidth());
		assertEquals(200, icon.getHeight());
		// a 128 px icon, centred, inside a border of 5%: the top half's colour is today's
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
		assertEquals(IconType.mIconColor[today], icon.getPixel(26, 80));
		// The corner at (2,2) lies inside the border and stays fully transparent.
		assertEquals(0, icon.getPixel(2, 2));
		assertEquals(1, alarms.getScheduledAlarms().size());

		// The click fires the widget's pending intent, so the next started activity must belong to
		// the package saved in PACKAGE_NAME.
		widgets.getViewFor(id).findViewById(R.id.w_msg_auto).performClick();
		assertEquals("com.example.clock", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void dayAlarmResendsTheIconAndRedrawsTheWidgetAndOtherBroadcastsSetTheAlarm() {
		// With no widget placed, the day alarm still starts a service with id 0, and it schedules
		// no alarm.
		app.sendBroadcast(new Intent("com.selvodex.sbc.DAY_ALARM"));
		Driver.idle(0);
		assertEquals(0, shadowOf(app).getNextStartedService().getIntExtra("id", -1));
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		// Boot completed schedules an alarm whose pending intent carries the DAY_ALARM action.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Driver.idle(0);
		assertEquals("com.selvodex.sbc.DAY_ALARM", shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getAction());

		int id = widgets.createWidget(StatusBarCalendarWidget.class, R.layout.widget_layout);
		// Manual resolution switches the output to the w_msg_manual view at 90 by 70; the grid
		// flag makes w_guide visible.
		prefs.edit().putBoolean("WIDGET_AUTO_RES", false).putInt("WIDGET_VW", 90).putInt("WIDGET_VH", 70)
				.putBoolean("WIDGET_SHOW_GRID", true).commit();
		app.sendBroadcast(new Intent("com.selvodex.sbc.DAY_ALARM"));
		Driver.idle(0);
		View widget = widgets.getViewFor(id);
		Bitmap icon = shown(widget, R.id.w_msg_manual);
		assertEquals(90, icon.getWidth());
		assertEquals(70, icon.getHeight());
		// Pixel (0,0) must be opaque black.
		assertEquals(0xFF000000, icon.getPixel(0, 0));
		assertEquals(View.VISIBLE, widget.findViewById(R.id.w_guide).getVisibility());
	}
}
