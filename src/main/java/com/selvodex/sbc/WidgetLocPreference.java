/*
 * Edits the three percentages named in mName in one dialog with a seek bar for each, keeping every
 * per-value setting in parallel arrays indexed 0 to 2. Values move live into mValue while a bar is
 * dragged and are written to the default preferences only by OK or the neutral default button. The
 * summary from toString reads mValue, so it shows a drag in progress while the dialog is open.
 */
package com.selvodex.sbc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class WidgetLocPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener
{	
	private Context mContext;
	private SharedPreferences mPrefs;

	/**
	 * Sets the length of every array below; the initialised arrays hold three entries each, so it
	 * must stay 3 unless they grow too.
	 */
	private int MAXNUM = 3;
	private TextView mText[] = new TextView[MAXNUM];
	private SeekBar mSeek[] = new SeekBar[MAXNUM];

	private int mValue[] = new int [MAXNUM];
	private String mMessage[] = new String [MAXNUM];
	/**
	 * For each index the bar covers mMin to mMax in mStep units with default mDef; for index 0, 30
	 * to 100 by 5 gives 14 steps, and 80 sits at progress 10.
	 */
	private int mMin[] = {30, 0, 0};
	private int mMax[] = {100,100,100};
	private int mStep[] = {5,5,5};
	private int mDef[] = {80,50,50};
	private String mName[] = {"PREF_SHAPE_SIZE", "PREF_SHAPE_HORIZONTAL", "PREF_SHAPE_VERTICAL"};
	private int mMsgId[] = {R.string.pref_shape_size_msg, R.string.pref_shape_horizontal_msg, R.string.pref_shape_vertical_msg};

	public WidgetLocPreference(Context context, AttributeSet attrs) 
	{
		super(context,attrs);
		int i;

		mContext = context;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);

		Resources res = context.getResources();

		for (i = 0; i < MAXNUM; i++)
		{
			mMessage[i] = res.getString(mMsgId[i]);

			// Values are loaded here and again when a dialog closes without OK; later dialogs
			// start from mValue, not from preferences.
			mValue[i] = S.GetIntPreference(mPrefs, mName[i], mDef[i], mMin[i], mMax[i]);
		}
	}
	
	@Override 
	protected View onCreateDialogView()
	{
		int i;
		View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_widgetloc, null);

		// The dialog layout must provide all six of these ids.
		mText[0] = (TextView)view.findViewById(R.id.wloc_text0);
		mSeek[0] = (SeekBar)view.findViewById(R.id.wloc_seekbar0);
		
		mText[1] = (TextView)view.findViewById(R.id.wloc_text1);
		mSeek[1] = (SeekBar)view.findViewById(R.id.wloc_seekbar1);
		
		mText[2] = (TextView)view.findViewById(R.id.wloc_text2);
		mSeek[2] = (SeekBar)view.findViewById(R.id.wloc_seekbar2);
		
		for (i = 0; i < MAXNUM; i++)
		{
			mText[i].setText(mMessage[i] + mValue[i] + "%");
			mSeek[i].setMax((mMax[i] - mMin[i]) / mStep[i]);
			// Integer division snaps a stored value that is off the step grid down to the step
			// below it.
			mSeek[i].setProgress((mValue[i] - mMin[i]) / mStep[i]);
			mSeek[i].setOnSeekBarChangeListener(this);
		}

		return view;
	}

	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch)
	{
		int i;

		for (i = 0; i < MAXNUM; i++)
		{
			// Bars are matched by identity to find which of the three values they drive.
			if (seek == mSeek[i])
			{
				// Example: progress 3 on index 1 gives 5 * 3 + 0 = 15%.
				mValue[i] = mStep[i] * value + mMin[i];
				mText[i].setText(mMessage[i] + mValue[i] + "%");
			}
		}
	}
	
	public void onStartTrackingTouch(SeekBar seek) {}
	public void onStopTrackingTouch(SeekBar seek) {}
	
	@Override
	protected void onBindDialogView(View v)
	{
		super.onBindDialogView(v);
	}
 
	@Override 
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		super.onPrepareDialogBuilder(builder);

		builder.setNeutralButton(R.string.msg_default, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				int i;
				for (i = 0; i < MAXNUM; i++)
				{
					// Defaults go straight to preferences; the dialog then closes without a
					// positive result, and the reload in onDialogClosed reads back these same
					// defaults.
					mValue[i] = mDef[i];
					S.SetIntPreference(mPrefs, mName[i], mValue[i]);
				}

				// The listener always gets 0, which carries none of the three values.
				callChangeListener(new Integer(0));
			}
		});
	}

	@Override 
	protected void onDialogClosed(boolean positiveResult)
	{
		if (positiveResult)
		{
			int i;
			
			for (i = 0; i < MAXNUM; i++)
				S.SetIntPreference(mPrefs, mName[i], mValue[i]);

			callChangeListener(new Integer(0));
		}
		else
		{
			// Cancel, dismiss and the neutral button drop an unsaved drag: the stored values
			// come back.
			for (int i = 0; i < MAXNUM; i++)
				mValue[i] = S.GetIntPreference(mPrefs, mName[i], mDef[i], mMin[i], mMax[i]);
		}
	}
	
	@Override 
	public String toString() 
	{
		// Example output: "80%, 50% - 50%".
		return String.format("%d%%, %d%% - %d%%", mValue[0], mValue[1], mValue[2]);
	}
}
