/*
 * Lets the user browse directories, pick an existing file or type a name, choose a file type from
 * a spinner, and return the full path with its extension as the activity result. The shared fields
 * currentPath, directoryFilter, fileExtensions and the spinner selection drive both fill(), which
 * rebuilds the list for a directory, and accept(), the filter that fill passes to listFiles.
 * Clicking rows moves between directories or copies a file name into the edit box. A long click
 * deletes an item after confirmation, and the options menu creates folders. All of these refresh
 * through fill. Save builds the path and either asks before overwriting or finishes via close().
 */
package ch.corridor5.opm.subactivities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import ch.corridor5.opm.R;
import ch.corridor5.opm.menu.ExportFileMenuAction;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.FilenameFilter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is itself the listFiles filter, the Save button's click handler, the name box's
 * text watcher and the list's long-click handler, so every one of these reads the same currentPath
 * and spinner state.
 */
public class SaveFileDlg extends SherlockListActivity implements FilenameFilter, View.OnClickListener, TextWatcher, AdapterView.OnItemLongClickListener {
	// Parameter for the input activity.
    public static final String ARG_DIRFILTER = "DirectoryFilter"; 
    public static final String ARG_TITLE = "Title";
    public static final String ARG_FILETYPELIST = "FileTypes";
    /**
     * Extensions are given without a leading dot and are matched by index to the FileTypes labels,
     * so both arrays must have the same length and order; an empty string accepts every file.
     */
    public static final String ARG_FILEXTLIST = "FileExtensions";
    public static final String ARG_INITIALPATH = "InitialPath";
    
    /**
     * Key of the result extra holding the absolute file name, extension included.
     */
    public static final String RET_INITIALPATH = "SaveUnderFilename";
    
    /**
     * Keys of each row map; fill binds them through SimpleAdapter to the directorylist layout
     * views.
     */
    private static final String ITEM_TITLE = "title";
    private static final String ITEM_SIZE = "size";
    private static final String ITEM_LASTMODIFIED = "lastmodified";
    private static final String ITEM_ICON = "icon";
    
    private static final int MENU_CREATEFOLDER = Menu.NONE + 1;
    /**
     * Dialog ids passed to showDialog and built in onCreateDialog.
     */
    private static final int DLG_ENTERFOLDERNAME = 0;
    private static final int DLG_CONFIRM_DELETION = 1;
    private static final int DLG_FOLDERNOTEMPTY = 2;
    private static final int DLG_FILEOVERWRITE = 3;
    private static final int DLG_INVALIDNAME = 4;
    
    /**
     * Loaded from a string resource in onCreate; isValidName rejects any character not found here.
     */
    private String validChars = "";
    
    /**
     * Regular expression tested with String.matches against lowercased directory paths, so it must
     * match the whole path; ".*" allows every directory.
     */
    private String directoryFilter = ".*";
    private String fileExtensions[] = null;
    private String fileTypes[] = null;
	/**
	 * Directory currently listed; fill replaces it on every navigation or refresh.
	 */
	private File currentPath = null;
	private String fileName = null;
	/**
	 * List index stored between the long click and the deletion confirmation, which reads it when
	 * OK is pressed.
	 */
	private int longClickedPosition = -1;

	// Widgets in the layout.
	private Button saveButton = null;
    private EditText editView = null;
    private Spinner spinner = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.savefiledlg);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Fill valid chars string.
		validChars = getString(R.string.validdigits);
	    
	    // Get parameter from intent.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			directoryFilter = bundle.getString(ARG_DIRFILTER, directoryFilter);
			setTitle(bundle.getString(ARG_TITLE));
			fileTypes = bundle.getStringArray(ARG_FILETYPELIST);
			fileExtensions = bundle.getStringArray(ARG_FILEXTLIST);
			// A missing InitialPath leaves currentPath null, which the following check replaces.
			currentPath = bundle.getString(ARG_INITIALPATH) != null ? new File(bundle.getString(ARG_INITIALPATH)) : null;
		}
		else {
			setTitle("");
		}

		// Correct all settings if the path to the current directory does not exist.
		if (currentPath == null ||  currentPath.exists() == false || currentPath.isFile()) {
			// Fallback when no usable directory was given: list the system root directory, allow
			// every directory, and use one empty extension so every file passes accept and spinner
			// index 0 is always valid.
			currentPath = Environment.getRootDirectory();
			directoryFilter = ".*";
			fileExtensions = new String[]{ "" };
		    fileTypes = new String[] { getString(R.string.allfiles_txt) };
		}
		
		// Set "Save" button.
		saveButton = (Button)findViewById(R.id.saveButton);
		saveButton.setOnClickListener(this);
		// Save starts unclickable; onTextChanged decides its state from then on.
		saveButton.setClickable(false);
		
		// Set the edit box.
	    editView = (EditText)findViewById(R.id.filename);
	    editView.addTextChangedListener(this);		    
	    // The watcher is already registered, so filling in the timestamp name (year, month, day,
	    // dash, hours, minutes, seconds) fires onTextChanged and makes Save clickable.
	    editView.setText(new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()));
		
		// Fill the combo box.
		spinner = (Spinner)findViewById(R.id.spinnerFormat);
		// Spinner positions index fileExtensions, which is why the two arrays must line up.
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, fileTypes);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(dataAdapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Changing the type relists the directory, because accept filters files by the
				// selected extension.
				fill(currentPath.getAbsolutePath());
			}
	
			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});

		// Get the list view and set its long click handler.
		final ListView listview = (ListView)findViewById(android.R.id.list);
		listview.setLongClickable(true);
		listview.setOnItemLongClickListener(this);
		
		// Fill the list and update the current directory.
		fill(currentPath.getAbsolutePath());
	}


	// The clicked event is only called for "Save" button.
	@Override
	public void onClick(View v) {
	    fileName = editView.getText().toString();
	    // For an ArrayAdapter the item id equals its position, so this picks the extension
	    // matching the selected label.
	    String extension = fileExtensions[(int)spinner.getSelectedItemId()];
	    // A non-empty extension gets its dot here, e.g. "txt" becomes ".txt", while "" stays empty
	    // and nothing is appended.
	    extension = (extension.length() > 0 ? "." + extension : "");
	    // An empty name does nothing; the dialog stays open.
	    if (fileName != null && fileName.length() > 0) {
	    	if (isValidName(fileName)) {
				// Example: currentPath "/data/files", name "notes", extension ".txt" gives
				// "/data/files/notes.txt"; typing "notes.TXT" is kept as is because the comparison
				// ignores case.
				fileName = currentPath + File.separator + fileName;
			    if (fileName.toLowerCase().endsWith(extension.toLowerCase()) == false)
			    	fileName += extension;
			    
			    // Check if file already exists.
			    File file = new File(fileName);
			    // An existing file needs the overwrite dialog, whose OK calls close(); otherwise
			    // the result is returned at once.
			    if (file.exists())
			    	showDialog(DLG_FILEOVERWRITE);
			    else
			    	close();
	    	}
	    	else {
	    		showDialog(DLG_INVALIDNAME);
	    	}
	    }
	}


	/**
	 * Row 0 is the "up" row only when the parent matches the filter, the same condition fill uses
	 * to insert it, so that row is never offered for deletion. Deletion is offered for files and
	 * for directories that list() can read, and returning true consumes the long click so no
	 * normal click follows.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// If this is a long click on "up", do nothing!
		if (position == 0 && currentPath.getParent() != null && currentPath.getParent().toLowerCase().matches(directoryFilter) == true)
			return true;

		// Get which item should be removed.
		File file = new File(currentPath.getAbsolutePath() + File.separator + ((Map<String, Object>)getListAdapter().getItem(position)).get(ITEM_TITLE));
		if (file.isFile() || file.list() != null) {
			longClickedPosition = position;
			showDialog(DLG_CONFIRM_DELETION);
		}
		return true;
	}
	
	
	//
	//Menu functions.
	//
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	    menu.add(0, MENU_CREATEFOLDER, Menu.NONE, R.string.MENU_CREATEFOLDER).setIcon(R.drawable.folder_add);
	    return true;
	}
	
	
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = true;
	    switch (item.getItemId()) {
	        case MENU_CREATEFOLDER:
	            showDialog(DLG_ENTERFOLDERNAME);
	            break;
	        // Leaving by the home button finishes without setResult, so the caller gets the
	        // default cancelled result.
	        case android.R.id.home:
	        	finish();
	        	break;
	        default:
	            result = super.onOptionsItemSelected(item);
	            break;
	    }
	    return result;
	}

	
	//
	//Main routines.
	//
	private void close() {
		// Create result intent.
		Intent intent = new Intent(ExportFileMenuAction.INTENT_SAVEFILE);
		// fileName was built in onClick, either directly before this call or before the overwrite
		// dialog that calls it.
		intent.putExtra(RET_INITIALPATH, fileName);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	
	//
	//Implement TextWatcher (EditText change handler)
	//
	@Override
	public void afterTextChanged(Editable s) { }


	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }


	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Keeps Save clickable only while the name box holds text.
		if (editView.getText().length() > 0)
			saveButton.setClickable(true);
		else
			saveButton.setClickable(false);
	}

	
	
	//
	//Implement ListActivity overrides.
	//
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File file = null;
		// Same condition fill uses for the up row, so position 0 means "go to parent" only when
		// that row exists.
		if (position == 0 && currentPath.getParent() != null && currentPath.getParent().toLowerCase().matches(directoryFilter)) {
			fill(currentPath.getParent());
		}
		else {
			// When the path already ends in a separator, such as the root "/", the title is
			// appended directly to avoid a doubled separator.
			String tmpText = currentPath.getPath();
			if (tmpText.endsWith(File.separator))
				file = new File(currentPath.getAbsolutePath() + ((Map<String, Object>)getListAdapter().getItem(position)).get(ITEM_TITLE));
			else
				file = new File(currentPath.getAbsolutePath() + File.separator + ((Map<String, Object>)getListAdapter().getItem(position)).get(ITEM_TITLE));
		    
			// Unreadable directories and non-existent entries are ignored on click.
			if (file.isDirectory() && file.canRead() == true) {
				fill(file.getPath());
			} 
			else if (file.isFile()) {
			    // The name carries its extension, so onClick's endsWith check will not add it
			    // again.
			    editView.setText(file.getName());
				saveButton.setClickable(true);
			}
		}
	}

	
	/**
	 * Lists readable and writable directories first, then such files, each group sorted by title.
	 * Entries that fail the access check get "forbidden" icons and blank size and date. If
	 * listFiles returns null, only the up row can appear.
	 */
	private void fill(String path) {
		// Update current path.
		((TextView)findViewById(R.id.info_txt)).setText(path);
		currentPath = new File(path);
		
		File[] files = currentPath.listFiles(this);
		List<Map<String, Object>> itemMap = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> itemMapFiles = new ArrayList<Map<String, Object>>();
		
		if (files != null) {
			for (File file : files) {
				// Create new map object for each file.
				if (file.isDirectory() == true && file.canRead() && file.canWrite()) {
					Map<String, Object> item = new HashMap<String, Object>();
					// The trailing separator marks directories and lets click handlers append the
					// title directly to the current path.
					item.put(ITEM_TITLE, file.getName() + File.separator);
					if (file.list() != null) {
						// When list() returns null the size key is left out, and that row shows no
						// size text.
						item.put(ITEM_SIZE, getString(R.string.contains_txt) + " " + file.list().length + " " + getString(R.string.items_txt));
					} 
					item.put(ITEM_LASTMODIFIED, getLastModified(file.lastModified()));
					item.put(ITEM_ICON, R.drawable.folder_closed);
					itemMap.add(item);
				} 
				else if (file.isFile() && file.canRead() && file.canWrite()) {
					Map<String, Object> item = new HashMap<String, Object>();
					item.put(ITEM_TITLE, file.getName());
					item.put(ITEM_SIZE, getFileSize(file.length()));
					item.put(ITEM_LASTMODIFIED, getLastModified(file.lastModified()));
					item.put(ITEM_ICON, R.drawable.file);
					itemMapFiles.add(item);
				} 
				else if (file.isDirectory()) {
					Map<String, Object> item = new HashMap<String, Object>();
					item.put(ITEM_TITLE, file.getName());
					item.put(ITEM_SIZE, "");
					item.put(ITEM_LASTMODIFIED, "");
					item.put(ITEM_ICON, R.drawable.folder_forbidden);
					itemMap.add(item);
				} 
				else if (file.isFile()) {
					Map<String, Object> item = new HashMap<String, Object>();
					item.put(ITEM_TITLE, file.getName());
					item.put(ITEM_SIZE, "");
					item.put(ITEM_LASTMODIFIED, "");
					item.put(ITEM_ICON, R.drawable.file_forbidden);
					itemMapFiles.add(item);
				}
			}
		}
		
		// Sort the two lists (sub dirs and files) and combine them.
		Collections.sort(itemMap, new MapListComparator(ITEM_TITLE));
		Collections.sort(itemMapFiles, new MapListComparator(ITEM_TITLE));
		itemMap.addAll(itemMapFiles);
		
		// The up row is put first so position 0 can be treated as "parent" by the click handlers.
		if (currentPath.getParent() != null && currentPath.getParent().toLowerCase().matches(directoryFilter) == true) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put(ITEM_TITLE, getString(R.string.onelevelup_txt));
			item.put(ITEM_SIZE, getString(R.string.gotoparent_txt));
			item.put(ITEM_LASTMODIFIED, "");
			item.put(ITEM_ICON, R.drawable.folder_open);
			itemMap.add(0, item);
		}
		
		// Put the list together.
		SimpleAdapter list = new SimpleAdapter(this,  
				itemMap, 
				R.layout.directorylist,
	            new String[] { ITEM_TITLE, ITEM_LASTMODIFIED, ITEM_SIZE, ITEM_ICON },
	            new int[] { R.id.title, R.id.lastmodified, R.id.size, R.id.icon });
		setListAdapter(list);
	}
	
	
	//
	//Create dialogs: create a new directory, confirm deleting an item, confirm overwriting, or show a warning.
	//
	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog builds each id once and reuses it, so handlers must read state such as
		// longClickedPosition and currentPath when clicked, not when created.
		Dialog dlg = null;
		AlertDialog.Builder bldr = new AlertDialog.Builder(this);
		switch (id) {
		case DLG_CONFIRM_DELETION:
			bldr.setCancelable(false);
			bldr.setTitle(R.string.deleteitemdlg_title);
			bldr.setMessage(R.string.confirmationdlg_label);
			bldr.setPositiveButton(R.string.okbutton_label, new DialogInterface.OnClickListener() {
					@Override
		            public void onClick(DialogInterface dialog, int whichButton) {
						// File normalizes the trailing separator carried by directory titles, so
						// this names the directory itself.
						File folder = new File(String.valueOf(currentPath) + File.separator + ((Map<String, Object>)getListAdapter().getItem(longClickedPosition)).get(ITEM_TITLE));
						if (folder.isFile()) {
							folder.delete();
					        fill(currentPath.getPath());
						}
						else {
							// Only empty directories are deleted; otherwise the user is warned and
							// nothing changes.
							if (folder.list().length == 0) {
					            folder.delete();
					            fill(currentPath.getPath());
							}
							else {
								showDialog(DLG_FOLDERNOTEMPTY);
							}
						}
		            }
				});
			bldr.setNegativeButton(R.string.cancelbutton_label, null);
			dlg = bldr.create();
			break;
		case DLG_FOLDERNOTEMPTY:
			bldr.setCancelable(false);
			bldr.setTitle(R.string.warningdlg_title);
			bldr.setMessage(R.string.warningnotemptydlg_label);
			bldr.setPositiveButton(R.string.cancelbutton_label, null);
			dlg = bldr.create();
			break;
		case DLG_FILEOVERWRITE:
			bldr.setCancelable(false);
			bldr.setTitle(R.string.overwritedlg_title);
			bldr.setMessage(R.string.overwritedlg_label);
			bldr.setPositiveButton(R.string.okbutton_label, new DialogInterface.OnClickListener() {				
				@Override
		        public void onClick(DialogInterface dialog, int whichButton) {
		            switch (whichButton) {
		            // The listener is attached to the positive button, so this is the branch that
		            // runs.
		            case Dialog.BUTTON_POSITIVE:  
		        	    close();
		                break;
		            }
		        } });
			bldr.setNegativeButton(R.string.cancelbutton_label, null);
			dlg = bldr.create();
			break;
		case DLG_INVALIDNAME:
			bldr.setCancelable(false);
			bldr.setTitle(R.string.warningdlg_title);
			bldr.setMessage(R.string.warninginvalidnamedlg_label);
			bldr.setPositiveButton(R.string.cancelbutton_label, null);
			dlg = bldr.create();
			break;
		case DLG_ENTERFOLDERNAME:
			final View dlgView = LayoutInflater.from(this).inflate(R.layout.enterfoldernamedlg, null);
			bldr.setTitle(R.string.enterfoldernamedlg_title);
			bldr.setView(dlgView);
			bldr.setPositiveButton(R.string.okbutton_label, new DialogInterface.OnClickListener() {
				@Override
	            public void onClick(DialogInterface dialog, int whichButton) {						
					EditText txt = (EditText)dlgView.findViewById(R.id.foldername);
					// The new folder is created inside currentPath and the list refreshed so it
					// shows up.
					if (isValidName(txt.getText().toString())) {
				        new File(currentPath.getPath() + File.separator + txt.getText()).mkdir();
				        fill(currentPath.getPath());
					}
					else {
						showDialog(DLG_INVALIDNAME);
					}
	            }
			});
			bldr.setNegativeButton("Cancel", null);
			dlg = bldr.create();
			break;
		}
		return dlg;
	}
	

	//
	//Implements the FilenameFilter
	//
	@Override
	public boolean accept(File dir, String filename) {
		// Anything that is not a regular file, directories included, is kept. A file passes only
		// if its lowercased name ends with the selected extension and the lowercased directory
		// path matches the filter. Example: with "txt" selected, "Notes.TXT" passes; with ""
		// selected every file passes.
		return !(new File(dir.getPath() + File.separator + filename).isFile()) || 
			   (filename.toLowerCase().endsWith(fileExtensions[spinner.getSelectedItemPosition()]) && dir.getPath().toLowerCase().matches(directoryFilter));
	}
	
	
	//
	//Converts the date in an appropriate format and returns it as a string.
	//
	private String getLastModified(long datetime) {
		// Items changed today show a short time, all others a short date, both in the default
		// locale; the day test compares year, month and day of month.
		Calendar fileDate = Calendar.getInstance();
	    fileDate.setTime(new Date(datetime));
	    
	    DateFormat df = null;
	    Calendar today = Calendar.getInstance();
	    today.setTime(new Date());
	    if (fileDate.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
	        fileDate.get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
	        fileDate.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)) {
	        df = DateFormat.getTimeInstance(java.text.DateFormat.SHORT);
	    }
	    if (df == null) {
	        df = DateFormat.getDateInstance(java.text.DateFormat.SHORT);
	    }
	    return df.format(fileDate.getTime());
	}
	
	
	//
	//Converts the filesize in an appropriate format and returns it as a string.
	//
	private String getFileSize(long filesize) {
		String ret;
		// Sizes of 1024 or more are shown in whole kilobytes, rounded down: 1536 bytes gives 1 and
		// the singular label, and 2048 gives 2. The "%,d" pattern adds locale grouping, e.g.
		// "1,023" bytes below the threshold.
		if(filesize >= 1024) {
			long kb = filesize / 1024;
			String kbString = (kb == 1 ? getString(R.string.kbyte_txt) : getString(R.string.kbytes_txt));
	        ret = String.format("%,d %s", kb, kbString);
		}
		else {
			String byteString = (filesize == 1 ? getString(R.string.byte_txt) : getString(R.string.bytes_txt));
            ret = String.format("%,d %s", filesize, byteString);
		}
		return ret;				
	}
	
	
	//
	//Check "fname" to contain only valid characters (from validChars) and that it is not empty.
	//
	private boolean isValidName(String fname) {
		// Every character must appear in validChars. The final check rejects empty names and names
		// made only of whitespace, even when a space is allowed.
		for (int i=0; i<fname.length(); i++) {
	    	char c = fname.charAt(i);
	    	if (validChars.indexOf(c) == -1) {
	    		return false;
	    	}
	    }
	    return (fname.length() != 0 && fname.trim().length() != 0);
	}
}
