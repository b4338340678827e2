/*
 * Opens entries of the Preferences screen as a user would and checks the stored values, the
 * summaries, the static values in S and the intents sent to the icon service. open and dialogOf
 * reach a preference through its list row, so the row's click handling runs as it would on a
 * device. pickFile clicks entries inside the font picker's file list.
 */
package com.selvodex.sbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	Preferences activity = Robolectric.buildActivity(Preferences.class).setup().get();

	/** Taps the preference's row, as the screen's list does. */
	private Preference open(String key) {
		// Clicks each row whose adapter item is this preference, then idles the main looper so
		// that the dialog or intent it posts is in place.
		Preference preference = activity.findPreference(key);
		ListView list = activity.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == preference) list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
		}
		Driver.idle(0);
		return preference;
	}

	private AlertDialog dialogOf(String key) {
		// Works only for keys backed by a DialogPreference whose dialog is an AlertDialog.
		return (AlertDialog) ((DialogPreference) open(key)).getDialog();
	}

	private void pickFile(AlertDialog dialog, String name) {
		ListView list = dialog.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Matches rows by item text, and folders are listed with a leading slash, such as
			// "/fonts".
			if (adapter.getItem(i).equals(name)) adapter.getView(i, null, list).performClick();
		}
		Driver.idle(0);
	}

	@Test
	public void fontPickerBrowsesFoldersStoresAFontAndRefusesAFileThatIsNone() throws Exception {
		File fonts = new File(Environment.getExternalStorageDirectory(), "fonts");
		fonts.mkdirs();
		// Needs the DejaVu Sans font at this path on the machine running the tests. notes.ttf has
		// the same extension but holds plain text.
		Files.copy(Paths.get("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"), new File(fonts, "DejaVuSans.ttf").toPath());
		Files.write(new File(fonts, "notes.ttf").toPath(), "not a font".getBytes());

		AlertDialog dialog = dialogOf("PREF_FONT_PATH");
		pickFile(dialog, "/fonts");
		// Picking a file that is not a font shows err_font and stores nothing, and the picker
		// stays open in the same folder.
		pickFile(dialog, "notes.ttf");
		assertEquals(app.getString(R.string.err_font), shadowOf(Driver.dialog()).getMessage().toString());
		assertFalse(prefs.contains("PREF_FONT_PATH"));

		pickFile(dialog, "DejaVuSans.ttf");
		String path = fonts.getPath() + "/DejaVuSans.ttf";
		// The font's full path goes to the stored value, to S.gUserFont and to the summary.
		assertEquals(path, prefs.getString("PREF_FONT_PATH", null));
		assertEquals(path, S.gUserFont);
		assertEquals(path, activity.findPreference("PREF_FONT_PATH").getSummary().toString());
	}

	@Test
	public void settingsChangeWhatTheAppReads() throws Exception {
		AlertDialog border = dialogOf("PREF_SHAPE_BORDER");
		// The bar is the second child of the first group inside the dialog's custom area.
		ViewGroup bar = (ViewGroup) ((ViewGroup) border.findViewById(android.R.id.custom)).getChildAt(0);
		((SeekBar) bar.getChildAt(1)).setProgress(20);
		Driver.click(border, DialogInterface.BUTTON_POSITIVE);
		// GetIntPreference reads the value with default 5 and range 0 to 50, and 20 lies inside
		// that range.
		assertEquals(20, S.GetIntPreference(prefs, "PREF_SHAPE_BORDER", 5, 0, 50));
		assertEquals("Border: 20%", activity.findPreference("PREF_SHAPE_BORDER").getSummary().toString());
		// The neutral button puts the default of 5 back.
		Driver.click(dialogOf("PREF_SHAPE_BORDER"), DialogInterface.BUTTON_NEUTRAL);
		assertEquals(5, prefs.getInt("PREF_SHAPE_BORDER", -1));

		// Cleared so that each later intent is read in the order it was sent.
		shadowOf(app).clearStartedServices();
		open("PREF_NOTI_USING");
		// Each tap on PREF_NOTI_USING flips the setting and sends the service id 1, then id 0.
		assertEquals(1, shadowOf(app).getNextStartedService().getIntExtra("id", -1));
		open("PREF_NOTI_USING");
		assertEquals(0, shadowOf(app).getNextStartedService().getIntExtra("id", -1));
		open("PREF_SMALL_NOTI");
		// The small-notification intent is read only after 300 ms of looper time.
		Driver.idle(300);
		assertEquals(0, shadowOf(app).getNextStartedService().getIntExtra("smallnoti", -1));

		// Item 1 of the lunar list turns the setting on, and the service is sent lunarType 1.
		Driver.item(dialogOf("CALENDAR_LUNAR"), 1);
		Driver.idle(300);
		assertEquals("Current : On", activity.findPreference("CALENDAR_LUNAR").getSummary().toString());
		Intent icon = shadowOf(app).getNextStartedService();
		assertEquals(1, icon.getIntExtra("lunarType", -1));

		AlertDialog place = dialogOf("PREF_WIDGET_LOC");
		((SeekBar) place.findViewById(R.id.wloc_seekbar0)).setProgress(4);
		((SeekBar) place.findViewById(R.id.wloc_seekbar2)).setProgress(20);
		Driver.click(place, DialogInterface.BUTTON_POSITIVE);
		// Progress 4 on bar 0 and 20 on bar 2 come out as 50 and 100 in the stored values and in
		// the summary.
		assertEquals(50, prefs.getInt("PREF_SHAPE_SIZE", 0));
		assertEquals(100, prefs.getInt("PREF_SHAPE_VERTICAL", 0));
		assertEquals("50%, 50% - 100%", activity.findPreference("PREF_WIDGET_LOC").getSummary().toString());
		place = dialogOf("PREF_WIDGET_LOC");
		((SeekBar) place.findViewById(R.id.wloc_seekbar0)).setProgress(0);
		Driver.click(place, DialogInterface.BUTTON_NEGATIVE);
		// Cancel drops the change to 0, so the reopened dialog shows 4 again.
		assertEquals(4, ((SeekBar) dialogOf("PREF_WIDGET_LOC").findViewById(R.id.wloc_seekbar0)).getProgress());

		AlertDialog size = dialogOf("PREF_WIDGET_RES");
		((CheckBox) size.findViewById(R.id.widget_auto_res)).setChecked(false);
		((EditText) size.findViewById(R.id.widget_vertical_width)).setText("120");
		((EditText) size.findViewById(R.id.widget_vertical_height)).setText("x");
		((CheckBox) size.findViewById(R.id.widget_show_grid)).setChecked(true);
		Driver.click(size, DialogInterface.BUTTON_POSITIVE);
		assertEquals(120, prefs.getInt("WIDGET_VW", 0));
		// The height "x" is not a number and is not stored, while the width 120 is. The summary
		// still shows a height of 200.
		assertFalse(prefs.contains("WIDGET_VH"));
		assertEquals("120x200, Show grid", activity.findPreference("PREF_WIDGET_RES").getSummary().toString());

		// PREF_ABOUT opens the about dialog, titled with the app name.
		open("PREF_ABOUT");
		assertEquals(app.getString(R.string.app_name), shadowOf(Driver.dialog()).getTitle().toString());
	}
}
