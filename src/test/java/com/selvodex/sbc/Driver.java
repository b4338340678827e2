package com.selvodex.sbc;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** Drives the app as a user would: launches it, draws its window and touches its spots. */
class Driver {
	static ActivityController<StatusBarCalendarActivity> launch() {
		return Robolectric.buildActivity(StatusBarCalendarActivity.class).setup();
	}

	/** Draws the window as the screen would, which lays out the editor's spots, and gives its picture. */
	static Bitmap draw(View view) {
		View root = view.getRootView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		return shot;
	}

	/** Where spot id lies on the editor: a circle's centre or a rectangle's. */
	static float[] spot(StatusBarCalendarView view, int id) throws Exception {
		draw(view);
		Field field = StatusBarCalendarView.class.getDeclaredField("mSpot");
		field.setAccessible(true);
		SpotClass spots = (SpotClass) field.get(view);
		for (int i = 0; i < spots.num; i++) {
			if (spots.id[i] != id) continue;
			if (spots.rect[i].bottom == 0) return new float[] { spots.rect[i].left, spots.rect[i].top };
			return new float[] { spots.rect[i].centerX(), spots.rect[i].centerY() };
		}
		throw new AssertionError("no spot " + id);
	}

	static void event(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** A tap on spot id, then the main looper runs what it posted. */
	static void tap(StatusBarCalendarView view, int id) throws Exception {
		float[] p = spot(view, id);
		event(view, MotionEvent.ACTION_DOWN, p[0], p[1]);
		event(view, MotionEvent.ACTION_UP, p[0], p[1]);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Selects entry no of the strip: the tap starts a flash, and drawing it through swaps the entry in. */
	static void select(StatusBarCalendarView view, int no) throws Exception {
		tap(view, no);
		for (int i = 0; i < 6; i++) draw(view);
	}

	/** Drags spot id by dx, dy pixels. */
	static void drag(StatusBarCalendarView view, int id, float dx, float dy) throws Exception {
		float[] p = spot(view, id);
		event(view, MotionEvent.ACTION_DOWN, p[0], p[1]);
		event(view, MotionEvent.ACTION_MOVE, p[0] + dx / 2, p[1] + dy / 2);
		event(view, MotionEvent.ACTION_MOVE, p[0] + dx, p[1] + dy);
		event(view, MotionEvent.ACTION_UP, p[0] + dx, p[1] + dy);
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The text field of a dialog that the app builds around one EditText. */
	static EditText field(AlertDialog dialog) {
		return (EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
	}

	static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void item(AlertDialog dialog, int position) {
		shadowOf(dialog).clickOnItem(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
	}

	/** Installs another launcher app, as the device would have it. */
	static void installApp(String packageName, String label) throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		ActivityInfo activity = new ActivityInfo();
		activity.packageName = packageName;
		activity.name = packageName + ".Main";
		activity.nonLocalizedLabel = label;
		activity.applicationInfo = info.applicationInfo;
		ShadowPackageManager manager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		manager.installPackage(info);
		manager.addOrUpdateActivity(activity);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		manager.addIntentFilterForActivity(new ComponentName(packageName, activity.name), filter);
	}
}
