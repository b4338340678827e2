/*
 * A preference whose dialog lets the user browse directories and store the chosen one as a path
 * string. onPrepareDialogBuilder seeds mPath with the external storage path, passes it as the
 * fallback when reading the stored value, then calls SearchFiles to fill mFiles.
 * FPListArrayAdapter renders mFiles. Clicking a directory row changes mPath, retitles the dialog,
 * rescans and refreshes. The OK button saves mPath; the neutral button saves the external storage
 * path instead.
 */
package com.selvodex.sbc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Environment;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FoldPathPreference extends ListPreference 
{
    /**
     * Shared by the outer class and the adapter, which wraps this same list, so SearchFiles must
     * clear and refill it in place rather than replace it. Entries starting with '/' are
     * directories.
     */
    private List<String> mFiles = new ArrayList<String>();
    /**
     * Absolute path being browsed, kept without a trailing slash; empty stands for the root.
     */
    String mPath = "";
    /**
     * Holds index strings "0", "1", … sized to mFiles, used as both entries and entry values.
     */
    private String [] entries;

    public class FPListArrayAdapter extends ArrayAdapter<String> implements View.OnClickListener 
    {
        public FPListArrayAdapter(Context context, int textViewResourceId, List<String> objects) 
        {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            if (convertView == null) 
            {
                       convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_filepath, null);
                       convertView.setOnClickListener(this);
            }

            // The view id carries the row position so the single shared onClick can look up the
            // clicked entry.
            convertView.setId(position);
            TextView tv = (TextView) convertView.findViewById(R.id.filepathname);
            String name = mFiles.get(position);
            tv.setText(name);
            int key = Paint.FAKE_BOLD_TEXT_FLAG;

            // Directories (entries starting with '/') are shown in bold
            if (name.charAt(0) == '/')
                tv.setPaintFlags(tv.getPaintFlags() | key);
            else
                tv.setPaintFlags(tv.getPaintFlags() & ~key);                    

            return convertView;
        }

        @Override
        public void onClick(View arg0) 
        {
            int position = arg0.getId();
            String name = mFiles.get(position);
            
            if (name.charAt(0) == '/')
            {
                // Going up cuts mPath at its last '/': "/a/b" becomes "/a", and "/a" becomes "",
                // which GetPath shows as "/".
                if (name == "/..")
                {
                    int le = mPath.lastIndexOf('/');
                    if (le >= 0)
                    {
                        mPath = mPath.substring(0, le);
                    }
                } else
                {
                    mPath += name;
                }

                // Directory rows update the title, rescan and refresh. Other rows fall through
                // unhandled.
                getDialog().setTitle(GetPath());
                SearchFiles();
                notifyDataSetChanged();
            }
        }
    }

    public FoldPathPreference(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }

    private String GetPath()
    {
        return (mPath.length() > 0 ? mPath : "/");
    }
    
    private void SearchFiles()
    {
        File files = new File(GetPath());
        mFiles.clear();
        try
        {
            // listFiles returns null for an unreadable directory. The loop then throws, and the
            // catch leaves the list without subdirectories.
            for (File file : files.listFiles()) 
            {
                String fn = file.getName();
                if (file.isDirectory())
                    if (!fn.equals(".") && !fn.equals(".."))
                        mFiles.add("/" + fn);
            }
        }
        catch (Exception e) {}

        String fname;
        int l = mPath.length();
        String sdPath = "";
        
        try { sdPath = Environment.getExternalStorageDirectory().getAbsolutePath(); }
        catch (Exception e) {}

        // Offer the next path component towards external storage when it lies below the current path
        if ((l == 0) || sdPath.startsWith(mPath))
        {
            // Example with sdPath "/storage/emulated/0": at mPath "" the next '/' is at 8, giving
            // "/storage"; at "/storage" (l=8) it is at 17, giving "/emulated". At mPath equal to
            // sdPath the substring is empty and nothing is added.
            int i = sdPath.indexOf('/', l + 1);
            if (i > 0)
            {
                fname = sdPath.substring(l, i);
            } else
            {
                fname = sdPath.substring(l);
            }
            
            if (fname != null && fname.length() > 0)
                if (!mFiles.contains(fname))
                    mFiles.add(fname);
        }

        Collections.sort(mFiles, new Comparator<String>() 
        {
            @Override
            public int compare(String f1, String f2) 
            {
                return f1.compareToIgnoreCase(f2);
            }
        });

        // "/.." is inserted after sorting so it stays first, and is omitted at the root.
        if (mPath.length() > 0)
            mFiles.add(0, "/..");

        // Entries are rebuilt on every scan so their count always matches mFiles.
        entries = new String[mFiles.size()];

        for (int i = 0; i < mFiles.size(); i++)
            entries[i] = String.format("%d", i);

        setEntries(entries);
        setEntryValues(entries);
    }

    @Override
    protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) 
    {
        try
        {
            // Default start directory, kept if reading the stored value fails.
            mPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        } catch( Exception e ){}

        try 
        {
            SharedPreferences sharedPreferences = getSharedPreferences();
            String key = getKey();
            mPath = S.GetStringPreference(sharedPreferences, key, mPath);
        } catch( Exception e ){}

        // Entries must be filled before the superclass prepares the builder, since a
        // ListPreference needs entries there.
        SearchFiles();

        ListAdapter listAdapter = new FPListArrayAdapter(getContext(), R.layout.list_filepath, mFiles);
        builder.setAdapter(listAdapter, (DialogInterface.OnClickListener)this);
        builder.setTitle(GetPath());

        // The positive button is set after this call, so it replaces the one the superclass
        // configures.
        super.onPrepareDialogBuilder(builder);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which) 
            {
                SharedPreferences sharedPreferences = getSharedPreferences();
                String key = getKey();
                // Saves whichever directory is being browsed, not a selected row.
                S.SetStringPreference(sharedPreferences, key, mPath);
                callChangeListener(null);
                try { getDialog().dismiss(); } catch (Exception e) {}
            }
        });

        builder.setNeutralButton(R.string.pref_default, new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which) 
            {
                SharedPreferences sharedPreferences = getSharedPreferences();
                String key = getKey();
                
                try 
                {
                    // The neutral button discards browsing and stores the external storage path.
                    // If that lookup fails, the current mPath is stored.
                    mPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                } catch( Exception e ){}
                
                S.SetStringPreference(sharedPreferences, key, mPath);
                callChangeListener(null);
                try { getDialog().dismiss(); } catch (Exception e) {}
            }
        });
    }
}
