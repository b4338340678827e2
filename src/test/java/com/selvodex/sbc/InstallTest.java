/*
 * Checks the icon package the app builds, in two ways. The first test follows a tap on spot 26
 * through the install dialog until an ACTION_VIEW intent appears, then opens the archive that
 * intent points to and checks signatures, sizes and one pixel. The second builds the package with
 * MakeApk, draws each day's expected icon with S.DrawIcon and compares the PNG bytes. It does this
 * under a time zone whose summer time ends within the days the icons cover.
 */
package com.selvodex.sbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.SeekBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {
	@Test
	public void installSignsTheRedrawnTemplateAndHandsItToTheInstaller() throws Exception {
		StatusBarCalendarActivity activity = Driver.launch().get();
		StatusBarCalendarView view = activity.gView;
		// Lets the shadow package manager accept install requests, so the flow goes on to the
		// installer.
		shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
		Driver.tap(view, 26);
		AlertDialog dialog = Driver.dialog();
		((SeekBar) dialog.findViewById(R.id.install_gap_sb)).setProgress(2);
		((SeekBar) dialog.findViewById(R.id.install_alpha_sb)).setProgress(3);
		Driver.click(dialog, DialogInterface.BUTTON_POSITIVE);

		Intent install = null;
		// Waits up to 1200 rounds, each a 50 ms real sleep plus 200 ms of looper time, for the
		// build to finish and the install intent to start.
		for (int i = 0; i < 1200 && install == null; i++) {
			Thread.sleep(50);
			Driver.idle(200);
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) install = next;
		}
		assertNotNull(install);
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("com.selvodex.sbc.provider", install.getData().getAuthority());

		File apk = File.createTempFile("installed", ".apk");
		// Copies the archive out through the content resolver so that JarFile can open it as a
		// file.
		try (InputStream in = activity.getContentResolver().openInputStream(install.getData())) {
			Files.copy(in, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		GregorianCalendar midnight = new GregorianCalendar();
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		// Today's local midnight in whole minutes since the epoch. calendartype.bin holds this
		// value in bytes 1 to 4, lowest byte first.
		int minutes = (int) (midnight.getTimeInMillis() / 60000L);

		int icons = 0;
		// Opening with verify set to true makes JarFile check each entry against the signature
		// files.
		try (JarFile jar = new JarFile(apk, true)) {
			assertNotNull(jar.getEntry("META-INF/MANIFEST.MF"));
			assertNotNull(jar.getEntry("META-INF/CERT.SF"));
			assertNotNull(jar.getEntry("META-INF/CERT.RSA"));
			for (JarEntry entry : Collections.list(jar.entries())) {
				String name = entry.getName();
				if (name.startsWith("META-INF/")) continue;
				byte[] data;
				// Each entry is read to its end first, because JarEntry.getCodeSigners returns the
				// signers only after the whole entry has been read.
				try (InputStream in = jar.getInputStream(entry)) {
					data = in.readAllBytes();
				}
				assertNotNull(name + " is signed", entry.getCodeSigners());
				if (name.equals("assets/calendartype.bin")) {
					assertEquals(7, data.length);
					assertEquals(0, data[0]);
					assertEquals(minutes, (data[1] & 0xff) | (data[2] & 0xff) << 8 | (data[3] & 0xff) << 16 | data[4] << 24);
					assertEquals(0, data[5]);
					assertEquals(3, data[6]);
					continue;
				}
				Bitmap icon = BitmapFactory.decodeByteArray(data, 0, data.length);
				// The icon size follows the density in the entry's name: 96 for xhdpi, 72 for
				// hdpi, 48 for mdpi and 36 for any other.
				int size = name.contains("-xhdpi-") ? 96 : name.contains("-hdpi-") ? 72 : name.contains("-mdpi-") ? 48 : 36;
				assertEquals(name, size, icon.getWidth());
				assertEquals(name, size, icon.getHeight());
				// The corner pixel is transparent in every icon.
				assertEquals(name, 0, Color.alpha(icon.getPixel(0, 0)));
				if (name.equals("res/drawable-xhdpi-v4/n065.png")) {
					// index 65 is slot 2 (Tue): its top background, at the alpha that setting 3 gives
					int pixel = icon.getPixel(5, 40);
					int expected = view.mIconType[2].colorbg1;
					// Setting 3 gives alpha (11 - 3) * 25 + 5 = 205. Each colour channel may be
					// off by up to 2 through rounding.
					assertEquals((11 - 3) * 25 + 5, Color.alpha(pixel));
					assertEquals(Color.red(expected), Color.red(pixel), 2);
					assertEquals(Color.green(expected), Color.green(pixel), 2);
					assertEquals(Color.blue(expected), Color.blue(pixel), 2);
				}
				icons++;
			}
		}
		// Four densities of 372 icons each, 1488 in all.
		assertEquals(4 * 372, icons);
		// getBoolean with a default of true passes whether the flag is stored as true or not
		// stored at all.
		assertTrue(activity.mPrefs.getBoolean("PREF_NOTI_USING", true));
		apk.delete();
	}

	@Test
	public void dayCountingIconsKeepTheirDatesAcrossAClockChange() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// Summer time today, which ends within the 372 days that the icons cover: London's from
		// March to October, else Sydney's from October to April
		TimeZone london = TimeZone.getTimeZone("Europe/London");
		TimeZone.setDefault(london.inDaylightTime(new Date()) ? london : TimeZone.getTimeZone("Australia/Sydney"));
		File apk = File.createTempFile("icons", ".apk");
		try {
			StatusBarCalendarActivity activity = Driver.launch().get();
			StatusBarCalendarView view = activity.gView;
			view.LoadPreset(2);
			// Builds the archive straight into the temp file, without the install dialog.
			assertTrue(activity.MakeApk("StatusbarCalendarIcon.apk", apk));
			ZipFile zip = new ZipFile(apk);
			GregorianCalendar day = new GregorianCalendar();
			day.set(Calendar.HOUR_OF_DAY, 0);
			Bitmap expected = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
			// Starts at hour 0 today, and each step adds one calendar day, which keeps the hour at
			// 0 across the clock change. Entry i is therefore compared with the icon for today
			// plus i days.
			for (int i = 0; i < 372; i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
				expected.eraseColor(0);
				// the gap is 0 until the install dialog sets it
				S.DrawIcon(new Canvas(expected), 0, 0, 48, 48, 0, view.mIconType[day.get(Calendar.DAY_OF_WEEK) - 1],
						day.get(Calendar.DAY_OF_MONTH), day.get(Calendar.MONTH) + 1);
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				expected.compress(Bitmap.CompressFormat.PNG, 0, png);
				// For example, i = 0 gives res/drawable-mdpi-v4/n000.png.
				String name = String.format("res/drawable-mdpi-v4/n%03d.png", i);
				assertArrayEquals(name, png.toByteArray(), zip.getInputStream(zip.getEntry(name)).readAllBytes());
			}
			zip.close();
		} finally {
			// Restores the previous zone even when the test fails, so later tests do not run under
			// it.
			TimeZone.setDefault(zone);
			apk.delete();
		}
	}
}
