package com.selvodex.sbc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

/**
 * Colour picker: a hue bar, saturation and value picked on ColorSatVal (saturation across, value
 * down) and an alpha bar, with the result shown below them. OK hands the colour to onOk, All to
 * onAll (offered only when all is true), Cancel and back call onCancel.
 */
public class ColorDialog extends AlertDialog {

	public interface OnColorDialogListener {
		void onOk(ColorDialog dialog, int color);
		void onAll(ColorDialog dialog, int color);
		void onCancel(ColorDialog dialog);
	}

	final float[] mHsv = new float[3];
	int mAlpha;
	int mColor;
	ColorSatVal mSatVal;
	View mResult;

	public ColorDialog(Context context, int color, final OnColorDialogListener listener, boolean all) {
		super(context);
		View v = LayoutInflater.from(context).inflate(R.layout.dialog_color, null);
		mSatVal = (ColorSatVal) v.findViewById(R.id.color_satval);
		mResult = v.findViewById(R.id.color_result);
		final SeekBar hue = (SeekBar) v.findViewById(R.id.color_hue);
		SeekBar alpha = (SeekBar) v.findViewById(R.id.color_alpha);

		// The bars are set before their listener, so the given colour stays exact until changed.
		mColor = color;
		mAlpha = Color.alpha(color);
		Color.colorToHSV(color, mHsv);
		hue.setProgress((int) mHsv[0]);
		alpha.setProgress(mAlpha);
		Show();

		SeekBar.OnSeekBarChangeListener bars = new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
				if (seek == hue) mHsv[0] = progress;
				else mAlpha = progress;
				Update();
			}
			public void onStartTrackingTouch(SeekBar seek) {}
			public void onStopTrackingTouch(SeekBar seek) {}
		};
		hue.setOnSeekBarChangeListener(bars);
		alpha.setOnSeekBarChangeListener(bars);

		mSatVal.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				mHsv[1] = Math.max(0, Math.min(1, event.getX() / view.getWidth()));
				mHsv[2] = 1 - Math.max(0, Math.min(1, event.getY() / view.getHeight()));
				Update();
				return true;
			}
		});

		DialogInterface.OnClickListener buttons = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == BUTTON_POSITIVE) listener.onOk(ColorDialog.this, mColor);
				else if (which == BUTTON_NEUTRAL) listener.onAll(ColorDialog.this, mColor);
				else listener.onCancel(ColorDialog.this);
			}
		};
		setView(v);
		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), buttons);
		if (all) setButton(BUTTON_NEUTRAL, context.getString(R.string.dialog_all), buttons);
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), buttons);
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				listener.onCancel(ColorDialog.this);
			}
		});
	}

	private void Update() {
		mColor = Color.HSVToColor(mAlpha, mHsv);
		Show();
	}

	private void Show() {
		mSatVal.setHue(mHsv[0]);
		mSatVal.setAlpha(mAlpha);
		mSatVal.invalidate();
		mResult.setBackgroundColor(mColor);
	}
}
