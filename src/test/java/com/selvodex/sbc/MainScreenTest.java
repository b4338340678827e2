/*
 * Launches the activity and checks three things: what it shows and sends at start, what its
 * options menu opens, and how its design-text dialog accepts, refuses and mails text. Each test
 * launches its own activity. The Application field supplies string resources and the shadows for
 * the alarm manager and for started services.
 */
package com.selvodex.sbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	Application app = RuntimeEnvironment.getApplication();

	@Test
	public void launchShowsWeekIconsAboutOnceSetsAlarmAndSendsIconIntent() {
		ActivityController<StatusBarCalendarActivity> controller = Driver.launch();
		StatusBarCalendarActivity activity = controller.get();

		assertEquals(7, activity.gView.TOPNUM);
		// Relies on week_0 to week_6 having consecutive resource ids, so that icon i carries the
		// name at week_0 + i.
		for (int i = 0; i < 7; i++) assertEquals(app.getString(R.string.week_0 + i), activity.gView.mIconType[i].name);

		AlertDialog about = Driver.dialog();
		assertTrue(shadowOf(about).getMessage().toString().endsWith("Version 1.0"));
		// After a pause and resume the newest dialog is still the one from launch, so the about
		// text was not shown a second time.
		controller.pause().resume();
		assertSame("About shows once per version", about, Driver.dialog());

		// Launch schedules an alarm carrying the DAY_ALARM action that repeats every
		// AlarmManager.INTERVAL_DAY.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals("com.selvodex.sbc.DAY_ALARM", shadowOf(alarm.operation).getSavedIntent().getAction());
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);

		// The icon intent goes to a service in another package and carries the id, the date format
		// and the display flags as extras.
		Intent icon = shadowOf(app).getNextStartedService();
		assertEquals(new ComponentName("com.selvodex.sbci", "com.selvodex.sbci.StatusBarCalendarIconService"), icon.getComponent());
		assertEquals(0, icon.getIntExtra("id", -1));
		assertEquals("com.selvodex.sbc", icon.getStringExtra("packageName"));
		assertEquals("MMM d, yyyy (E)", icon.getStringExtra("dateFormat"));
		assertEquals(1, icon.getIntExtra("smallnoti", -1));
		assertEquals(0, icon.getIntExtra("lunarType", -1));
		assertEquals(0, icon.getIntExtra("iconLite", -1));
		assertEquals("Status Bar Calendar", icon.getStringExtra("titleName"));
	}

	@Test
	public void optionsMenuOpensSettingsAnimationEditAndAbout() {
		StatusBarCalendarActivity activity = Driver.launch().get();

		// Menu ids 1 to 4 open settings, toggle animation, open the design text and open about, in
		// that order.
		shadowOf(activity).clickMenuItem(1);
		assertEquals(Preferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		shadowOf(activity).clickMenuItem(2);
		assertTrue(activity.gView.mIsAni);
		Menu menu = shadowOf(activity).getOptionsMenu();
		// The title at menu position 1 is refreshed only by onPrepareOptionsMenu, which is called
		// here as the system would call it before showing the menu.
		activity.onPrepareOptionsMenu(menu);
		assertEquals(app.getString(R.string.menu_ani_on), menu.getItem(1).getTitle().toString());

		shadowOf(activity).clickMenuItem(3);
		assertEquals(app.getString(R.string.menu_edit_title), shadowOf(Driver.dialog()).getTitle().toString());

		shadowOf(activity).clickMenuItem(4);
		assertEquals(app.getString(R.string.app_name), shadowOf(Driver.dialog()).getTitle().toString());
	}

	/**
	 * Opens the design-text dialog through menu id 3 and returns its text field.
	 */
	private EditText openCode(StatusBarCalendarActivity activity) {
		shadowOf(activity).clickMenuItem(3);
		return Driver.field(Driver.dialog());
	}

	@Test
	public void designAsTextAppliesParsedTextRefusesBadTextAndMailsIt() throws Exception {
		StatusBarCalendarActivity activity = Driver.launch().get();
		StatusBarCalendarView view = activity.gView;
		String week = view.datamake();

		EditText code = openCode(activity);
		assertEquals(week, code.getText().toString());
		AlertDialog editor = Driver.dialog();
		// Text that fails to parse brings up an err_parse dialog and leaves the design unchanged.
		code.setText("0;1,2;Sun");
		Driver.click(editor, DialogInterface.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.err_parse), shadowOf(Driver.dialog()).getMessage().toString());
		assertEquals(week, view.datamake());

		String months = "1";
		// A leading "1" followed by twelve copies of icon 0's record makes a design with calendar
		// type 1 and 12 icons.
		for (int i = 0; i < 12; i++) months += view.mIconType[0].datamake();
		code = openCode(activity);
		code.setText(months);
		Driver.click(Driver.dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(12, view.TOPNUM);
		assertEquals(1, S.gCalendarType);
		assertNotEquals(week, view.datamake());

		// back to the 7 weekdays while a month past the 7th is selected
		Driver.select(view, 10);
		code = openCode(activity);
		code.setText(week);
		Driver.click(Driver.dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(week, view.datamake());
		// Drawing must not fail after the 7 icons come back while the selection is still at 10.
		Driver.draw(view);

		code = openCode(activity);
		// The neutral button mails the current design text through an ACTION_SENDTO intent to a
		// bare mailto: with no recipient.
		Driver.click(Driver.dialog(), DialogInterface.BUTTON_NEUTRAL);
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:", mail.getDataString());
		assertEquals(view.datamake(), mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void registrationCodeThatFailsTheCheckIsNotStored() {
		StatusBarCalendarActivity activity = Driver.launch().get();
		EditText code = openCode(activity);
		// The same field also takes a registration code. This one fails the check, so an error
		// dialog appears and nothing is stored.
		code.setText("0123456789abcdef+Someone");
		Driver.click(Driver.dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.err_parse), shadowOf(Driver.dialog()).getMessage().toString());
		assertFalse(activity.mPrefs.contains("PREF_GENUINE_CODE"));
	}
}
