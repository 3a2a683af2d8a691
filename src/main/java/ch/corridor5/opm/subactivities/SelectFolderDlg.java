package ch.corridor5.opm.subactivities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import ch.corridor5.opm.R;
import ch.corridor5.opm.SwissOnAndroid;

import java.io.File;
import java.io.FilenameFilter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Dialog to let the user select a folder.
 */
public class SelectFolderDlg extends ListActivity implements FilenameFilter, View.OnClickListener, AdapterView.OnItemLongClickListener
    {
    /**
     * Argument name of the directory filter parameter to use. <br>
     * This argument is a regular expression.
     */
    public static final String ARG_DIRFILTER = "DirectoryFilter";
    /**
     * Argument name of the file filter parameter to use. <br>
     * This argument is not yet implemented!.
     */
    public static final String ARG_FILEFILTER = "FileFilter";
    /**
     * Argument name of the dialog title.
     */
    public static final String ARG_TITLE = "Title";
    /**
     * Argument name of the initial path.
     */
    public static final String ARG_INITIALPATH = "InitialPath";
    /**
     * Argument name of the preference key to use for this dialog.
     */
    public static final String ARG_PREFERENCEKEY = "PreferenceKey";
    /**
     * Return value (intent) of the selected file.<br>
     * this value contains the absolute path of the selected folder
     */
    public static final String RET_SELECTEDFILE = "SelectedFile";

    /**
     * Dialog id: name of the new folder.
     */
    private static final int DLG_ENTERFOLDERNAME = 0;
    /**
     * Dialog id: confirmation of the erasure of the selected folder.
     */
    private static final int DLG_CONFIRM_DELETION = 1;
    /**
     * Dialog id: Informs that the selected folder contains files or folders.
     */
    private static final int DLG_FOLDERNOTEMPTY = 2;
    /**
     * Dialog id: Informs the folder name contains invalid characters.
     */
    private static final int DLG_INVALIDNAME = 3;
    /**
     * Options menu id: create folder.
     */
    private static final int MENU_CREATEFOLDER = 1;
    /**
     * Available characters for the folder name.
     */
    private String validChars = "";

    /**
     * Key of the icon
     */
    private static final String ITEM_ICON = "icon"; // NOI18N
    /**
     * Key of the title.
     */
    private static final String ITEM_TITLE = "title"; // NOI18N
    /**
     * Key of the last modified attribute.
     */
    private static final String ITEM_LASTMODIFIED = "lastmodified"; // NOI18N
    /**
     * Key of the size attribute.
     */
    private static final String ITEM_SIZE = "size"; // NOI18N

    /**
     * Directory filter string.
     */
    private String directoryFilter = ".*"; // default

    /**
     * The current directory path of the dialog.
     */
    private File currentPath = null;

    /**
     * The position of the long clicked item
     */
    private int longClickedPosition = -1;

    /**
     * The select button.
     */
    private Button selectButton = null;
    /**
     * The preference key passed by the caller.
     */
    private String preferenceKey = null;

    /*
     * (non-Javadoc)
     * 
     * @see android.app.ListActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
	{
	// Opens on the folder given as ARG_INITIALPATH; if that is not an existing directory, it opens
	// on the root directory instead.
	super.onCreate(savedInstanceState);
	setContentView(R.layout.selectfolderdlg);
	validChars = getString(R.string.validdigits);
	Bundle extras = getIntent().getExtras();
	if (extras != null)
	    {
	    preferenceKey = extras.getString(ARG_PREFERENCEKEY);
	    // This regular expression must match the whole parent path. Only then does the "one level
	    // up" row appear, so it also limits how far up the user can go.
	    directoryFilter = extras.getString(ARG_DIRFILTER) != null ? extras.getString(ARG_DIRFILTER) : directoryFilter;
	    setTitle(extras.getString(ARG_TITLE));
	    currentPath = extras.getString(ARG_INITIALPATH) != null ? new File(extras.getString(ARG_INITIALPATH)) : null;
	    }
	else
	    {
	    setTitle(""); // NOI18N
	    }

	// Set the ROOT in case the initial path is not a valid folder
	if (currentPath == null || !currentPath.exists() || currentPath.isFile())
	    {
	    // The fallback resets the filter to ".*" so that a filter meant for the initial path
	    // cannot block upward navigation from the root directory.
	    currentPath = Environment.getRootDirectory();
	    directoryFilter = ".*"; // default
	    }

	selectButton = (Button) findViewById(R.id.selectFolderButton);
	selectButton.setOnClickListener(this);
	ListView listView = (ListView) findViewById(android.R.id.list);
	listView.setLongClickable(true);
	listView.setOnItemLongClickListener(this);
	// Clicks and long clicks are wired before the first fill, so the list is ready to use as soon
	// as it is shown.
	fill(currentPath.getAbsolutePath());
	}

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    public void onClick(View v)
	{
	// Returns the folder currently displayed, not a list row. The preference key is passed back
	// unchanged so the caller knows which preference to update.
	Intent retIntent = new Intent(SwissOnAndroid.INTENT_SELPREFFOLDER);
	retIntent.putExtra(RET_SELECTEDFILE, currentPath.getAbsolutePath());
	retIntent.putExtra(ARG_PREFERENCEKEY, preferenceKey);
	setResult(RESULT_OK, retIntent);
	finish();
	}

    /*
     * (non-Javadoc)
     * 
     * @see android.app.ListActivity#onListItemClick(android.widget.ListView,
     * android.view.View, int, long)
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
	{
	// Row 0 is the "up" row only when the parent matches the filter. This must use the same
	// condition as fill(), or a real folder at row 0 would be treated as "up".
	if (position == 0 && currentPath.getParent() != null && currentPath.getParent().matches(directoryFilter))
	    {
	    // go one up
	    fill(currentPath.getParent());
	    }
	else
	    {
	    String path = currentPath.getAbsolutePath();
	    // The root path "/" already ends with a separator, so this avoids building "//". Titles
	    // end in a separator too, e.g. "/sdcard" + "/" + "DCIM/" gives "/sdcard/DCIM/".
	    if (path.endsWith(File.separator))
		{
		path += ((Map<String, Object>) getListAdapter().getItem(position)).get(ITEM_TITLE);
		}
	    else
		{
		path = currentPath.getAbsolutePath() + File.separator
			+ ((Map<String, Object>) getListAdapter().getItem(position)).get(ITEM_TITLE);
		}
	    File file = new File(path);
	    if (file.isDirectory())
		{
		// A directory that cannot be read is ignored and the list stays unchanged.
		if (file.canRead())
		    {
		    fill(file.getPath());
		    }
		}
	    }
	}

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id)
	{
	AlertDialog dlg = null;
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	switch (id)
	    {
	    case DLG_ENTERFOLDERNAME:
		LayoutInflater factory = LayoutInflater.from(this);
		final View dlgView = factory.inflate(R.layout.enterfoldernamedlg, null);
		builder.setTitle(R.string.enterfoldernamedlg_title);
		builder.setView(dlgView);
		builder.setPositiveButton(R.string.okbutton_label, new DialogInterface.OnClickListener()
		    {
		    public void onClick(DialogInterface dialog, int whichButton)
			{
			EditText txt = (EditText)dlgView.findViewById(R.id.foldername);
			// The name is checked first, so only characters from validChars ever become part of
			// the new folder's path.
			if (isValidName(txt.getText().toString()))
			    {
			    new File(currentPath.getAbsolutePath() + File.separator + txt.getText()).mkdir();
			    fill(currentPath.getAbsolutePath());
			    }
			else
			    {
			    showDialog(DLG_INVALIDNAME);
			    }
			}
		    });
		builder.setNegativeButton(R.string.cancelbutton_label, null);
		dlg = builder.create();
		break;
	    case DLG_CONFIRM_DELETION:
		builder.setCancelable(false);
		builder.setTitle(R.string.confirmationdlg_title);
		builder.setMessage(R.string.confirmationdlg_label);
		builder.setPositiveButton(R.string.okbutton_label, new DialogInterface.OnClickListener()
		    {
		    public void onClick(DialogInterface dialog, int whichButton)
			{
			// longClickedPosition is read when OK is pressed, not when the dialog is built. The
			// cached dialog therefore always acts on the row last long-clicked.
			File file = new File(currentPath.getAbsolutePath() + File.separator
				+ ((Map<String, Object>) getListAdapter().getItem(longClickedPosition)).get(ITEM_TITLE));
			if (file.isFile())
			    {
			    file.delete();
			    fill(currentPath.getAbsolutePath());
			    }
			else
			    {
			    // Only empty folders are deleted. A folder that still has entries shows a notice
			    // instead.
			    if (file.list().length == 0)
				{
				file.delete();
				fill(currentPath.getAbsolutePath());
				}
			    else
				{
				showDialog(DLG_FOLDERNOTEMPTY);
				}
			    }
			}
		    });
		builder.setNegativeButton(R.string.cancelbutton_label, null);
		dlg = builder.create();
		break;
	    case DLG_FOLDERNOTEMPTY:
		builder.setCancelable(false);
		builder.setTitle(R.string.warningdlg_title);
		builder.setMessage(R.string.warningnotemptydlg_label);
		builder.setPositiveButton(R.string.cancelbutton_label, null);
		dlg = builder.create();
		break;
	    case DLG_INVALIDNAME:
		builder.setCancelable(false);
		builder.setTitle(R.string.warningdlg_title);
		builder.setMessage(R.string.warninginvalidnamedlg_label);
		builder.setPositiveButton(R.string.cancelbutton_label, null);
		dlg = builder.create();
		break;
	    }
	return dlg;
	}

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.widget.AdapterView.OnItemLongClickListener#onItemLongClick(android
     * .widget.AdapterView, android.view.View, int, long)
     */
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
	// The "up" row is never offered for deletion.
	if (!(position == 0 && currentPath.getParent() != null && currentPath.getParent().matches(directoryFilter)))
	    {
	    File file = new File(currentPath.getAbsolutePath() + File.separator
		    + ((Map<String, Object>) getListAdapter().getItem(position)).get(ITEM_TITLE));
	    // file.list() is non-null only for a directory that can be listed.
	    if (file.isFile() || file.list() != null)
		{
		longClickedPosition = position;
		showDialog(DLG_CONFIRM_DELETION);
		}
	    }
	// Returning true consumes the long click, so onListItemClick does not also navigate.
	return true;
	}

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
	super.onCreateOptionsMenu(menu);
	MenuItem item = menu.add(Menu.NONE, MENU_CREATEFOLDER, Menu.NONE, R.string.MENU_CREATEFOLDER);
	item.setIcon(R.drawable.folder_add);
	return true;
	}

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
	boolean handled = true;
	if (item.getItemId() == MENU_CREATEFOLDER)
	    {
	    showDialog(DLG_ENTERFOLDERNAME);
	    }
	else
	    {
	    handled = false;
	    }
	return handled;
	}

    /**
     * fills the specified path into the current location field and the list.
     * 
     * @param path
     *            The path to display
     */
    private void fill(String path)
	{
	// setup the list
	((TextView) findViewById(R.id.info_txt)).setText(path);

	currentPath = new File(path);
	// accept() drops regular files here. The loop below then keeps only readable directories.
	File[] files = currentPath.listFiles(this);
	List<Map<String, Object>> itemMap = new ArrayList<Map<String, Object>>();
	if (files != null)
	    {
	    for (File file : files)
		{
		if (file.isDirectory() && file.canRead())
		    {
		    Map<String, Object> map = new HashMap<String, Object>();
		    // The trailing separator marks the row as a folder. Child paths are built by appending
		    // this title directly.
		    map.put(ITEM_TITLE, file.getName() + File.separator); // NOI18N
		    if (file.list() != null)
			{
			map.put(ITEM_SIZE, getString(R.string.contains_txt) + " " + file.list().length + " " + getString(R.string.items_txt)); // NOI18N
			}
		    map.put(ITEM_LASTMODIFIED, getLastModified(file.lastModified())); // NOI18N
		    map.put(ITEM_ICON, R.drawable.folder_closed);
		    itemMap.add(map);
		    }
		}
	    }
	// The list is sorted before the "up" row is inserted, so that row stays at index 0.
	Collections.sort(itemMap, new MapListComparator(ITEM_TITLE));
	if (currentPath.getParent() != null && currentPath.getParent().matches(directoryFilter))
	    {
	    Map<String, Object> map = new HashMap<String, Object>();
	    map.put(ITEM_TITLE, getString(R.string.onelevelup_txt));
	    map.put(ITEM_SIZE, getString(R.string.gotoparent_txt));
	    map.put(ITEM_LASTMODIFIED, ""); // NOI18N
	    map.put(ITEM_ICON, R.drawable.folder_open);
	    itemMap.add(0, map);
	    }

	SimpleAdapter list = new SimpleAdapter(this, itemMap, R.layout.directorylist, new String[] { ITEM_TITLE, ITEM_LASTMODIFIED, ITEM_SIZE, ITEM_ICON },
		new int[] { R.id.title, R.id.lastmodified, R.id.size, R.id.icon });
	setListAdapter(list);
	}

    /*
     * (non-Javadoc)
     * 
     * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
     */
    public boolean accept(File dir, String filename)
	{
	// Anything that is not a regular file is kept, including entries that do not exist.
	return !(new File(dir.getPath() + File.separator + filename).isFile());
	}

    /**
     * Formats a date value for the given long
     * 
     * @param value
     *            The date value
     * @return The formatted date string.
     */
    private String getLastModified(long value)
	{
	DateFormat formatter = null;
	Calendar fileDate = Calendar.getInstance();
	fileDate.setTime(new Date(value));
	Calendar today = Calendar.getInstance();
	today.setTime(new Date());
	// Entries modified today show only the time; older ones show a short date.
	if (fileDate.get(Calendar.YEAR) == today.get(Calendar.YEAR) && fileDate.get(Calendar.MONTH) == today.get(Calendar.MONTH)
		&& fileDate.get(Calendar.DATE) == today.get(Calendar.DATE))
	    {
	    // modified today
	    formatter = DateFormat.getTimeInstance(DateFormat.SHORT);
	    }

	if (formatter == null)
	    {
	    formatter = DateFormat.getDateInstance(DateFormat.SHORT);
	    }
	return formatter.format(fileDate.getTime());
	}

    /**
     * Verifies that the name consists only of valid characters in the
     * {@link #validChars}
     * 
     * @param filename
     *            The filename to check.
     * @return True if the name is valid.
     */
    private boolean isValidName(String filename)
	{
	for (int pos = 0; pos < filename.length(); pos++)
	    {
	    char singleChar = filename.charAt(pos);
	    if (validChars.indexOf(singleChar) == -1)
		{
		return false;
		}
	    }
	// An empty name is rejected even though it has no invalid characters.
	return filename.length() != 0;
	}
    }
