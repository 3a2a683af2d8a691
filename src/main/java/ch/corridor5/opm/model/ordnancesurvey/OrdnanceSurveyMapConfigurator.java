/*
 * Sets up Great Britain Ordnance Survey maps: the constructor builds eight scale maps, registers
 * each in the inherited name table and ordered scale list, and selects one as current.
 * downloadTile fetches a tile for the current map over a pooled HTTP client, decodes it and paints
 * it into the caller's bitmap, turning every failure into MapDownloadFailedException.
 * getCacheDirectory and checkAge decide where cached tiles live and when a cached tile counts as
 * missing, which makes the caller download it again.
 */
package ch.corridor5.opm.model.ordnancesurvey;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Log;

import ch.corridor5.opm.R;
import ch.corridor5.opm.model.AbstractMapConfigurator;
import ch.corridor5.opm.model.MapDownloadFailedException;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.model.MapPosition.CoordinateSystem;
import ch.corridor5.opm.utilities.CacheKey;
import ch.corridor5.opm.utilities.HttpConnectionPool;
import ch.corridor5.opm.utilities.PersistentMapCache;
import ch.corridor5.opm.utilities.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;

public class OrdnanceSurveyMapConfigurator extends AbstractMapConfigurator
{	
	public static final String MAPPROVIDER = "GB";
	
	
	/**
	 * Display labels run from the finest scale to the coarsest, the same order in which the
	 * constructor fills the scale table.
	 */
	public static final String[] SCALENAMES = { "GB 1:10'000",
												 "GB 1:25'000",
												 "GB 1:50'000",
												 "GB 1:100'000",
												 "GB 1:250'000",
												 "GB 1:500'000",
												 "GB 1:1 Mio",
												 "GB 1:5 Mio" };
	
	public static final String MAPFOLDER = "GB";
	
	public OrdnanceSurveyMapConfigurator(Context aContext)
	{
		super(aContext);
		
       	OrdnanceSurveyMap m10kScale = new OrdnanceSurveyMap10();
    	OrdnanceSurveyMap m25kScale = new OrdnanceSurveyMap25();
    	OrdnanceSurveyMap m50kScale = new OrdnanceSurveyMap50();
    	OrdnanceSurveyMap m100kScale = new OrdnanceSurveyMap100();
    	OrdnanceSurveyMap m250kScale = new OrdnanceSurveyMap250();
    	OrdnanceSurveyMap m500kScale = new OrdnanceSurveyMap500();
    	OrdnanceSurveyMap m1000kScale = new OrdnanceSurveyMap1000();
    	OrdnanceSurveyMap m5000kScale = new OrdnanceSurveyMap5000();
    	
		// Each map is keyed by its own map name, so setCurrentMap expects these names rather than
		// the labels in SCALENAMES.
		this.getMapTable().put(m10kScale.getMapName(), m10kScale);
    	this.getMapTable().put(m25kScale.getMapName(), m25kScale);
    	this.getMapTable().put(m50kScale.getMapName(), m50kScale);
    	this.getMapTable().put(m100kScale.getMapName(), m100kScale);
    	this.getMapTable().put(m250kScale.getMapName(), m250kScale);
    	this.getMapTable().put(m500kScale.getMapName(), m500kScale);
    	this.getMapTable().put(m1000kScale.getMapName(), m1000kScale);
    	this.getMapTable().put(m5000kScale.getMapName(), m5000kScale);
		
    	// Insertion order matters here because the scale table is a list, ordered from 1:10'000 up
    	// to 1:5 Mio.
    	this.getScaleTable().add(m10kScale);
    	this.getScaleTable().add(m25kScale);
    	this.getScaleTable().add(m50kScale);
    	this.getScaleTable().add(m100kScale);
    	this.getScaleTable().add(m250kScale);
    	this.getScaleTable().add(m500kScale);
    	this.getScaleTable().add(m1000kScale);
    	this.getScaleTable().add(m5000kScale);
		
		// The 1:100'000 map is the default unless the two-argument constructor overrides it.
		this.setCurrentMap(m100kScale.getMapName());
	}
	
	public OrdnanceSurveyMapConfigurator(Context aContext, String scaleName)
	{
		this(aContext);
		// The default is set first by the chained constructor, then replaced by the requested
		// scale name.
		this.setCurrentMap(scaleName);
	}
	
	/**
	 * @see ch.corridor5.opm.model.AbstractMapConfigurator#getMapCoordinateSystem()
	 */
	@Override
	public CoordinateSystem getMapCoordinateSystem()
	{
		// Tile positions for this provider are in the OS grid, while the warp point below is given
		// in WGS84 longitude and latitude.
		return CoordinateSystem.OSGrid;
	}
	

	/**
	 * @see ch.corridor5.opm.model.MapConfigurator#getMapName()
	 */
	@Override
	public String getMapName()
	{		
		return context.getString(R.string.greatbritain_mapname);
	}
	
	/**
	 * @see ch.corridor5.opm.model.MapConfigurator#getMapProviderName()
	 */
	@Override
	public String getMapProviderName()
	{
		return MAPPROVIDER;
	}

	/**
	 * @see ch.corridor5.opm.model.AbstractMapConfigurator#getWarpPoint()
	 */
	@Override
	public MapPosition getWarpPoint()
	{
		/*
		 * London somewhere
		 */
		return new MapPosition(CoordinateSystem.WGS84, -0.11832, 51.50939);
	}

	/**
	 * @see ch.corridor5.opm.model.AbstractMapConfigurator#downloadTile(ch.corridor5.opm.utilities.CacheKey, android.graphics.Bitmap)
	 */
	@Override
	public void downloadTile(CacheKey mapKey, Bitmap bmp) throws Exception
	{
		InputStream inputStream = null;
		Bitmap oldbitmap = null;
		
		try
		{
			Canvas bmpCanvas = new Canvas(bmp);
			
			// The URL comes from whichever scale is current, so the same key can fetch different
			// tiles after a scale change.
			final HttpGet loadMapAsInputStream = new HttpGet(currentMap.getRemoteLocationForMap(mapKey));
			loadMapAsInputStream.addHeader("connection", "Keep-Alive");
			HttpResponse response = HttpConnectionPool.getInstance().getHttpClient().execute(loadMapAsInputStream);
			
			switch(response.getStatusLine().getStatusCode() )
			{
			case 200:
									
				// Buffering reads the whole body into memory, so its length is known for the
				// download counter and the stream can be read afterwards.
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(response.getEntity());
				
				Settings.totalMapDownloads += bufHttpEntity.getContentLength();
				inputStream = bufHttpEntity.getContent();		
				
				// The tile is decoded into a temporary bitmap and drawn at the origin of the
				// caller's bitmap. If decoding yields null, drawBitmap throws, and the generic
				// catch reports that as a download failure.
				oldbitmap = BitmapFactory.decodeStream(inputStream, null, null);
				bmpCanvas.drawBitmap(oldbitmap, 0.0f, 0.0f, null);
				
				break;
			
			default:
				// For any status other than 200, the body is consumed before throwing so the
				// pooled connection can be reused.
				if (response.getEntity() != null) {
					response.getEntity().consumeContent();
				}
				throw new MapDownloadFailedException(this.context);
			}
		}
		catch (MapDownloadFailedException e)
		{
			// Rethrown unchanged so the generic catch below does not wrap it a second time.
			throw e;
		}
		catch( Exception e )
		{
			throw new MapDownloadFailedException(this.context, e);
		}
		finally
    	{
    		/*
    		 * Close open streams to free any resources
    		 */
    		if(inputStream != null)
    			try
    			{
    				inputStream.close();
    			}
    			catch( Exception e )
    			{
    				// we don't care
    				// basically this should never occur anyway
    			}
    		
    		if( oldbitmap!=null )
    		{
    			// Only the temporary decoded bitmap is recycled; the caller's bitmap keeps the
    			// painted tile.
    			oldbitmap.recycle();
    		}
    	}
	}
	
	/**
	 * @see ch.corridor5.opm.model.AbstractMapConfigurator#getCacheDirectory()
	 */
	@Override
	public String getCacheDirectory()
    {
		// The path ends with a separator, so callers can append tile file names directly beneath
		// the GB folder.
		return Settings.dataDirectory + PersistentMapCache.CACHE_DIR + MAPFOLDER + File.separator; 
    }
	
	/**
	 * @see ch.corridor5.opm.model.AbstractMapConfigurator#checkAge(java.lang.String)
	 */
	@Override
	public void checkAge(String fileName) throws FileNotFoundException
	{
		if(Settings.gbUseTimeout && !Settings.isNoDownloadMaps){
			// File.lastModified returns 0 for a file that does not exist, so the age becomes the
			// full current time.
			long lastMod = new File(fileName).lastModified();		
			// A tile is reported as missing when it is older than gbCacheTimeout days; a value of 2
			// gives 172,800,000 ms. The check is skipped when timeouts are off or
			// downloads are disabled.
			if (System.currentTimeMillis()-lastMod > Settings.gbCacheTimeout*3600l*24l*100l){
				Log.d(this.getClass().getName(), "Tile age exceeded - request download:" + fileName);
				throw new FileNotFoundException();
			}
		}
	}

	/**
	 * @see ch.corridor5.opm.model.MapConfigurator#isEncrypted()
	 */
	@Override
	public boolean isEncrypted()
	{
		return false;
	}

}
