/*
 * Edits a widget width and height in pixels, a grid flag and an automatic-size flag in one dialog,
 * all kept in the default preferences. The fields are filled from preferences each time the view
 * is built and are written back only on OK. While automatic size is checked, the two number fields
 * are locked. Default width and height are 80 and 100 scaled by screen density.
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
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

public class WidgetResPreference extends DialogPreference
{	
	private Context mContext;

	private SharedPreferences mPrefs;

	private EditText mEtVw, mEtVh;
	private CheckBox mShowGrid, mAutoRes;
	/**
	 * Pixels per density-independent unit, used only to derive the default width and height.
	 */
	private float mDensity;

	public WidgetResPreference(Context context, AttributeSet attrs) 
	{
		super(context,attrs);

		mContext = context;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

		wm.getDefaultDisplay().getMetrics(metrics);

		mDensity = metrics.density;
		// A near-zero density is replaced by 1, so the defaults fall back to 80 and 100 pixels.
		if (mDensity < 0.1f)
			mDensity = 1.0f;
	}

	@Override 
	protected View onCreateDialogView()
	{
		View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_widgetres, null);

		mEtVw = (EditText)view.findViewById(R.id.widget_vertical_width);
		// The default is rounded half up before truncation: density 1.33 gives 106.4 + 0.5, stored
		// as 106; 20 and 1000 are passed along with it.
		mEtVw.setText(String.valueOf(S.GetIntPreference(mPrefs,"WIDGET_VW",(int)(80*mDensity+0.5f),20,1000)));

		mEtVh = (EditText)view.findViewById(R.id.widget_vertical_height);
		mEtVh.setText(String.valueOf(S.GetIntPreference(mPrefs,"WIDGET_VH",(int)(100*mDensity+0.5f),20,1000)));

		mShowGrid = (CheckBox)view.findViewById(R.id.widget_show_grid);
		mShowGrid.setChecked(S.GetBooleanPreference(mPrefs, "WIDGET_SHOW_GRID", false));

		mAutoRes = (CheckBox)view.findViewById(R.id.widget_auto_res);
		mAutoRes.setChecked(S.GetBooleanPreference(mPrefs, "WIDGET_AUTO_RES", true));
		mAutoRes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				SetEditable(!isChecked);
			}
		});

		// Applies the lock for the initial check state, since the listener fires only on later
		// changes.
		SetEditable(!mAutoRes.isChecked());

		return view;
	}

	private void SetEditable(boolean bEditable)
	{
		mEtVw.setEnabled(bEditable);
		// Enabled and both focus flags change together, so a locked field can neither be typed in
		// nor gain focus by touch.
		mEtVw.setFocusable(bEditable);
		mEtVw.setFocusableInTouchMode(bEditable);

		mEtVh.setEnabled(bEditable);
		mEtVh.setFocusable(bEditable);
		mEtVh.setFocusableInTouchMode(bEditable);
	}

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
				// Only width and height are reset; the grid and auto flags keep their stored
				// state, and because this button is not a positive result, onDialogClosed writes
				// nothing over them.
				S.SetIntPreference(mPrefs, "WIDGET_VW", (int)(80 * mDensity+0.5f));
				S.SetIntPreference(mPrefs, "WIDGET_VH", (int)(100 * mDensity+0.5f));

				callChangeListener(new Integer(0));

				return;
			}
		});
	}

	@Override 
	protected void onDialogClosed(boolean positiveResult)
	{
		if (positiveResult)
		{
			try 
			{
				// Each field is parsed on its own: empty or non-numeric text leaves that stored
				// size unchanged, while the other field and both flags are still saved.
				S.SetIntPreference(mPrefs, "WIDGET_VW", Integer.parseInt(mEtVw.getText().toString())); 
			}
			catch(Exception e) 
			{
			}
			
			try 
			{
				S.SetIntPreference(mPrefs, "WIDGET_VH", Integer.parseInt(mEtVh.getText().toString())); 
			}
			catch(Exception e) 
			{
			}

			S.SetBooleanPreference(mPrefs, "WIDGET_SHOW_GRID", mShowGrid.isChecked());
			S.SetBooleanPreference(mPrefs, "WIDGET_AUTO_RES", mAutoRes.isChecked());

			callChangeListener(new Integer(0));
		}
	}
	
	@Override 
	public String toString() 
	{
		String str;

		Resources res = mContext.getResources();

		// The summary is built from stored preferences, not from the dialog widgets, so it shows
		// only saved values.
		if (S.GetBooleanPreference(mPrefs, "WIDGET_AUTO_RES", true))
			str = res.getString(R.string.dialog_auto);
		else
			str = String.format("%dx%d",S.GetIntPreference(mPrefs,"WIDGET_VW",(int)(80*mDensity+0.5f),20,1000),S.GetIntPreference(mPrefs,"WIDGET_VH",(int)(100*mDensity+0.5f),20,1000));

		if (S.GetBooleanPreference(mPrefs, "WIDGET_SHOW_GRID",false))
			str += ", " + res.getString(R.string.dialog_showgrid);

		return str;
	}
}
