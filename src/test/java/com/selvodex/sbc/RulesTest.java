/*
 * Checks the editor's design text format, the hit-testing of touch spots, the undo ring, date
 * format strings, text position clamping and the registration check, all under Robolectric with
 * the app's default preferences. Static fields in S carry over between tests, so the editor helper
 * resets the calendar type before building a view. Most tests drive a fresh StatusBarCalendarView
 * through datamake, dataset, LoadPreset and UndoPop and then read back its fields, static state or
 * saved preferences.
 */
package com.selvodex.sbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	/**
	 * Builds an editor view with the calendar type set to 0 first, because S.gCalendarType is
	 * static and an earlier test may have changed it.
	 */
	private StatusBarCalendarView editor() {
		S.gCalendarType = 0;
		return new StatusBarCalendarView(RuntimeEnvironment.getApplication());
	}

	@Test
	public void designTextRoundTripsInBothLayoutsAndRefusesBadHeadersAndLengths() {
		StatusBarCalendarView view = editor();
		String week = view.datamake();
		// The second ';' field is one icon's comma list: 22 values in the week layout, and 30
		// after preset 2.
		assertEquals(22, week.split(";")[1].split(",").length);
		assertTrue(view.dataset(week));
		assertEquals(week, view.datamake());

		view.LoadPreset(2);
		String full = view.datamake();
		assertEquals(30, full.split(";")[1].split(",").length);
		assertTrue(view.dataset(full));
		assertEquals(full, view.datamake());

		// header 9 is calendar type 1 with the transparency bit; 3 is no calendar type
		String months = "9";
		// Builds header "9", then twelve groups, each an icon field list followed by a name M0 to
		// M11.
		for (int i = 0; i < 12; i++) months += ";" + week.split(";")[1] + ";M" + i;
		// The trailing -16777216 is 0xFF000000, opaque black as a signed int.
		assertTrue(view.dataset(months + ";-16777216"));
		assertEquals(1, S.gCalendarType);
		assertEquals(1, prefs.getInt("PREF_ICON_TRANSPARENT", 0));
		assertTrue(view.datamake().endsWith(";M11;-16777216"));
		String now = view.datamake();
		// Each refused text must leave the design unchanged, which the check after these lines
		// confirms: a header of 3, a last group dropped, and two extra fields.
		assertFalse(view.dataset("3" + week.substring(1)));
		assertFalse(view.dataset(months.substring(0, months.lastIndexOf(";M"))));
		assertFalse(view.dataset(months + ";1;2"));
		assertEquals(now, view.datamake());

		IconType icon = new IconType();
		// With the trailing ",36" removed the list is still accepted, and mIconOrder still reads
		// 36.
		assertTrue(icon.dataset(0, week.split(";")[1].replaceFirst(",36$", ""), "Sun"));
		assertEquals(36, icon.mIconOrder);
		assertEquals(0.3f, icon.mIconX3, 0);
		assertFalse(icon.dataset(0, "1,2,3", "Sun"));
		assertFalse(icon.dataset(0, "", "Sun"));
	}

	@Test
	public void spotsFindTheNearestCircleUnlessARectangleIsHitFirst() {
		SpotClass spots = new SpotClass();
		// Spot 1 is added with four coordinates and the others with three, so 1 is the rectangle
		// and 2 to 4 are circles.
		spots.add(1, 0, 0, 100, 100);
		spots.add(2, 50, 50, 10);
		spots.add(3, 150, 50, 10);
		spots.add(4, 165, 50, 10);
		// At 2 px from circle 2 the circle wins; at 8 px the rectangle around it is returned
		// instead.
		assertEquals(2, spots.find(52, 50));
		assertEquals(1, spots.find(58, 50));
		assertEquals(1, spots.find(20, 20));
		// At (158,50) circle 4 is 7 px away and circle 3 is 8 px away, so 4 wins; at (156,50)
		// circle 3 is 6 px away against 9, so 3 wins.
		assertEquals(4, spots.find(158, 50));
		assertEquals(3, spots.find(156, 50));
		assertEquals(-1, spots.find(150, 150));
		spots.del(3);
		assertEquals(4, spots.find(156, 50));
		// Adding under id 1 again replaces the rectangle with a circle, so (20,20) then hits
		// nothing.
		spots.add(1, 150, 150, 10);
		assertEquals(1, spots.find(150, 150));
		assertEquals(-1, spots.find(20, 20));
	}

	@Test
	public void undoRestoresWholeGroupsWithTheirCalendarTypeUntilTheRingOverwritesThem() {
		StatusBarCalendarView view = editor();
		assertFalse(view.UndoCan());
		view.LoadPreset(1);
		// Preset 1 sets TOPNUM to 12; a single UndoPop restores the 7 icons, calendar type 0 and
		// the saved CALENDAR_TYPE preference.
		assertEquals(12, view.TOPNUM);
		view.UndoPop();
		assertEquals(0, S.gCalendarType);
		assertEquals("0", prefs.getString("CALENDAR_TYPE", null));
		assertEquals(7, view.TOPNUM);
		assertEquals("Sat", view.mIconType[6].name);
		assertFalse(view.UndoCan());

		// After 37 loads only 36 undos are available, so the ring keeps 36 groups and the oldest
		// is overwritten.
		for (int i = 0; i < 37; i++) view.LoadPreset(0);
		for (int i = 0; i < 36; i++) {
			assertTrue(view.UndoCan());
			view.UndoPop();
		}
		assertFalse(view.UndoCan());
	}

	@Test
	public void dateFormatsTakeTheStyleBitAndTheSeparator() {
		StatusBarCalendarActivity activity = new StatusBarCalendarActivity();
		// The first argument picks the layout and the second the separator, as the expected
		// strings show.
		assertEquals("M d, yyyy (E)", activity.GetDateFormat(0, 0));
		assertEquals("yyyy/M/d E", activity.GetDateFormat(6, 9));
		assertEquals("E, M, d, yyyy", activity.GetDateFormat(12, 0));
		assertEquals("E M-d-yyyy", activity.GetDateFormat(12, 11));
		assertEquals("M d yyyy E", activity.GetDateFormat(0, 13));
	}

	@Test
	public void textPositionIsClampedByAlignment() {
		IconType icon = new IconType();
		// The asserts bound each alignment: 0 to [0, 1], 1 to [-0.5, 1], and 2 to [0, 1.5].
		assertEquals(1.0f, icon.SetIconX(1.3f, 0), 0);
		assertEquals(0.0f, icon.SetIconX(-0.2f, 0), 0);
		assertEquals(-0.5f, icon.SetIconX(-0.7f, 1), 0);
		assertEquals(1.0f, icon.SetIconX(1.2f, 1), 0);
		assertEquals(1.5f, icon.SetIconX(1.7f, 2), 0);
		assertEquals(0.0f, icon.SetIconX(-0.1f, 2), 0);
	}

	@Test
	public void registrationCheckRefusesCodes() {
		// Each code, the empty one included, must be refused, and gGenuineName must stay empty
		// afterwards.
		for (String code : new String[] { "", "0123456789abcdef", "0123456789abcdef+", "0123456789abcdeg+Someone",
				"0123456789abcdef-Someone", "0123456789abcdef+Someone", "ffffffffffffffff+Someone" }) {
			assertFalse(code, S.CheckGenuine(code));
		}
		assertEquals("", S.gGenuineName);
	}
}
