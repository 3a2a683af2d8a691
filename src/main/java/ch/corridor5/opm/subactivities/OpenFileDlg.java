/*
 * Shows a file browser activity that lists the folders and files of one directory, lets the user
 * move up and down the tree, and returns the tapped file's path as its result. The `currentPath`
 * field is the shared state: `fill` rebuilds the list from it, and the click, long-click and
 * dialog handlers build paths from it and the adapter's row maps. Files are kept or dropped by
 * matching lowercased names and paths against regular expressions. Long clicks delete files or
 * empty folders after confirmation, and a menu entry creates folders. The handlers decide whether
 * row 0 is the "one level up" entry with the same test `fill` uses, so the two must stay in step.
 */
package ch.corridor5.opm.subactivities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import ch.corridor5.opm.R;
import ch.corridor5.opm.menu.ImportFileMenuAction;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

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

public class OpenFileDlg extends SherlockListActivity implements FilenameFilter, AdapterView.OnItemLongClickListener {
    public static final String ARG_TITLE = "Title";
    public static final String ARG_INITIALPATH = "InitialPath";
    public static final String ARG_FILEFILTER = "FileFilter"; // REGEXPR (lowercase check)
    public static final String ARG_DIRFILTER = "DirectoryFilter"; // REGEXPR (lowercase check)
    
    public static final String RET_SELECTEDFILE = "SelectedFile";
    
    private static final String ITEM_TITLE = "title";
    private static final String ITEM_ICON = "icon";
    private static final String ITEM_LASTMODIFIED = "lastmodified";
    private static final String ITEM_SIZE = "size";
    
    /**
     * Each character of a new folder name must appear in this string; `onCreate` loads it from a
     * string resource.
     */
    private String validChars = "";
	private String directoryFilter = ".*";
	private String fileFilter = ".*";
	private File currentPath = null;
	/**
	 * This is the adapter position of the row picked for deletion. `onItemLongClick` sets it just
	 * before showing the confirmation dialog, and that dialog's OK handler reads it.
	 */
	private int longClickedPosition = -1; 
	
	private static final int MENU_CREATEFOLDER = Menu.FIRST;
	
	private static final int DLG_ENTERFOLDERNAME = 0;
	private static final int DLG_CONFIRM_DELETION = 1;
	private static final int DLG_FOLDERNOTEMPTY = 2;
	private static final int DLG_INVALIDNAME = 3;
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.openfiledlg);
		validChars = getString(R.string.validdigits);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			fileFilter = extras.getString(ARG_FILEFILTER);
			// Without this extra, the directory filter keeps its default of ".*", which lets every
			// path through.
			directoryFilter = extras.getString(ARG_DIRFILTER, directoryFilter);
			setTitle(extras.getString(ARG_TITLE));
			currentPath = extras.getString(ARG_INITIALPATH) != null ? new File(extras.getString(ARG_INITIALPATH)) : null;
		} else {
			setTitle("");
		}
		// If the initial path is missing, does not exist or is a file, browsing starts at the
		// system root. The directory filter is then reset so that every directory can be reached
		// from there.
		if(currentPath == null || !currentPath.exists() || currentPath.isFile()) {
			currentPath = Environment.getRootDirectory();
			directoryFilter = ".*";
		}
		ListView listView = (ListView) findViewById(android.R.id.list);
		listView.setLongClickable(true);
		listView.setOnItemLongClickListener(this);
		fill(currentPath.getAbsolutePath());
	}

	/**
	 * This makes `path` the new `currentPath`, shows it in the info text, and replaces the list
	 * adapter with the filtered, sorted entries of that directory.
	 */
	private void fill(String path) {
		TextView tv = (TextView) findViewById(R.id.info_txt);
		tv.setText(path);
		currentPath = new File(path);
		
		// Filtering goes through `accept`, so subdirectories always pass, while files must match
		// both filters.
		File[] files = currentPath.listFiles(this);
		List<Map<String, Object>> itemMap = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> itemMapFiles = new ArrayList<Map<String, Object>>();
		if(files != null) {
			for(File file : files) {
				// There are four cases: readable or unreadable, each for folders and files.
				// Unreadable entries get a "forbidden" icon and empty size and date, and clicks on
				// them do nothing. Readable folder titles end with the separator.
				if(file.isDirectory() && file.canRead()) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put(ITEM_TITLE, file.getName() + File.separator);
					// `list()` can return null even for a readable directory. The item count is
					// shown only when it does not.
					if(file.list() != null) {
						map.put(ITEM_SIZE, getString(R.string.contains_txt)+" "+file.list().length+" "+getString(R.string.items_txt));
					}
					map.put(ITEM_LASTMODIFIED, getLastModified(file.lastModified()));
					map.put(ITEM_ICON, R.drawable.folder_closed);
					itemMap.add(map);
				} else if(file.isFile() && file.canRead()) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put(ITEM_TITLE, file.getName());
					map.put(ITEM_SIZE, getFileSize(file.length()));
					map.put(ITEM_LASTMODIFIED, getLastModified(file.lastModified()));
					map.put(ITEM_ICON, R.drawable.file);
					itemMapFiles.add(map);
				} else if(file.isDirectory()) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put(ITEM_TITLE, file.getName());
					map.put(ITEM_SIZE, "");
					map.put(ITEM_LASTMODIFIED, "");
					map.put(ITEM_ICON, R.drawable.folder_forbidden);
					itemMap.add(map);
				} else if(file.isFile()) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put(ITEM_TITLE, file.getName());
					map.put(ITEM_SIZE, "");
					map.put(ITEM_LASTMODIFIED, "");
					map.put(ITEM_ICON, R.drawable.file_forbidden);
					itemMapFiles.add(map);
				}
			}
		}
		
		// Folders and files are sorted by title on their own, and the files are then appended, so
		// folders always come before files.
		Collections.sort(itemMap, new MapListComparator(ITEM_TITLE));
		Collections.sort(itemMapFiles, new MapListComparator(ITEM_TITLE));
		itemMap.addAll(itemMapFiles);
		
		// The up entry appears only when the lowercased parent path matches `directoryFilter`. For
		// example, with filter "/sdcard.*" and current path "/sdcard", the parent "/" fails, so
		// the user cannot leave /sdcard.
		if(currentPath.getParent() != null && currentPath.getParent().toLowerCase().matches(directoryFilter)) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(ITEM_TITLE, getString(R.string.onelevelup_txt));
			map.put(ITEM_SIZE, getString(R.string.gotoparent_txt));
			map.put(ITEM_LASTMODIFIED, "");
			map.put(ITEM_ICON, R.drawable.folder_open);
			itemMap.add(0, map);
		}
		
		// The key array and the view-id array pair up by index: title goes to `R.id.title`, date
		// to `R.id.lastmodified`, and so on.
		SimpleAdapter adapter = new SimpleAdapter(this, itemMap, R.layout.directorylist,
				new String[] {ITEM_TITLE, ITEM_LASTMODIFIED, ITEM_SIZE, ITEM_ICON},
				new int[] {R.id.title, R.id.lastmodified, R.id.size, R.id.icon});
		setListAdapter(adapter); 
	}

	@Override protected void onListItemClick(ListView l, View v, int position, long id) {
		// This repeats the check from `fill`, so row 0 counts as the up entry only when `fill`
		// actually inserted it.
		if(position == 0 && (currentPath.getParent() != null) && currentPath.getParent().toLowerCase().matches(directoryFilter)) {
			fill(currentPath.getParent());
		} else {
			String path;
			// The root path "/" already ends with the separator, so adding another would double
			// it.
			if(currentPath.getAbsolutePath().endsWith(File.separator)) {
				path = currentPath.getAbsolutePath() + ((Map<String,String>)getListAdapter().getItem(position)).get(ITEM_TITLE);
			} else {
				path = currentPath.getAbsolutePath() + File.separator + ((Map<String,String>)getListAdapter().getItem(position)).get(ITEM_TITLE);
			}
			File file = new File(path);
			if(file.isDirectory() && file.canRead()) {
				fill(file.getPath());
			} else if(file.isFile() && file.canRead()) {
			   	// The chosen path goes back to the caller under `RET_SELECTEDFILE` with
			   	// `RESULT_OK`, and the browser closes.
			   	Intent i = new Intent(ImportFileMenuAction.INTENT_LOADFILE);
				i.putExtra(RET_SELECTEDFILE, file.getPath());
		        setResult(RESULT_OK, i); 
		        finish();
			}
		}
	}

	@Override public boolean accept(File dir, String filename) {
		// Anything that is not a plain file (such as a directory) is always accepted. A file needs
		// its lowercased name to match `fileFilter` and its folder path to match
		// `directoryFilter`. For example, "Data.CSV" becomes "data.csv", which matches ".*\\.csv".
		return (!new File(dir.getPath() + File.separator + filename).isFile()) || (filename.toLowerCase().matches(fileFilter) && dir.getPath().toLowerCase().matches(directoryFilter));
	}
	
	/**
	 * These are managed dialogs opened with `showDialog`. The platform builds each id once and
	 * reuses it, so the folder-name view keeps its earlier text.
	 */
	@Override protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch(id) {
		case DLG_FOLDERNOTEMPTY:
			builder.setCancelable(false);
			builder.setTitle(R.string.warningdlg_title);
			builder.setMessage(R.string.warningnotemptydlg_label);
			builder.setPositiveButton(R.string.cancelbutton_label, null);
			dialog = builder.create();
			break;
		case DLG_CONFIRM_DELETION:
			builder.setCancelable(false);
			builder.setTitle(R.string.confirmationdlg_title);
			builder.setMessage(R.string.confirmationdlg_label);
			builder.setPositiveButton(R.string.okbutton_label, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The adapter is still the one that was shown at the long click, so
					// `longClickedPosition` still points to the same row here.
					File file = new File(currentPath.getAbsolutePath() + File.separator + ((Map<String,String>)getListAdapter().getItem(longClickedPosition)).get(ITEM_TITLE));
					if(file.isFile()) {
						file.delete();
						fill(currentPath.getAbsolutePath());
					} else if(file.list().length == 0) {
						file.delete();
						fill(currentPath.getAbsolutePath());
					} else  {
						showDialog(DLG_FOLDERNOTEMPTY);
					}
				}
			});
			builder.setNegativeButton(R.string.cancelbutton_label, null);
			dialog = builder.create();
			break;
		case DLG_ENTERFOLDERNAME:
			final View dlgView = LayoutInflater.from(this).inflate(R.layout.enterfoldernamedlg, null);
			builder.setTitle(R.string.enterfoldernamedlg_title);
			builder.setView(dlgView);
			builder.setPositiveButton(R.string.okbutton_label, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							EditText txt = (EditText)dlgView.findViewById(R.id.foldername);
							if(isValidName(txt.getText().toString())) {
								// After the folder is created, the list is rebuilt so it shows up.
								new File(currentPath.getAbsolutePath() + File.separator + txt.getText()).mkdir();
								fill(currentPath.getAbsolutePath());
							} else {
								showDialog(DLG_INVALIDNAME);
							}
						}
					});
			builder.setNegativeButton(R.string.cancelbutton_label, null);
			dialog = builder.create();
			break;
		case DLG_INVALIDNAME:
			builder.setCancelable(false);
			builder.setTitle(R.string.warningdlg_title);
			builder.setMessage(R.string.warninginvalidnamedlg_label);
			builder.setPositiveButton(R.string.cancelbutton_label, null);
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	@Override public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// the first entry is the parent-directory link when a reachable parent exists
		if(position != 0 || currentPath.getParent() == null || (!currentPath.getParent().toLowerCase().matches(directoryFilter))) {
			File file = new File(currentPath.getAbsolutePath() + File.separator + ((Map<String,String>)getListAdapter().getItem(position)).get(ITEM_TITLE));
			// Only files and folders whose contents can be listed are offered for deletion.
			// Returning true uses up the long click, so `onListItemClick` does not also run.
			if(file.isFile() || (file.list() != null)) {
				longClickedPosition = position;
				showDialog(DLG_CONFIRM_DELETION);
			}
		}
		return true;
	}

	/**
	 * Integer division truncates: 1536 bytes gives 1, shown with the singular unit, and 2,048,000
	 * bytes gives "2,000" with the plural. `%,d` adds locale grouping, and sizes under 1024 are
	 * shown in bytes.
	 */
	private String getFileSize(long filesize) {
		String size;
		if(filesize >= 1024) {
			long kbyte = filesize / 1024;
			String kbytes = getString(R.string.kbytes_txt);
			if(kbyte == 1) kbytes = getString(R.string.kbyte_txt);
			size = String.format("%,d %s", kbyte, kbytes);
		} else {
			String bytes = getString(R.string.bytes_txt);
			if(filesize == 1) bytes = getString(R.string.byte_txt);
			size = String.format("%,d %s", filesize, bytes);
		}
		return size;
	}

	/**
	 * A file changed on today's calendar date shows only its short time. Any other date shows only
	 * the short date.
	 */
	private String getLastModified(long timestamp) {
		Calendar fileDate = Calendar.getInstance();
		fileDate.setTime(new Date(timestamp));
		Calendar today = Calendar.getInstance();
		today.setTime(new Date());
		DateFormat formatter = null;
		if((fileDate.get(Calendar.YEAR) == today.get(Calendar.YEAR)) && (fileDate.get(Calendar.MONTH) == today.get(Calendar.MONTH)) && (fileDate.get(Calendar.DATE) == today.get(Calendar.DATE))) {
			formatter = DateFormat.getTimeInstance(DateFormat.SHORT);
		}
		if(formatter == null) formatter = DateFormat.getDateInstance(DateFormat.SHORT);
		return formatter.format(fileDate.getTime());
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, MENU_CREATEFOLDER, Menu.NONE, R.string.MENU_CREATEFOLDER).setIcon(R.drawable.folder_add);
		return true;
	}
	
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = true;
		switch(item.getItemId()) {
		// The action bar's up button closes the browser without setting a result.
		case android.R.id.home:
			finish();
			break;
		case MENU_CREATEFOLDER:
			showDialog(DLG_ENTERFOLDERNAME);
			break;
		default:
			success = super.onOptionsItemSelected(item); 
			break;
        }
    	return success;
	}

	/**
	 * The loop returns false at the first character missing from `validChars`. An empty name
	 * passes the loop and is rejected afterwards.
	 */
	private boolean isValidName(String name) {
		for (int p = 0; p < name.length(); p++) {
			char ch = name.charAt(p);
			if(validChars.indexOf(ch) == -1) return false;
		}
		if(name.length() == 0) return false;
		return true;
	}
}
