/*
 * Collects the static helpers behind a status-bar calendar app: it reads settings through
 * type-tolerant preference wrappers, validates a registration code, and starts or stops an icon
 * service in another package. It also schedules a daily broadcast and renders the calendar icon
 * into a cached bitmap that is pushed to every placed home-screen widget. The static fields are
 * shared state: GetPreference or updateAppWidget must load gCalendarType and gUserFont before
 * DrawIcon reads them. CheckGenuine is the only code that clears LITE, and LITE in turn adds a
 * demo title prefix, sets the iconLite extra and shows a buy button.
 */
package com.selvodex.sbc;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class S {
	/**
	 * Demo flag; CheckGenuine only sets it to false on success and never back to true.
	 */
	static boolean LITE = false;
	/**
	 * Holds the text after the '+' of a code that passed CheckGenuine; AboutDialog shows it when
	 * non-empty.
	 */
	static String gGenuineName ="";
	/**
	 * Font file path used by DrawIcon for any text slot whose typeface index is exactly 5.
	 */
	static String gUserFont ="";
	/**
	 * Value 2 makes DrawIcon draw the month number; value 1 makes updateAppWidget pass the month
	 * instead of the weekday to IconType.load.
	 */
	static int gCalendarType =0;
	/**
	 * Bitmap reused across widget updates and recreated only when the target width or height
	 * changes.
	 */
	private static Bitmap gBm = null;
	
	/*
	 * Status Bar Calendar Icon
	 */
	static void RunStatusBarCalendarIcon(Context context) 
	{
		// Sends command id 0 with the current settings to a service in another package;
		// StopStatusBarCalendarIcon sends id 1 to the same component.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		Intent intent = new Intent();
		intent.putExtra("id", 0);
		intent.putExtra("packageName", GetStringPreference(settings,"PACKAGE_NAME", context.getPackageName()));
		intent.putExtra("dateFormat", GetStringPreference(settings,"DATE_FORMAT", "MMM d, yyyy (E)"));
		// Booleans travel as 1 or 0 ints, so the receiver reads int extras.
		intent.putExtra("smallnoti", GetBooleanPreference(settings,"PREF_SMALL_NOTI",true)?1:0);
		intent.putExtra("lunarType", GetStringToIntPreference(settings,"CALENDAR_LUNAR","0"));
		intent.putExtra("iconLite",LITE?1:0);
		String str = GetStringPreference(settings,"PACKAGE_LABEL", context.getResources().getString(R.string.app_name));
		if(LITE){
			str = "(DEMO) " + str;  
		}
		intent.putExtra("titleName", str);
    	intent.setClassName("com.selvodex.sbci", "com.selvodex.sbci.StatusBarCalendarIconService");
    	try {
    	    // From Android 8 (API 26) a background start must use startForegroundService, so the
    	    // call is chosen by SDK level.
    	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    	    	context.startForegroundService(intent);
            } else {
    	    	context.startService(intent);
            }
    	}
    	catch(Exception e) 
    	{
			// Any start failure is shown to the user as a toast rather than rethrown.
			Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
    	}
	}
	
	/**
	 * Uses the same component and start path as RunStatusBarCalendarIcon but carries only the stop
	 * id and the LITE flag.
	 */
	static void StopStatusBarCalendarIcon(Context context) 
	{
		Intent intent = new Intent();
		intent.putExtra("id", 1);
		intent.putExtra("iconLite",LITE?1:0);
    	intent.setClassName("com.selvodex.sbci", "com.selvodex.sbci.StatusBarCalendarIconService");
    	try {
    	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    	    	context.startForegroundService(intent);
            } else {
    	    	context.startService(intent);
            }
    	}
    	catch(Exception e) 
    	{
			Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
    	}
	}
	
	
	/*
	 * Preference Util
	 */
	public static int StringToInt(String str, int defaultValue)
	{
		// Returns defaultValue for null, empty or non-numeric text; "12x" gives defaultValue, "-3"
		// gives -3.
		try{
			return Integer.parseInt(str);
		}
		catch(Exception e){
			return defaultValue;
		}
	}	
	
	/**
	 * Reads an int stored as a string, for list preferences that store numeric choices as text; a
	 * stored value that is not a string or not numeric is overwritten with defaultString, which is
	 * then parsed.
	 */
	public static int GetStringToIntPreference(SharedPreferences settings, String name, String defaultString) 
	{
		int ret;
		try {
			String str = settings.getString(name,defaultString);
			ret = Integer.parseInt(str);
		} catch (Exception e) {
			SharedPreferences.Editor editor = settings.edit();
    		editor.putString(name, defaultString);
    		editor.commit();
			ret = Integer.parseInt(defaultString); 
		}
		return ret;
	}
	
	public static void RemovePreference(SharedPreferences settings, String name)
	{
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(name);
		editor.commit();
	}
    
    public static String SetStringPreference(SharedPreferences settings, String name, String value)
    {
    	SharedPreferences.Editor editor = settings.edit();
		editor.putString(name, value);
		editor.commit();
		return value;
    }
    /**
     * SharedPreferences getters throw ClassCastException when the key holds another type; each Get
     * helper here catches that, overwrites the key with the default and returns the default.
     */
    public static String GetStringPreference(SharedPreferences settings, String name, String defaultString) 
    {
		String ret;
		try {
			ret = settings.getString(name, defaultString);
		} catch (Exception e) {
			ret = SetStringPreference(settings, name, defaultString);
		}
		return ret;
	}
    
    public static int SetIntPreference(SharedPreferences settings, String name, int value)
    {
    	SharedPreferences.Editor editor = settings.edit();
		editor.putInt(name, value);
		editor.commit();
		return value;
    }
    
    /**
     * Clamps into [low, high] without writing the clamped value back; high is applied first, so
     * with low > high the result is low.
     */
    public static int GetIntPreference(SharedPreferences settings, String name, int defaultInt, int low, int high) {
		int ret;
		try {
			ret = settings.getInt(name, defaultInt);
			if (high < ret) ret = high;
			if (ret < low) ret = low;
		} 
		catch (Exception e) 
		{
			ret = SetIntPreference(settings, name, defaultInt);
		}
		return ret;
	}
    
    public static int GetIntPreference(SharedPreferences settings, String name, int defaultInt) {
		int ret;
		try {
			ret = settings.getInt(name, defaultInt);
		} catch (Exception e) {
			ret = SetIntPreference(settings, name, defaultInt);
		}
		return ret;
	}
    
    public static float SetFloatPreference(SharedPreferences settings, String name, float value)
    {
    	SharedPreferences.Editor editor = settings.edit();
		editor.putFloat(name, value);
		editor.commit();
		return value;
    }
    
    /**
     * Applies low before high, the reverse of the int version, so with low > high the result is
     * high.
     */
    public static float GetFloatPreference(SharedPreferences settings, String name, float defaultFloat, float low, float high) {
		float ret;
		try {
			ret = settings.getFloat(name, defaultFloat);
			if (ret < low) ret = low;
			if (high < ret) ret = high;
		} catch (Exception e) {
			ret = SetFloatPreference(settings, name, defaultFloat);
		}
		return ret;
	}
    
    public static float GetFloatPreference(SharedPreferences settings, String name, float defaultFloat) {
		float ret;
		try {
			ret = settings.getFloat(name, defaultFloat);
		} catch (Exception e) {
			ret = SetFloatPreference(settings, name, defaultFloat);
		}
		return ret;
	}
    
    public static boolean SetBooleanPreference(SharedPreferences settings, String name, boolean value)
    {
    	SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(name, value);
		editor.commit();
		return value;
    }
	
	public static boolean GetBooleanPreference(SharedPreferences settings, String name, boolean defaultBool) {
		boolean ret;
		try {
			ret = settings.getBoolean(name, defaultBool);
		} catch (Exception e) {
			ret = SetBooleanPreference(settings, name, defaultBool);
		}
		return ret;
	}
	/**
	 * Must run before drawing so the registration state, calendar type and user font path are in
	 * the static fields.
	 */
	public static void GetPreference(SharedPreferences settings)
	{
		CheckGenuine(S.GetStringPreference(settings, "PREF_GENUINE_CODE", ""));
		gCalendarType = S.GetStringToIntPreference(settings,"CALENDAR_TYPE","0");
		gUserFont = S.GetStringPreference(settings,"PREF_FONT_PATH",""); 
	}
	
	/**
	 * Check registered code.
	 * @param p Genuine code
	 * @return true : Registered code.
	 */
	public static boolean CheckGenuine(String p)
	{
		// Accepts 16 hex digits, a '+', then a name; the decoded 64-bit value must agree with a
		// rolling checksum of that name.
		boolean ret = false;
		int len = p.length();
		
		// Shorter codes, including the empty default from GetPreference, are rejected without
		// touching LITE.
		if(17 <= len)
		{
			long a = 0;
			boolean loop = true;
			// Each hex digit shifts in four bits, so exactly 16 digits fill the long; a non-hex
			// character stops the loop and the '+' test below then fails.
			for(int n=0;n<16 && loop;n++)
			{
				int u = p.charAt(n);
				a <<= 4;
				if('0'<=u&&u<='9') a+=(u-'0');
				else if('A'<=u&&u<='F') a+=(u-'A'+10);
				else if('a'<=u&&u<='f') a+=(u-'a'+10);
				else loop = false;
			}
			if('+'==p.charAt(16)&&loop)
			{
				a = a ^ 0x5498321564751956L;
				int ch = 0;
				for(int i=17;i<len;i++)
				{
					// Rotates ch left by 9 bits before XORing in each name character; for the name
					// "A" the result is 0 rotated (0) XOR 65 = 65, and for an empty name it stays
					// 0.
					ch = (ch << 9) | ((ch>>>23) & 0x1ff) ;
					ch = ch ^ p.charAt(i);
				}
				// Slices the unmasked value into 16-bit fields: bits 0-15, 16-31, 32-47 and 48-63.
				long cs = a   & 0x0000ffffL;
				a  = a >>> 16;
				// bits 16..47 hold the checksum of the name
				int sig = (int)a;
				long avg = a  & 0x0000ffffl;
				a  = a >>> 16;
				long min = a  & 0x0000ffffl;
				a  = a >>> 16;
				long max = a  & 0x0000ffffl;
				// All three tests must hold: the 16-bit sum of the low three fields equals the top
				// field, the 32-bit middle matches the name checksum, and bit 0x20 is set in the
				// low field divided by the name length plus one.
				if(   ((short)((short)cs+(short)avg+(short)min)==(short)max)
					&&(sig == ch) 
					&& (0x20 == ( ((int)cs)/(len-16) & 0x20))
				  )
				{
					LITE = false;
					gGenuineName = p.substring(17);
					ret = true;
				}
			}
		}
		return ret;
	}	
	
	public static int ParseInt(String value, int defaultValue)
	{
		try{ 
			return (Integer.parseInt(value)); 
		}
		catch(Exception e){
			return defaultValue;
		}
	}
	/**
	 * 문자열을 정수로 변환한다.
	 */
	public static int ParseInt(String p,int def,int min,int max)
	{
		int x;
		try{
			x = (Integer.parseInt(p));
		}
		catch(Exception e){
			return def;
		}
		if(x<min) x = min;
		if(max<x) x = max;
		return x;
	}	
	
	/**
	 * Local midnight today plus one day gives the next local midnight, so the DAY_ALARM broadcast
	 * first fires then and repeats daily.
	 */
	public static void SetAlarm(Context context)
    {
        Calendar updateTime = Calendar.getInstance(TimeZone.getDefault());
        updateTime.setTimeInMillis(System.currentTimeMillis());
        updateTime.set(Calendar.HOUR_OF_DAY, 0);
        updateTime.set(Calendar.MINUTE, 0);
        updateTime.set(Calendar.SECOND, 0);
        updateTime.set(Calendar.MILLISECOND, 0);
        
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Request code 0 and the same action make repeated calls reuse one PendingIntent, so the
        // new schedule replaces the old alarm instead of adding another.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, new Intent("com.selvodex.sbc.DAY_ALARM"), 0);

    	try{
	        am.setRepeating(AlarmManager.RTC_WAKEUP,
	                updateTime.getTimeInMillis() + AlarmManager.INTERVAL_DAY,
	                AlarmManager.INTERVAL_DAY,
	                sender
	        );
    	}
    	catch(Exception e){}
    }
	
	/**
	 * 0 maps to CENTER, 1 to LEFT, and every other value, including negatives, to RIGHT.
	 */
	private static Paint.Align GetAlign(int style) {
		Paint.Align align;
		switch (style) {
		case 0:align = Paint.Align.CENTER;break;
		case 1:align = Paint.Align.LEFT;break;
		default:
		case 2:align = Paint.Align.RIGHT;break;
		}
		return align;
	}
	/**
	 * Values outside 0-3 fall back to Typeface.NORMAL.
	 */
	private static int GetStyle(int style) {
		switch (style) {
		default:
		case 0:style = Typeface.NORMAL;break;
		case 1:style = Typeface.BOLD;break;
		case 2:style = Typeface.ITALIC;break;
		case 3:style = Typeface.BOLD_ITALIC;break;
		}
		return style;
	}
	
	/**
	 * Indices outside 0-4 fall back to Typeface.DEFAULT.
	 */
	private static Typeface GetTypeFace(int style) {
		switch (style) {
		default:
		case 0:return Typeface.DEFAULT;
		case 1:return Typeface.DEFAULT_BOLD;
		case 2:return Typeface.SERIF;
		case 3:return Typeface.SANS_SERIF;
		case 4:return Typeface.MONOSPACE;
		}
	}
	
	//----------------------------------------------------------------------------
	// Draw Statusbar Calendar Icon.
	//----------------------------------------------------------------------------
	public static void DrawIcon(Canvas canvas,float dsx, float dsy, float dex, float dey, float dz, IconType code, int dayoff, int monoff) {

		// dz insets all four edges, so later coordinates are relative to the shrunken box.
		float sx = dsx+dz, sy = dsy+dz;
		float ex = dex-dz, ey = dey-dz;
		
		canvas.save();
	    canvas.clipRect(sx,sy,ex,ey);
		
	    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    paint.setAntiAlias(true);
	    paint.setColor(Color.WHITE); // color is overridden by the shader
	    // Holds colorbg1 from the top to fraction mIconG1, blends to colorbg2 by mIconG2, then
	    // holds colorbg2 to the bottom.
	    paint.setShader(new LinearGradient(sx,sy, sx,ey,
	            new int[]{code.colorbg1,code.colorbg1,code.colorbg2,code.colorbg2},
	            new float[]{0, code.mIconG1, code.mIconG2, 1},
	            Shader.TileMode.CLAMP));
	    
	    RectF rect = new RectF(sx, sy, ex, ey);
	    canvas.drawRoundRect(rect, code.mIconCn*(ex-sx), code.mIconCn*(ey-sy), paint);
	    // The shader is cleared so the text below uses plain colours.
	    paint.setShader(null);
	    
	    // mIconOrder packs three 2-bit slot numbers: bits 0-1 for the name, 2-3 for the month and
	    // 4-5 for the day; later slots paint over earlier ones, e.g. 0x24 draws name, then month,
	    // then day, and a slot value of 3 is never drawn.
	    for ( int i = 0; i < 3; ++i )
	    {    	
	        if ( (code.mIconOrder&0x03) == i )
	        {
	            // Typeface indices 0-4 pick a built-in face, 5 loads gUserFont, and 6 or more
	            // hides this text.
	            if ( code.typeface1 < 6 )
	            {
	            	 float size = code.mIconS1 *(ex-sx);
	            	 paint.setTextAlign(GetAlign(code.align1));
	            	 paint.setFakeBoldText(code.bold1);
	            	 paint.setTextSize(size);
	            	 paint.setColor(code.colortext1);
	            	 if(code.typeface1<5){
	            		 paint.setTypeface(Typeface.create(GetTypeFace(code.typeface1), GetStyle(code.style1)));
	            	 }
	            	 else{
	            		 // If the font file fails to load, the Paint keeps the typeface set for an
	            		 // earlier slot.
	            		 try{
	            			 paint.setTypeface(Typeface.createFromFile(gUserFont));	 
	            		 }
	            		 catch(Exception e){}
	            	 }
	                 // Text size and position scale with the box; adding 0.35 of the size to the
	                 // baseline puts the glyph middle near mIconY1.
	                 canvas.drawText(code.name,(sx)+(ex-sx)*code.mIconX1,(sy)+(ey-sy)*code.mIconY1+size*(0.35f),paint);
	            }
	        }
	        
	        // The month slot is drawn only when gCalendarType is 2.
	        if ( ((code.mIconOrder>>2)&0x03) == i && 2 == gCalendarType)
	        {
	        	if (code.typeface3 < 6 )
	            {
	            	 float size = code.mIconS3 *(ex-sx);
	            	 paint.setTextAlign(GetAlign(code.align3));
	            	 paint.setFakeBoldText(code.bold3);
	            	 paint.setTextSize(size);
	            	 paint.setColor(code.colortext3);
	            	 if(code.typeface3<5){
	            		 paint.setTypeface(Typeface.create(GetTypeFace(code.typeface3), GetStyle(code.style3)));
	            	 }
	            	 else{
	            		 try{
	            			 paint.setTypeface(Typeface.createFromFile(gUserFont));	 
	            		 }
	            		 catch(Exception e){}
	            	 }
	                 canvas.drawText(Integer.toString(monoff),(sx)+(ex-sx)*code.mIconX3,(sy)+(ey-sy)*code.mIconY3+size*(0.35f),paint);
	            }
	        }
	        
	        if ( ((code.mIconOrder>>4)&0x03) == i )
	        {
	            if ( code.typeface2 < 6 )
	            {
	            	 float size = code.mIconS2*(ex-sx);
	            	 paint.setTextAlign(GetAlign(code.align2));
	            	 paint.setFakeBoldText(code.bold2);
	            	 paint.setTextSize(size);
	            	 paint.setColor(code.colortext2);
	            	 if(code.typeface2<5){
	            		 paint.setTypeface(Typeface.create(GetTypeFace(code.typeface2), GetStyle(code.style2)));
	            	 }
	            	 else{
	            		 try{
	            			 paint.setTypeface(Typeface.createFromFile(gUserFont));	 
	            		 }
	            		 catch(Exception e){}
	            	 }
	                 canvas.drawText(Integer.toString(dayoff),(sx)+(ex-sx)*code.mIconX2,(sy)+(ey-sy)*code.mIconY2+size*(0.35f),paint);
	            }
	        }
	    }	
	    
	    canvas.restore();

	}
	
	/**
	 * Stamps a grey "DEMO" band across one of four randomly chosen quadrant centres, tilted ±45
	 * degrees, clipped to the inset box.
	 */
	public static void DrawDemo(Canvas canvas,float dsx, float dsy, float dex, float dey, float dz){
		float sx = dsx+dz, sy = dsy+dz;
		float ex = dex-dz, ey = dey-dz;
		float vx=0,vy=0;
		float angle=0;
		// For a 100-pixel box: width 50, w 55, h 14, so the band is 110×28 and the text size is
		// 22.4.
		float width = (ex-sx)*0.5f;
		float w = width*1.1f;
		float h = width*0.28f;
		switch((int)(Math.random()*4)){
		// Each case mixes the corners 25/75 to reach a quadrant centre, with the tilt sign
		// alternating between quadrants.
		case 0: vx = (ex*0.25f+sx*0.75f);vy=(ey*0.25f+sy*0.75f);angle=-45;break;
		case 1: vx = (ex*0.75f+sx*0.25f);vy=(ey*0.25f+sy*0.75f);angle=45;break;
		case 2: vx = (ex*0.75f+sx*0.25f);vy=(ey*0.75f+sy*0.25f);angle=-45;break;
		case 3: vx = (ex*0.25f+sx*0.75f);vy=(ey*0.75f+sy*0.25f);angle=45;break;
		}
		canvas.save();
	    canvas.clipRect(sx,sy,ex,ey);
	    canvas.translate(vx, vy);
	    canvas.rotate(angle, 0,0);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    paint.setAntiAlias(true);
	    paint.setStyle(Paint.Style.FILL); 
	    paint.setColor(0xFF808080);
	    paint.setShadowLayer(h*0.25f, 0, 0, Color.BLACK);
	    canvas.drawRect(-w, -h, w,h, paint);
	    paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
        paint.setSubpixelText(true);
        paint.setTextSize(h*1.6f);
        paint.setShadowLayer(h*0.12f, 0, 0, Color.BLACK);
	    // A baseline at 0.56·h roughly centres the text vertically within the band's 2·h height.
	    canvas.drawText("DEMO", 0,h*0.56f, paint);
	    canvas.restore();
	}
	
	/**
	 * Renders one bitmap, attaches it and a click intent to a RemoteViews, and applies that same
	 * view to every widget of StatusBarCalendarWidget.
	 */
	public static void updateAppWidget(Context ctx) 
	{
        AppWidgetManager gWidgetManager = AppWidgetManager.getInstance(ctx);
        ComponentName statusBarCalendarWidget = new ComponentName(ctx, StatusBarCalendarWidget.class);
        int[] appWidgetIds = gWidgetManager.getAppWidgetIds(statusBarCalendarWidget);
        // Nothing is drawn or loaded when no widget is placed.
        if (appWidgetIds.length < 1) return;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        gCalendarType = S.GetStringToIntPreference(settings, "CALENDAR_TYPE", "0");
        GregorianCalendar c = new GregorianCalendar();
        Date d = c.getTime();
        int dayoff = d.getDate();
		int monoff = 1 + d.getMonth();
        // DAY_OF_WEEK runs 1-7 from Sunday, so this gives 0-6; calendar type 1 gives the 0-11
        // month instead.
        int dayoffw = (gCalendarType != 1) ? c.get(Calendar.DAY_OF_WEEK) - 1 : d.getMonth();
        
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) ctx.getSystemService( Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        float density = metrics.density;
        // Keeps the pixel size at 8 or more even if the display reports no density.
        if ( density < 0.1f ) density = 0.1f;
        int width =0;
        int height =0;
        boolean autores = GetBooleanPreference(settings,"WIDGET_AUTO_RES",true);
        if (autores)
        {
        	// Adding 0.5 before truncating rounds: at density 2 this gives 160×200 pixels.
        	width = (int)(80.0f*density+0.5f);
            height = (int)(100.0f*density+0.5f);
        }
        else
        {
        	// Manual sizes come from preferences clamped to 20-1000 pixels, defaulting to the
        	// automatic size.
        	width = GetIntPreference(settings,"WIDGET_VW",(int)(80.0f*density+0.5f),20,1000);
        	height = GetIntPreference(settings,"WIDGET_VH",(int)(100.0f*density+0.5f),20,1000);
        }
    	float size; // Icon Size
    	if (width < height) size = width;
    	else size = height;
    	// A mismatched size recycles the old bitmap before allocating; if allocation fails no
    	// widget is updated.
    	if(gBm == null || gBm.getWidth() !=width || gBm.getHeight()!=height){
    		if(gBm != null) gBm.recycle();
    		try{
    			gBm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    		}
    		catch(Exception e){
    			return;
    		}
    	}
		gBm.eraseColor(0);
		Canvas canvas = new Canvas(gBm);
		RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.widget_layout);
        
		boolean showgrid = GetBooleanPreference(settings,"WIDGET_SHOW_GRID",false);
		
		// The grid option tints the bitmap translucent black and shows the w_guide view.
		if(showgrid){
			gBm.eraseColor(0x33000000);
			 views.setViewVisibility(R.id.w_guide, View.VISIBLE);
		}
		else{
			gBm.eraseColor(0x00000000);
			 views.setViewVisibility(R.id.w_guide, View.INVISIBLE);
		}
        
		// The bitmap and the click target go to w_msg_auto or w_msg_manual, and only that one view
		// is visible.
		if(autores){
			views.setViewVisibility(R.id.w_msg_auto, View.VISIBLE);
			views.setViewVisibility(R.id.w_msg_manual, View.INVISIBLE);
		}
		else{
			views.setViewVisibility(R.id.w_msg_auto, View.INVISIBLE);
			views.setViewVisibility(R.id.w_msg_manual, View.VISIBLE);
		}
        //--------------------------------
        // Draw Calendar Icon 
        //--------------------------------
        IconType code = new IconType();
        Resources res = ctx.getResources();
        code.load(res,settings, dayoffw,"ICON_",false);
    	{
	    	float sx, sy;
	    	
	        // With 160×200 and defaults: size 160·0.8 = 128, zgap 6.4, sx (160−128)·0.5 = 16, sy
	        // 36.
	        float pos = GetIntPreference(settings,"PREF_SHAPE_SIZE", 80, 30, 100)*0.01f;
	        size *= pos;
	        float zgap = (GetIntPreference(settings,"PREF_SHAPE_BORDER",  5, 0, 50)*0.01f)*size;
	        float sghx = GetIntPreference(settings,"PREF_SHAPE_HORIZONTAL", 50, 0, 100)*0.01f;
	        float sghy = GetIntPreference(settings,"PREF_SHAPE_VERTICAL",   50, 0, 100)*0.01f;
	        
        	sx = (width - size)*sghx;
        	sy = (height - size)*sghy;
        	// Shrinking by zgap and shifting by half of it centres the stroke on the icon edge, so
        	// the border's outer edge stays within the original 128-pixel square (16 to 144).
        	if (0 < zgap)
        	{
    	        size -= zgap;
    	        sx += 0.5f*zgap;
    	        sy += 0.5f*zgap;
    	        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	        paint.setAntiAlias(true);
    	        paint.setStyle(Paint.Style.STROKE);
    	        paint.setColor(GetIntPreference(settings,"ICON_BACK",0x80000000));
    	        paint.setStrokeWidth(zgap);
    		    RectF rt = new RectF(sx,sy,sx+size,sy+size);
    		    canvas.drawRoundRect(rt, code.mIconCn*size,code.mIconCn*size, paint);
	
        	}      	
	        DrawIcon(canvas,sx, sy, sx+size, sy+size, 0, code, dayoff, monoff);
	        
	        // Marks the corners and edge midpoints with 8-pixel ticks; with the 20-pixel minimum
	        // for manual sizes, cx±7 and cy±7 stay inside the bitmap.
	        if(showgrid){
		        int width_1 = width-1;
		        int height_1 = height-1;
		        int cx = width/2;
		        int cy = height/2;
		        for(int i=0;i<8;i++){
		        	gBm.setPixel(i, 0, Color.BLACK);
		        	gBm.setPixel(0, i, Color.BLACK);
		        	gBm.setPixel(width_1-i, 0, Color.BLACK);
		        	gBm.setPixel(width_1, i, Color.BLACK);
		        	
		        	gBm.setPixel(i, height_1, Color.BLACK);
		        	gBm.setPixel(0, height_1-i, Color.BLACK);
		        	gBm.setPixel(width_1-i, height_1, Color.BLACK);
		        	gBm.setPixel(width_1, height_1-i, Color.BLACK);
		        	
		        	gBm.setPixel(0, cy-i, Color.BLACK);
		        	gBm.setPixel(0, cy+i, Color.BLACK);
		        	gBm.setPixel(i, cy, Color.BLACK);
		        	
		        	gBm.setPixel(width_1, cy-i, Color.BLACK);
		        	gBm.setPixel(width_1, cy+i, Color.BLACK);
		        	gBm.setPixel(width_1-i, cy, Color.BLACK);
		        	
		        	gBm.setPixel(cx-i, 0, Color.BLACK);
		        	gBm.setPixel(cx+i, 0, Color.BLACK);
		        	gBm.setPixel(cx, i, Color.BLACK);
		        	
		        	gBm.setPixel(cx-i, height_1, Color.BLACK);
		        	gBm.setPixel(cx+i, height_1, Color.BLACK);
		        	gBm.setPixel(cx, height_1-i, Color.BLACK);
		        }
	        }
    	}
    	

    	
    	try{
			if (autores)
			{
				views.setImageViewBitmap(R.id.w_msg_auto, gBm);
			}
			else
			{
				views.setImageViewBitmap(R.id.w_msg_manual, gBm);
			}
    	}
    	catch(Exception e){}

        
        // Send Application executing intent.
        String p = GetStringPreference(settings,"PACKAGE_NAME","");
        Intent r = null;
        // Launches the configured package when it has a launch intent, and otherwise opens this
        // app's StatusBarCalendarActivity.
        if (p.length() > 0){
        	PackageManager mgr = ctx.getPackageManager();
        	try{
        		r = mgr.getLaunchIntentForPackage(p);
        	}
        	catch(Exception e){}
        }
        
        Intent m;
        if (r == null) m = new Intent(ctx, StatusBarCalendarActivity.class);
        else m = r;
        
        // FLAG_UPDATE_CURRENT makes an existing PendingIntent with request code 0 take this
        // intent's extras.
        views.setOnClickPendingIntent(autores?R.id.w_msg_auto:R.id.w_msg_manual,
                PendingIntent.getActivity(ctx, 0, m,PendingIntent.FLAG_UPDATE_CURRENT));
        
        final int N = appWidgetIds.length;
        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];
            gWidgetManager.updateAppWidget(appWidgetId, views);
        }

	}
	
	/**
	 * Shows a one-button dialog with no click handler, so OK just dismisses it.
	 */
	public static void AlearMessage(Context parentActivity,String title,String message,int icon){
		new AlertDialog.Builder(parentActivity)
		.setIcon(icon)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok,
		null).show();
	}
	
	public static void AlearMessage(Context parentActivity,int titleID,String message){
		S.AlearMessage(parentActivity, parentActivity.getResources().getString(titleID), message, android.R.drawable.ic_dialog_alert);
	}

	public static void AlearMessage(Context parentActivity,int titleID,int msgID){
		S.AlearMessage(parentActivity, parentActivity.getResources().getString(titleID),parentActivity.getResources().getString(msgID), android.R.drawable.ic_dialog_alert);
	}
	
	/**
	 * Tries the view intent directly, then through a chooser; if both fail the call does nothing.
	 */
	public static void IntentActionView(final Context parentActivity,String url){
		Intent wic = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try {
			parentActivity.startActivity(wic);
	    } catch(Exception e) {
	    	try{
	    		parentActivity.startActivity(Intent.createChooser(wic, parentActivity.getResources().getString(R.string.dialog_activity_chooser)));
	    	}catch(Exception e1){}
	    }
	}
	
	public static void AboutDialog(final Context parentActivity) {
		Resources res = parentActivity.getResources();
		AlertDialog.Builder dialog = new AlertDialog.Builder(parentActivity);
		String versionName = "";
		try {
            versionName = parentActivity.getPackageManager().getPackageInfo(parentActivity.getPackageName(), 0).versionName;
		}
        catch ( Exception e ) {
        }
		// Appends the registered name in a coloured font tag, rendered through Html.fromHtml with
		// the about text and version.
		if ( 0 < gGenuineName.length() )
		{
			versionName += "<br><font color=#E0E0A0>" + gGenuineName + "</font>";
		}
		dialog.setIcon(R.drawable.ic_launcher);
	    dialog.setTitle(res.getString(R.string.app_name));
	    dialog.setMessage(Html.fromHtml(res.getString(R.string.dialog_about_msg)+versionName));
	    dialog.setPositiveButton(android.R.string.ok, null);
	    // Only demo mode adds a buy button, which opens the app's store page through
	    // IntentActionView.
	    if( LITE )
	    {
	    	dialog.setNegativeButton(R.string.button_buy, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {
		        	S.IntentActionView(parentActivity,"market://details?id=com.selvodex.sbc");
		        }
	    	});
	    }
	    dialog.show();
	}
}
