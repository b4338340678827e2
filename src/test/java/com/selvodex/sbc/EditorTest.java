/*
 * Drives the icon editor by tapping and dragging its spots, then checks icon values, undo, the
 * colour dialog and the font dialogs. The controller is kept so that a test can pause the activity
 * and read what it stores. A drag moves an icon value by half the pixel distance divided by
 * mIconSize, and a tap on spot 20 undoes the last change.
 */
package com.selvodex.sbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
	ActivityController<StatusBarCalendarActivity> controller = Driver.launch();
	StatusBarCalendarView view = controller.get().gView;

	@Test
	public void touchDragsOnEveryIconThenOnTheSelectedOneAndUndoes() throws Exception {
		float g1 = view.mIconType[0].mIconG1;
		// Dragging spot 100 up by 100 pixels lowers every icon's mIconG1 by 0.5 * 100 / mIconSize,
		// which is 0.5 when mIconSize is 100.
		Driver.drag(view, 100, 0, -100);
		for (IconType it : view.mIconType) assertEquals(g1 - 0.5f * 100 / view.mIconSize, it.mIconG1, 1e-4);
		Driver.tap(view, 20);
		// One tap on spot 20 restores every icon exactly, and UndoCan is then false, so the whole
		// drag was a single undo step.
		for (IconType it : view.mIconType) assertEquals(g1, it.mIconG1, 0);
		assertFalse(view.UndoCan());

		// Spot 21 turns applying to all icons off, so the next drag reaches only the selected
		// icon.
		Driver.tap(view, 21);
		assertEquals(controller.get().getString(R.string.apply_all_off), ShadowToast.getTextOfLatestToast());

		Driver.select(view, 3);
		float y1 = view.mIconType[3].mIconY1;
		Driver.drag(view, 104, 0, 60);
		// Moving down by 60 pixels raises icon 3's mIconY1 by 30 / mIconSize, while icon 2 keeps
		// its value.
		assertEquals(y1 + 0.5f * 60 / view.mIconSize, view.mIconType[3].mIconY1, 1e-4);
		assertEquals(y1, view.mIconType[2].mIconY1, 0);
		Driver.tap(view, 20);
		assertEquals(y1, view.mIconType[3].mIconY1, 0);

		// Pausing stores the index of the selected icon under ICON_NO.
		controller.pause();
		assertEquals(3, controller.get().mPrefs.getInt("ICON_NO", -1));

		// undo back from the 12 months to the 7 weekdays while a month past the 7th is selected
		view.LoadPreset(1);
		Driver.select(view, 10);
		Driver.tap(view, 20);
		assertEquals(7, view.TOPNUM);
		Driver.draw(view);
	}

	@Test
	public void aDragThatChangesNothingLeavesNoUndo() throws Exception {
		// Tap presses and releases spot 106 in place, a drag of zero length.
		Driver.tap(view, 106);
		assertFalse(view.UndoCan());
	}

	private ColorDialog colorDialog(int spot) throws Exception {
		Driver.tap(view, spot);
		return (ColorDialog) Driver.dialog();
	}

	@Test
	public void colourDialogSetsOneIconAllIconsOrNone() throws Exception {
		int bg1 = view.mIconType[0].colorbg1;
		float[] hsv = new float[3];
		Color.colorToHSV(bg1, hsv);

		// Spot 111 edits icon 0's colorbg1. OK with alpha 128 changes only icon 0 and keeps the
		// hue, saturation and value of the old colour.
		ColorDialog dialog = colorDialog(111);
		((SeekBar) dialog.findViewById(R.id.color_alpha)).setProgress(128);
		Driver.click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Color.HSVToColor(128, hsv), view.mIconType[0].colorbg1);
		assertEquals(IconType.mIconColor[1], view.mIconType[1].colorbg1);

		dialog = colorDialog(111);
		View satVal = dialog.findViewById(R.id.color_satval);
		// Touching the bottom-left corner sets saturation 0 and value 0, which is black. The alpha
		// stays at 128, taken from the colour the dialog opened with, so All puts 0x80000000 on
		// every icon.
		Driver.event(satVal, MotionEvent.ACTION_DOWN, 0, satVal.getHeight());
		Driver.click(dialog, DialogInterface.BUTTON_NEUTRAL);
		for (IconType it : view.mIconType) assertEquals(0x80000000, it.colorbg1);

		dialog = colorDialog(112);
		((SeekBar) dialog.findViewById(R.id.color_hue)).setProgress(120);
		// The hue bar moved, but Cancel leaves colorbg2 unchanged.
		Driver.click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Color.WHITE, view.mIconType[0].colorbg2);

		dialog = colorDialog(113);
		// Spot 113 opens the dialog without All, so its neutral button is hidden.
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
	}

	@Test
	public void fontDialogsSetTextStylesAndShiftTheShownDates() throws Exception {
		Driver.tap(view, 107);
		AlertDialog dialog = Driver.dialog();
		assertEquals("Week (Sun)", ((TextView) dialog.findViewById(R.id.font_name)).getText().toString());
		((EditText) dialog.findViewById(R.id.font_text)).setText("Xy");
		((Spinner) dialog.findViewById(R.id.font_typeface)).setSelection(2);
		((CheckBox) dialog.findViewById(R.id.font_bold)).setChecked(false);
		Driver.click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Xy", view.mIconType[0].name);
		assertFalse(view.mIconType[0].bold1);
		// The text and the bold setting change only icon 0, while the typeface reaches every icon.
		for (IconType it : view.mIconType) assertEquals(2, it.typeface1);
		assertEquals("Mon", view.mIconType[1].name);

		Driver.tap(view, 108);
		dialog = Driver.dialog();
		((SeekBar) dialog.findViewById(R.id.font_seek)).setProgress(9);
		// The size field shows the bar's progress plus one, so progress 9 gives 10.
		assertEquals("10", ((TextView) dialog.findViewById(R.id.font_text)).getText().toString());
		((Spinner) dialog.findViewById(R.id.font_style)).setSelection(3);
		Driver.click(dialog, DialogInterface.BUTTON_POSITIVE);
		for (IconType it : view.mIconType) assertEquals(3, it.style2);

		view.LoadPreset(2);
		Driver.tap(view, 117);
		dialog = Driver.dialog();
		((SeekBar) dialog.findViewById(R.id.font_seek)).setProgress(4);
		Driver.click(dialog, DialogInterface.BUTTON_POSITIVE);

		view.SaveDatas();
		// ICON_DAY keeps the 10 set through spot 108, and spot 117's progress 4 gives 5 for
		// ICON_MONTH.
		assertEquals(10, controller.get().mPrefs.getInt("ICON_DAY", 0));
		assertEquals(5, controller.get().mPrefs.getInt("ICON_MONTH", 0));
		assertTrue(view.UndoCan());
	}
}
