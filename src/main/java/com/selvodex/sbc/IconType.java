/*
 * Holds how one calendar icon looks: two background colors, up to three text slots (each with
 * color, typeface, style, alignment and bold flag), position, size and gap values kept as
 * fractions, and an order number. The fields travel as comma-separated text. datamakeCore writes
 * 22 values when S.gCalendarType is below 2 and 30 otherwise, with each fraction as an integer in
 * thousandths, and dataset reads either shape back. load first tries the strings that save stored
 * under the same type-and-id keys, and fills in hard-coded defaults when they do not parse.
 */
package com.selvodex.sbc;

import android.content.SharedPreferences;
import android.content.res.Resources;

class IconType {
	String name;
	
	/**
	 * Default first background color for each icon id. load and dataset use entry id, fall back to
	 * 0xFF00FFFF when id is 12 or more, and need id to be non-negative.
	 */
	static final int[] mIconColor = { -4177728, -13598592, -12545984, -8372032, -10461024, -9408464,
	                                  -4177856, -13598592, -12545984, -8372032, -10461024, -9408464 };

	/**
	 * Default second text color for each id. There are seven entries, so ids 7 and up get
	 * 0xFF000000 instead.
	 */
	static final int[] mIconDColor = { -8388480, -16752544, -16748544, -11534208, -13619072, -11513856, -8388608 };
	
	int colorbg1;	
	int colorbg2;
	int colortext1;
	int colortext2;
	int colortext3;
	boolean bold1;
	boolean bold2;
	boolean bold3;
	int typeface1;
	int typeface2;
	int typeface3;
	
	int style1;
	int style2;
	int style3;
	
	int align1;
	int align2;
	int align3;

	/**
	 * Fractions are stored in text as thousandths. dataset multiplies by 0.001, so a stored 100
	 * becomes 0.1. datamakeCore multiplies by 1000 and truncates to int on the way out.
	 */
	float mIconCn;
	float mIconG1;
	float mIconG2;
	
	/**
	 * The X values are limited by SetIconX according to the slot's align value, so they may go
	 * below 0 or above 1 when align is not 0.
	 */
	float mIconX1;
	float mIconY1;
	float mIconS1;
	
	float mIconX2;
	float mIconY2;
	float mIconS2;

	/**
	 * datamakeCore writes the slot 3 fields only when S.gCalendarType is 2 or more. The 21- and
	 * 22-value format resets them to fixed values in dataset.
	 */
	float mIconX3;
	float mIconY3;
	float mIconS3;	
	
	/**
	 * Set to 36 by load and by dataset when the data does not supply it.
	 */
	int mIconOrder;

	/**
	 * Copies every field from src into this object. Add any new field here as well.
	 */
	void clone(IconType src)
	{
		colorbg1  = src.colorbg1;
		colorbg2  = src.colorbg2;
		colortext1 = src.colortext1;
		typeface1 = src.typeface1;
		style1 = src.style1;
		align1 = src.align1;

		colortext2 = src.colortext2;
		typeface2 = src.typeface2;
		style2 = src.style2;
		align2 = src.align2;

		colortext3 = src.colortext3;
		typeface3 = src.typeface3;
		style3 = src.style3;
		align3 = src.align3;
				
		bold1 = src.bold1;
		bold2 = src.bold2;
		bold3 = src.bold3;
		
		name = src.name;

		mIconCn = src.mIconCn;
		mIconG1 = src.mIconG1;
		mIconG2 = src.mIconG2;
		
		mIconX1 = src.mIconX1;
		mIconY1 = src.mIconY1;
		mIconS1 = src.mIconS1;
		
		mIconX2 = src.mIconX2;
		mIconY2 = src.mIconY2;
		mIconS2 = src.mIconS2;

		mIconX3 = src.mIconX3;
		mIconY3 = src.mIconY3;
		mIconS3 = src.mIconS3;
		
		mIconOrder = src.mIconOrder;		
	}
	
	String datamakeCore()
	{
		String data;
		
		// The short form leaves out every slot 3 field and puts colorbg2 after the slot 1 values.
		// The long form lists both backgrounds first. dataset reads each field by exactly these
		// positions, so reordering here breaks loading.
		if (S.gCalendarType < 2)
		{
			data = String.format("%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d",
				colorbg1, colortext1, typeface1, style1, align1, bold1?1:0,
				colorbg2, colortext2, typeface2, style2, align2, bold2?1:0,
				(int)(mIconCn*1000), (int)(mIconG1*1000), (int)(mIconG2*1000),
				(int)(mIconX1*1000), (int)(mIconY1*1000),
				(int)(mIconX2*1000), (int)(mIconY2*1000),
				(int)(mIconS1*1000), (int)(mIconS2*1000),
				mIconOrder);
		}
		else
		{
			data = String.format("%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d",
					colorbg1, colorbg2, colortext1, typeface1, style1, align1, bold1?1:0,
					colortext2, typeface2, style2, align2, bold2?1:0,
					colortext3, typeface3, style3, align3, bold3?1:0,
					(int)(mIconCn*1000), (int)(mIconG1*1000), (int)(mIconG2*1000),
					(int)(mIconX1*1000), (int)(mIconY1*1000), (int)(mIconS1*1000),
					(int)(mIconX2*1000), (int)(mIconY2*1000), (int)(mIconS2*1000),
					(int)(mIconX3*1000), (int)(mIconY3*1000), (int)(mIconS3*1000),
					mIconOrder);
		}			
		return data;
	}
	
	String datamake()
	{
		String data = datamakeCore();

		// Semicolons in name become colons so the name adds no separator of its own: name "a;b"
		// yields ";<data>;a:b".
		return String.format(";%s;%s", data, name.replace(";", ":"));
	}
	
	boolean dataset(int id, String data, String iname)
	{
		boolean rv = true;
		
		// Only the number of comma-separated pieces chooses the format. data must not be null.
		String[] values = data.split(",");
		
		int cbg;

		// cbg and ctext are passed to S.ParseInt as the per-id alternatives for the first
		// background and, in the 30-value branch, the second text color.
		if (id < mIconColor.length) cbg = mIconColor[id];
		else cbg = 0xFF00FFFF;

		int ctext;
		if (id < mIconDColor.length) ctext = mIconDColor[id];
		else ctext = 0xFF000000;
		
		// 21 or 22 values is the short format written when S.gCalendarType is below 2. A 21-value
		// string has no mIconOrder, so it keeps 36.
		if ( (20 < values.length) && (values.length < 23))
		{
			colorbg1 = S.ParseInt(values[0], cbg );
			colortext1 = S.ParseInt(values[1], 0xFFFFFFFF );

			typeface1 = S.ParseInt(values[2], 0, 0, 6);
			style1 = S.ParseInt(values[3], 0, 0, 3);
			align1 = S.ParseInt(values[4], 0, 0, 2);

			bold1 = false;
			if ( S.ParseInt(values[5], 1) != 0) bold1 = true;

			colorbg2 = S.ParseInt(values[6], 0xFFFFFFFF );
			colortext2 = S.ParseInt(values[7], 0xFF000000 );

			typeface2 = S.ParseInt(values[8], 0, 0, 6);
			style2 = S.ParseInt(values[9], 0, 0, 3);
			align2 = S.ParseInt(values[10], 0, 0, 2); 

			bold2 = false;
			if ( S.ParseInt(values[11], 1) != 0) bold2 = true;

			mIconCn = S.ParseInt(values[12], 100, 0, 500) * 0.001f;
			mIconG1 = S.ParseInt(values[13], 500, 0, 1000) * 0.001f;
			mIconG2 = S.ParseInt(values[14], 500, 0, 1000) * 0.001f;
			
			mIconX1 = S.ParseInt(values[15], 500) * 0.001f;
			// Limited by alignment: a stored 1200 gives 1.2, which align1 0 cuts to 1.0 and align1
			// 2 keeps at 1.2.
			mIconX1 = SetIconX(mIconX1, align1);
			
			mIconY1 = S.ParseInt(values[16], 250, 0, 1000) * 0.001f;
			
			mIconX2 = S.ParseInt(values[17], 500) * 0.001f;
			mIconX2 = SetIconX(mIconX2, align2);
			mIconY2 = S.ParseInt(values[18], 770, 0, 1000) * 0.001f;

			mIconS1 = S.ParseInt(values[19], 450, 0, 1000) * 0.001f;
			mIconS2 = S.ParseInt(values[20], 560, 0, 1000) * 0.001f;

			mIconOrder = 36;
			if (21 < values.length ) mIconOrder = S.ParseInt(values[21], mIconOrder);
			
			// Slot 3 is not part of this format, so it is set to fixed values rather than keeping
			// whatever this object held before.
			align3 = style3 = typeface3 = 0;
			colortext3 = 0xFF000000;
			bold3 = true;	
			mIconX3 = 0.3f;
			mIconY3 = 0.5f;
			mIconS3 = 0.45f;	
			
			name = iname;
		}
		else if ( values.length == 30 )
		{
			
			// 30 values is the long format. The field order matches the else branch of
			// datamakeCore.
			colorbg1 = S.ParseInt(values[0], cbg );
			colorbg2 = S.ParseInt(values[1], 0xFFFFFFFF );
			colortext1 = S.ParseInt(values[2], 0xFFFFFFFF );

			typeface1 = S.ParseInt(values[3], 0, 0, 6);
			style1 = S.ParseInt(values[4], 0, 0, 3);
			align1 = S.ParseInt(values[5], 0, 0, 2);

			bold1 = false;
			if ( S.ParseInt(values[6], 1) != 0) bold1 = true;
			
			colortext2 = S.ParseInt(values[7], ctext );

			typeface2 = S.ParseInt(values[8], 0, 0, 6);
			style2 = S.ParseInt(values[9], 0, 0, 3);
			align2 = S.ParseInt(values[10], 0, 0, 2); 

			bold2 = false;
			if ( S.ParseInt(values[11], 1) != 0) bold2 = true;

			colortext3 = S.ParseInt(values[12], 0xFF000000 );

			
			typeface3 = S.ParseInt(values[13], 0, 0, 6);
			style3 = S.ParseInt(values[14], 0, 0, 3);
			align3 = S.ParseInt(values[15], 0, 0, 2);

			bold3 = false;
			if ( S.ParseInt(values[16], 1) != 0) bold3 = true;
			
			mIconCn = S.ParseInt(values[17], 100, 0, 500) * 0.001f;
			mIconG1 = S.ParseInt(values[18], 0, 0, 1000) * 0.001f;
			mIconG2 = S.ParseInt(values[19], 1000, 0, 1000) * 0.001f;
			
			mIconX1 = S.ParseInt(values[20], 500) * 0.001f;
			mIconX1 = SetIconX(mIconX1, align1);
			
			mIconY1 = S.ParseInt(values[21], 230, 0, 1000) * 0.001f;
			mIconS1 = S.ParseInt(values[22], 450, 0, 1000) * 0.001f;
			
			mIconX2 = S.ParseInt(values[23], 700) * 0.001f;
			mIconX2 = SetIconX(mIconX2, align2);
			
			mIconY2 = S.ParseInt(values[24], 770, 0, 1000) * 0.001f;
			mIconS2 = S.ParseInt(values[25], 450, 0, 1000) * 0.001f;
			
			mIconX3 = S.ParseInt(values[26], 250) * 0.001f;
			mIconX3 = SetIconX(mIconX3, align3);
			
			mIconY3 = S.ParseInt(values[27], 500, 0, 1000) * 0.001f;
			mIconS3 = S.ParseInt(values[28], 450, 0, 1000) * 0.001f;
			
			mIconOrder = S.ParseInt(values[29], 36);
			
			name = iname;
		}
		else
		{
			// Any other count, such as 25 values, leaves every field untouched. The caller must
			// then set the fields itself, as load does.
			rv = false;
		}
		return rv;
	}

	void load(Resources res, SharedPreferences pref, int id, String type, boolean defaultload)
	{
		String ename;

		// default name strings are consecutive resources indexed by id
		if (S.gCalendarType == 1) ename = res.getString (R.string.month_0 + id);
		else ename = res.getString (R.string.week_0 + id);
				
		String key ;

		if (defaultload == false)
		{
			// The key is type plus id plus an underscore: type "T" and id 3 give "T3_DATA" and
			// "T3_NAME", the same keys save writes.
			key = type + String.format("%d_", id);
			
			// When the stored data parses, dataset has already set every field, name included, so
			// the method returns early. Otherwise it falls through to the defaults.
			if ( dataset(id, 
						S.GetStringPreference(pref, key+"DATA", "" ),
							S.GetStringPreference(pref, key+"NAME", ename)
					   ) == true) return;
		}

		int cbg;
		if (id < mIconColor.length) cbg = mIconColor[id];
		else cbg = 0xFF00FFFF;

		int ctext;
		if (id < mIconDColor.length) ctext = mIconDColor[id];
		else ctext = 0xFF000000;

		// Defaults depend on S.gCalendarType. Below 2, the gaps are 0.5 and 0.5 and mIconCn is
		// 0.1. Otherwise the gaps are 0.25 and 0.75 and mIconCn is 0. Slot 3 is set in both
		// branches so that every field is defined after load.
		if (S.gCalendarType < 2)
		{
			colorbg1 = cbg;
			colorbg2 = 0xFFFFFFFF;
			colortext1 = 0xFFFFFFFF;

			bold1 = true;
			bold2 = true;
			bold3 = true;

			align3 = align2 = align1 = 0;
			style3 = style2 = style1 = 0;
			typeface3 = typeface2 = typeface1 = 0;

			colortext2 = ctext;
			colortext3 = 0xFF000000;
			
			mIconCn = 0.1f;
			mIconG1 = 0.5f;
			mIconG2 = 0.5f;
			
			mIconX1 = 0.5f;
			mIconY1 = 0.25f;
			mIconS1 = 0.45f;

			mIconX2 = 0.5f;
			mIconY2 = 0.77f;
			mIconS2 = 0.56f;
			
			mIconX3 = 0.25f;
			mIconY3 = 0.50f;
			mIconS3 = 0.45f;
			
			mIconOrder = 36;
		}
		else
		{
			colorbg1 = cbg;
			colorbg2 = 0xFFFFFFFF;
			colortext1 = 0xFFFFFFFF;

			bold1 = true;
			bold2 = true;
			bold3 = true;

			align3 = align2 = align1 = 0;
			style3 = style2 = style1 = 0;
			typeface3 = typeface2 = typeface1 = 0;

			colortext2 = ctext;
			colortext3 = 0xFF000000;

			mIconCn = 0.0f;

			mIconG1 = 0.25f;
			mIconG2 = 0.75f;

			mIconX1 = 0.5f;
			mIconY1 = 0.23f;
			mIconS1 = 0.45f;

			mIconX2 = 0.65f;
			mIconY2 = 0.77f;
			mIconS2 = 0.55f;

			mIconX3 = 0.25f;
			mIconY3 = 0.55f;
			mIconS3 = 0.45f;

			mIconOrder = 36;
		}
		// Whenever this line runs, name comes from the resource string, not from any stored NAME
		// value.
		name = ename;		
	}
	
	void save(SharedPreferences pref, int id, String type)
	{
		String key = type + String.format("%d_", id);
		
		// Only the comma data goes under DATA. The name has its own key and is handed to dataset
		// separately, so no semicolon replacement is needed here.
		S.SetStringPreference(pref, key+"DATA", datamakeCore());
				
		S.SetStringPreference(pref, key+"NAME", name);
	}
	
	/**
	 * Limits x to 0..1 for align 0, to -0.5..1 for align 1, and to 0..1.5 for any other align. For
	 * example, x = -0.3 stays as it is with align 1 but becomes 0 with align 2.
	 */
	float SetIconX(float x, int align)
	{
		float mn = 0.0f;
		float mx = 1.0f;
		
		if (align == 1)
		{
			mn = -0.5f;
		}
		else if (align != 0)
		{
			mx = 1.5f;
		}
		
		if (x < mn) x = mn;
		else if (x > mx) x = mx;
		
		return x;
	}
}
