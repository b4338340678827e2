/*
 * Drives the dialogs behind the editor's spots 22 to 26 through Driver and checks what they leave
 * in the view, in S and in the activity's preferences. Each test gets a fresh activity from the
 * field initialisers, since JUnit makes a new instance for each test method. Each step is a tap,
 * an item pick or a button click, followed by running the main looper so that posted work is done
 * before the asserts.
 */
package com.selvodex.sbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.text.SpannedString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
	StatusBarCalendarActivity activity = Driver.launch().get();
	StatusBarCalendarView view = activity.gView;

	/**
	 * Taps spot 22, presses one of its three buttons and returns the list that button opens, which
	 * is then the newest dialog.
	 */
	private AlertDialog load(int button) throws Exception {
		Driver.tap(view, 22);
		Driver.dialog().findViewById(button).performClick();
		return Driver.dialog();
	}

	@Test
	public void loadOffersThemesPresetsAndSavedOnlyOnceSomethingIsSaved() throws Exception {
		Driver.tap(view, 22);
		// With nothing saved yet, the third button, which lists saved designs, is disabled.
		assertFalse(Driver.dialog().findViewById(R.id.bt_3).isEnabled());

		Driver.item(load(R.id.bt_1), 1);
		assertEquals(1, S.gCalendarType);
		assertEquals(12, view.TOPNUM);
		assertEquals("Dec", view.mIconType[11].name);

		// Entry 1 of the second button's list brings back 7 icons and calendar type 0, replacing
		// the 12 icons loaded just before.
		Driver.item(load(R.id.bt_2), 1);
		assertEquals(0, S.gCalendarType);
		assertEquals(7, view.TOPNUM);
		assertEquals(-5214867, view.mIconType[0].colorbg1);
		assertEquals(0.905f, view.mIconType[0].mIconG2, 1e-6);
	}

	@Test
	public void saveNewThenLoadItBackThenDeleteIt() throws Exception {
		// Keeps the design as text so the saved entry can be compared against it once it is loaded
		// back.
		String design = view.datamake();
		Driver.tap(view, 23);
		// While nothing is saved, spot 23 lists only "*New". Picking it asks for a name, prefilled
		// with "New #1", and OK stores that name under slot 0.
		assertArrayEquals(new CharSequence[] { "*New" }, shadowOf(Driver.dialog()).getItems());
		Driver.item(Driver.dialog(), 0);
		assertEquals("New #1", Driver.field(Driver.dialog()).getText().toString());
		Driver.click(Driver.dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("New #1", activity.mPrefs.getString("SAVE_0_NAME", null));

		Driver.item(load(R.id.bt_2), 1);
		assertNotEquals(design, view.datamake());
		AlertDialog saved = load(R.id.bt_3);
		assertArrayEquals(new CharSequence[] { "New #1" }, shadowOf(saved).getItems());
		Driver.item(saved, 0);
		assertEquals(design, view.datamake());

		// The save list now has the saved design at entry 0, and the neutral button on it deletes
		// the design.
		Driver.tap(view, 23);
		Driver.item(Driver.dialog(), 0);
		Driver.click(Driver.dialog(), DialogInterface.BUTTON_NEUTRAL);
		assertFalse(activity.mPrefs.contains("SAVE_0_NAME"));
	}

	@Test
	public void dateFormatThenSeparatorAreStoredAndSent() throws Exception {
		// Cleared first, so that getNextStartedService returns the intent sent by these picks and
		// not the one sent at launch.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		Driver.tap(view, 24);
		Driver.item(Driver.dialog(), 2);
		Driver.item(Driver.dialog(), 9);
		// Both picks are packed into one int, with the second in the high byte: (9 << 8) | 2 =
		// 2306.
		assertEquals((9 << 8) | 2, activity.mPrefs.getInt("DATE_PRESET", 0));
		assertEquals("MMMM dd/yyyy E", activity.mPrefs.getString("DATE_FORMAT", null));
		Intent icon = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("MMMM dd/yyyy E", icon.getStringExtra("dateFormat"));
	}

	@Test
	public void tapActionListsLauncherAppsAndStoresThePickedOne() throws Exception {
		// a launcher app whose label has styling, as the device may give it
		ResolveInfo clock = new ResolveInfo();
		clock.activityInfo = new ActivityInfo();
		clock.activityInfo.packageName = "com.example.clock";
		clock.activityInfo.applicationInfo = new ApplicationInfo();
		clock.nonLocalizedLabel = new SpannedString("Clock");
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), clock);
		Driver.tap(view, 25);
		// Polls mDone in real time, with up to 100 waits of 50 ms, before the app list is checked.
		for (int i = 0; i < 100 && !activity.mDone; i++) Thread.sleep(50);
		assertTrue(activity.mDone);
		Driver.idle(100);
		assertTrue(activity.mAd.isShowing());
		assertEquals(2, activity.cl.getCount());
		assertEquals("com.example.clock", activity.cl.getPackageName(0));

		// Picking the app opens a name field that shows the label as plain text. The edited text
		// is what gets stored with the package.
		activity.cl.performItemClick(null, 0, 0);
		assertEquals("Clock", Driver.field(Driver.dialog()).getText().toString());
		Driver.field(Driver.dialog()).setText("My clock");
		Driver.click(Driver.dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("com.example.clock", activity.mPrefs.getString("PACKAGE_NAME", null));
		assertEquals("My clock", activity.mPrefs.getString("PACKAGE_LABEL", null));
	}
}
