/*
 * Activity that lets the user pick a map, a map overlay with its own configurator, or the set of
 * purchased Swisstopo tiles, then shows each scale of that choice with an estimated tile count and
 * size and starts a download job for the checked scales. A spinner selection replaces the map
 * configurator and calls fillList, which shows a progress dialog and runs run() on a worker
 * thread. run builds a SimpleAdapter of per-scale row maps and posts it to MyHandler, which
 * installs it on the UI thread, closes the progress dialog and may show a first-time info box.
 * cancelCalculation is shared by these steps: the back key, onBackPressed and onDestroy set it,
 * the worker stops after its current row, and the handler then skips installing the adapter. The
 * start button checks the license and the storage service, collects the checked rows into a
 * MapDownloadJob, hands it to MapDownloadServiceClient and closes the activity.
 */
package ch.corridor5.opm.subactivities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import ch.corridor5.opm.R;
import ch.corridor5.opm.billing.LicenseManager;
import ch.corridor5.opm.mapdloader.MapDownloadJob;
import ch.corridor5.opm.mapdloader.MapDownloadService;
import ch.corridor5.opm.mapdloader.MapDownloadServiceClient;
import ch.corridor5.opm.mapoverlay.MapOverlayManager;
import ch.corridor5.opm.mapoverlay.MapOverlayRegistrator;
import ch.corridor5.opm.model.MapArea;
import ch.corridor5.opm.model.MapConfigurator;
import ch.corridor5.opm.model.MapConfiguratorFactory;
import ch.corridor5.opm.model.swisstopo.SwisstopoMapConfigurator;
import ch.corridor5.opm.storage.StorageServiceClient;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.Settings;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapDownloadDlg extends SherlockActivity implements AdapterView.OnItemSelectedListener,Runnable
{
	/** Mapname input parameter. */
	public static final String MAPDL_DLG_PARAM_LASTMAPNAME = "lastMapName";
	
	/** Maparea input parameter. */
	public static final String MAPDL_DLG_PARAM_LASTMAPAREA = "lastMapArea";
	
	/** Overview URL of the purchased tiles. */
	public static final String OVERVIEW_URL = "https://appserver.example/outdoor-atlas/overview";
	
	/** One downloaded tile uses about 180KB disk space. */
	public static final int AVG_TILESIZE_KB = 180;
	
	/**
	 * Ids for showDialog and onCreateDialog: 1 and 2 are info boxes shown after a list fill, 3
	 * when bulk download is not licensed for the chosen map, 4 instead of 3 for the map named by
	 * greatbritain_mapname, and 5 while the storage service is active.
	 */
	public static final int DLG_INFOBOX1 = 1;
	public static final int DLG_INFOBOX2 = 2;
	public static final int DLG_INFOBOX3 = 3;
	public static final int DLG_INFOBOX4 = 4;
	public static final int DLG_INFOBOX5 = 5;
	
	/**
	 * Static, so they are shared by all instances; OK on box 1 or 2 clears them, onDestroy sets
	 * them back to true, and until then the matching box reappears after every list fill.
	 */
	private static boolean isFirstDlg1 = true;
	private static boolean isFirstDlg2 = true; 
	
	/**
	 * Keys of each row map: SimpleAdapter reads them for display, and the start button reads the
	 * title, the Long tile count and, for purchased tiles, the overview bitmap.
	 */
	private static final String ITEM_TITLE = "title";
	private static final String ITEM_CHECKSTATE = "checkstate";
	private static final String ITEM_SIZE = "size";
	private static final String ITEM_TILECOUNT = "tilecount";
	private static final String ITEM_TILECOUNTFORMAT = "tilecountformatted";
	private static final String ITEM_BITMAP = "bitmap";
	
    /**
     * Written on the UI thread and read by the worker in run after each row and by MyHandler
     * before it installs the adapter.
     */
    private boolean cancelCalculation = false;
    private ProgressDialog progressDialog = null;
    private MapConfigurator mapConfigurator = null;
    
	/**
	 * True while the spinner is on the purchased-tiles entry; it decides how run computes rows and
	 * which job the start button builds.
	 */
	private boolean isPurchasedSwisstopoTiles = false;
    
	/** Index of the "All purchased Swisstopo Maps" item in the spinner. */
	private int indexOfAllPurchasedSwisstopoTiles = 0;
	
	private String[] mapNames = null;
	private String lastMapName = null;
	private MapArea lastMapArea = null;
	
	/** Client for map download service. */
	private MapDownloadServiceClient mapDownloadServiceClient = null;
	
	/** Client for storage service. */
	private StorageServiceClient storageServiceClient = null;
	
	/**
	 * Created together with the activity on the UI thread, so messages sent from the worker thread
	 * are handled on the main thread.
	 */
	private final MyHandler handler = new MyHandler(this);
	
	/** {@inheritDoc} */
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		Log.d(this, "onCreate()");
		try
		{
			mapDownloadServiceClient = new MapDownloadServiceClient(this);
			storageServiceClient = new StorageServiceClient(this);
	        cancelCalculation = false;
	       
	        // Both extras are optional; without them lastMapName stays null and lastMapArea stays
	        // null, and that area is used for tile counts and for non-purchased jobs.
	        final Bundle extrasBundle = this.getIntent().getExtras();
			if (extrasBundle != null)
			{
				lastMapName = extrasBundle.getString(MAPDL_DLG_PARAM_LASTMAPNAME);
				lastMapArea = (MapArea)extrasBundle.getSerializable(MAPDL_DLG_PARAM_LASTMAPAREA);
			}
	        
	        setContentView(R.layout.mapdownloaddlg);
	        
	        ((ListView)findViewById(R.id.scalelist)).setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);	
	        
			// Spinner entries are the factory's map names plus the layer names of overlays whose
			// registrar returns a configurator.
			final List<String> list = new ArrayList<String>();
			
			
			// add map names
			for(final String mapname : MapConfiguratorFactory.getInstance().getMapNames())
			{
				list.add(mapname);
			}
			
			// add map overlays with a map configuration
			for(MapOverlayRegistrator mapOverlayRegistrar : MapOverlayManager.getInstance().getRegistrars())
			{
				final MapConfigurator config = mapOverlayRegistrar.getMapConfig(this);
				if (config != null)
				{
					list.add(mapOverlayRegistrar.getLayerName());
				}
			}
			
			// Taken before sorting because the purchased-tiles entry is appended after the sort
			// and so lands exactly at this index; with 3 maps and 1 overlay the index is 4.
			indexOfAllPurchasedSwisstopoTiles = list.size();
			
			Collections.sort(list);
			// Finds lastMapName in the sorted list; if it is absent or null the loop runs to the
			// end, so with list [A,B,C] startIndex becomes 3, which selects the purchased-tiles
			// entry appended next.
			int startIndex = 0;
			for (String mapname : list)
			{
			    if (mapname.equals(lastMapName))
			    {
			        break;
			    }
			    startIndex++;
			}
			
			list.add(getString(R.string.mapdloadswisstopo));
			mapNames = list.toArray(new String[list.size()]);
			
	        final Spinner spinner = (Spinner)findViewById(R.id.maps);
	        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mapNames); 
	        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        spinner.setAdapter(adapter);
	        
	        // The configurator is only created and the list only filled in onItemSelected;
	        // onCreate itself does neither.
	        spinner.setSelection(startIndex);
	        spinner.setOnItemSelectedListener(this);
	        
	        final CheckBox refreshAll = (CheckBox)findViewById(R.id.refreshall);
	        // Changing refresh-all refills the list because run passes !refreshAll to the tile
	        // count calculation, so counts change with the checkbox.
	        refreshAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
				{
					fillList();
				}
	        });
	        
	        ((Spinner)findViewById(R.id.networks)).setSelection(2);

	        final Button startDownload = (Button)findViewById(R.id.startdlbutton);
	        startDownload.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v)
				{
					final Spinner maps = (Spinner)findViewById(R.id.maps);
					final int selectedMap = maps.getSelectedItemPosition();
					// The purchased set skips the license check; for any other entry
					// LicenseManager decides by the map's name.
					if (
							isPurchasedSwisstopoTiles ||
							LicenseManager.getInstance().isBulkDownloadAllowed(mapNames[selectedMap])
							)
					{
						// No download is started while the storage service is active; info box 5
						// is shown instead.
						if (!storageServiceClient.isActive())
						{
							final ArrayList<String> mapList = new ArrayList<String>();
							final ListView scaleList = (ListView)findViewById(R.id.scalelist);
							long totalTiles = 0;
							final boolean refreshAll = ((CheckBox)findViewById(R.id.refreshall)).isChecked(); 
							if (isPurchasedSwisstopoTiles)
							{
								final ArrayList<byte[]> bitmapList = new ArrayList<byte[]>();
								// SimpleAdapter reports an item's position as its id, so each
								// checked id is cast back to a list position to read its row map.
								for(final long tag : scaleList.getCheckItemIds())
								{
									@SuppressWarnings("unchecked") final
									Map<String,Object> item = (Map<String,Object>)scaleList.getItemAtPosition((int)tag);
									mapList.add(item.get(ITEM_TITLE).toString());
									totalTiles += ((Long)item.get(ITEM_TILECOUNT)).longValue();
									final Bitmap bitmap = (Bitmap)item.get(ITEM_BITMAP);
									if (bitmap != null)
									{
										final ByteArrayOutputStream bos = new ByteArrayOutputStream();
										// The overview bitmap is passed to the job as PNG bytes
										// and then recycled; a null entry keeps bitmapList aligned
										// index for index with mapList.
										bitmap.compress(Bitmap.CompressFormat.PNG, Settings.cacheBmpCompression, bos); 
							            final byte[] array = bos.toByteArray();
										bitmapList.add(array);
										bitmap.recycle();
									}
									else
									{
										bitmapList.add(null);
									}
								}
								
								MapDownloadJob job = null;
								// Network position maps to the job argument as 0 to -1, 1 to 0, 2
								// to 1, anything else to -1; purchased jobs get a null area.
								switch(((Spinner)findViewById(R.id.networks)).getSelectedItemPosition())
								{
								case 0:
									job = new MapDownloadJob(mapList,null,-1,totalTiles,refreshAll);
									break;			
								case 1:
									job = new MapDownloadJob(mapList,null,0,totalTiles,refreshAll);
									break;
								case 2:
									job = new MapDownloadJob(mapList,null,1,totalTiles,refreshAll);
									break;
								default: 
									job = new MapDownloadJob(mapList,null,-1,totalTiles,refreshAll);
								}
								
								job.setBitmapList(bitmapList);
								// The job is handed to the service client and the activity closes
								// at once; the download runs outside this activity.
								mapDownloadServiceClient.start(MapDownloadDlg.this, job);
								MapDownloadDlg.this.finish();
							}
							else
							{
								
								for(final long tag : scaleList.getCheckItemIds())
								{
									@SuppressWarnings("unchecked") final
									Map<String,Object> item = (Map<String,Object>)scaleList.getItemAtPosition((int)tag);
									mapList.add(item.get(ITEM_TITLE).toString());
									totalTiles += ((Long)item.get(ITEM_TILECOUNT)).longValue();
								}
								
								MapDownloadJob job = null;
	
								// Same network mapping as the purchased branch, but the job is
								// limited to lastMapArea and carries no bitmaps.
								switch(((Spinner)findViewById(R.id.networks)).getSelectedItemPosition())
								{
								case 0:
									job = new MapDownloadJob(mapList,lastMapArea,-1,totalTiles,refreshAll);
									break;			
								case 1:
									job = new MapDownloadJob(mapList,lastMapArea,0,totalTiles,refreshAll);
									break;
								case 2:
									job = new MapDownloadJob(mapList,lastMapArea,1,totalTiles,refreshAll);
									break;
								default: 
									job = new MapDownloadJob(mapList,lastMapArea,-1,totalTiles,refreshAll);
								}
								
								mapDownloadServiceClient.start(MapDownloadDlg.this, job);
								MapDownloadDlg.this.finish();
							}
						}
						else
						{
							showDialog(DLG_INFOBOX5);
						}
					}
					else if (getString(R.string.greatbritain_mapname).equals(mapNames[selectedMap]))
					{
						showDialog(DLG_INFOBOX4);
					}
					else
					{
						showDialog(DLG_INFOBOX3);
					}
				}
	        });
	        
			final ActionBar abs = getSupportActionBar();
			abs.setDisplayHomeAsUpEnabled(true);
		}
		catch(final Exception e)
		{
			Log.e(this,"Exception during activity's onCreate:",e);
		}
    }

	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// Returns false for any item other than home, so the menu event is not consumed.
		boolean ret = true;
		switch (item.getItemId())
		{
			case android.R.id.home:
			{
				// app icon in action bar clicked; return to parent
				finish();
				break;
			}
			default:
				ret = false;
		}
		return ret;
	}
	
	/** {@inheritDoc} */
	@Override
    protected Dialog onCreateDialog(final int id)
	{
		// Each box is non-cancelable with a single OK button, so it closes only through OK; any
		// other id returns null.
		final Dialog dialog;
    	final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch(id) 
		{
		case DLG_INFOBOX1:
			builder.setCancelable(false);
	    	builder.setTitle(R.string.mapdloadinfo_title);
	    	builder.setMessage(R.string.mapdloadinfo_desc);
	    	builder.setNeutralButton(R.string.okbutton_label, new DialogInterface.OnClickListener() {
	            public void onClick(final DialogInterface dialog, final int whichButton)
	            {
	            	isFirstDlg1 = false;
	            	dialog.dismiss();
	            }
	        });
			dialog = builder.create();
			break;
		case DLG_INFOBOX2:
			builder.setCancelable(false);
	    	builder.setTitle(R.string.mapdloadinfo_title);
	    	builder.setMessage(R.string.mapdloadinfo_swisstopo);
	    	builder.setNeutralButton(R.string.okbutton_label, new DialogInterface.OnClickListener() {
	            public void onClick(final DialogInterface dialog, final int whichButton)
	            {
	            	isFirstDlg2 = false;
	            	dialog.dismiss();
	            }
	        });
			dialog = builder.create();
			break;
		case DLG_INFOBOX3:
			builder.setCancelable(false);
	    	builder.setTitle(R.string.mapdloadinfo_title);
	    	builder.setMessage(R.string.mapdloadinfo_adfree);
	    	builder.setNeutralButton(R.string.okbutton_label, new DialogInterface.OnClickListener() {
	            public void onClick(final DialogInterface dialog, final int whichButton)
	            {
	            	dialog.dismiss();
	            }
	        });
			dialog = builder.create();
			break;
		case DLG_INFOBOX4:
			builder.setCancelable(false);
	    	builder.setTitle(R.string.mapdloadinfo_title);
	    	builder.setMessage(R.string.mapdloadinfo_notallowed);
	    	builder.setNeutralButton(R.string.okbutton_label, new DialogInterface.OnClickListener() {
	            public void onClick(final DialogInterface dialog, final int whichButton)
	            {
	            	dialog.dismiss();
	            }
	        });
			dialog = builder.create();
			break;
		case DLG_INFOBOX5:
			builder.setCancelable(false);
	    	builder.setTitle(R.string.mapdloadinfo_title);
	    	builder.setMessage(R.string.stgcmd_disabled);
	    	builder.setNeutralButton(R.string.okbutton_label, new DialogInterface.OnClickListener() {
	            public void onClick(final DialogInterface dialog, final int whichButton)
	            {
	            	dialog.dismiss();
	            }
	        });
			dialog = builder.create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}
    
    /** {@inheritDoc} */
    @Override
    public void onBackPressed()
    {
    	// Any exception from dismissing is ignored so that the cancel flag and finish still run.
    	if (progressDialog != null)
    	{
    		try
    		{
    			progressDialog.dismiss();
            }
    		catch(final Exception e)
    		{
            }
    		progressDialog = null;
    	}
        // Makes a running worker stop after its current row and MyHandler skip installing the
        // adapter.
        cancelCalculation = true;
        finish();
    }
    
    /** {@inheritDoc} */
    @Override
    public void onDestroy()
    {
    	super.onDestroy();  
        Log.d(this, "onDestroy()");
        try
		{
        	if (progressDialog != null)
        	{
        		try
        		{
        			progressDialog.dismiss();
                }
        		catch(final Exception e)
        		{
                }
        		progressDialog = null;
        	}
            cancelCalculation = true;
            // Resetting the static flags here makes the next instance show info boxes 1 and 2
            // again.
            isFirstDlg1 = true;
            isFirstDlg2 = true;
            mapConfigurator.destroy();
        }
		catch(final Exception e)
		{
			Log.d(this, "Exception in onDestroy():", e);
		}
		finally
		{
	    	// In finally so the service client is closed even when dismissing or destroying the
	    	// configurator throws.
	    	mapDownloadServiceClient.close();
		}
    }

    
	/**
	 * Loads the configurator of the selected map and refills the scale list.
	 */
	public void onItemSelected(final AdapterView<?> parent, final View view, final int pos, final long id) 
	{
		final Spinner maps = (Spinner)findViewById(R.id.maps);
		final int selectedMapPosition = maps.getSelectedItemPosition();
		String mapname = "";
		boolean newPurchasedTiles = false;
		// The purchased entry always drops the current configurator so the check below builds a
		// new one, even when the previous entry was the Swisstopo map of the same name.
		if (selectedMapPosition != indexOfAllPurchasedSwisstopoTiles)
		{
			mapname = mapNames[selectedMapPosition];
		}
		else
		{
			newPurchasedTiles = true;
			mapname = getString(R.string.swisstopo_mapname);
			if (mapConfigurator != null)
			{
				mapConfigurator.destroy();
			}
			mapConfigurator = null;
		}

		// A new configurator and list fill happen only when there is no configurator, the map name
		// differs, or purchased mode toggles; reselecting the same map keeps the current list.
		if (mapConfigurator == null ||
			!mapname.equals(mapConfigurator.getMapName()) ||
			newPurchasedTiles != isPurchasedSwisstopoTiles
			)
		{
			isPurchasedSwisstopoTiles = newPurchasedTiles;
			if (mapConfigurator != null)
			{
				mapConfigurator.destroy();
			}

			// The factory is tried first; a null result means the name came from an overlay, so
			// that overlay's registrar supplies the configurator.
			mapConfigurator = MapConfiguratorFactory.getInstance().createMapConfiguratorForMapType(this,mapname,mapname);
			if (mapConfigurator == null)
			{
				mapConfigurator = MapOverlayManager.getInstance().getRegistrar(mapname).getMapConfig(this);
			}
			
			fillList();
		}
	}

	/** {@inheritDoc} */
	public void onNothingSelected(final AdapterView<?> parent)
	{
		// no-op
	}
	
	private void fillList()
	{
		// The list stays disabled until MyHandler installs the new adapter; the back key on the
		// progress dialog cancels the calculation and closes the activity.
		findViewById(R.id.scalelist).setEnabled(false);
		progressDialog = ProgressDialog.show(MapDownloadDlg.this, "", getString(R.string.computingtiles), true);
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
			public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event)
			{
				boolean ret = true;
				if (keyCode == KeyEvent.KEYCODE_BACK)
		        {
					cancelCalculation = true;
					if (progressDialog != null)
			    	{
			    		try
			    		{
			    			progressDialog.dismiss();
			            }
			    		catch(final Exception e)
			    		{
			            }
			    		progressDialog = null;
			    	}
		            finish();
		        }
				else
				{
					ret = false;
				}
				return ret;
			}
		});
		
	    // Each fill starts a new thread running this activity's run method.
	    final Thread t = new Thread(MapDownloadDlg.this,"CalcTotalTileNumber Thread");
	    t.start();
	}
	
	/** {@inheritDoc} */
	public void run()
	{
		// Runs on the worker thread; every row map goes into itemMap, the list the adapter was
		// built on, so all rows are present when the adapter is posted.
		final List<Map<String,Object>> itemMap = new ArrayList<Map<String,Object>>();
		final boolean refreshAll = ((CheckBox)findViewById(R.id.refreshall)).isChecked();
		
		final SimpleAdapter adapter = new SimpleAdapter(
				this,
				itemMap,
				R.layout.scalelistitem,
				new String[] {ITEM_CHECKSTATE,ITEM_TILECOUNTFORMAT,ITEM_SIZE,ITEM_TILECOUNT,ITEM_TITLE,ITEM_BITMAP},
				new int[] {R.id.text1,R.id.tilecount,R.id.size,0,R.id.title,0x00000000}
				);
		// For ordinary maps each row counts the tiles of one scale inside lastMapArea, with
		// !refreshAll passed as the last argument.
		if (!isPurchasedSwisstopoTiles)
		{
			for(final ch.corridor5.opm.model.Map mapScale : mapConfigurator.getMaps())
			{
				final Map<String,Object> map = new HashMap<String,Object>();
				map.put(ITEM_TITLE, mapScale.getMapName());
				map.put(ITEM_CHECKSTATE, new Boolean(false));
				final List<String> scales = new ArrayList<String>();
				scales.add(mapScale.getMapName()); // only one scale
				final long counter = MapDownloadService.calculateTotalTileNumber(mapConfigurator,scales,lastMapArea,!refreshAll);
				map.put(ITEM_TILECOUNTFORMAT,String.format("%,d %s",counter,getString(R.string.tiles)));
				// Size is tile count times AVG_TILESIZE_KB, so 1,000 tiles show as about 180,000
				// KB.
				map.put(ITEM_SIZE,String.format(", %s %,d %s" ,getString(R.string.circa),counter*AVG_TILESIZE_KB,getString(R.string.kbytes_txt)));
				map.put(ITEM_TILECOUNT,Long.valueOf(counter));
				itemMap.add(map);
				if (cancelCalculation)
				{
					break;
				}
			}
		}
		else
		{
			for(final ch.corridor5.opm.model.Map mapScale : mapConfigurator.getMaps())
			{
				final Map<String,Object> map = new HashMap<String,Object>();
				map.put(ITEM_TITLE, mapScale.getMapName());
				map.put(ITEM_CHECKSTATE, false);
				final StringBuilder builder = new StringBuilder();
				// The overview request carries the license access key and the first two characters
				// of the scale's map folder.
				builder.append(MapDownloadDlg.OVERVIEW_URL + "?raw=true&key=");
				builder.append(LicenseManager.getInstance().getAccessKey());
				builder.append("&mapId=");
				final String mapId = mapScale.getMapFolder();
				// keep only the first two characters
				builder.append(mapId.substring(0,2));
				
				final Bitmap bitmap = downloadFile(builder.toString(),mapScale);
				// A null bitmap from a failed download yields a count of 0 tiles.
				final long counter = getPurchasedTilesCount(bitmap);
				map.put(ITEM_TILECOUNTFORMAT,String.format("%,d %s",counter,getString(R.string.tiles)));
				map.put(ITEM_SIZE,String.format(", %s %,d %s" ,getString(R.string.circa),counter*AVG_TILESIZE_KB,getString(R.string.kbytes_txt)));
				map.put(ITEM_TILECOUNT,Long.valueOf(counter));
				map.put(ITEM_BITMAP,bitmap);
				itemMap.add(map);
	
				// Checked after the row is added, so a cancelled run still keeps the row it was
				// working on.
				if (cancelCalculation)
				{
					break;
				}
			}
		}
		// The adapter is posted even after a cancel; MyHandler decides whether to use it.
		final Message msg = new Message();
		msg.obj = adapter;
		handler.sendMessage(msg);
	}
    
    /**
     * Downloads and decodes the given file to a {@link Bitmap}.
     * 
     * @param relURL
     *        File to download.
     * @param mapScale
     *        Scale the file belongs to.
     * @return Decoded {@link Bitmap} or <code>null</code> if an error occurred.
     */
    private Bitmap downloadFile(final String relURL,final ch.corridor5.opm.model.Map mapScale)
    {
		// Opens an HTTP connection, decodes the response stream, and for the first Swisstopo scale
		// swaps the result for a fixed bitmap; an IOException returns null.
		Bitmap bitmap = null;
    	HttpURLConnection con = null;
    	
		try 
		{
			con = (HttpURLConnection)new URL(relURL).openConnection();
			con.setDoInput(true);
			con.connect();
			
			final InputStream is = con.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			// the first scale is replaced by a fixed all-white bitmap
			if (SwisstopoMapConfigurator.SCALENAMES[0].equals(mapScale.getMapName()))
			{
				if (bitmap != null)
				{
					bitmap.recycle();
				}
				// A 12 by 8 all-white bitmap gives getPurchasedTilesCount 12 × 8 = 96 tiles for
				// that scale.
				bitmap = Bitmap.createBitmap(12, 8, Bitmap.Config.ARGB_8888);
				bitmap.eraseColor(Color.WHITE);
			}
		}
		catch (IOException e)
		{
			return null;
		}
		finally
		{
			con.disconnect();
		}
        
        return bitmap;
    }
    
    private long getPurchasedTilesCount(final Bitmap bitmap)
    {
    	// Counts pixels with any non-zero RGB value; alpha is masked off, and a null bitmap gives
    	// 0.
    	long tilescount = 0;
    	if (bitmap != null)
    	{
	        for (int x = 0; x < bitmap.getWidth(); ++x)
	        {
	            for (int y = 0; y < bitmap.getHeight(); ++y)
	            {
	            	// For example 0xFF000000 masks to 0 and is not counted, while 0xFFFFFFFF masks
	            	// to 0xFFFFFF and is counted; the masked value is never negative, so > 0 means
	            	// non-zero.
	            	final int color = bitmap.getPixel(x, y) & 0x00FFFFFF;
	            	if (color > 0)
	            	{
	            		tilescount++;
	            	}
	            }
	        }
    	}
        return tilescount;
    }
    
	private static class MyHandler extends Handler
    {
		/**
		 * Holds the activity only weakly, so a pending message does not keep it from being
		 * collected.
		 */
		private final WeakReference<MapDownloadDlg> activity;
		
		public MyHandler(final MapDownloadDlg activity)
		{
			this.activity = new WeakReference<MapDownloadDlg>(activity);
		}
		
	    public void handleMessage(final Message msg)
	    {
	    	// A cancelled calculation leaves the list disabled and without the new adapter.
	    	if (!activity.get().cancelCalculation)
	    	{
	    		final ListView scaleList = (ListView)activity.get().findViewById(R.id.scalelist);
	    		scaleList.setAdapter((SimpleAdapter)msg.obj);
	    		scaleList.setEnabled(true);
	    	}
	    	
			// The info boxes are shown only if the progress dialog was still open, which is not
			// the case after a back key press.
			final ProgressDialog pDlg = activity.get().progressDialog;
			
			try
			{
				if (pDlg != null)
				{
					activity.get().progressDialog.dismiss();
					activity.get().progressDialog = null;
					
					// Purchased mode shows box 2 while its flag is set; otherwise box 1 is shown
					// while its flag is set, including in purchased mode once box 2 has been
					// acknowledged.
					if (activity.get().isPurchasedSwisstopoTiles && isFirstDlg2)
					{
						activity.get().showDialog(DLG_INFOBOX2);
					}
					else if (isFirstDlg1)
					{
						activity.get().showDialog(DLG_INFOBOX1);
					}
				}
			}
			catch (Exception e)
			{
			}
	    }
    }
}
