package ch.corridor5.opm.model.swisstopo;

import ch.corridor5.opm.model.AbstractGridMap;
import ch.corridor5.opm.model.MapArea;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.shop.InAppShopActivity;

/**
 * Abstract base class of the swisstopo maps: LV03 tiles of 400 pixels counted from 420000/30000,
 * fetched through the vendor's tile host, e.g.
 * http://tilehost.example/outdoor-atlas/swisstopo/22/180/170 for the 1:25'000 tile at
 * 600000/200000. The URL must contain "swisstopo": the trail data lies at the same URL with
 * "swissroutesdata" instead.
 * 
 * A blatt is a sheet of the national map 1:25'000 (LK25), e.g. "1166" Bern. The sheets cover
 * 17500 x 12000 m, in rows of 20 sheet numbers from the north-west corner 480000/302000:
 * sheet 1000 + 20 * row + column. A region is a sheet of the national map 1:50'000 (LK50), i.e.
 * 2 x 2 LK25 sheets; region products are named by the LK50 sheet number, e.g.
 * "ch.corridor5.opm.inapp.swissmap.region243" (Bern: sheets 1166, 1167, 1186 and 1187).
 */
public abstract class SwisstopoMap extends AbstractGridMap {
	public static final String SWISSTOPOSERVER_URL = "http://tilehost.example/";
	public static final String SWISSTOPOSERVLET_CONTEXT = "outdoor-atlas/swisstopo/";

	private final static long BLATT_MIN_X = 480000;

	private final static long BLATT_MAX_Y = 302000;

	private final static long BLATT_SIZE_X = 17500;

	private final static long BLATT_SIZE_Y = 12000;

	/** LK50 sheet numbers run from 200; region id = LK50 sheet number - 200 */
	private final static int REGION_FIRST_LK50 = 200;

	/** Blatt ids of each region, indexed by region id */
	public static String[][] mRegionDefinition = new String[100][];

	static {
		for (int regionId = 0; regionId < mRegionDefinition.length; regionId++) {
			// The LK50 sheet at row r, column c holds the LK25 sheets at rows 2r, 2r+1 and columns
			// 2c, 2c+1.
			int firstBlatt = 1000 + 20 * 2 * (regionId / 10) + 2 * (regionId % 10);
			mRegionDefinition[regionId] = new String[] {
					String.valueOf(firstBlatt), String.valueOf(firstBlatt + 1),
					String.valueOf(firstBlatt + 20), String.valueOf(firstBlatt + 21) };
		}
	}

	@Override
	protected String getServerUrl() {
		return SWISSTOPOSERVER_URL + SWISSTOPOSERVLET_CONTEXT;
	}

	/**
	 * Returns the LV03 area of a blatt.
	 * @param blattId LK25 sheet number, e.g. "1166"
	 * @return north-west and south-east corner of the sheet
	 */
	public static MapArea getAreaForBlatt(String blattId) {
		int blatt = Integer.parseInt(blattId.trim()) - 1000;
		long minX = BLATT_MIN_X + (blatt % 20) * BLATT_SIZE_X;
		long maxY = BLATT_MAX_Y - (blatt / 20) * BLATT_SIZE_Y;
		
		return new MapArea(new MapPosition(MapPosition.CoordinateSystem.LV03, minX, maxY),
				new MapPosition(MapPosition.CoordinateSystem.LV03, minX + BLATT_SIZE_X, maxY - BLATT_SIZE_Y));
	}

	/**
	 * Returns the region of a region product.
	 * @param productId e.g. "ch.corridor5.opm.inapp.swissmap.region243"
	 * @return index into mRegionDefinition, -1 if the product names no region
	 */
	public static int getRegionId(String productId) {
		if (productId == null || !productId.startsWith(InAppShopActivity.PRODUCT_ID_SWISSTOPOREGION)) {
			return -1;
		}
		
		try {
			int regionId = Integer.parseInt(productId.substring(InAppShopActivity.PRODUCT_ID_SWISSTOPOREGION.length())) - REGION_FIRST_LK50;
			return regionId >= 0 && regionId < mRegionDefinition.length ? regionId : -1;
		}
		catch (NumberFormatException e) {
			return -1;
		}
	}
}
