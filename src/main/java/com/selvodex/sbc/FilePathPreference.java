/*
 * Turns a list preference into a directory browser for choosing a font file. Opening the dialog
 * starts in the folder of the stored path, and SearchFiles fills mFiles with that folder's
 * entries. The adapter's rows handle their own clicks. A directory row changes mPath and refreshes
 * the same list in place. A file row is saved as the preference value only if it loads as a
 * typeface.
 */
package com.selvodex.sbc;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Environment;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FilePathPreference extends ListPreference {
	private String[] entries;

	/**
	 * Directory names are stored with a leading '/' and file names bare; the adapter reads this
	 * list directly.
	 */
	private List<String> mFiles = new ArrayList<String>();
	/**
	 * Current folder without a trailing slash. An empty value means the root, which GetPath shows
	 * as '/'.
	 */
	String mPath = "";

	public FilePathPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private String GetPath() {
		if (mPath.length() > 0) {
			return mPath;
		} else {
			return "/";
		}
	}

	private void SearchFiles() {
		File file = new File(GetPath());

		mFiles.clear();
		try {
			// listFiles gives null for an unreadable folder, so the loop throws and the list stays
			// empty.
			for (File f : file.listFiles()) {
				String fname = f.getName();
				if (f.isDirectory()) {
					if (!(fname.equals(".") || fname.equals(".."))) {
						mFiles.add("/" + fname);
					}
				} else {
					mFiles.add(fname);
				}
			}
		} catch (Exception e) {
		}

		// add the next path element towards external storage, which may not be listable
		int l = mPath.length();
		String extPath = "";
		try {
			extPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			for (;;) {
				if (l != 0 && !extPath.startsWith(mPath)) {
					break;
				}
				// Takes the one segment after mPath, with its leading slash. Example with an
				// external path /a/b/c: mPath "" yields "/a", and mPath "/a" yields "/b".
				int inx = extPath.indexOf('/', l + 1);
				String s;
				if (inx > 0)
					s = extPath.substring(l, inx);
				else
					s = extPath.substring(l);

				if (s != null && s.length() > 0) {
					if (!mFiles.contains(s)) {
						mFiles.add(s);
					}
				}
				break;
			}
		} catch (Exception e) {
		}
		// Directories sort before files, then names compare case-insensitively. The "/.." entry is
		// added after sorting so that it stays first.
		Collections.sort(mFiles, new Comparator<String>() {
			public int compare(String s1, String s2) {
				char c1 = s1.charAt(0);
				char c2 = s2.charAt(0);

				if (c1 != c2) {
					if (c1 == '/') {
						return -1;
					}
					if (c2 == '/') {
						return 1;
					}
				}
				return s1.compareToIgnoreCase(s2);
			}
		});
		if (mPath.length() > 0) {
			mFiles.add(0, "/..");
		}

		// The list preference only gets index strings as entries and values, one per row. The
		// labels shown come from mFiles through the adapter.
		entries = new String[mFiles.size()];
		for (int i = 0; i < mFiles.size(); i++) {
			entries[i] = String.format("%d", i);
		}
		setEntries(entries);
		setEntryValues(entries);
	}

	public class FPListArrayAdapter extends ArrayAdapter<String> implements
			android.view.View.OnClickListener {
		public FPListArrayAdapter(Context context, int resId,
				List<String> objects) {
			super(context, resId, objects);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				v = inflater.inflate(R.layout.list_filepath, null);
				// The click listener is attached only when a row is inflated, and recycled rows
				// keep it. The id set next tells onClick which row was tapped.
				v.setOnClickListener(this);
			}
			v.setId(position);

			TextView t = (TextView) v.findViewById(R.id.filepathname);
			String s = mFiles.get(position);
			t.setText(s);

			if (s.charAt(0) == '/') {
				t.setPaintFlags(t.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
			} else {
				t.setPaintFlags(t.getPaintFlags() & ~Paint.FAKE_BOLD_TEXT_FLAG);
			}

			return v;
		}

		public void onClick(View v) {
			int id = v.getId();
			String s = mFiles.get(id);

			if (s.charAt(0) == '/') {
				if (s == "/..") {
					// Going up drops the last segment: "/a/b" becomes "/a", and "/a" becomes the
					// empty root.
					final int idx = mPath.lastIndexOf('/');
					if (idx >= 0)
						mPath = mPath.substring(0, idx);
				} else {
					mPath += s;
				}
				getDialog().setTitle(GetPath());
				SearchFiles();
				this.notifyDataSetChanged();
			} else {

				Typeface tf = null;
				try {
					// The file is accepted only if it loads as a Typeface. Otherwise the
					// preference is left unchanged. From API 26 a file that is no font gives
					// Typeface.DEFAULT rather than an exception.
					tf = Typeface.createFromFile(mPath + "/" + s);
				} catch (Exception e) {
					tf = null;
				}
				if (tf == null || tf == Typeface.DEFAULT) {
					S.AlearMessage(FilePathPreference.this.getContext(), R.string.dialog_error, R.string.err_font);
				} else {
					S.SetStringPreference(getSharedPreferences(), getKey(), mPath + "/" + s);
					// Listeners are told of a change with a null new value, after the path has
					// already been written.
					callChangeListener(null);

					try {
						getDialog().dismiss();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		try {
			mPath = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/";
		} catch (Exception e) {
		}
		try {
			mPath = S.GetStringPreference(getSharedPreferences(), getKey(), mPath);
		} catch (Exception e) {
		}

		// The stored value is a file path, so its last segment is cut off to get the folder:
		// "/a/b/x.ttf" becomes "/a/b". The default external path ending in '/' just loses its
		// slash.
		int idx = mPath.lastIndexOf('/');
		if (idx >= 0) {
			mPath = mPath.substring(0, idx);
		}

		SearchFiles();
		FPListArrayAdapter cla = new FPListArrayAdapter(getContext(),
				R.layout.list_filepath, mFiles);
		builder.setAdapter(cla, this);

		builder.setTitle(GetPath());
		super.onPrepareDialogBuilder(builder);
	}
}
