/*
 * Shows the calendar preview view and builds an installable status bar icon package from a
 * template APK in assets. Lifecycle methods start and stop a 50 ms animation loop on gView and
 * save its data on pause. Menu items open dialogs that load and save named slots in
 * SharedPreferences, choose date formats and pick a launcher app. The install path runs in two
 * background threads whose progress is polled on the main thread. threadLoadAppList signals
 * through the volatile mDone flag. threadGo reports through mGoStep, which is positive while
 * working and negated when finished.
 */
package com.selvodex.sbc;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import kellinwood.security.zipsigner.ProgressEvent;
import kellinwood.security.zipsigner.ProgressListener;
import kellinwood.security.zipsigner.ZipSigner;

public class StatusBarCalendarActivity extends Activity{
	
	StatusBarCalendarView gView;
	/**
	 * Static handle to the live activity, set first in onCreate; the polling runnables use it as
	 * the Context for dialogs and toasts.
	 */
	static StatusBarCalendarActivity gActivity;
	SharedPreferences mPrefs;
	Resources mRes;
	boolean mNotiUsing;
	/**
	 * Parallel arrays: position i in the preset list shows mPresetName[i] and passes
	 * mPresetData[i] unchanged to gView.dataset, so both must keep the same length and order.
	 */
	final String[]mPresetName={"Transparent week for Lollipop", "Underline pastel week", "Sam. In Riverton"};
	final String[]mPresetData={
			// Transparent week for Lollipop
			"8;16777215,-1,0,0,0,1,16777215,-1,0,0,0,1,500,500,500,500,207,500,758,520,670,36;"
				+"Sun;16777215,-1,0,0,0,1,16777215,-1,0,0,0,1,500,500,500,500,207,500,758,520,670,36;"
				+"Mon;16777215,-1,0,0,0,1,16777215,-1,0,0,0,1,500,500,500,500,207,500,758,520,670,36;"
				+"Tue;16777215,-1,0,0,0,1,16777215,-1,0,0,0,1,500,500,500,500,207,500,758,520,670,36;"
				+"Wed;16777215,-1,0,0,0,1,16777215,-1,0,0,0,1,500,500,500,500,207,500,758,520,670,36;"
				+"Thu;16777215,-1,0,0,0,1,16777215,-1,0,0,0,1,500,500,500,500,207,500,758,520,670,36;"
				+"Fri;16777215,-1,0,0,0,1,16777215,-1,0,0,0,1,500,500,500,500,207,500,758,520,670,36;"
				+"Sat;-2147483648",
			// Underline pastel week
			"0;-5214867,-1,0,0,0,1,-1,-16777216,0,0,2,1,121,905,905,500,748,960,303,497,638,18;"
				+"Sun;-6250336,-1,0,0,0,1,-1,-16777216,0,0,2,1,121,905,905,500,748,960,303,497,638,18;"
				+"Mon;-5202067,-1,0,0,0,1,-1,-16777216,0,0,2,1,121,905,905,500,748,960,303,497,638,18;"
				+"Tue;-8945472,-1,0,0,0,1,-1,-16777216,0,0,2,1,121,905,905,500,748,960,303,497,638,18;"
				+"Wed;-9588571,-1,0,0,0,1,-1,-16777216,0,0,2,1,121,905,905,500,748,960,303,497,638,18;"
				+"Thu;-8408979,-1,0,0,0,1,-1,-16777216,0,0,2,1,121,905,905,500,748,960,303,497,638,18;"
				+"Fri;-5476944,-1,0,0,0,1,-1,-16777216,0,0,2,1,121,905,905,500,748,960,303,497,638,18;"
				+"Sat;1073741824",
			"10;0,0,-1,1,1,0,1,-1,1,1,0,1,-3092272,1,0,0,0,0,498,501,508,227,462,237,830,450,774,650,418,33;"
				+"Sun;0,0,-1,1,1,0,1,-1,1,1,0,1,-3092272,1,0,0,0,0,498,501,508,227,462,237,830,450,774,650,418,33;"
				+"Mon;0,0,-1,1,1,0,1,-1,1,1,0,1,-3092272,1,0,0,0,0,498,501,508,227,462,237,830,450,774,650,418,33;"
				+"Tue;0,0,-1,1,1,0,1,-1,1,1,0,1,-3092272,1,0,0,0,0,498,501,508,227,462,237,830,450,774,650,418,33;"
				+"Wed;0,0,-1,1,1,0,1,-1,1,1,0,1,-3092272,1,0,0,0,0,498,501,508,227,462,237,830,450,774,650,418,33;"
				+"Thu;0,0,-1,1,1,0,1,-1,1,1,0,1,-3092272,1,0,0,0,0,498,501,508,227,462,237,830,450,774,650,418,33;"
				+"Fri;0,0,-1,1,1,0,1,-1,1,1,0,1,-3092272,1,0,0,0,0,498,501,508,227,462,237,830,450,774,650,418,33;"
				+"Sat;-2147483648"
	};
	/**
	 * Edited by the install dialog's seek bars and read by MakeApk on the threadGo background
	 * thread; they are written to preferences only when Install is pressed.
	 */
	private int mIconGap=0;
	private int mIconAlpha=0;

	
    /**
     * Follows window focus, so the animation loop keeps rescheduling but skips drawing while a
     * dialog or another window has focus.
     */
    boolean mFocus=true;
	Handler handlerView = new Handler();
	/**
	 * Reposts itself every 50 ms until setAnimation(false) removes it from handlerView.
	 */
	Runnable threadView=new Runnable(){
		public void run(){
			if(mFocus) gView.Animation();
			handlerView.postDelayed(threadView, 50);
		}
	};

    @Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before anything else so the runnables that use gActivity always see this
		// instance.
		gActivity=this;
		mRes=getResources();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		S.GetPreference(mPrefs);

		super.onCreate(savedInstanceState);
		// Asks for external storage write access once at startup; the request code 200 is not read
		// anywhere in this class.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
		    ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		            200);
		}
		setContentView(R.layout.activity_main);
        makeActionOverflowMenuShown();	

		ActionBar actionBar=getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
		
		gView=(StatusBarCalendarView) findViewById(R.id.sbc_view);
        S.SetAlarm(this);
	}

	
	private void makeActionOverflowMenuShown() {
		//devices with hardware menu button don't show action overflow menu
		try {
			// Sets the private sHasPermanentMenuKey of this ViewConfiguration to false by
			// reflection; any exception, such as the field being absent, is swallowed and the
			// platform default stays in place.
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if(menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {
		}
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);		
	}

	public void onWindowFocusChanged (boolean hasFocus){
		mFocus=hasFocus;
		super.onWindowFocusChanged(hasFocus);
	}
	
	/**
	 * True invalidates the view and schedules the first tick; false cancels any pending tick.
	 * onResume and onPause call it as a pair.
	 */
	public void setAnimation(boolean set){
		if(set){
			gView.invalidate();
			handlerView.postDelayed(threadView, 50);
		}else{
			handlerView.removeCallbacks(threadView);
		}
	}
	
	@Override
	protected void onResume(){
		setAnimation(true);
		mNotiUsing = S.GetBooleanPreference(mPrefs, "PREF_NOTI_USING", true);
		if(mNotiUsing){
			// Only reached when PREF_NOTI_USING is true, which is also its default.
			S.RunStatusBarCalendarIcon(getApplicationContext());
		}
		
		String packageName = this.getPackageName();
		String version = "";
		try {
			version = this.getPackageManager().getPackageInfo(packageName, 0).versionName;
		} catch (Exception e) {
			
		}

		// Stores the running version name under PREF_SHOW_ADV whenever it differs from the stored
		// one. S.AboutDialog is called only in the branch where the stored value compares equal to
		// the empty literal. Any exception is swallowed, so this check can never block resume.
		try{
			String showVersion=S.GetStringPreference(mPrefs,"PREF_SHOW_ADV","");
			if(version.equals(showVersion)==false){
				S.SetStringPreference(mPrefs,"PREF_SHOW_ADV",version);
				if(showVersion!=""){

				}else{
					S.AboutDialog(this);
				}
			}
			
		}catch(Exception e){
			
		}
		
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		// The loop stops before gView saves, so no animation tick runs while SaveDatas and the
		// widget update execute.
		setAnimation(false);
		gView.SaveDatas();
		S.updateAppWidget(getApplicationContext());
		super.onPause();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem mi;
		
		// Item ids 1 to 4 are the cases handled in onOptionsItemSelected.
		mi=menu.add(Menu.NONE, 1, Menu.NONE, R.string.menu_option);
		mi.setIcon(R.drawable.button_pref);
		mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		mi=menu.add(Menu.NONE, 2, Menu.NONE, gView.mIsAni? R.string.menu_ani_on:R.string.menu_ani_off);
		mi.setIcon(android.R.drawable.ic_menu_recent_history);
		mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		
		mi=menu.add(Menu.NONE, 3, Menu.NONE, R.string.menu_edit);
		mi.setIcon(android.R.drawable.ic_menu_edit);
		mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		mi=menu.add(Menu.NONE, 4, Menu.NONE, R.string.menu_info);
		mi.setIcon(android.R.drawable.ic_menu_info_details);
		mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
	
		return super.onCreateOptionsMenu(menu);
	}
	
    @Override 
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Uses position 1, the second item added (id 2), so the animation item must stay second if
    	// items are reordered.
    	menu.getItem(1).setTitle(gView.mIsAni? R.string.menu_ani_on:R.string.menu_ani_off);
    	return super.onPrepareOptionsMenu(menu);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {        
		// Returns false for any id other than 1 to 4.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()){
		case 1: 
			startActivity(new Intent(this, Preferences.class));
			return true;
		case 2:
			gView.ToggleAnimation();
			return true;
		case 3:
			EditCodeDialog();
			return true;
		case 4:
			S.AboutDialog(this);
			return true;
		}
		return false;
	}

	/**
	 * Shows gView.datamake() in a multi-line editor. OK sends the edited text back, Send mail
	 * hands it to an email app, and Cancel does nothing.
	 */
	public void EditCodeDialog(){
		final EditText editText=new EditText(this);
		editText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES|InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		editText.setSingleLine(false);
		editText.setVerticalScrollBarEnabled(true);
		editText.setText(gView.datamake());
		LinearLayout layout=new LinearLayout(this);
		layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		layout.setPadding(20,10,20,10);
		layout.addView(editText);

		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_edit_title);
		builder.setView(layout);
		builder.setIcon(android.R.drawable.ic_menu_edit);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				String data=editText.getText().toString();
				// The text goes first to S.CheckGenuine; only when that is false is it parsed with
				// gView.dataset, and a false result from dataset shows the parse error.
				if(S.CheckGenuine(data)){
					S.SetStringPreference(PreferenceManager.getDefaultSharedPreferences(StatusBarCalendarActivity.this), "PREF_GENUINE_CODE", data);
					S.AlearMessage(StatusBarCalendarActivity.this, "Check Genuine", "Complete activation.", android.R.drawable.ic_dialog_info);
				}else if(gView.dataset(data)==false){
					S.AlearMessage(StatusBarCalendarActivity.this, R.string.dialog_error, R.string.err_parse);
				}
			}
		});
		builder.setNeutralButton(R.string.button_sendmail, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
            	try{
					String data = editText.getText().toString();
	                // A SENDTO intent with a bare mailto: URI leaves the recipient empty; if no
	                // app can handle it, the thrown exception's message is shown as a toast.
	                Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
	                email.putExtra(Intent.EXTRA_SUBJECT, mRes.getString(R.string.app_name));
	                email.putExtra(Intent.EXTRA_TEXT, data);
	                startActivity(email);
	            }catch(Exception e){
	            	Toast.makeText(getBaseContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
	            }
            }
        });
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface arg0) {
			}
		});
		builder.show();
	}
	
	/**
	 * The list position goes straight to gView.LoadPreset, so the order of msg_preset_0 to
	 * msg_preset_2 defines the preset index.
	 */
	private void LoadDialogTheme(){
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_load);
		final String[]themes={
				mRes.getString(R.string.msg_preset_0), 
				mRes.getString(R.string.msg_preset_1),
				mRes.getString(R.string.msg_preset_2)
				};

		builder.setIcon(android.R.drawable.ic_menu_save);
		builder.setItems(themes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				gView.LoadPreset(arg1);
				arg0.cancel();
				}
			});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	private void LoadDialogPreset(){
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_load);

		builder.setIcon(android.R.drawable.ic_menu_save);
		builder.setItems(mPresetName, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				gView.dataset(mPresetData[arg1]);
				arg0.cancel();
				}
			});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}
	
	/**
	 * Counts non-empty names in slots 0 to 99. Used slots need not be contiguous, so the count is
	 * not the highest slot number.
	 */
	private int GetSavedNum(){
		int num=0;
		String name=null;
		for(int i=0;i<100;i++){
			name=mPrefs.getString(String.format("SAVE_%d_NAME",i), null);
			if(name!=null && name.length()>0) num++;
		}
		return num;
	}

	/**
	 * Two passes over the slots. The first sizes the arrays and the second fills them, mapping
	 * list position to slot number.
	 */
	private void LoadDialogSaved(){
		int n=GetSavedNum();
		final String[]savedName=new String[n];
		final int[] mItemsId= new int[n];
		String name;
		n=0;
		for(int i=0;i<100;i++){
			name=mPrefs.getString(String.format("SAVE_%d_NAME",i),null);
			if(name!=null && name.length()>0){
				savedName[n]=name;
				mItemsId[n]=i;
				n++;
			}
		}

		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_load);

		builder.setIcon(android.R.drawable.ic_menu_save);
		builder.setItems(savedName, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				// With names in slots 0 and 5, mItemsId is {0, 5}, so tapping the second row loads
				// prefix SAVE_5_.
				gView.LoadData(String.format("SAVE_%d_", mItemsId[arg1]));
				arg0.cancel();
				}
			});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	AlertDialog mLdAd;

	public void LoadDialog(){
		View v=LayoutInflater.from(this).inflate(R.layout.dialog_load, null);
		View bt1=v.findViewById(R.id.bt_1);
		View bt2=v.findViewById(R.id.bt_2);
		View bt3=v.findViewById(R.id.bt_3);
		// The saved-slot button is disabled when no slot has a name, which keeps LoadDialogSaved
		// from showing an empty list.
		if(GetSavedNum()==0) bt3.setEnabled(false);
		bt1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mLdAd.cancel();
				LoadDialogTheme();
			}
		});
		bt2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mLdAd.cancel();
				LoadDialogPreset();
			}
		});
		bt3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mLdAd.cancel();
				LoadDialogSaved();
			}
		});
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_menu_save);
		builder.setTitle(R.string.menu_load);
		builder.setView(v);

		builder.setNegativeButton(android.R.string.cancel, null);

		builder.setOnCancelListener(null);
		// Kept so each button listener can close this chooser before opening the next dialog.
		mLdAd=builder.show();
	}

	/**
	 * Lists every named slot followed by a new entry. Choosing an existing slot overwrites it, and
	 * choosing the new entry takes the first free slot.
	 */
	public void SaveDialog(){
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_save);
		int n=0;
		for(int i=0;i<100;i++){
			String name=mPrefs.getString(String.format("SAVE_%d_NAME",i),null);
			if(name!=null && name.length()>0) n++;
		}
		String[]savedName=new String[n+1];
		final int[] mItemsId= new int[n+1];
		String name;
		n=0;
		for(int i=0;i<100;i++){
			name=mPrefs.getString(String.format("SAVE_%d_NAME",i),null);
			if(name!=null && name.length()>0){
				savedName[n]=name;
				mItemsId[n]=i;
				n++;
			}
		}
		// The new entry gets id -1, which SaveData reads as a request for the first unnamed slot;
		// it is only added while fewer than 100 slots are named.
		if(n<100){
			savedName[n]="*"+mRes.getString(R.string.dialog_new);
			mItemsId[n]=-1;
		}
		
		builder.setIcon(android.R.drawable.ic_menu_save);
		builder.setItems(savedName, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				SaveData(mItemsId[arg1]);
				arg0.cancel();
				}
			});

		builder.setNegativeButton(android.R.string.cancel, null);
		
		builder.show();
	}

	private EditText MakeFileNameEditText(String data){
		EditText te=new EditText(this);
		te.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		te.setImeOptions(EditorInfo.IME_ACTION_DONE);
		te.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		te.setSingleLine(true);
		te.setVerticalScrollBarEnabled(false);
		te.setText(data);
		return te;
	}

	/**
	 * For -1, the search stops at the first slot without a name. For example, with slots 0 and 1
	 * named, n is 2, the default name ends in #3, and the prefix is SAVE_2_. mode 1 marks an
	 * existing slot and adds the delete button.
	 */
	private void SaveData(int n){
		int mode=0;
		final String prefName;
		String name;
		if(n==-1){
			n=0;
			for(;n<100;n++){
				name=mPrefs.getString(String.format("SAVE_%d_NAME",n),null);
				if(name==null || name.length()==0) break;
			}
			name=mRes.getString(R.string.dialog_new)+" #"+(n+1);

		}else{
			mode=1;
			name=mPrefs.getString(String.format("SAVE_%d_NAME",n),null);
		}
		
		prefName=String.format("SAVE_%d_", n);

		final EditText te=MakeFileNameEditText(name);
		LinearLayout layout=new LinearLayout(this);
		layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		layout.setPadding(20,10,20,10);
		layout.addView(te);

		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_menu_save);
		builder.setTitle(mode==0?R.string.dialog_save:R.string.menu_save);
		builder.setView(layout);

		builder.setPositiveButton(R.string.dialog_save, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				String name=te.getText().toString();
				S.SetStringPreference(mPrefs, prefName+"NAME", name);
				gView.SaveData(prefName);
				}
			});
		if(mode!=0){
			builder.setNeutralButton(R.string.dialog_delete, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					// Only the NAME key is removed. Every slot list counts slots by that key, so
					// the slot disappears from them and becomes the next free slot.
					S.RemovePreference(mPrefs, prefName+"NAME");
					}
				});
		}
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	
	/**
	 * Twenty-four date patterns. '^' marks where an optional comma goes, and each ", " is the
	 * placeholder that GetDateFormat swaps for the chosen separator.
	 */
	final String []sampleFormat={
			"M d, yyyy (E)","MMM d, yyyy (E)","MMMM dd, yyyy (E)","M d, yyyy (EEEE)","MMM d, yyyy (EEEE)","MMMM dd, yyyy (EEEE)",
			"yyyy, M, d^ E","yyyy, MMM, d^ E","yyyy, MMMM dd^ E","yyyy, M, d^ EEEE","yyyy, MMM, d^ EEEE","yyyy, MMMM dd^ EEEE",
			"E^ M, d, yyyy","E^ MMM, d, yyyy","E^ MMMM dd, yyyy","EEEE^ M, d, yyyy","EEEE^ MMM, d, yyyy","EEEE^ MMMM dd, yyyy",
			"E^ d M, yyyy","E^ d MMM, yyyy","E^ dd MMMM, yyyy","EEEE^ d M, yyyy","EEEE^ d MMM, yyyy","EEEE^ dd MMMM, yyyy"
			};
	/**
	 * Seven separators; each serves two choices in the separator dialog, one with the '^' comma
	 * and one without it.
	 */
	final String[]separatorType={", " , ",", ". ", ".", "/", "-", " "};
	
    /**
     * index2's low bit chooses whether to keep the '^' comma and the parentheses, and index2>>1
     * chooses the separator. For example, index1 6 ("yyyy, M, d^ E") with index2 9 drops '^', then
     * swaps ", " for "/", giving "yyyy/M/d E".
     */
    public String GetDateFormat(int index1, int index2){
		String format=sampleFormat[index1];
		if((index2&1)==0){
			format=format.replace("^", ",");
		}else{
			format=format.replace("^", "");				
			format=format.replace("(", "");				
			format=format.replace(")", "");				
		}
		format=format.replace(", ",separatorType[index2>>1]);
		return format.replace("  ", " ");
	}
	
	public void DateSeparatorDialog(final int index1){
		final String[]septext=new String[separatorType.length*2];
		// DATE_PRESET packs the format index into the low 8 bits and the separator choice above
		// them; the default 0x01 means format 1 with separator choice 0.
		final int preset=S.GetIntPreference(mPrefs, "DATE_PRESET", 0x01);
		GregorianCalendar calendar=new GregorianCalendar();

		for(int i=0;i<septext.length;i++){
			septext[i]=(String) DateFormat.format(GetDateFormat(index1,i), calendar);
		}
		
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_menu_today);
		builder.setTitle(R.string.menu_date2);
		builder.setSingleChoiceItems(septext, preset>>8, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				// Format 6 with choice 9 stores (9<<8)|6 = 2310, together with the resolved
				// pattern string under DATE_FORMAT.
				int val=(arg1<<8)|index1;
				S.SetIntPreference(mPrefs, "DATE_PRESET", val);
				S.SetStringPreference(mPrefs, "DATE_FORMAT", GetDateFormat(index1,arg1));
				if(mNotiUsing) S.RunStatusBarCalendarIcon(getApplicationContext());
				arg0.cancel();
			}
		});

		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}
	
	/**
	 * Previews each pattern with index2 0 (the comma kept and ", " as separator), preselects the
	 * stored format, then opens the separator dialog for the chosen one.
	 */
	public void DateDialog(){
		final String[]datetext=new String[sampleFormat.length];
		final int preset=S.GetIntPreference(mPrefs, "DATE_PRESET", 0x01);
		GregorianCalendar calendar=new GregorianCalendar();
		
		for(int i=0;i<sampleFormat.length;i++){
			datetext[i]=(String) DateFormat.format(GetDateFormat(i,0), calendar);
		}
		
		
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_menu_today);
		builder.setTitle(R.string.menu_date1);
		builder.setSingleChoiceItems(datetext, preset&0xff, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				DateSeparatorDialog(arg1);
				arg0.cancel();
			}
		});

		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	
	/**
	 * cl is rebuilt each time the app list dialog opens; mAd lets the item click close that dialog
	 * after opening the label editor.
	 */
	CustumList cl;
	AlertDialog mAd;

	private void EditLabel(final int idx){
		final EditText te=MakeFileNameEditText(cl.getPackageLabel(idx));
		LinearLayout layout=new LinearLayout(this);
		layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		layout.setPadding(20,10,20,10);
		layout.addView(te);

		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_menu_search);
		builder.setTitle(R.string.menu_action);
		builder.setView(layout);

		builder.setPositiveButton(R.string.dialog_save, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				String name=te.getText().toString();
				S.SetStringPreference(mPrefs, "PACKAGE_LABEL", name);
				// Label and package name are saved together, using cl's entry at the tapped
				// position.
				S.SetStringPreference(mPrefs, "PACKAGE_NAME", cl.getPackageName(idx));
				if(mNotiUsing) S.RunStatusBarCalendarIcon(getApplicationContext());
				}
			});

		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	ProgressDialog mWaitProgressDialog;
	
	Handler handlerAD = new Handler();
	/**
	 * Runs on the main thread, rechecking every 100 ms until the loader thread sets mDone. It then
	 * builds the app list dialog and dismisses the wait dialog; a failure to dismiss is ignored.
	 */
	private Runnable threadAD=new Runnable(){
		public void run(){
			if(mDone){
				cl = new CustumList(gActivity, S.GetStringPreference(mPrefs, "PACKAGE_NAME", ""));

				AlertDialog.Builder builder=new AlertDialog.Builder(gActivity);
				LinearLayout layout=new LinearLayout(gActivity);
				layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				layout.addView(cl);

				cl.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
						EditLabel(arg2);
						mAd.cancel();
					}
				});

				builder.setIcon(android.R.drawable.ic_menu_search);
				builder.setTitle(R.string.menu_action);
				builder.setView(layout);
				builder.setNegativeButton(android.R.string.cancel, null);
				mAd=builder.show();

				try{
					mWaitProgressDialog.dismiss();
				}catch(Exception e){
					;
				}
				mWaitProgressDialog=null;

			}else{
				handlerAD.postDelayed(threadAD, 100);
			}
		}
	};
	/**
	 * Volatile, so the main thread's poll sees the write, and the static app list filled before it
	 * is set is visible once it reads true.
	 */
	volatile boolean mDone;
	/**
	 * Runs off the main thread and fills the static CustumList.pkgMgr and CustumList.apps with
	 * launcher activities before raising mDone.
	 */
	private Runnable threadLoadAppList=new Runnable(){
		public void run() {		
			CustumList.pkgMgr = getPackageManager();

			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			CustumList.apps=CustumList.pkgMgr.queryIntentActivities(mainIntent, 0);

			// sort launcher apps by their labels
			Collections.sort(CustumList.apps, new Comparator<ResolveInfo>() {
				public int compare(
						ResolveInfo object1,
						ResolveInfo object2) {
					// Labels are loaded again on every comparison; they are compared as strings
					// with compareTo, so the order is case-sensitive.
					return object1.loadLabel(CustumList.pkgMgr).toString()
							.compareTo(
									object2.loadLabel(CustumList.pkgMgr).toString());
				}
			});

			mDone=true;
		}
	};
	
	public void ActionDialog(){
		// Cleared before the loader starts so the poll cannot see true left over from an earlier
		// run.
		mDone=false;
		try{
			new Thread(null, threadLoadAppList, "threadLoadAppList").start();
		}catch(Exception e){
			return;
		}
		
		mWaitProgressDialog = ProgressDialog.show(this, "",
				"Loading...", false);
		handlerAD.postDelayed(threadAD, 100);
	}

	public void InstallDialog(){
		PackageManager packageManager = getPackageManager();
		// From Android O on, an app needs the unknown-sources grant to request installs; without
		// it the settings screen for this package is opened, and the dialog is still built
		// afterwards.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
			boolean canInstall = packageManager.canRequestPackageInstalls();
			if(!canInstall){
				String apkPackage = "package:com.selvodex.sbc";
				startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse(apkPackage)));
			}
		}
		
		View v=LayoutInflater.from(this).inflate(R.layout.dialog_install, null);

		mIconGap=S.GetIntPreference(mPrefs, "ICON_GAP", 1,0,4);
		final String gap=mRes.getString(R.string.dialog_gap_text);
		final TextView gap_text=(TextView) v.findViewById(R.id.install_gap_text);
		gap_text.setText(gap+mIconGap);
		SeekBar sb=(SeekBar) v.findViewById(R.id.install_gap_sb);
		sb.setMax(4);
		sb.setProgress(mIconGap);
		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				mIconGap=progress;
				gap_text.setText(gap+mIconGap);
			}
		});

		mIconAlpha=S.GetIntPreference(mPrefs, "PREF_ICON_TRANSPARENT", 0,0,10);
		final String alpha=mRes.getString(R.string.dialog_alpha_text);
		final TextView alpha_text=(TextView) v.findViewById(R.id.install_alpha_text);
		if(mIconAlpha==0){
			alpha_text.setText(alpha+"N/A");
		}else{
			// The label maps slider value a to (11-a)*10 percent: 1 shows 100%, 10 shows 10%, and
			// 0 shows N/A.
			alpha_text.setText(alpha+(11-mIconAlpha)*10+"%");
		}
		SeekBar sb1=(SeekBar) v.findViewById(R.id.install_alpha_sb);
		sb1.setMax(10);
		sb1.setProgress(mIconAlpha);
		sb1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				mIconAlpha=progress;
				if(mIconAlpha==0){
					alpha_text.setText(alpha+"N/A");
				}else{
					alpha_text.setText(alpha+(11-mIconAlpha)*10+"%");
				}
			}
		});

		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_menu_more);
		builder.setTitle(R.string.menu_installsi);
		builder.setView(v);

		// Values are committed to preferences only here, just before Go starts the build.
		builder.setPositiveButton(R.string.menu_install,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				S.SetIntPreference(mPrefs, "ICON_GAP", mIconGap);
				S.SetIntPreference(mPrefs, "PREF_ICON_TRANSPARENT",mIconAlpha);
				Go();
				}
			});

		builder.setNegativeButton(android.R.string.cancel, null);
		
		builder.show();
		
	}

	/**
	 * Progress shared with threadGo: 1 while temp files are made, 2 upward during MakeApk, 78 to
	 * 98 while signing, 99 while starting the installer, 100 on success. Negative means finished
	 * at that step.
	 */
	private int mGoStep=0;
	ProgressDialog mConvertProgressDialog;

	Handler handlerProgressBar = new Handler();
	Runnable threadProgressBar=new Runnable(){
		public void run(){
			// Still running: show the step and poll again in 200 ms.
			if(mGoStep>=0){
				mConvertProgressDialog.setProgress(mGoStep);
				handlerProgressBar.postDelayed(threadProgressBar, 200);
			}else{
				try{
					mConvertProgressDialog.dismiss();
				}catch(Exception e){
					;
				}
				mConvertProgressDialog=null;
				// -100 is the success value, so no message is shown.
				if(-100==mGoStep) return;
				
				int id=R.string.err_inmem;
				// The magnitude of the negated step tells the stage that failed. Steps below 78
				// (temp files or MakeApk) give err_inmem, 78 to 98 (signing) give err_sdmem, and
				// 99 (starting the installer) gives err_install.
				if(-78<mGoStep){
					id=R.string.err_inmem;
				}else if(-99<mGoStep){
					id=R.string.err_sdmem;
				}else{
					id=R.string.err_install;
				}
				Toast.makeText(gActivity, id, Toast.LENGTH_LONG).show();
			}
		}
	};
	
	private void Go(){
		// Reset before the thread starts, so the progress poll never sees a negative value from an
		// earlier run.
		mGoStep=0;
		
		try{
			new Thread(null, threadGo, "threadGo").start();
		}catch(Exception e){
			Toast.makeText(this, "Thread fail", Toast.LENGTH_SHORT).show();
			return;
		}
		
		mConvertProgressDialog = new ProgressDialog(this);
		mConvertProgressDialog.setIcon(android.R.drawable.ic_menu_more);
		mConvertProgressDialog.setTitle(R.string.dialog_gnerate);
		
		mConvertProgressDialog.setIndeterminate(false);
		// Not cancelable; only threadProgressBar dismisses it, once mGoStep turns negative.
		mConvertProgressDialog.setCancelable(false);
		mConvertProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mConvertProgressDialog.setMax(100);
		mConvertProgressDialog.setProgress(0);
		mConvertProgressDialog.show();
		
		handlerProgressBar.postDelayed(threadProgressBar, 200);
	}

	/**
	 * Builds into one temp file, signs into a second, deletes the first, and hands the signed file
	 * to the package installer. Every exit ends with mGoStep negated.
	 */
	private Runnable threadGo=new Runnable(){
		public void run() {
			
		
			mGoStep=1;
			File fz=null;
			File fapk=null;
			try{
				fz=File.createTempFile("sbc", ".tmp");
				fapk=File.createTempFile("sbc", ".apk");
			}catch(Exception e){
				// mGoStep is still 1 here, so the UI sees -1 and shows err_inmem.
				mGoStep=-mGoStep;
				return;
			}
			boolean stat=MakeApk("StatusbarCalendarIcon.apk", fz);
			if(stat==false){
				fz.delete();
				fapk.delete();
			}else{
				try{
					ZipSigner signer = new ZipSigner();
					ProgressListener pl=new ProgressListener(){
						@Override
						public void onProgress(ProgressEvent event) {
							// The listener maps 0 to 100 percent onto steps 78 to 98; for example,
							// 50 percent gives 50/5 = 10, so step 88.
							int step=event.getPercentDone()/5;
							mGoStep=78+step;
						}
					};
					signer.addProgressListener(pl);
					signer.setKeymode("auto-testkey");
					signer.signZip(fz.getAbsolutePath(), fapk.getAbsolutePath());
				}catch(Exception e){
					fz.delete();
					fapk.delete();
					mGoStep=-mGoStep;
					return;
				}
				fz.delete();
				mGoStep=99;
				
				try{
					// Exposes the signed file through a FileProvider content URI. The
					// read-permission flag lets the installer open it.
					Uri contentUri = FileProvider.getUriForFile(StatusBarCalendarActivity.this, "com.selvodex.sbc.provider",fapk);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
					StatusBarCalendarActivity.this.startActivity(intent);
					
				}catch(Exception e){
					fapk.delete();
					mGoStep=-mGoStep;
					return;
				}
				
				// After a successful hand-off the notification preference is turned on, so later
				// date and label changes also call S.RunStatusBarCalendarIcon.
				if(mNotiUsing==false){
					mNotiUsing=true;
					S.SetBooleanPreference(mPrefs, "PREF_NOTI_USING", mNotiUsing);
				}
			
				mGoStep=100;
				// The file must outlive this method because the installer reads it after
				// startActivity returns; deleteOnExit defers removal until the VM exits.
				if(fapk.exists()) fapk.deleteOnExit();
			}
			// Marks the run finished for threadProgressBar; after a MakeApk failure this negates
			// whatever step MakeApk last set.
			mGoStep=-mGoStep;		
		}		
	};
	
	/**
	 * Copies the template APK from assets into file. Icon entries are redrawn,
	 * calendartype.bin is rewritten, and every other entry is copied byte for byte. It returns
	 * false on any exception. The bitmaps are always recycled.
	 */
	public boolean MakeApk(String assetName, File file){
		boolean done=false;
		byte[] buffer=new byte[4096];
		GregorianCalendar calendar=new GregorianCalendar();
		// Truncating to local midnight gives the base time for calendartype.bin and for the
		// per-index dates below.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		long calendarAtDate0=calendar.getTimeInMillis();

		// Pixel sizes for ldpi, mdpi, hdpi and xhdpi, indexed by the dpi value parsed from the
		// entry name.
		final int dpi_size[]={36, 48, 72, 96};

		Bitmap []icon=new Bitmap[dpi_size.length];
		Canvas []icon_cv=new Canvas[dpi_size.length];
		for(int i=0;i<dpi_size.length;i++){
			icon[i]=Bitmap.createBitmap(dpi_size[i], dpi_size[i], Bitmap.Config.ARGB_8888);
			icon_cv[i]=new Canvas(icon[i]);
		}
		
		
		try{
			InputStream is = getAssets().open(assetName);
			ZipInputStream zis=new ZipInputStream(is);

			FileOutputStream fos = new FileOutputStream(file);
			ZipOutputStream zos=new ZipOutputStream(fos);
			ZipEntry ze;
			int count,count_total=0;
			ZipEntry zd;
			while((zd=zis.getNextEntry())!=null){
				String fname=zd.getName();
				// Only the name and time are copied. ZipOutputStream's default DEFLATED method
				// then recompresses every entry, so sizes and CRCs from the source are not reused.
				ze=new ZipEntry(fname);
				ze.setTime(zd.getTime());
				zos.putNextEntry(ze);
				
				// icon entries are named n###.png under the density folders
				int dpi=-1,index=-1;

				// For example, "res/drawable-mdpi-v4/n045.png" is 29 characters, so it gets dpi 1
				// and index 45 from characters 22 to 24. Names with other lengths or prefixes are
				// copied unchanged.
				if(29==fname.length()){
					if(fname.substring(0,22).equals("res/drawable-ldpi-v4/n")) dpi=0;
					if(fname.substring(0,22).equals("res/drawable-mdpi-v4/n")) dpi=1;
					if(fname.substring(0,22).equals("res/drawable-hdpi-v4/n")) dpi=2;
					if(dpi>=0){
						try{
							index=Integer.parseInt(fname.substring(22, 25));
						}catch(Exception e){
							index=-1;
						}
					}
				}else if(30==fname.length()){
					if(fname.substring(0,23).equals("res/drawable-xhdpi-v4/n")) dpi=3;
					if(dpi>=0){
						try{
							index=Integer.parseInt(fname.substring(23, 26));
						}catch(Exception e){
							index=-1;
						}
					}
				}				

				
				// Writes seven bytes: the calendar type, the four bytes of the midnight minute
				// count, the LITE flag, and the icon alpha setting.
				if(fname.equals("assets/calendartype.bin")){
	 				buffer[0] = (byte)S.gCalendarType;
					// start date in minutes, little endian
					int v=(int) (calendarAtDate0/60000L);
					for(int i=1;i<=4;i++,v>>=8) buffer[i] = (byte)(v&0xff);
				
					buffer[5]=(byte)(S.LITE?1:0);
					buffer[6]=(byte)mIconAlpha;
		
					zos.write(buffer, 0, 7);
				}else if(dpi>=0){
					// Each density reuses one bitmap, so it is cleared to fully transparent before
					// every entry is drawn.
					icon[dpi].eraseColor(0x00FFFFFF);
					
					int type,day,month;
					// For types 0 and 1, the index encodes type and day in base 31. Index 45 gives
					// (45/31)%7 = 1 for type 0, day 14 (drawn as 15), and month fixed at 1.
					if(S.gCalendarType<=1){
						type=(index/31)%(S.gCalendarType==1?12:7);
						day=index%31;
						month=1;
					}else{
						// For other types, the index counts calendar days from today's midnight,
						// so a clock change does not shift it. For example, index 2 draws the
						// date two days ahead.
						calendar.setTimeInMillis(calendarAtDate0);
						calendar.add(Calendar.DAY_OF_MONTH, index);
						type=calendar.get(Calendar.DAY_OF_WEEK)-1;
						day=calendar.get(Calendar.DAY_OF_MONTH)-1;
						month=calendar.get(Calendar.MONTH)+1;
					}
					// Day and month are passed 1-based; gView.mIconType supplies the style for the
					// computed type.
					S.DrawIcon(icon_cv[dpi], 0, 0, dpi_size[dpi], dpi_size[dpi], mIconGap, gView.mIconType[type], day+1, month);
					if(S.LITE) S.DrawDemo(icon_cv[dpi], 0,0,dpi_size[dpi], dpi_size[dpi], mIconGap);
					// DST_IN keeps the drawn pixels scaled by the color's alpha, (11-a)*25+5: a =
					// 1 gives 255 and a = 10 gives 30. Shifting 255 into the top byte makes the
					// int negative, but the ARGB bits are the intended ones.
					if(mIconAlpha>0) icon_cv[dpi].drawColor(((11-mIconAlpha)*25+5)<<24, PorterDuff.Mode.DST_IN );
					// PNG is lossless, so the quality argument 0 is ignored.
					icon[dpi].compress(Bitmap.CompressFormat.PNG, 0, zos);
					
					
				}else{
					while((count=zis.read(buffer))>=0) zos.write(buffer, 0, count);
				}
				zos.closeEntry();
				count_total++;
				// About 25 entries per progress step; after 100 entries the step is (int)4.05 + 2
				// = 6.
				mGoStep=(int) (count_total*0.0405f)+2;
			}
			
			// finish writes the archive's central directory; the streams are then closed, outer
			// ones first.
			zos.finish();
			zos.close();
			fos.close();
			zis.close();
			is.close();
			done=true;
		}catch(Exception e){
			done=false;
		}
		for(int i=0;i<dpi_size.length;i++){
			icon[i].recycle();
		}
		return done;
	}
	
}
