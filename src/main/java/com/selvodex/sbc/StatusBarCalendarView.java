/*
 * Provides an editing surface for calendar icon designs. There is one IconType per weekday (7
 * entries) or per month (12 entries, calendar type 1), drawn as a strip of thumbnails, a bar of
 * seven buttons and an enlarged preview of the selected entry with draggable handles. Each onDraw
 * rebuilds mSpot with the hit areas of what it paints, and onTouchEvent looks the touch point up
 * there to switch entries, run a button, open a font or colour dialog, or start a drag. Edits are
 * recorded first in a 256-slot undo ring and, with mApplyAll on, copied to every entry. Only
 * Animation calls invalidate, so the owner must call it regularly for any change to appear.
 */
package com.selvodex.sbc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class StatusBarCalendarView extends View {

	private SharedPreferences mPrefs;
	private Resources mRes;
	private Paint paint;
	/**
	 * Public so the owner can read it. When true, DrawPath pulses handle size and brightness and
	 * onDraw scrolls the checkerboard by mAniBackStep. SaveDatas stores it as IS_ANI.
	 */
	public boolean mIsAni;
	/**
	 * When true, drags, font dialog edits and text reorders are copied to every entry, and a
	 * handle touch-down records all TOPNUM entries as one undo group. When false, only the
	 * selected entry changes and one snapshot is recorded. The second button is drawn dimmed while
	 * this is off.
	 */
	private boolean mApplyAll;
    /**
     * Scale from a finger drag to a value change. The stored 1..10 becomes 0.1..1.0, so with 0.5 a
     * 100 px drag on a 400 px preview moves a fraction by 0.5*100/400 = 0.125.
     */
    private float mMoveRatio;
    /**
     * Index of the selected entry, below TOPNUM once Malloc has run. The large preview, the
     * dialogs and all handles act on mIconType[mIconNo].
     */
    private int mIconNo;
    /**
     * Base day and month of entry 0. Entry i shows day (mIconDay-1+i)%31+1 and month
     * (mIconMonth-1+i)%12+1, so with day 25, entry 10 shows (24+10)%31+1 = 4.
     */
    private int mIconDay;
    private int mIconMonth;
    /**
     * Colour painted over the checkerboard behind every icon and offered as colour id 4 in
     * DialogColor. LoadDataCode uses Integer.MIN_VALUE as the default for it, and LoadPreset
     * resets it to that value.
     */
    private int mIconBack;

    final public int MONTHNUM = 12;
    final public int WEEKNUM  = 7;
    final public int DAYNUM   = 31;

    /**
     * Number of live entries in mIconType. Starting at 0 makes the first Malloc always allocate,
     * and loops over entries run to this count rather than to the array constants.
     */
    public int TOPNUM = 0;

    /**
     * Dirty flag. Touch handlers, dialogs and loaders set it, and Animation clears it and calls
     * invalidate, so a change shows only on the next Animation call.
     */
    private boolean mIsUpdate = false;
    /**
     * mAniCurStep indexes mAniCurve (0..19) for the pulsing handles. mAniBackStep, 0..31, is the
     * diagonal pixel offset of the scrolling checkerboard.
     */
    private int mAniCurStep = 0;
    private int mAniBackStep = 0;
    /**
     * Target entry of a pending thumbnail switch; onDraw copies it into mIconNo at flash step 3.
     */
    private int gNextType = 0;
    /**
     * Frame counter of the white switch flash: 0 is idle, 1..6 draw, and 7 is reset to 0 by the
     * next onDraw. Animation keeps invalidating while it is above 0.
     */
    private int gNextStep = 0;

    /**
     * Hit areas registered during onDraw and cleared at its start. Ids 0..TOPNUM-1 are thumbnails,
     * 20..26 are buttons, and 100 and above are preview handles.
     */
    private SpotClass mSpot = new SpotClass();

    /**
     * Handle id being dragged between touch-down and release, or -1. It chooses which field
     * ACTION_MOVE edits and which dashed guides onDraw adds.
     */
    private int mSpotNo = -1;
    /**
     * Selects the From/To text of DrawMoveInfo. It is set with mSpotNo on touch-down but left in
     * place after release, so the last change stays on screen until the next touch.
     */
    private int mInfoNo = -1;
    /**
     * mUndoNo counts filled slots, capped at MAXUNDO, and mUndoIdx is the next slot to write, so
     * the newest record sits at (mUndoIdx+MAXUNDO-1)%MAXUNDO.
     */
    private int mUndoNo;
    private int mUndoIdx;
    
    private int MAXUNDO = 256;
    /**
     * Parallel undo arrays, one element per slot: the calendar type at push time, the entry index,
     * the size of the group the push belongs to, and a snapshot of that entry. The snapshot
     * objects are allocated once in InitVar and then overwritten with clone.
     */
    private int mUndoCt[] = new int[MAXUNDO];
    private int mUndoId[] = new int[MAXUNDO];
    private int mUndoCn[] = new int[MAXUNDO];
    private IconType mUndoIt[] = new IconType[MAXUNDO];
    
	/**
	 * Entries being edited, reallocated by Malloc whenever the entry count changes; index i
	 * matches thumbnail i and spot id i.
	 */
	public IconType[] mIconType;
    
    /**
     * Values of the dragged field at touch-down: mTempV holds the vertical or single value and
     * mTempH the horizontal one. Drags add to them, DrawMoveInfo prints them as the From value,
     * and release compares against them.
     */
    float mTempH;
    float mTempV;
    /**
     * Side in pixels of the large preview, set by onDraw. Touch and dialog code divide by it, so
     * it is 0 until the first draw.
     */
    float mIconSize;
    /**
     * Touch-down position, the origin that drags measure from.
     */
    float mEventX;
    float mEventY;
    /**
     * One pulse cycle of 20 scale factors: i=0 gives cos(0)*0.1+0.9 = 1.0, i=5 gives 0.9, i=10
     * gives 0.8, then the values rise again.
     */
    final float mAniCurve[] = new float[20];

    // Outline shapes as x,y pairs
    final int mUDArraw[] = {-1, 2, 1, 2, 1, 0, 2, 0, 0, -2, -2, 0, -1, 0};
    /**
     * Each array lists x,y pairs in units of d. DrawPath scales and closes them, and a negative d
     * mirrors the shape through the base point, which is how the lower gradient arrow reuses
     * mUDArraw.
     */
    final int mSizeArraw[] = {-3, 3, 1, 3, 0, 2, 2, 0, 3, 1, 3, -3, -1, -3, 0, -2, -2, 0, -3, -1};
    final int mCornerArraw[] = {2, 2, -2, 2, -1, 1, -2, 0, 0, -2, 1, -1, 2, -2};
    final int mMoveArraw[] = {0, 5, 2, 3, 1, 3, 1, 1, 3, 1, 3, 2, 5, 0, 3, -2, 3, -1, 1, -1, 1, -3, 2, -3, 0, -5, -2,
            -3, -1, -3, -1, -1, -3, -1, -3, -2, -5, 0, -3, 2, -3, 1, -1, 1, -1, 3, -2, 3};
    final int mTextArraw[] = {2, 0, 4, 0, 4, -4, -4, -4, -4, 0, -2, 0, -2, 6, 2, 6};

	/**
	 * Both effects dash 2 on, 2 off, but dashPath1 starts one unit later. Drawing white with the
	 * first and black with the second leaves the black dashes only partly over the white ones, so
	 * both colours show.
	 */
	DashPathEffect dashPath0;
	DashPathEffect dashPath1;
	/**
	 * Static, so the 64x64 checkerboard and its repeating shader are built once and shared by
	 * every instance of the view.
	 */
	static Bitmap gBm;
	static BitmapShader mBs;
    
    /**
     * Every constructor ends in InitVar, so all of them start from the same preference-loaded
     * state.
     */
    public StatusBarCalendarView(Context context) {
        super(context);
        InitVar(context);
    }

    public StatusBarCalendarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        InitVar(context);
    }

    public StatusBarCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        InitVar(context);
    }

    /**
     * Order matters. Malloc must run before ICON_NO is read, because its upper bound TOPNUM-1 is
     * only meaningful once TOPNUM is 7 or 12. It must also run before LoadDataCode, which fills
     * the newly allocated entries. Malloc resets mIconNo and gNextType, which the following lines
     * overwrite.
     */
    private void InitVar(Context context){

    	mPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
    	mRes = getResources();
        
    	mAniBackStep = mAniCurStep = 0;
    	for(int i=0; i<mAniCurve.length; i++){
    		mAniCurve[i] = (float)((Math.cos(2*i*Math.PI/mAniCurve.length)*0.1) + 0.9);
    	}
    	
		// The helpers below switch style temporarily and then restore FILL_AND_STROKE, which the
		// rest of onDraw expects.
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setAntiAlias(true);
    	paint.setTextAlign(Paint.Align.CENTER);
    	paint.setStrokeCap(Paint.Cap.ROUND);
    	paint.setStrokeJoin(Paint.Join.ROUND);
    	paint.setStyle(Paint.Style.FILL_AND_STROKE);
        
    	// Built only by the first instance. The two greys fill opposite 32 px quarters of a 64 px
    	// tile, which the shader repeats.
    	if(gBm == null){
    		// checkerboard pattern shown behind transparent backgrounds
    		gBm = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        	mBs = new BitmapShader(gBm, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        	Canvas bmCanvas = new Canvas(gBm);
        	
        	paint.setColor(0xFF707070);
        	bmCanvas.drawRect(0, 0, 32, 32, paint);
        	bmCanvas.drawRect(32, 32, 64, 64, paint);
        	paint.setColor(0xFF909090);
        	bmCanvas.drawRect(32, 0, 64, 32, paint);
        	bmCanvas.drawRect(0, 32, 32, 64, paint);
        	
    	}

		dashPath0 = new DashPathEffect(new float[]{2,2}, 0);
		dashPath1 = new DashPathEffect(new float[]{2,2}, 1);
    	
        mMoveRatio = S.GetIntPreference(mPrefs, "MOVE_RATIO", 5, 1, 10) * 0.1f;
        // The ring starts empty and its 256 snapshot objects are created up front, so UndoPush
        // only ever copies into existing objects.
        UndoInit();
        for(int i=0; i < MAXUNDO; i++) mUndoIt[i] = new IconType();

        Malloc();
        
        mIconNo = S.GetIntPreference(mPrefs, "ICON_NO", 0, 0, TOPNUM-1);
        gNextType = mIconNo;
        mIconDay = S.GetIntPreference(mPrefs, "ICON_DAY", 25, 1, DAYNUM);
        mIconMonth = S.GetIntPreference(mPrefs, "ICON_MONTH", 12, 1, MONTHNUM);
        mIsAni = S.GetBooleanPreference(mPrefs, "IS_ANI", false);
        mApplyAll = S.GetBooleanPreference(mPrefs, "APPLY_ALL", true);
        mMoveRatio = S.GetIntPreference(mPrefs, "MOVE_RATIO", 5, 1, 10) * 0.1f;

    	// The flag handed to IconType.load is true when the calendar type stored with the ICON_
    	// set differs from the current S.gCalendarType.
    	LoadDataCode("ICON_",(S.GetIntPreference(mPrefs,"ICON_" + "CAL_TYPE", 0) != S.gCalendarType));

    }

	/**
	 * A zero count makes UndoCan false; slot contents are left as they are.
	 */
	private void UndoInit(){
    	mUndoNo = mUndoIdx = 0;
    }

    /**
     * Snapshots entry no before it is edited. num is the size of the group the push belongs to;
     * every push of a group carries the same num, so UndoPop can read it from the newest slot and
     * rewind the whole group. When the ring is full the count stays at 256 and the oldest slot is
     * overwritten.
     */
    private void UndoPush(int no, int num){

    	mUndoCt[mUndoIdx] = S.gCalendarType;
    	mUndoId[mUndoIdx] = no;
    	mUndoCn[mUndoIdx] = num;
    	mUndoIt[mUndoIdx].clone(mIconType[no]);
    	mUndoIdx = (mUndoIdx+1)%MAXUNDO;
    	if(mUndoNo < MAXUNDO){
    		mUndoNo++;
    	}
    		
   }

    /**
     * Records all entries as one group of TOPNUM, for example 7 pushes each tagged 7. Call it
     * before any change to every entry or to the calendar type, since each slot stores the type
     * current at push time.
     */
    private void UndoPushAll(){
    	for(int i = 0; i < TOPNUM; i++) UndoPush(i,TOPNUM);
    }

    /**
     * Restores the newest group. If the group was recorded under another calendar type, that type
     * is made current again and Malloc resizes mIconType before the snapshots are cloned back.
     */
    public void UndoPop(){

    	int no;
    	
    	if(!UndoCan()) return;
    	
    	no = (mUndoIdx+MAXUNDO-1)%MAXUNDO;

    	if(S.gCalendarType != mUndoCt[no]){
    		S.gCalendarType = mUndoCt[no];
    		S.SetStringPreference(mPrefs, "CALENDAR_TYPE", Integer.toString(S.gCalendarType));
    		Malloc();
    	}
    	
    	// Walks back mUndoCn[no] slots, restoring each snapshot into its entry. The mUndoNo guard
    	// stops the walk if the ring holds fewer slots than the group size.
    	for(int i=mUndoCn[no]; i>0; i--){
        	if(mUndoNo <= 0) break;
    		mUndoIdx = (mUndoIdx+MAXUNDO-1)%MAXUNDO;
    		mIconType[mUndoId[mUndoIdx]].clone(mUndoIt[mUndoIdx]);
    		mUndoNo--;
    	}

    	mIsUpdate = true;
    }

    /**
     * Discards the newest group without restoring it. onTouchEvent calls this when a drag ended
     * with the value unchanged, so a plain tap leaves no undo step.
     */
    public void UndoDel(){

    	for(int i = mUndoCn[(mUndoIdx+MAXUNDO-1)%MAXUNDO]; i > 0; i--){
        	if(mUndoNo <= 0) break;
    		mUndoIdx = (mUndoIdx+MAXUNDO-1)%MAXUNDO;
    		mUndoNo--;
    	}

    }

	/**
	 * Undo is offered only when the newest group is complete. Example: after wraparound overwrote
	 * the first 7 slots of a 12-slot group, popping down to its remaining 5 slots leaves mUndoNo 5
	 * < 12, so this returns false.
	 */
	public boolean UndoCan(){

		if(mUndoNo < 1) return false;

    	int no;
    	
    	no = (mUndoIdx+MAXUNDO-1)%MAXUNDO;

		return (mUndoCn[no] <= mUndoNo) ? true : false;
		
	}

	private boolean Malloc(){
    	
    	int i,cnt;
    	
        cnt = ((S.gCalendarType != 1) ? WEEKNUM : MONTHNUM);
        // With an unchanged count the existing entries are kept and false is returned; otherwise
        // every entry is replaced with a new IconType and the first one is selected. Calendar
        // type 1 gives 12 entries and any other type gives 7.
        if(cnt == TOPNUM) return false;
        
        TOPNUM = cnt;
        // The old index may not fit the new array, so the selection and any pending switch go back
        // to entry 0.
        mIconNo = gNextType = 0;
        
        mIconType = new IconType[TOPNUM];
        for(i=0; i<TOPNUM; i++) mIconType[i] = new IconType();
        
    	return true;
    }

    /**
     * Reads the background and every entry under key prefix st, such as ICON_, and hands b
     * unchanged to each IconType.load. It records no undo, so callers that want one push first.
     */
    private void LoadDataCode(String st, boolean b){
    	
    	mIconBack = S.GetIntPreference(mPrefs, st + "BACK", Integer.MIN_VALUE);
    	for(int i=0; i < TOPNUM; i++) mIconType[i].load(mRes, mPrefs, i, st, b);
        
   	    mIsUpdate = true;
    }

    /**
     * Loads a saved set under prefix st. UndoPushAll runs before the calendar type changes, so the
     * snapshots carry the old type and UndoPop can switch back; the stored CAL_TYPE fixes the
     * entry count before entries are read.
     */
    public void LoadData(String st){
    	
    	int cal;
    	
    	UndoPushAll();
    	cal = S.GetIntPreference(mPrefs,st + "CAL_TYPE", 0);
    	if(cal != S.gCalendarType){
    		S.gCalendarType = cal;
    		S.SetStringPreference(mPrefs, "CALENDAR_TYPE", Integer.toString(S.gCalendarType));
    		Malloc();
    	}
    	mIconNo = 0;
    	LoadDataCode(st, false);

    }

    public String datamake(){

    	String st;
    	// The header field packs the calendar type in bits 0-2 and the transparency value (0 or 1)
    	// in bit 3, so type 2 with transparency gives 2|8 = 10.
    	int val = (S.gCalendarType) | (S.GetIntPreference(mPrefs, "PREF_ICON_TRANSPARENT", 0, 0, 1)<<3);

	    st = Integer.toString(val);
		// dataset reads the entries back as two ';'-separated fields each, and the background
		// colour is the last field.
		for(int i=0; i < TOPNUM; i++) st += mIconType[i].datamake();
		st += String.format(";%d",mIconBack);
		
		return st;
    }

	/**
	 * Imports a datamake string and returns false, before changing anything, when the header type
	 * is not 0..2 or the field count is wrong. A 7-entry type needs 1+2*7 = 15 fields and type 1
	 * needs 1+2*12 = 25. One extra background field is allowed, so 15 or 16 and 25 or 26 pass.
	 */
	public boolean dataset(String st){

    	String s[];
    	int i,n,cal,val;
    	
    	s = st.split(";");
    	if(s.length < 1) return false;
    	val = S.ParseInt(s[0],0);
    	cal = val&0x7;
    	if(cal < 0 || 2 < cal) return false;

    	n = (cal != 1) ? 15 : 25;
    	if(s.length < n) return false;
    	if(n+1 < s.length) return false;
    	
    	// From here the import commits. Transparency is stored, all entries are recorded for undo
    	// under the old type, then the type switches and the entries are overwritten.
    	S.SetIntPreference(mPrefs,"PREF_ICON_TRANSPARENT",(val>>3)&1);
    	UndoPushAll();
    	if(cal != S.gCalendarType){
    		S.gCalendarType = cal;
    		S.SetStringPreference(mPrefs, "CALENDAR_TYPE", Integer.toString(S.gCalendarType));
    		Malloc();
    	}

    	// Entry i takes fields 2i+1 and 2i+2, so entry 0 uses s[1] and s[2] and entry 6 uses s[13]
    	// and s[14].
    	for(i=0; i < TOPNUM; i++) mIconType[i].dataset(i, s[2*i+1], s[2*i+2]);

    	// The optional last field, present only in the n+1 form, carries the background colour.
    	if(n < s.length){

        	mIconBack = S.ParseInt(s[n],mIconBack);
        	
    	}

   	    mIsUpdate = true;

    	return true;

    }

    /**
     * Stores the editor state (selection, base day and month, animation and apply-all switches)
     * and then the designs under ICON_, the same keys InitVar reads at startup.
     */
    public void SaveDatas(){
    	
    	S.SetIntPreference(mPrefs, "ICON_NO", mIconNo);
    	S.SetIntPreference(mPrefs, "ICON_DAY", mIconDay);
    	S.SetIntPreference(mPrefs, "ICON_MONTH", mIconMonth);
    	S.SetBooleanPreference(mPrefs, "IS_ANI", mIsAni);
    	S.SetBooleanPreference(mPrefs, "APPLY_ALL", mApplyAll);
    	SaveData("ICON_");

    }   

    /**
     * Writes one set under prefix st: the calendar type, so LoadData can resize before reading,
     * then the background and each entry.
     */
    public void SaveData(String st){
    	
    	S.SetIntPreference(mPrefs,st + "CAL_TYPE", S.gCalendarType);
    	S.SetIntPreference(mPrefs,st + "BACK", mIconBack);
    	for(int i=0; i<TOPNUM; i++) mIconType[i].save(mPrefs,i,st);

    }

    /**
     * Replaces every entry with the design IconType.load gives for null preferences and prefix
     * with flag true, and resets the background to Integer.MIN_VALUE. The previous set stays
     * undoable as one group.
     */
    public void LoadPreset(int cal){
    	
    	UndoPushAll();
    	if(cal != S.gCalendarType){
    		S.gCalendarType = cal;
    		S.SetStringPreference(mPrefs, "CALENDAR_TYPE", Integer.toString(S.gCalendarType));
    		Malloc();
    	}
    	mIconNo = 0;
    	mIconBack = Integer.MIN_VALUE;
    	for(int i=0; i < TOPNUM; i++) mIconType[i].load(mRes, null, i, null, true);

    	mIsUpdate = true;

    }
    
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = measure(widthMeasureSpec);
		int height = measure(heightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    /**
     * With no parent constraint the view asks for 200 px; under EXACTLY or AT_MOST it takes the
     * full given size.
     */
    private int measure(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        return (mode == MeasureSpec.UNSPECIFIED) ? 200 : MeasureSpec.getSize(measureSpec);
    }

    /**
     * Draws a closed outline from an x,y array scaled by d around (base_x, base_y): first a
     * half-transparent black stroke |d| wide, then a fill at alpha 0xD0 tinted by bFat. With
     * animation on and bAni set, d and brightness follow mAniCurve. aniStep offsets the phase, so
     * a handle at 10 pulses half a cycle from one at 0.
     */
    private void DrawPath(Canvas canvas, float base_x, float base_y, float d, int arraw[],
    		boolean bAni, int aniStep, int bFat){
    	
    	int col,col_al;
    	float rate;
    	
		if(bAni && mIsAni){
			aniStep += mAniCurStep;
			d *= mAniCurve[aniStep%mAniCurve.length];
			// At the curve peak 1.0 the main channel is 255 and at the trough 0.8 it is 204. col
			// then takes three quarters of it, 191 at the peak, for the weaker channels.
			rate = mAniCurve[aniStep%mAniCurve.length] * 255.9f;
			col_al = (int)rate;
		}
		else {
			col_al = 255;
		}
		col = (col_al*3)>>2;	// darker component for the tint
		col &= 255;

        switch(bFat){
			case 1:	// blue tint
				col = (col<<16) + (col<<8) + col_al;
				break;
			case 2:	// green tint
				col = (col_al<<8) + (col<<16) + col;
				break;
			case 3:	// red tint
				col = (col_al<<16) + (col<<8) + col;
				break;
			default:	// grey
				col = (col_al<<16) + (col_al<<8) + col_al;
				break;
		}
	
		Path path = new Path();
		// Example: base (100,50), d 2 and first pair (-1,2) start the path at (98,54).
		path.moveTo(arraw[0]*d+base_x, arraw[1]*d+base_y);
	    for(int i = 2; i < arraw.length; i+=2) {	    	
		    path.lineTo(arraw[i]*d+base_x, arraw[i+1]*d+base_y);
	    }
	    // Closing back to the first point makes the stroked outline meet without a gap.
	    path.lineTo(arraw[0]*d+base_x, arraw[1]*d+base_y);

	    paint.setStrokeWidth(Math.abs(d));
		paint.setColor(0x80000000);
		paint.setStyle(Paint.Style.STROKE);
	    canvas.drawPath(path, paint);
	    paint.setStrokeWidth(0);
		paint.setColor(0xD0000000|col);
	    paint.setStyle(Paint.Style.FILL);
		canvas.drawPath(path, paint);
		// Restores the default style the other drawing code relies on.
		paint.setStyle(Paint.Style.FILL_AND_STROKE);

    }

    /**
     * Draws a colour handle. The half-transparent ring uses col with the top bit of each channel
     * flipped, so 0xFF0000 becomes 0x7F8080 and stands out from the fill; the fill is drawn at
     * alpha 0xD0.
     */
    private void DrawCircle(Canvas canvas, float centerX, float centerY, float rad, int col){
    	
		paint.setStrokeWidth(rad*0.5f);
		paint.setColor(0x80000000|((col&0xFFFFFF)^0x808080));
	    paint.setStyle(Paint.Style.STROKE);
	    canvas.drawCircle(centerX, centerY, rad, paint);
	    paint.setStrokeWidth(0);
		paint.setColor(0xD0000000|(col&0xFFFFFF));
	    paint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(centerX, centerY, rad, paint);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);

    }

    /**
     * Anti-aliasing is off so the one-pixel dashes stay sharp. The white then black strokes keep
     * the outline visible on light and dark icons, and paint settings are put back at the end.
     */
    private void DrawDashRectangle(Canvas canvas, float sx, float sy, float ex, float ey){
    	
	    paint.setAntiAlias(false);
	    paint.setStyle(Paint.Style.STROKE);
	    paint.setPathEffect(dashPath0);
		paint.setColor(0xFFFFFFFF);
	    canvas.drawRect(sx, sy, ex, ey, paint);
	    paint.setPathEffect(dashPath1);
		paint.setColor(0xFF000000);
	    canvas.drawRect(sx, sy, ex, ey, paint);
	    paint.setPathEffect(null);
	    paint.setStyle(Paint.Style.FILL_AND_STROKE);
	    paint.setAntiAlias(true);

    }

    /**
     * Line form of the two-pass dash; lines are always stroked, so no style switch is needed.
     */
    private void DrawDashLine(Canvas canvas, float sx, float sy, float ex, float ey){
    	
	    paint.setAntiAlias(false);
	    paint.setPathEffect(dashPath0);
		paint.setColor(0xFFFFFFFF);
	    canvas.drawLine(sx, sy, ex, ey, paint);
	    paint.setPathEffect(dashPath1);
		paint.setColor(0xFF000000);
	    canvas.drawLine(sx, sy, ex, ey, paint);
	    paint.setPathEffect(null);
	    paint.setAntiAlias(true);

    }

    /**
     * Outlines a square of side sw at (sx,sy) with corner radius r*sw. With r = mIconCn clamped to
     * 0..0.5, the largest value 0.5 turns the square into a circle.
     */
    private void DrawDashRoundRectangle(Canvas canvas, float sx, float sy, float sw, float r){
    	
	    RectF rec = new RectF(sx, sy, sx+sw, sy+sw);
	    float radi = r*sw;
	    paint.setAntiAlias(false);
	    paint.setStyle(Paint.Style.STROKE);
	    paint.setPathEffect(dashPath0);
		paint.setColor(0xFFFFFFFF);
	    canvas.drawRoundRect(rec, radi, radi, paint);
	    paint.setPathEffect(dashPath1);
		paint.setColor(0xFF000000);
	    canvas.drawRoundRect(rec, radi, radi, paint);
	    paint.setPathEffect(null);
	    paint.setStyle(Paint.Style.FILL_AND_STROKE);
	    paint.setAntiAlias(true);

    }

    /**
     * Draws one plus sign of half-length val with both dash passes. The caller sets style and
     * anti-aliasing around the four calls.
     */
    private void DrawDashCrossCore(Canvas canvas, float sx, float sy, float val){

	    paint.setPathEffect(dashPath0);
		paint.setColor(0xFFFFFFFF);
	    canvas.drawLine(sx-val, sy, sx+val, sy, paint);
	    canvas.drawLine(sx, sy-val, sx, sy+val, paint);
	    paint.setPathEffect(dashPath1);
		paint.setColor(0xFF000000);
	    canvas.drawLine(sx-val, sy, sx+val, sy, paint);
	    canvas.drawLine(sx, sy-val, sx, sy+val, paint);
	    paint.setPathEffect(null);

    }

    /**
     * Marks the four corners of the preview square with crosses whose arms reach 0.05 of its side,
     * for example 20 px from the corner on a 400 px preview.
     */
    private void DrawDashCross(Canvas canvas, float sx, float sy, float sw){
    	
    	float val = sw * 0.05f;
    	
	    paint.setAntiAlias(false);
	    paint.setStyle(Paint.Style.STROKE);
	    DrawDashCrossCore(canvas, sx, sy, val);
	    DrawDashCrossCore(canvas, sx+sw, sy, val);
	    DrawDashCrossCore(canvas, sx, sy+sw, val);
	    DrawDashCrossCore(canvas, sx+sw, sy+sw, val);
	    paint.setStyle(Paint.Style.FILL_AND_STROKE);
	    paint.setAntiAlias(true);

    }
    
    /**
     * Insets rec by val in place, so the caller's rectangle changes and must be set again before
     * reuse, as onDraw does each loop. Corner radius is 0.1*ratio and text size 0.3*ratio. A
     * one-word label is centred, and a two-word label is split at the space onto two lines.
     */
    private void DrawButton(Canvas canvas, RectF rec, float val, String st,
	int col, int txtcol, float ratio){
	
        float r;
	
    	rec.inset(val, val);
        r = ratio*0.1f;
    	paint.setStyle(Paint.Style.FILL);
    	paint.setColor(col);
    	canvas.drawRoundRect(rec, r, r, paint);
	    paint.setStyle(Paint.Style.STROKE);	    
	    paint.setPathEffect(dashPath0);
		paint.setColor(0xFFFFFFFF);
    	canvas.drawRoundRect(rec, r, r, paint);
	    paint.setPathEffect(null);	    
    	paint.setStyle(Paint.Style.FILL_AND_STROKE);
        r = ratio*0.3f;
    	paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(r);
        paint.setColor(txtcol);

        String[] dt = st.split(" ");
        if(dt.length == 1){
        	canvas.drawText(st, rec.centerX(), rec.centerY()+ratio*0.1f, paint);
        }
        else if(dt.length == 2){
        	canvas.drawText(dt[0], rec.centerX(), rec.centerY()-ratio*0.06f, paint);
        	canvas.drawText(dt[1], rec.centerX(), rec.centerY()+ratio*0.28f, paint);
        }
        
   }

    /**
     * Prints the start value captured at touch-down next to the current value as percentages of
     * the icon; for example, mTempV 0.25 and mIconG1 0.4 give From 25.0% to 40.0%. Position
     * handles show x,y pairs, and any other mInfoNo, including -1, draws nothing.
     */
    private void DrawMoveInfo(Canvas canvas, float left, float top, int color, float ratio){
    	
    	String st;
    	
    	switch(mInfoNo){
	    case 100: st = String.format("From %.1f%% to %.1f%%",mTempV*100,mIconType[mIconNo].mIconG1*100); break;
	    case 101: st = String.format("From %.1f%% to %.1f%%",mTempV*100,mIconType[mIconNo].mIconG2*100); break;
    	case 102: st = String.format("From %.1f%% to %.1f%%",mTempV*100,mIconType[mIconNo].mIconS1*100); break;
	    case 103: st = String.format("From %.1f%% to %.1f%%",mTempV*100,mIconType[mIconNo].mIconS2*100); break;
	    case 104: st = String.format("From %.1f%%,%.1f%% to %.1f%%,%.1f%%",
	    	mTempH*100,mTempV*100,mIconType[mIconNo].mIconX1*100,mIconType[mIconNo].mIconY1*100); break;
	    case 105: st = String.format("From %.1f%%,%.1f%% to %.1f%%,%.1f%%",
	    	mTempH*100,mTempV*100,mIconType[mIconNo].mIconX2*100,mIconType[mIconNo].mIconY2*100); break;
	    case 106: st = String.format("From %.1f%% to %.1f%%",mTempV*100,mIconType[mIconNo].mIconCn*100); break;
	    case 114: st = String.format("From %.1f%% to %.1f%%",mTempV*100,mIconType[mIconNo].mIconS3*100); break;
	    case 115: st = String.format("From %.1f%%,%.1f%% to %.1f%%,%.1f%%",
	    	mTempH*100,mTempV*100,mIconType[mIconNo].mIconX3*100,mIconType[mIconNo].mIconY3*100); break;
	    default:
	    	return;
    	}
    	paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(ratio);
        paint.setColor(color);
       	canvas.drawText(st, left, top, paint);
        
    }

    /**
     * Places the handles around one text of the preview. x is its left edge after alignment: align
     * 0 centres on the stored x, 2 right-aligns, 1 leaves it. y2 is the baseline, and y1 and y3
     * lie 0.4 of the text size below and above it. Below typeface index 6 it adds size, move and
     * colour handles with ids st, e and a; otherwise those ids are removed and only the font
     * handle r stays.
     */
    private void DrawFontOptions(Canvas canvas, float left, float top, float d,
    	float ratio, String s, float dx, float dy, int align, int font,
    	int cl, int st, int e, int a, int r, int bFat){

        paint.setTextSize(ratio*mIconSize);
    	float wd = paint.measureText(s);
        float x = left+(dx*mIconSize);
        if(align == 0) x -= wd * 0.5f;
        else if(align == 2) x -= wd;
        float y1 = top+((dy+0.4f*ratio)*mIconSize);
        float y2 = top+(dy*mIconSize);
        float y3 = top+((dy-0.4f*ratio)*mIconSize);
    	if(font < 6){
	        mSpot.add(st, x, y1, 4*d);
	        // Size and move handles pulse half a cycle apart (phase 0 and 10). bFat tints them per
	        // text: 1 for the name, 2 for the day and 3 for the month, as onDraw passes them.
	        DrawPath(canvas, x, y1, 0.27f*d, mSizeArraw, true, 0, bFat);
	        mSpot.add(e, x+0.5f*wd, y2, 4*d);
	        DrawPath(canvas, x+0.5f*wd, y2, 0.3f*d, mMoveArraw, true, 10, bFat);
	        mSpot.add(a, x+wd, y1, 4*d);
	        DrawCircle(canvas, x+wd, y1, d, cl);
    	}
    	else {
    		mSpot.del(st);
    		mSpot.del(e);
    		mSpot.del(a);
    	}

        mSpot.add(r, x, y3, 4*d);
        // The font handle is drawn with bAni false, so it stays still while the others pulse.
        DrawPath(canvas, x, y3, 0.18f*d, mTextArraw, false, 0, bFat);

     }

    /**
     * Frames the text with a dashed box while its size or move handle is dragged. It uses the same
     * width, alignment and offsets as DrawFontOptions, so the box and handles line up.
     */
    private void DrawFontDash(Canvas canvas, float left, float top,
    	float ratio, String s, float dx, float dy, int align, int font,
    	int st, int e){

    	float s1,s2,wd,x;
    	
        paint.setTextSize(ratio*mIconSize);
    	wd = paint.measureText(s);
        x = left+(dx*mIconSize);
        if(align == 0) x -= 0.5f*wd;
        else if(align == 2) x -= wd;
        s1 = top+((dy+0.4f*ratio)*mIconSize);
        s2 = top+((dy-0.4f*ratio)*mIconSize);
    	if(font < 6){
    		if(mSpotNo == st || mSpotNo == e){
        	    DrawDashRectangle(canvas,x,s2,x+wd,s1);
    		}
        }

     }

    /**
     * Paints, in order, the checkerboard and background, the thumbnail strip, the From/To info,
     * the seven buttons, the preview with its handles, the dashed guides for the active drag and
     * the switch flash. Each control it draws is also registered in mSpot, so hit areas match the
     * last frame.
     */
    @Override
    protected void onDraw(Canvas canvas) {

    	int i,r,g,b,wi,hi,col,txtcol;
    	float val,d,pos;
    	float unit,btn,info_x,info_y;	//top list unit size, button size, info text position
    	float scr_left,scr_top,scr_w,scr_h;	//preview area
    	float ratio,ratio0,ratio1,ratio2;	//extra size of the selected icon, its neighbours, the next ones, and the total
    	float f_val;	//縦表示フラグ

    	// Hit areas are rebuilt from scratch each frame, so anything not drawn this time cannot be
    	// touched.
    	mSpot.clear();
    	wi = getWidth();
    	hi = getHeight();
    	// 0 means portrait, with thumbnails across the top and buttons along the bottom. 1 means
    	// landscape, with thumbnails down the left side and buttons down the right.
    	f_val = (wi < hi) ? 0 : 1;
    	
    	if(f_val == 0){
	    	if(TOPNUM == WEEKNUM){
	    		// With 7 entries only the selected thumbnail grows, by 0.2 units.
	    		ratio0 = 0.2f;
	    		ratio = ratio1 = 0;
	    	}
	    	else {
	    		ratio0 = 0.8f;
	    		ratio = 0.571f;
	    		ratio1 = 0.229f;
	    	}
	    	// ratio2 adds only the enlargements that exist, since fewer neighbours are drawn at
	    	// the ends. Example: portrait, 12 entries, mIconNo 0. Entries 0, 1 and 2 grow by 0.8,
	    	// 0.571 and 0.229, so ratio2 is 1.6 and unit = wi/13.6, which makes the strip exactly
	    	// wi wide.
	    	if(mIconNo > 1 && mIconNo < TOPNUM-2){
	    		ratio2 = ratio0 + 2*ratio + 2*ratio1;
	    	}
	    	else if(mIconNo > 0 && mIconNo < TOPNUM-1){
	    		ratio2 = ratio0 + 2*ratio + ratio1;
	    	}
	    	else {
	    		ratio2 = ratio0 + ratio + ratio1;
	    	}
	    	// Buttons are one seventh of the width. The preview area is whatever the strip and the
	    	// button row leave.
	    	unit = wi / (TOPNUM + ratio2);
	    	btn = wi / 7.0f;
	    	info_x = 0.1f*btn;
	    	scr_left = 0;
	    	scr_top = unit;
	    	scr_w = wi;
	    	scr_h = hi - unit - btn;
	    	// The info text sits below the tallest thumbnail, which is 1+ratio0 units deep.
	    	info_y = (ratio0+1)*unit + 0.3f*btn;
    	}
    	else{
	    	if(TOPNUM == WEEKNUM){
	    		ratio0 = 0.2f;
	    		ratio = ratio1 = 0;
	    	}
	    	else {
	    		ratio0 = 1.4f;
	    		ratio = 1.0f;
	    		ratio1 = 0.4f;
	    	}
	    	if(mIconNo > 1 && mIconNo < TOPNUM-2){
	    		ratio2 = ratio0 + 2*ratio + 2*ratio1;
	    	}
	    	else if(mIconNo > 0 && mIconNo < TOPNUM-1){
	    		ratio2 = ratio0 + 2*ratio + ratio1;
	    	}
	    	else {
	    		ratio2 = ratio0 + ratio + ratio1;
	    	}
	    	unit = hi / (TOPNUM + ratio2);
	    	btn = hi / 7.0f;
	    	scr_left = unit;
	    	scr_top = 0;
	    	scr_w = wi - unit - btn;
	    	scr_h = hi;
	    	info_x = (ratio0+1)*unit + 0.1f*btn;
	    	info_y = 0.3f*btn;
    	}
    	// Translating by the scroll offset while the rectangle is drawn at minus that offset keeps
    	// the covered area on the view but shifts the shader's tile, so the checkerboard scrolls
    	// diagonally.
    	if(mIsAni){
        	canvas.translate(mAniBackStep, mAniBackStep);
    	}

    	paint.setStyle(Paint.Style.FILL);
    	paint.setColor(0xFFFFFFFF);
    	paint.setShader(mBs);
    	canvas.drawRect(-mAniBackStep, -mAniBackStep, wi-mAniBackStep, hi-mAniBackStep, paint);
    	paint.setShader(null);
    	if(mIsAni){
        	canvas.translate(-mAniBackStep, -mAniBackStep);
    	}
    	// The background colour goes over the checkerboard, so a translucent colour lets the
    	// pattern show through.
    	paint.setColor(mIconBack);
    	canvas.drawRect(0, 0, wi, hi, paint);
    	paint.setStyle(Paint.Style.FILL_AND_STROKE);

    	// val is the inset used for every thumbnail and button, 5% of a unit.
    	val = unit * 0.05f;
    	RectF rec = new RectF();
    	pos = 0;
    	// The selected thumbnail is 1+ratio0 units, its direct neighbours 1+ratio and the next
    	// ones 1+ratio1; pos accumulates along the strip.
    	for(i=0; i<TOPNUM; i++){
			if(i == mIconNo){
	    		d = unit * (1 + ratio0);
			}
			else if(i == mIconNo-1 || i == mIconNo+1){
	    		d = unit * (1 + ratio);
			}
	    	else if(i == mIconNo-2 || i == mIconNo+2){
	    	    d = unit * (1 + ratio1);
			}
			else {
	    		d = unit;
			}
	    	if(f_val == 0){
		    	rec.set(pos,0,pos+d,d);
	    	}
	    	else{
	        	rec.set(0,pos,d,pos+d);
	    	}
	    	// Each thumbnail shows the day and month offset by its own index from the base values.
	    	S.DrawIcon(canvas, rec.left, rec.top, rec.right, rec.bottom, val,
	    			mIconType[i],
	    			(mIconDay-1+i)%DAYNUM+1,
	    			(mIconMonth-1+i)%MONTHNUM+1);
	    	if(f_val == 0){
		    	// The hit area runs 2 units deep across the strip whatever the drawn size.
		    	rec.set(pos,0,pos+d,2*unit);
	    	}
	    	else{
	        	rec.set(0,pos,2*unit,pos+d);
	    	}
	    	mSpot.add(i, rec);
			pos += d;
    	}
    	
    	// Weights 3, 6 and 1 sum to 10, so the sum ranges 0..2550 and 1280 splits it near the
    	// middle. White (2550) gets black text, while a 128 grey (1280) still gets white.
    	r = (mIconBack>>16)&0xFF;
    	g = (mIconBack>>8)&0xFF;
    	b = mIconBack&0xFF;
    	col = (1280 < 3*r + 6*g + b) ? 0xFF000000 : 0xFFFFFFFF;	// dark text on bright backgrounds
    	DrawMoveInfo(canvas, info_x, info_y, col, 0.3f*btn);

       	// Button label ids and colours by position; the spot id is position + 20, matching the
       	// button cases in onTouchEvent.
       	int[]iRes	= {
    		R.string.screen_menu_0,
    		R.string.screen_menu_1,
    		R.string.screen_menu_2,
    		R.string.screen_menu_3,
    		R.string.screen_menu_4,
    		R.string.screen_menu_5,
        	R.string.screen_menu_6
    	};
    	int[]iCol	= {
    		0xFF606060,
    		0xFF606060,
    		0xFF6060A0,
    		0xFF6060A0,
    		0xFF704080,
    		0xFF704080,
    		0xFF408040
    	};

    	// The seventh button is larger: 1.2 btn tall instead of 1 in portrait, and 2 btn wide
    	// instead of 1.667 in landscape. ratio is reused here as the label scale handed to
    	// DrawButton, 0.9 or 1.2 btn.
    	for(i=0; i<7; i++){
    		if(i < 6){
    	    	if(f_val == 0){
	    			rec.set(btn*i, hi-btn, btn*(i+1), hi);
	    			ratio = 0.9f*btn;
    	    	}
    	    	else{
		    		rec.set(wi-1.667f*btn, btn*i, wi, btn*(i+1));
		    		ratio = 1.2f*btn;
		   	   	}
    		}
    		else {
    	    	if(f_val == 0){
	    			rec.set(btn*i, hi-1.2f*btn, btn*(i+1), hi);
	    			ratio = 0.9f*btn;
    	    	}
    	    	else {
		    		rec.set(wi-2*btn, btn*i, wi, btn*(i+1));
		    		ratio = 1.2f*btn;
		   	   	}
    		}
    		mSpot.add(i+20, rec);
    		col = iCol[i];
    		txtcol = 0xFFFFFFFF;
    		// Clearing the top alpha bit dims a button, turning 0xFF into 0x7F for the face and
    		// 0x3F for the text. This applies to undo when UndoCan is false and to apply-all when
    		// it is off.
    		if(i==0 && !UndoCan()){
    			col &= 0x7FFFFFFF;
    			txtcol &= 0x3FFFFFFF;
    		}
    		if(i==1 && !mApplyAll){
    			col &= 0x7FFFFFFF;
    			txtcol &= 0x3FFFFFFF;
    		}
    		DrawButton(canvas,rec,val, mRes.getString(iRes[i]), col, txtcol, ratio);
    	}

        IconType it = mIconType[mIconNo];

    	// The preview is 75% of the shorter side of the preview area, centred in it.
    	mIconSize = 0.75f*((scr_w < scr_h) ? scr_w : scr_h);
    	float left = scr_left + (scr_w-mIconSize)*0.5f;
    	float top = scr_top + (scr_h-mIconSize)*0.5f;
    	S.DrawIcon(canvas, left, top, left+mIconSize, top+mIconSize, 0, it,
    			(mIconDay-1+mIconNo)%DAYNUM+1, (mIconMonth-1+mIconNo)%MONTHNUM+1);

     	// Gradient arrows sit 8% of the preview beyond its right edge, at the G1 and G2 fractions
     	// of its height. For example, G1 0.25 on a 400 px preview puts the top arrow's level 100
     	// px down, with the arrow shifted d above it.
     	float arr_x = left + mIconSize * 1.08f;
    	float top_y = top + mIconSize * it.mIconG1;
    	float bottom_y = top + mIconSize * it.mIconG2;
    	d = mIconSize * 0.06f;

    	mSpot.add(100, arr_x, top_y-d, 4*d);
    	DrawPath(canvas, arr_x, top_y-d-1, d*0.5f, mUDArraw, true, 0, 0);

    	mSpot.add(101, arr_x, bottom_y+d, 4*d);
    	// A negative scale flips the same arrow to point down, and phase 10 makes it pulse against
    	// the top one.
    	DrawPath(canvas, arr_x, bottom_y+d+1, -d*0.5f, mUDArraw, true, 10, 0);

    	// Draws the text handles in stacking order. Pass i handles whichever text has rank i in
    	// mIconOrder, so rank 2 is drawn last and sits on top. Month text and its handles appear
    	// only for calendar type 2.
    	for(i=0; i<3; i++){
    		if((it.mIconOrder&3) == i){
		    	DrawFontOptions(canvas, left, top, d, it.mIconS1,
		   			it.name, it.mIconX1, it.mIconY1, it.align1, it.typeface1, it.colortext1,
		   			102, 104, 109, 107, 1);
	    	}
			if(((it.mIconOrder>>2)&3) == i && S.gCalendarType == 2){
		    	DrawFontOptions(canvas, left, top, d, it.mIconS3,
		    			Integer.toString((mIconMonth-1+mIconNo)%MONTHNUM+1),
		   				it.mIconX3, it.mIconY3, it.align3, it.typeface3, it.colortext3,
		   				114, 115, 116, 117, 3);
		    }
			if(((it.mIconOrder>>4)&3) == i){
		    	DrawFontOptions(canvas, left, top, d, it.mIconS2,
		    			Integer.toString((mIconDay-1+mIconNo)%DAYNUM+1),
		   				it.mIconX2, it.mIconY2, it.align2, it.typeface2, it.colortext2,
		   				103, 105, 110, 108, 2);
	    	}
    	}

    	// The corner handle is inset from the bottom-right corner by 0.2929 of the corner radius;
    	// with mIconCn 0.5 on a 400 px preview the radius is 200 and the handle sits about 58.6 px
    	// in.
    	val = 0.2929f*(it.mIconCn*mIconSize);
    	mSpot.add(106, left+mIconSize-val, top+mIconSize-val, 4*d);
    	float corner = d*0.3f;
    	DrawPath(canvas, left+mIconSize-val+corner, top+mIconSize-val+corner, corner, mCornerArraw, true, 0, 0);

    	// Colour handles: 111 at top centre for colorbg1, 112 at bottom centre for colorbg2, and
    	// 113 just left of the bottom-left corner for the view background. onTouchEvent maps
    	// 109..113 and 116 to colour dialog ids by subtracting 109.
    	mSpot.add(111, left+mIconSize*0.5f, top, 4*d);
    	DrawCircle(canvas, left+mIconSize*0.5f, top, d, it.colorbg1);
    	mSpot.add(112, left+mIconSize*0.5f, top+mIconSize, 4*d);
    	DrawCircle(canvas, left+mIconSize*0.5f, top+mIconSize, d, it.colorbg2);
    	mSpot.add(113, left-mIconSize*0.08f, top+mIconSize, 4*d);
    	DrawCircle(canvas, left-mIconSize*0.08f, top+mIconSize, d, mIconBack);

    	// While a preview handle is held, crosses mark the preview corners. A gradient drag also
    	// gets a dashed line at its current level, from 14 px left of the preview to past the
    	// arrow.
    	if(100<=mSpotNo) DrawDashCross(canvas, left, top, mIconSize);
    	if(mSpotNo==100 || mSpotNo==101){
    		pos = (mSpotNo==100) ? top_y : bottom_y;
			DrawDashLine(canvas,left-14,pos,arr_x+d,pos);
    	}
    	// A second pass in the same stacking order draws the dashed text boxes over everything
    	// drawn so far.
    	for(i=0; i<3; i++){
    		if((it.mIconOrder&3) == i){
		    	DrawFontDash(canvas, left, top, it.mIconS1,
		   			it.name, it.mIconX1, it.mIconY1, it.align1, it.typeface1, 102, 104);
	    	}
			if(((it.mIconOrder>>2)&3) == i && S.gCalendarType == 2){
		    	DrawFontDash(canvas, left, top, it.mIconS3,
		    			Integer.toString((mIconMonth-1+mIconNo)%MONTHNUM+1),
		   				it.mIconX3, it.mIconY3, it.align3, it.typeface3, 114, 115);
		    }
			if(((it.mIconOrder>>4)&3) == i){
		    	DrawFontDash(canvas, left, top, it.mIconS2,
		    			Integer.toString((mIconDay-1+mIconNo)%DAYNUM+1),
		   				it.mIconX2, it.mIconY2, it.align2, it.typeface2, 103, 105);
	    	}
    	}
    	
    	// Dashed outline of the current corner radius during a corner drag.
    	if(mSpotNo == 106) DrawDashRoundRectangle(canvas, left-1, top-1, mIconSize+2, it.mIconCn);
    	
    	// white flash while switching to another icon
    	if(7 <= gNextStep) gNextStep = 0;
    	if(gNextStep > 0){
    		// Maps step to brightness: steps 1..6 give i = 1,2,3,4,3,2, so the white overlay alpha
    		// rises through 0x30, 0x60, 0x90, 0xC0 and falls back.
    		i = (gNextStep < 4) ? gNextStep : 8 - gNextStep;
        	col = 0xFFFFFF+(0x30000000*i);
        	paint.setColor(col);
        	canvas.drawRect(0, 0, wi, hi, paint);
        	// The selection switches mid-flash, after this frame is painted with the old entry, so
        	// the brightest frames already show the new one underneath.
        	if(gNextStep == 3) mIconNo = gNextType;
        	gNextStep++;
    	}

    }
    
    // Moves the selected text to the top of the drawing order, keeping the order of the other two
    private void SetReorder(IconType it, int no){
    	
    	int t,b,d;
    	
		// mIconOrder holds three 2-bit ranks: bits 0-1 for the name text, 2-3 for the month text
		// and 4-5 for the day text, as onDraw reads them. no 0, 1 and 2 select those texts. The
		// chosen text gets rank 2, and the others get 0 and 1 in their previous order. Example:
		// name 2, month 0, day 1 (value 18) with no 2 gives name 1, month 0, day 2 (value 33). Any
		// other no changes nothing.
		t = (it.mIconOrder)&3;
		b = (it.mIconOrder>>2)&3;
		d = (it.mIconOrder>>4)&3;
    	switch(no){
    	case 0:
    		if(b < d){
    			t = 2;
    			b = 0;
    			d = 1;
    		}	
    		else {
    			t = 2;
    			b = 1;
    			d = 0;
    		}
    		break;
    	case 1:
    		if(t < d){
    			t = 0;
    			b = 2;
    			d = 1;
    		}	
    		else {
    			t = 1;
    			b = 2;
    			d = 0;
    		}
    		break;
    	case 2:
    		if(t < b){
    			t = 0;
    			b = 1;
    			d = 2;
    		}	
    		else {
    			t = 1;
    			b = 0;
    			d = 2;
    		}
    		break;
    	default:
    		return;
    	}
		it.mIconOrder = (d<<4)+(b<<2)+t;
		// With apply-all on, every entry gets the same packed order.
		if(mApplyAll){
	    	for(int i=0; i < TOPNUM; i++) mIconType[i].mIconOrder = it.mIconOrder;
		}
    }

    /**
     * Ring of the last eight touch samples (time, x, y). The &7 masks wrap the index, and a slot
     * with time 0 counts as empty.
     */
    private long mMouseMs[]  = new long[8];
    private float mMouseXm[] = new float[8];
    private float mMouseYm[] = new float[8];
    private int mMouseIdx = 0;
    
    /**
     * Only timestamps are cleared; a zero time marks a slot as empty for MouseGetX.
     */
    private void MouseInit(){
    	
    	for(int i=0; i<8; i++) mMouseMs[i] = 0;
    	mMouseIdx = 0;
    	
    }

    private void MousePush(float x, float y){
    
    	mMouseMs[mMouseIdx] = System.currentTimeMillis();
    	mMouseXm[mMouseIdx] = x;
    	mMouseYm[mMouseIdx] = y;
    	mMouseIdx = (mMouseIdx+1)&7;

    }

    // Picks an older sample when the finger moved too far just before release
    private float MouseGetX(int tx, int ty){
   	
    	// Chooses the X of the release. The threshold is twice (size/16) squared, for example 1250
    	// for a 400 px preview (about 35 px). The scan from oldest to newest keeps the first
    	// filled sample if it is under 100 ms old, and otherwise takes the newest sample older
    	// than 100 ms. If the newest sample lies farther than the threshold from that choice, the
    	// newest is used instead.
    	long ms = System.currentTimeMillis()-100;
    	int i = 0;
    	int j,k,l;
    	long val = 0;
    	
    	tx >>= 4;
    	ty >>= 4;
    	tx = tx*tx + ty*ty;
    	k = 0;
    	
    	for(j=0; j<8; j++){
    		i = (mMouseIdx+j)&7;
        	if((val < mMouseMs[i]) && ((val == 0) || (mMouseMs[i] < ms))){
    			val = mMouseMs[i];
    			k = i;
        	}
    	}
    	l = (mMouseIdx+7)&7;
    	i = (int)(mMouseXm[l]-mMouseXm[k]);
    	j = (int)(mMouseYm[l]-mMouseYm[k]);
    	if(tx < i*i + j*j) k = l;
    	// mMouseIdx now points at the chosen sample, so MouseGetY must be called right after this
    	// to return the matching Y.
    	mMouseIdx = k;
    	return mMouseXm[mMouseIdx];
    	
    }

    private float MouseGetY(){
    	
    	return mMouseYm[mMouseIdx];
    	
    }

    /**
     * Always returns true so the view keeps receiving the move and up events of a gesture it
     * started. it is the selected entry at the time of the event; a thumbnail tap only schedules
     * the switch through the flash.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    
  boolean b;
    	int c = 0;
    	float x = event.getX();
        float y = event.getY();
   	
        IconType it = mIconType[mIconNo];
        switch(event.getAction()){
        case MotionEvent.ACTION_DOWN:
 
         	// Touch-down clears the info text, records the origin and starts a fresh sample ring,
         	// then dispatches on the spot under the finger.
         	mInfoNo = -1;
          	mEventX = x;
           	mEventY = y;
       	    MouseInit();
       	    MousePush(x,y);
        	
             c = mSpot.find(mEventX, mEventY);
   	        // Tapping another thumbnail starts the flash, and onDraw changes the selection at step
   	        // 3. Tapping the selected one does nothing.
   	        if(0<=c && c<TOPNUM){
   	        	if(mIconNo != c){
	   	        	gNextType = c;
	   	        	gNextStep = 1;
   	        	}
   	        }                
   	        else if(c == 20) UndoPop();
   	        else if(c == 21){
   	  	    	mApplyAll = !mApplyAll;
   	  	    	Toast.makeText(getContext(), (mApplyAll ? R.string.apply_all_on : R.string.apply_all_off), Toast.LENGTH_SHORT).show();
   	            mIsUpdate = true;
   	        }
   	        else if(c == 22) StatusBarCalendarActivity.gActivity.LoadDialog();
   	        else if(c == 23) StatusBarCalendarActivity.gActivity.SaveDialog();
   	        else if(c == 24) StatusBarCalendarActivity.gActivity.DateDialog();
   	        else if(c == 25) StatusBarCalendarActivity.gActivity.ActionDialog();
   	        else if(c == 26) StatusBarCalendarActivity.gActivity.InstallDialog();
   	        else if(c == 107) DialogTopFont(getContext());
   	        else if(c == 108) DialogDayFont(getContext());
   	        else if(c == 117) DialogMonthFont(getContext());
   	        else if(109<=c && c<=113 || c == 116) DialogColor(getContext(), c-109);
   	        else {
   	        	// Remaining hits are drag handles (100..106, 114, 115). The state before the drag
   	        	// is recorded now, for all entries or only the selected one, and UndoDel removes
   	        	// that record at release if nothing changed. A miss (-1) records nothing but still
   	        	// sets mSpotNo to -1 below.
   	        	if(c >= 0){
   	               	if(mApplyAll) UndoPushAll();
   	               	else UndoPush(mIconNo,1);
   	        	}
   	        	
   	        	switch(c){
    	        // Text handles first raise their text to the top of the stacking order (0 name, 2
    	        // day, 1 month). This runs after the undo record, so the reorder is part of it;
    	        // each case then captures the start values.
    	        case 102:
    	        	SetReorder(it, 0);
    	        	mTempV = it.mIconS1; break;
    	        case 103:
    	        	SetReorder(it, 2);
    	        	mTempV = it.mIconS2; break;
    	        case 114:
    	        	SetReorder(it, 1);
    	        	mTempV = it.mIconS3; break;
    	        case 104:
    	        	SetReorder(it, 0);
    	        	mTempV = it.mIconY1;
    	        	mTempH = it.mIconX1; break;
    	        case 105:
    	        	SetReorder(it, 2);
    	        	mTempV = it.mIconY2;
    	        	mTempH = it.mIconX2; break;
    	        case 115:
    	        	SetReorder(it, 1);
    	        	mTempV = it.mIconY3;
    	        	mTempH = it.mIconX3; break;
    	        case 100: mTempV = it.mIconG1; break;
    	        case 101: mTempV = it.mIconG2; break;
    	        case 106: mTempV = it.mIconCn; break;
    	        default:
    	        	break;
    	        }
    	        
    	        mSpotNo = c;
    	        mInfoNo = c;
    	        mIsUpdate = true;

     	    }

            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_MOVE:
           	// Move and up share the update code. On up, the position is replaced by the sample
           	// MouseGetX picks, so a small slip at lift-off does not move the value.
           	MousePush(x,y);
       	    if(event.getAction() == MotionEvent.ACTION_UP){
		        x = MouseGetX((int)mIconSize,(int)mIconSize);
           	    y = MouseGetY();
           	 }

            // New value = start + mMoveRatio * drag / preview size. Example: G1 0.2, ratio 0.5 and
            // 100 px down on a 400 px preview give 0.325. G1 stays within 0..G2 and G2 within
            // G1..1, so the top gradient never passes the bottom one.
            if(mSpotNo == 100){
                it.mIconG1 = mTempV + mMoveRatio*(y-mEventY)/mIconSize;
            if(it.mIconG1 < 0) it.mIconG1 = 0;
            if(it.mIconG2 < it.mIconG1) it.mIconG1 = it.mIconG2;
   	        // Apply-all copies the clamped value to every entry; the undo group pushed at
   	        // touch-down covers them all.
   	        if(mApplyAll){
   	        	for(int i=0; i < TOPNUM; i++) mIconType[i].mIconG1 = it.mIconG1;
   	        }
   	        mIsUpdate = true;
		   }
            else if(mSpotNo == 101){
                it.mIconG2 = mTempV + mMoveRatio*(y-mEventY)/mIconSize;
            if(1 < it.mIconG2) it.mIconG2 = 1;
            if(it.mIconG2 < it.mIconG1) it.mIconG2 = it.mIconG1;
   	        if(mApplyAll){
		        	for(int i=0; i < TOPNUM; i++) mIconType[i].mIconG2 = it.mIconG2;
		        }
   	        mIsUpdate = true;
		   }
            else if(mSpotNo == 102){
                // Size grows when dragging down or left, since both terms add, and it is kept
                // within 0.1..1 of the preview.
                it.mIconS1 = mTempV + mMoveRatio*(y-mEventY+(mEventX-x))/mIconSize;
            if(1 < it.mIconS1) it.mIconS1 = 1;
            if(it.mIconS1 < 0.1f) it.mIconS1 = 0.1f;
   	        if(mApplyAll){
		        	for(int i=0; i < TOPNUM; i++) mIconType[i].mIconS1 = it.mIconS1;
		        }
   	        mIsUpdate = true;
		   }
            else if(mSpotNo == 103){
                it.mIconS2 = mTempV + mMoveRatio*(y-mEventY+(mEventX-x))/mIconSize;
            if(1 < it.mIconS2) it.mIconS2 = 1;
            if(it.mIconS2 < 0.1f) it.mIconS2 = 0.1f;
   	        if(mApplyAll){
		        	for(int i=0; i < TOPNUM; i++) mIconType[i].mIconS2 = it.mIconS2;
		        }
   	        mIsUpdate = true;
		   }
            else if(mSpotNo == 114){
                it.mIconS3 = mTempV + mMoveRatio*(y-mEventY+(mEventX-x))/mIconSize;
            if(1 < it.mIconS3) it.mIconS3 = 1;
            if(it.mIconS3 < 0.1f) it.mIconS3 = 0.1f;
   	        if(mApplyAll){
		        	for(int i=0; i < TOPNUM; i++) mIconType[i].mIconS3 = it.mIconS3;
		        }
   	        mIsUpdate = true;
		   }
            else if(mSpotNo == 104){
                // Position follows the finger on both axes. Y is clamped to 0..1, and the new X
                // goes through it.SetIconX together with the text's alignment.
                it.mIconY1 = mTempV + mMoveRatio*(y-mEventY)/mIconSize;
            if(1 < it.mIconY1) it.mIconY1 = 1;
            if(it.mIconY1 < 0) it.mIconY1 = 0;
            it.mIconX1 = it.SetIconX(mTempH + mMoveRatio*(x-mEventX)/mIconSize,it.align1);
   	        if(mApplyAll){
		        	for(int i=0; i < TOPNUM; i++){
		        		mIconType[i].mIconY1 = it.mIconY1;
		        		mIconType[i].mIconX1 = it.mIconX1;
		        	}
		        }
   	        mIsUpdate = true;
		   }
            else if(mSpotNo == 105){
                it.mIconY2 = mTempV + mMoveRatio*(y-mEventY)/mIconSize;
            if(1 < it.mIconY2) it.mIconY2 = 1;
            if(it.mIconY2 < 0) it.mIconY2 = 0;
            it.mIconX2 = it.SetIconX(mTempH + mMoveRatio*(x-mEventX)/mIconSize,it.align2);
   	        if(mApplyAll){
		        	for(int i=0; i < TOPNUM; i++){
		        		mIconType[i].mIconY2 = it.mIconY2;
		        		mIconType[i].mIconX2 = it.mIconX2;
		        	}
		        }
   	        mIsUpdate = true;
		   }
            else if(mSpotNo == 115){
                it.mIconY3 = mTempV + mMoveRatio*(y-mEventY)/mIconSize;
            if(1 < it.mIconY3) it.mIconY3 = 1;
            if(it.mIconY3 < 0) it.mIconY3 = 0;
            it.mIconX3 = it.SetIconX(mTempH + mMoveRatio*(x-mEventX)/mIconSize,it.align3);
   	        if(mApplyAll){
		        	for(int i=0; i < TOPNUM; i++){
		        		mIconType[i].mIconY3 = it.mIconY3;
		        		mIconType[i].mIconX3 = it.mIconX3;
		        	}
		        }
   	        mIsUpdate = true;
		   }
            else if(mSpotNo == 106){
                // Dragging up or left enlarges the corner radius. 0.5, a full circle, is the
                // largest value.
                it.mIconCn = mTempV + mMoveRatio*(mEventY-y+(mEventX-x))/mIconSize;
            if(0.5f < it.mIconCn) it.mIconCn = 0.5f;
            if(it.mIconCn < 0) it.mIconCn = 0;
   	        if(mApplyAll){
		        	for(int i=0; i < TOPNUM; i++) mIconType[i].mIconCn = it.mIconCn;
		        }
   	        mIsUpdate = true;
		   }
            
	       // The exact float comparison suits a tap: with no movement the value is recomputed as
	       // start + 0, equals the captured value, and the undo record is dropped.
	       if(event.getAction() == MotionEvent.ACTION_UP && mSpotNo!=-1){
	    	// drop the undo entry when nothing changed
	    	b = false;
	    	switch(mSpotNo){
	    	case 100: if(mTempV != it.mIconG1) b = true; break;
	    	case 101: if(mTempV != it.mIconG2) b = true; break;
	    	case 102: if(mTempV != it.mIconS1) b = true; break;
	    	case 103: if(mTempV != it.mIconS2) b = true; break;
	    	case 114: if(mTempV != it.mIconS3) b = true; break;
	    	case 104: if(mTempV != it.mIconY1) b = true;
	    			  if(mTempH != it.mIconX1) b = true; break;
	    	case 105: if(mTempV != it.mIconY2) b = true;
	    			  if(mTempH != it.mIconX2) b = true; break;
	    	case 115: if(mTempV != it.mIconY3) b = true;
	    			  if(mTempH != it.mIconX3) b = true; break;
	    	case 106: if(mTempV != it.mIconCn) b = true; break;
	    	}
	    	if(!b) UndoDel();
   	        mSpotNo = -1;
   	        mIsUpdate = true;
	       }
            
            break;
        }            
        
        return true;
  
    }
    
   /**
    * Edits the name text of the selected entry: typeface, style, alignment, the text itself and
    * bold. Style is enabled only for typeface index below 5, and alignment, text and bold below 6,
    * both when the dialog opens and whenever the typeface spinner changes.
    */
   private void DialogTopFont(Context context){
    	
        View layout = LayoutInflater.from(context).inflate(R.layout.dialog_topfont, null);
        final Spinner font_typeface = (Spinner)layout.findViewById(R.id.font_typeface);
        final Spinner font_style = (Spinner)layout.findViewById(R.id.font_style);
        final Spinner font_align = (Spinner)layout.findViewById(R.id.font_align);
        final EditText font_text = (EditText)layout.findViewById(R.id.font_text);
        final CheckBox font_bold = (CheckBox)layout.findViewById(R.id.font_bold);
        final TextView font_name = (TextView)layout.findViewById(R.id.font_name);

        font_typeface.setSelection(mIconType[mIconNo].typeface1);
    	final boolean	enable = mIconType[mIconNo].typeface1<6;
    	font_style.setEnabled(mIconType[mIconNo].typeface1<5);
    	font_align.setEnabled(enable);
    	font_text.setEnabled(enable);
    	font_bold.setEnabled(enable);
        
        font_typeface.setOnItemSelectedListener(
        		new AdapterView.OnItemSelectedListener(){
          public void onItemSelected(
        		AdapterView<?> parent, View view, int position, long id){
        		final boolean	enable = position < 6;
        	    	font_style.setEnabled(position < 5);
        	    	font_align.setEnabled(enable);
        	    	font_text.setEnabled(enable);
        	    	font_bold.setEnabled(enable);
        }
        public void onNothingSelected(AdapterView<?> parent){}
        });
        
        font_style.setSelection(mIconType[mIconNo].style1);
        font_align.setSelection(mIconType[mIconNo].align1);
        font_text.setText(mIconType[mIconNo].name);
        font_bold.setChecked(mIconType[mIconNo].bold1);
        
        // The label shows which weekday or month is being edited, found by adding mIconNo to the
        // id of the first name string.
        if(S.gCalendarType != 1) font_name.setText(mRes.getString(R.string.dialog_week) + " (" + mRes.getString(R.string.week_0+mIconNo) + ")");
        else font_name.setText(mRes.getString(R.string.dialog_month) + " (" + mRes.getString(R.string.month_0+mIconNo) + ")");
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(android.R.drawable.ic_menu_more);
        builder.setTitle( S.gCalendarType != 1 ? R.string.dialog_weekfont : R.string.dialog_monthfont);
        builder.setView(layout);
        
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	
	        	// The undo record comes before any field changes, so OK can be undone in one step;
	        	// cancel records nothing.
	        	if(mApplyAll) UndoPushAll();
	           	else UndoPush(mIconNo,1);
           	
	        	float val,rate;
                int align = mIconType[mIconNo].align1;
            	
            	mIconType[mIconNo].typeface1 = font_typeface.getSelectedItemPosition();
            	mIconType[mIconNo].style1 = font_style.getSelectedItemPosition();
            	mIconType[mIconNo].align1 = font_align.getSelectedItemPosition();
            	mIconType[mIconNo].name = font_text.getText().toString();
            	mIconType[mIconNo].bold1 = font_bold.isChecked();


            	// The stored X is the alignment anchor: centre for 0, left edge for 1, right edge
            	// for 2 (see DrawFontOptions). Switching moves the anchor by the text width times
            	// rate so the text stays put. Centre to left on an 80 px wide text in a 400 px
            	// preview gives rate 0.5, and X falls by 40/400 = 0.1.
            	if(align != mIconType[mIconNo].align1){

                	// keep the text in place when the alignment changes
                	rate = 0;
    				if(align == 0){
    					if(mIconType[mIconNo].align1 == 1) rate = 0.5f;
    					else rate = -0.5f;
    				}
    				else if(align == 1){
    					if(mIconType[mIconNo].align1 == 0) rate = -0.5f;
    					else rate = -1.0f;
    				}
    				else {
    					if(mIconType[mIconNo].align1 == 0) rate = 0.5f;
    					else rate = 1.0f;
    				}

                    // The width is measured with the new name at the text's size in the preview.
                    paint.setTextSize(mIconSize*mIconType[mIconNo].mIconS1);
                    val = paint.measureText(mIconType[mIconNo].name);
            		mIconType[mIconNo].mIconX1 -= (val*rate)/mIconSize;
            		
            	}
            	else {
            		rate = 0;
            	}
            	
            	// Apply-all copies the font settings, but not the name text, to the other entries;
            	// X is copied only when the alignment moved it.
            	if(mApplyAll){
            		for(int i=0; i < TOPNUM; i++){
            			if(i == mIconNo) continue;
            			mIconType[i].typeface1 = mIconType[mIconNo].typeface1;
            			mIconType[i].style1 = mIconType[mIconNo].style1;
            			mIconType[i].align1 = mIconType[mIconNo].align1;
            			mIconType[i].bold1 = mIconType[mIconNo].bold1;
            			if(rate != 0) mIconType[i].mIconX1 = mIconType[mIconNo].mIconX1;
            		}
            	}

            	mIsUpdate = true;
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

   /**
    * Works like DialogTopFont for the day number, with a seek bar 0..30 for the day shown on the
    * selected entry; the text field only previews that number.
    */
   private void DialogDayFont(Context context){
    	
        View layout = LayoutInflater.from(context).inflate(R.layout.dialog_dayfont, null);
        final Spinner font_typeface = (Spinner)layout.findViewById(R.id.font_typeface);
        final Spinner font_style = (Spinner)layout.findViewById(R.id.font_style);
        final Spinner font_align = (Spinner)layout.findViewById(R.id.font_align);
        final CheckBox font_bold = (CheckBox)layout.findViewById(R.id.font_bold);
        final TextView font_text = (TextView)layout.findViewById(R.id.font_text);
        final SeekBar font_seek = (SeekBar)layout.findViewById(R.id.font_seek);

        font_typeface.setSelection(mIconType[mIconNo].typeface2);
    	final boolean enable = mIconType[mIconNo].typeface2<6;
    	font_style.setEnabled(mIconType[mIconNo].typeface2<5);
    	font_align.setEnabled(enable);
    	font_text.setEnabled(enable);
    	font_bold.setEnabled(enable);
        
        font_typeface.setOnItemSelectedListener(
        		new AdapterView.OnItemSelectedListener(){
          public void onItemSelected(
        		AdapterView<?> parent, View view, int position, long id){
        			boolean enable = position < 6;
        	    	font_style.setEnabled(position < 5);
        	    	font_align.setEnabled(enable);
        	    	font_text.setEnabled(enable);
        	    	font_bold.setEnabled(enable);
        }
        public void onNothingSelected(AdapterView<?> parent){}
        });
        
        font_style.setSelection(mIconType[mIconNo].style2);
        font_align.setSelection(mIconType[mIconNo].align2);
        font_text.setText(Integer.toString((mIconDay-1+mIconNo)%DAYNUM+1));
        font_bold.setChecked(mIconType[mIconNo].bold2);
        font_seek.setMax(30);
        font_seek.setProgress((mIconDay-1+mIconNo)%DAYNUM);    
        font_seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
        	public void onProgressChanged (SeekBar seek, int prog, boolean b){
        		font_text.setText(Integer.toString(prog+1));
        	}
        	public void onStartTrackingTouch(SeekBar seek){}
            public void onStopTrackingTouch(SeekBar seek){}
        });
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(android.R.drawable.ic_menu_more);
        builder.setTitle(R.string.dialog_dayfont);
        builder.setView(layout);
        
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	
	        	if(mApplyAll) UndoPushAll();
	           	else UndoPush(mIconNo,1);
           	
	        	float val,rate;
                int align = mIconType[mIconNo].align2;
            	
            	// Solves for the base day so the selected entry shows the chosen day. mIconNo 3
            	// and progress 9 (day 10) give (31-3+9)%31+1 = 7, and entry 3 then shows
            	// (7-1+3)%31+1 = 10. All other entries shift with it.
            	mIconDay = (DAYNUM-mIconNo+font_seek.getProgress())%DAYNUM+1;
            	mIconType[mIconNo].typeface2 = font_typeface.getSelectedItemPosition();
            	mIconType[mIconNo].style2 = font_style.getSelectedItemPosition();
            	mIconType[mIconNo].align2 = font_align.getSelectedItemPosition();
            	mIconType[mIconNo].bold2 = font_bold.isChecked();

            	if(align != mIconType[mIconNo].align2){

            		rate = 0;
    				if(align == 0){
    					if(mIconType[mIconNo].align2 == 1) rate = 0.5f;
    					else rate = -0.5f;
    				}
    				else if(align == 1){
    					if(mIconType[mIconNo].align2 == 0) rate = -0.5f;
    					else rate = -1.0f;
    				}
    				else {
    					if(mIconType[mIconNo].align2 == 0) rate = 0.5f;
    					else rate = 1.0f;
    				}

                    paint.setTextSize(mIconSize*mIconType[mIconNo].mIconS2);
                    // Measured with the new day number, after mIconDay has changed.
                    val = paint.measureText(Integer.toString((mIconDay-1+mIconNo)%DAYNUM+1));

            		mIconType[mIconNo].mIconX2 -= (val*rate)/mIconSize;
            		
            	}
            	else {
            		rate = 0;
            	}
            	
            	if(mApplyAll){
            		for(int i=0; i < TOPNUM; i++){
            			if(i == mIconNo) continue;
            			mIconType[i].typeface2 = mIconType[mIconNo].typeface2;
            			mIconType[i].style2 = mIconType[mIconNo].style2;
            			mIconType[i].align2 = mIconType[mIconNo].align2;
            			mIconType[i].bold2 = mIconType[mIconNo].bold2;
            			if(rate != 0) mIconType[i].mIconX2 = mIconType[mIconNo].mIconX2;
            		}
            	}

            	mIsUpdate = true;
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

   /**
    * Month counterpart of DialogDayFont, reusing its layout with a seek bar 0..11. It edits the
    * third text's fields, which onDraw shows only for calendar type 2.
    */
   private void DialogMonthFont(Context context){
   	
       View layout = LayoutInflater.from(context).inflate(R.layout.dialog_dayfont, null);
       final Spinner font_typeface = (Spinner)layout.findViewById(R.id.font_typeface);
       final Spinner font_style = (Spinner)layout.findViewById(R.id.font_style);
       final Spinner font_align = (Spinner)layout.findViewById(R.id.font_align);
       final CheckBox font_bold = (CheckBox)layout.findViewById(R.id.font_bold);
       final TextView font_text = (TextView)layout.findViewById(R.id.font_text);
       final SeekBar font_seek = (SeekBar)layout.findViewById(R.id.font_seek);

       font_typeface.setSelection(mIconType[mIconNo].typeface3);
   	final boolean enable = mIconType[mIconNo].typeface3<6;
   	font_style.setEnabled(mIconType[mIconNo].typeface3<5);
   	font_align.setEnabled(enable);
   	font_text.setEnabled(enable);
   	font_bold.setEnabled(enable);
       
       font_typeface.setOnItemSelectedListener(
       		new AdapterView.OnItemSelectedListener(){
         public void onItemSelected(
       		AdapterView<?> parent, View view, int position, long id){
       			boolean enable = position < 6;
       	    	font_style.setEnabled(position < 5);
       	    	font_align.setEnabled(enable);
       	    	font_text.setEnabled(enable);
       	    	font_bold.setEnabled(enable);
       }
       public void onNothingSelected(AdapterView<?> parent){}
       });
       
       font_style.setSelection(mIconType[mIconNo].style3);
       font_align.setSelection(mIconType[mIconNo].align3);
       font_text.setText(Integer.toString((mIconMonth-1+mIconNo)%MONTHNUM+1));
       font_bold.setChecked(mIconType[mIconNo].bold3);
       font_seek.setMax(11);
       font_seek.setProgress((mIconMonth-1+mIconNo)%MONTHNUM);    
       font_seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
       	public void onProgressChanged (SeekBar seek, int prog, boolean b){
       		font_text.setText(Integer.toString(prog+1));
       	}
       	public void onStartTrackingTouch(SeekBar seek){}
           public void onStopTrackingTouch(SeekBar seek){}
       });
       
       AlertDialog.Builder builder = new AlertDialog.Builder(context);
       builder.setIcon(android.R.drawable.ic_menu_more);
       builder.setTitle(R.string.dialog_monthfont);
       builder.setView(layout);
       
       builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int which) {
           	
	        	if(mApplyAll) UndoPushAll();
	           	else UndoPush(mIconNo,1);
          	
	        	float val,rate;
	        	int align = mIconType[mIconNo].align3;
           	
           	// Same inversion over 12: mIconNo 5 and progress 0 (month 1) give (12-5)%12+1 = 8, and
           	// entry 5 then shows (8-1+5)%12+1 = 1.
           	mIconMonth = (MONTHNUM-mIconNo+font_seek.getProgress())%MONTHNUM+1;
           	mIconType[mIconNo].typeface3 = font_typeface.getSelectedItemPosition();
           	mIconType[mIconNo].style3 = font_style.getSelectedItemPosition();
           	mIconType[mIconNo].align3 = font_align.getSelectedItemPosition();
           	mIconType[mIconNo].bold3 = font_bold.isChecked();
 
            	if(align != mIconType[mIconNo].align3){

            		rate = 0;
    				if(align == 0){
    					if(mIconType[mIconNo].align3 == 1) rate = 0.5f;
    					else rate = -0.5f;
    				}
    				else if(align == 1){
    					if(mIconType[mIconNo].align3 == 0) rate = -0.5f;
    					else rate = -1.0f;
    				}
    				else {
    					if(mIconType[mIconNo].align3 == 0) rate = 0.5f;
    					else rate = 1.0f;
    				}

                    paint.setTextSize(mIconSize*mIconType[mIconNo].mIconS3);
                    val = paint.measureText(Integer.toString((mIconMonth-1+mIconNo)%MONTHNUM+1));

            		mIconType[mIconNo].mIconX3 -= (val*rate)/mIconSize;
            		
            	}
            	else {
            		rate = 0;
            	}
            	
            	if(mApplyAll){
            		for(int i=0; i < TOPNUM; i++){
            			if(i == mIconNo) continue;
            			mIconType[i].typeface3 = mIconType[mIconNo].typeface3;
            			mIconType[i].style3 = mIconType[mIconNo].style3;
            			mIconType[i].align3 = mIconType[mIconNo].align3;
            			mIconType[i].bold3 = mIconType[mIconNo].bold3;
            			if(rate != 0) mIconType[i].mIconX3 = mIconType[mIconNo].mIconX3;
            		}
            	}

           	mIsUpdate = true;
           }
       });
       builder.setNegativeButton(android.R.string.cancel, null);
       builder.show();
   }

   /**
    * id is the spot id minus 109: 0 name text, 1 day text, 2 top background, 3 bottom background,
    * 4 view background (spot 113), 7 month text (spot 116). Any id not listed falls to the view
    * background.
    */
   private void DialogColor(Context context, final int id ){

    	int col,st;
    	
    	if(id == 0){
    		col = mIconType[mIconNo].colortext1;
    		st = (S.gCalendarType != 1) ? R.string.color_week_font : R.string.color_month_font; 
    	}
    	else if(id == 1){
    		col = mIconType[mIconNo].colortext2;
    		st = R.string.color_day_font;
    	}
    	else if(id == 7){
    		col = mIconType[mIconNo].colortext3;
    		st = R.string.color_month_font;
    	}
    	else if(id == 2){
    		col = mIconType[mIconNo].colorbg1;
    		st = R.string.color_top_background;
    	}
    	else if(id == 3){
    		col = mIconType[mIconNo].colorbg2;
    		st = R.string.color_bottom_background;
    	}
    	else {
    		col = mIconBack;
    		st = R.string.color_background;
    	}

    	// The final constructor argument is false only for id 4, the view background. onOk changes
    	// the selected entry, and onAll changes every entry.
    	ColorDialog colordlg = new ColorDialog(context, col, new ColorDialog.OnColorDialogListener() {
    	      @Override
    	      public void onOk(ColorDialog dialog, int color) {
    	    		// Entry colours get an undo record; the view background does not.
    	    		if(id == 0 || id == 1 || id == 7 || id == 2 || id == 3) UndoPush(mIconNo,1);
    	    		if(id == 0) mIconType[mIconNo].colortext1 = color;
    	    		else if(id == 1) mIconType[mIconNo].colortext2 = color;
    	    		else if(id == 7) mIconType[mIconNo].colortext3 = color;
    	    		else if(id == 2) mIconType[mIconNo].colorbg1 = color;
    	    		else if(id == 3) mIconType[mIconNo].colorbg2 = color;
    	    		else mIconBack = color;
    	            mIsUpdate = true;
    	      }
    	      @Override
    	      public void onAll(ColorDialog dialog, int color) {
        	    		// Applies the colour to every entry, pushing each one with group size
        	    		// TOPNUM so a single undo reverts the whole change.
        	    		for(int i=0; i < TOPNUM; i++){
    	    	    		if(id == 0 || id == 1 || id == 7 || id == 2 || id == 3) UndoPush(i,TOPNUM);
    	    	    		if(id == 0) mIconType[i].colortext1 = color;
    	    	    		else if(id == 1) mIconType[i].colortext2 = color;
    	    	    		else if(id == 7) mIconType[i].colortext3 = color;
    	    	    		else if(id == 2) mIconType[i].colorbg1 = color;
    	    	    		else if(id == 3) mIconType[i].colorbg2 = color;
    	    	    		else mIconBack = color;
        	    		}
    		            mIsUpdate = true;
        	    	}
    	      @Override
    	      public void onCancel(ColorDialog dialog) {
    	      }
    	}, (id == 4) ? false : true);

    	colordlg.setTitle(mRes.getText(st));
    	colordlg.show();

    }

    /**
     * Restarting both counters at 0 puts the pulse and the checkerboard back at their starting
     * positions; the change shows on the next Animation call.
     */
    public void ToggleAnimation(){
    	
    	mIsAni = !mIsAni;
    	mAniBackStep = 0;
    	mAniCurStep = 0;
        mIsUpdate = true;
   	
    }

    /**
     * Must be called repeatedly by the owner. With animation on it steps the pulse 0..19 and the
     * checkerboard offset 0..31. Wrapping at 32 is seamless because shifting 32 px squares by one
     * square on both axes gives the same pattern. It keeps redrawing while a switch flash runs,
     * and otherwise invalidates only when mIsUpdate is set.
     */
    public void Animation(){
    	
    	if(mIsAni){
	    	mAniCurStep = (mAniCurStep<mAniCurve.length-1) ? mAniCurStep+1 : 0;
	    	mAniBackStep = (mAniBackStep+1) & 31;
	        mIsUpdate = true;
    	}
    	if(gNextStep > 0) mIsUpdate = true;
        if(mIsUpdate){
            mIsUpdate = false;
            invalidate();
        }

    }

}
