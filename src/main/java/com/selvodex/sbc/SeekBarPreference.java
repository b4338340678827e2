/*
 * Shows one integer setting as a dialog with a seek bar and an optional caption, taking its limits
 * and texts from the XML attributes it is declared with. The bar works in step units: a value
 * becomes progress (value - min) / step, and progress becomes step * progress + min again. The
 * caption follows each drag. Only OK or the neutral default button persist a value and notify the
 * change listener.
 */
package com.selvodex.sbc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener
{	
	private static final String androidns="http://schemas.android.com/apk/res/android";
	private static final String pjw="http://schemas.android.com/apk/com.selvodex.sbc";

	private Context mContext;

	private SeekBar mSeekBar;
	private TextView mSplashText;
	private String mDialogMessage, mSuffix;
	/**
	 * mValue is the last loaded value, not the live bar position; the bar's progress is read back
	 * only when the dialog closes.
	 */
	private int mDefault, mMax, mMin, mValue = 0, mStep;
	
	public SeekBarPreference(Context context, AttributeSet attrs) 
	{
		super(context,attrs);
		mContext = context;

		mDialogMessage = attrs.getAttributeValue(androidns,"dialogMessage");
		// A resource reference comes back as '@' followed by the numeric id, which is resolved to
		// its string here; literal text is kept as given.
		if (mDialogMessage != null && mDialogMessage.charAt(0) == '@')
		{
			int textId = Integer.parseInt(mDialogMessage.substring(1));
			mDialogMessage = context.getResources().getString(textId);
		}

		mSuffix = attrs.getAttributeValue(androidns,"text");
		if (mSuffix == null)
			mSuffix = "";

		mDefault = attrs.getAttributeIntValue(androidns, "defaultValue", 0);
		mMax = attrs.getAttributeIntValue(androidns, "max", 100);
		mMin = attrs.getAttributeIntValue(pjw, "min", 0);
		// min and step come from the app's own namespace; step divides every value-to-progress
		// conversion, so it must not be zero.
		mStep = attrs.getAttributeIntValue(pjw, "step", 1);
	}
 
	@Override 
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		super.onPrepareDialogBuilder(builder);

		// Persists the default and notifies listeners directly; the dialog then closes without a
		// positive result, so onDialogClosed does not overwrite the default with the bar position.
		builder.setNeutralButton(R.string.msg_default, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				if (shouldPersist())
					persistInt(mDefault);

				callChangeListener(new Integer(mDefault));
			}
		});
	}

	@Override 
	protected View onCreateDialogView()
	{
		LinearLayout.LayoutParams params;
		LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(16,10,16,16);
		
		// The view is rebuilt from the persisted value each time it is created, so an earlier
		// cancelled drag leaves no trace.
		if (shouldPersist())
			mValue = getPersistedInt(mDefault);

		if (mDialogMessage != null)
		{
			mSplashText = new TextView(mContext);
			mSplashText.setTextSize(20.0f);
			mSplashText.setText(mDialogMessage + mValue + mSuffix);
			
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0, 0, 10);  
			layout.addView(mSplashText, params);
		}

		mSeekBar = new SeekBar(mContext);
		mSeekBar.setOnSeekBarChangeListener(this);
		// Example: min 10, max 100, step 5 gives 18 steps; a stored 37 becomes progress 5 by
		// integer division, shown as 35 once the bar is dragged.
		mSeekBar.setMax((mMax - mMin) / mStep);
		mSeekBar.setProgress((mValue - mMin) / mStep);
		layout.addView(mSeekBar,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		
		return layout;
	}

	@Override
	protected void onBindDialogView(View v)
	{
		super.onBindDialogView(v);
		
		// Reapplies range and position when the dialog is shown, using mValue as it was read while
		// the view was created.
		mSeekBar.setMax((mMax - mMin) / mStep);
		mSeekBar.setProgress((mValue - mMin) / mStep);
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) 	 
	{
		super.onSetInitialValue(restore, defaultValue);
		
		if (restore) 	 
			mValue = shouldPersist() ? getPersistedInt(mDefault) : 0; 	 
		else
			mValue = (Integer)defaultValue; 
	}
		
	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch)
	{
		if (mDialogMessage != null)
			mSplashText.setText(mDialogMessage + (mStep * value + mMin) + mSuffix);
	}
	
	public void onStartTrackingTouch(SeekBar seek) {}
	public void onStopTrackingTouch(SeekBar seek) {}
	
	@Override 
	protected void onDialogClosed(boolean positiveResult)
	{
		if (positiveResult)
		{
			// Turns progress back into a value: step 5, min 10 and progress 4 give 30.
			int value = mStep * mSeekBar.getProgress() + mMin;
			if (shouldPersist())
				persistInt(value);

			callChangeListener(new Integer(value));
		}
	}
	
	public String toString(int v) 
	{
		// -1 asks for the stored value, or for the default when nothing is persisted; any other v
		// is formatted as given.
		if (v == -1)
			v = shouldPersist() ? getPersistedInt(mDefault) : mDefault;
		
		if (mDialogMessage != null)
			return mDialogMessage + v + mSuffix;
		else
			return v + mSuffix;
	}
}
