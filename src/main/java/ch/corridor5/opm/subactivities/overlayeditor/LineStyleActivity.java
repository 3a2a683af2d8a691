/*
 * Lets the user choose color, dash style and stroke width for a set of path objects, and saves the
 * choice to all of them at once. onCreate reads the object ids, object type and exclusion flag
 * from the intent extras, and seeds the selection from the first object's stored attributes. The
 * color button and the two spinners then edit the selection fields. onResume fills the spinners,
 * and viewCurrentLineStyle redraws the preview and moves both spinners to the selection, recording
 * the positions it chose so the listeners can ignore the callbacks this causes. Nothing is written
 * until back or Up, which sends one bulk attribute update.
 */
package ch.corridor5.opm.subactivities.overlayeditor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import ch.corridor5.opm.R;
import ch.corridor5.opm.tracker.DbObject;
import ch.corridor5.opm.tracker.DbObjectException;
import ch.corridor5.opm.tracker.DbObjectFactory;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.Settings;
import ch.corridor5.opm.view.controls.ColorPickerDialog;
import ch.corridor5.opm.view.shapes.ShapeStroked;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity to change the line style of selected point line.
 */
public class LineStyleActivity extends SherlockActivity implements ColorPickerDialog.OnColorChangedListener {

	/**
	 * Key of the string array extra holding the object ids; each entry must parse as a long.
	 */
	public static final String ACTIVITYARG_DBOBJECTIDS = "dbobjectid";

	public static final String ACTIVITYARG_OBJECTTYPE = "objecttype";

	/**
	 * Key of the boolean extra that is passed unchanged to bulkUpdateAttributes alongside the id
	 * list.
	 */
	public static final String ACTIVITYARG_ISEXLUSIONLIST = "isexclusionlist";

	private static final String ITEM_STYLETEXT = "styetext";

	private static final String ITEM_LINESTYLE = "linestyle";

	private static final String ITEM_LINESIZE = "linesize";

	/**
	 * Set by any user pick or color change; onBackPressed writes only when it is true.
	 */
	private boolean isModified = false;

	/**
	 * ARGB color of the preview and of the saved LineColor; it stays 0 if no ids were passed.
	 */
	private int selectedColor = 0;

	private int selectedStyle = 0;

	private float selectedSize = 0;

	/**
	 * Spinner position last set by viewCurrentLineStyle, -1 until the first display; a selection
	 * callback at this position is not treated as a user change.
	 */
	private int shownStylePosition = -1;

	private int shownSizePosition = -1;

	private DbObject pathDbObject = null;

	private String[] pathDbObjectIds = null;

	private DbObject.ObjectType pathObjectType = null;

	private boolean isExlusionList = false;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		try {
			setContentView(R.layout.linestyle);
			setTitle(R.string.linestyle_title);
			// getExtras() must not be null; any failure here or below is only logged by the catch
			// at the end, which leaves the remaining fields and listeners unset.
			isExlusionList = getIntent().getExtras().getBoolean(ACTIVITYARG_ISEXLUSIONLIST);
			pathDbObjectIds = getIntent().getExtras().getStringArray(ACTIVITYARG_DBOBJECTIDS);
			pathObjectType = DbObject.ObjectType.get(getIntent().getExtras().getInt(ACTIVITYARG_OBJECTTYPE));

			// Only the first id seeds the selection; with an empty array, color, style and size
			// all stay 0.
			if (pathDbObjectIds.length > 0) {
				pathDbObject = DbObjectFactory.getInstance().getDbObject(Long.parseLong(pathDbObjectIds[0]));
				// ORing with Color.BLACK sets the alpha byte to 0xFF and keeps the RGB bits, so a
				// stored "16711680" (0xFF0000) becomes opaque red 0xFFFF0000; red is also the
				// fallback when no color is stored.
				selectedColor = Color.BLACK | Integer.parseInt(pathDbObject.getAttributeValue(DbObject.Attribute.LineColor, Integer.valueOf(Color.RED)));
				selectedStyle = Integer.parseInt(pathDbObject.getAttributeValue(DbObject.Attribute.LineStyle, Integer.valueOf(0)));
				selectedSize = Float.parseFloat(pathDbObject.getAttributeValue(DbObject.Attribute.LineSize, Float.valueOf(Settings.defaultPathSize)));
			}

			final Button button = (Button) findViewById(R.id.selectcolorbutton);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// show() returns at once, so the redraw below still uses the old color; the
					// new one arrives through colorChanged.
					new ColorPickerDialog(LineStyleActivity.this, LineStyleActivity.this, selectedColor).show();
					viewCurrentLineStyle();
				}
			});

			final Spinner lineStyleSpinner = (Spinner) findViewById(R.id.linestylespinner);
			lineStyleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(final AdapterView<?> arg0, final View arg1, final int arg2, final long arg3) {
					@SuppressWarnings("unchecked")
					final Map<String, Object> item = (Map<String, Object>) ((Spinner) findViewById(R.id.linestylespinner))
							.getAdapter().getItem(arg2);
					// setSelection in viewCurrentLineStyle also fires this listener; matching the
					// recorded position keeps that callback from counting as a user change.
					if (arg2 == shownStylePosition) {
						return;
					}
					// Style items store Integer codes, as built in initDisplay.
					selectedStyle = (Integer) item.get(ITEM_LINESTYLE);
					isModified = true;
					viewCurrentLineStyle();
				}

				@Override
				public void onNothingSelected(final AdapterView<?> arg0) {
					// In case there is no item selected we keep the style
					// unmodified
				}
			});

			final Spinner lineSizeSpinner = (Spinner) findViewById(R.id.linesizespinner);
			lineSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(final AdapterView<?> arg0, final View arg1, final int arg2, final long arg3) {
					@SuppressWarnings("unchecked")
					final Map<String, Object> item = (Map<String, Object>) ((Spinner) findViewById(R.id.linesizespinner))
							.getAdapter().getItem(arg2);
					if (arg2 == shownSizePosition) {
						return;
					}
					// Size items store Float widths, so this cast holds for every entry of the
					// size list.
					selectedSize = (Float) item.get(ITEM_LINESIZE);
					isModified = true;
					viewCurrentLineStyle();
				}

				@Override
				public void onNothingSelected(final AdapterView<?> arg0) {
					// In case there is no item selected we keep the style
					// unmodified
				}
			});

		} catch (final Exception e) {
			Log.e(this, "Exception during activity's onCreate:", e);
		}
	}

	@Override
	public void onBackPressed() {
		if (isModified) {
			try {
				List<Long> dbObjectIdList = new ArrayList<Long>();
				for (String dbObjectId : pathDbObjectIds) {
					dbObjectIdList.add(Long.parseLong(dbObjectId));
				}

				// All three attributes are written even if only one changed, so every object in
				// the set ends up with the same color, style and size.
				Map<DbObject.Attribute, Object> changedAttrMap = new HashMap<DbObject.Attribute, Object>();
				changedAttrMap.put(DbObject.Attribute.LineSize, selectedSize);
				changedAttrMap.put(DbObject.Attribute.LineStyle, selectedStyle);
				changedAttrMap.put(DbObject.Attribute.LineColor, selectedColor);

				// The third argument is a filter expression built from the type code, for example
				// "type = 3" when getCode() returns 3.
				DbObjectFactory.getInstance().bulkUpdateAttributes(dbObjectIdList, isExlusionList,
						"type = " + pathObjectType.getCode(), changedAttrMap);

			} catch (final DbObjectException e) {
				Log.e(this, "Could not set linestyles id for path.", e);
			}
		}
		// The activity closes whether or not saving succeeded; a DbObjectException is only logged.
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			// Up follows the same save-and-finish path as the back key.
			onBackPressed();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void colorChanged(final int color) {
		// Callback from the ColorPickerDialog opened in onCreate; unlike the spinner listeners, it
		// always marks the selection modified.
		isModified = true;
		selectedColor = color;
		viewCurrentLineStyle();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The adapters must exist before viewCurrentLineStyle searches them; they are rebuilt on
		// every resume.
		initDisplay();
		viewCurrentLineStyle();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the reference to the first object.
		pathDbObject = null;
	}

	/**
	 * Builds both spinner adapters. The style order 0, 4, 5, 3, 2 is the order shown to the user;
	 * each item holds only its code or width, and the nested view binders turn these into sample
	 * lines.
	 */
	private void initDisplay() {
		final Spinner lineStyleSpinner = (Spinner) findViewById(R.id.linestylespinner);
		final List<Map<String, Object>> lineStyles = new ArrayList<Map<String, Object>>();
		final Map<String, Object> style0 = new HashMap<String, Object>();
		style0.put(ITEM_LINESTYLE, 0);
		lineStyles.add(style0);

		final Map<String, Object> style4 = new HashMap<String, Object>();
		style4.put(ITEM_LINESTYLE, 4);
		lineStyles.add(style4);

		final Map<String, Object> style5 = new HashMap<String, Object>();
		style5.put(ITEM_LINESTYLE, 5);
		lineStyles.add(style5);

		final Map<String, Object> style3 = new HashMap<String, Object>();
		style3.put(ITEM_LINESTYLE, 3);
		lineStyles.add(style3);

		final Map<String, Object> style2 = new HashMap<String, Object>();
		style2.put(ITEM_LINESTYLE, 2);
		lineStyles.add(style2);

		final SimpleAdapter adapter = new SimpleAdapter(this, lineStyles, R.layout.styleitem, new String[] {
				ITEM_LINESTYLE, ITEM_STYLETEXT }, new int[] { R.id.style, R.id.styletext });
		adapter.setViewBinder(new LineStyleViewBinder());
		lineStyleSpinner.setAdapter(adapter);

		final Spinner lineSizeSpinner = (Spinner) findViewById(R.id.linesizespinner);
		final List<Map<String, Object>> lineSizes = new ArrayList<Map<String, Object>>();
		final Map<String, Object> size10 = new HashMap<String, Object>();
		// Widths must be Float so that equals in viewCurrentLineStyle can match selectedSize; a
		// stored width not in this list, such as 1.2, matches no entry.
		size10.put(ITEM_LINESIZE, 1.0f);
		lineSizes.add(size10);

		final Map<String, Object> size15 = new HashMap<String, Object>();
		size15.put(ITEM_LINESIZE, 1.5f);
		lineSizes.add(size15);

		final Map<String, Object> size2 = new HashMap<String, Object>();
		size2.put(ITEM_LINESIZE, 2.0f);
		lineSizes.add(size2);

		final Map<String, Object> size25 = new HashMap<String, Object>();
		size25.put(ITEM_LINESIZE, 2.5f);
		lineSizes.add(size25);

		final Map<String, Object> size3 = new HashMap<String, Object>();
		size3.put(ITEM_LINESIZE, 3.0f);
		lineSizes.add(size3);

		final Map<String, Object> size4 = new HashMap<String, Object>();
		size4.put(ITEM_LINESIZE, 4.0f);
		lineSizes.add(size4);

		final Map<String, Object> size5 = new HashMap<String, Object>();
		size5.put(ITEM_LINESIZE, 5.0f);
		lineSizes.add(size5);

		final Map<String, Object> size7 = new HashMap<String, Object>();
		size7.put(ITEM_LINESIZE, 7.0f);
		lineSizes.add(size7);

		final Map<String, Object> size10b = new HashMap<String, Object>();
		size10b.put(ITEM_LINESIZE, 10.0f);
		lineSizes.add(size10b);

		final Map<String, Object> size15b = new HashMap<String, Object>();
		size15b.put(ITEM_LINESIZE, 15.0f);
		lineSizes.add(size15b);

		final Map<String, Object> size20 = new HashMap<String, Object>();
		size20.put(ITEM_LINESIZE, 20.0f);
		lineSizes.add(size20);

		final SimpleAdapter adapter2 = new SimpleAdapter(this, lineSizes, R.layout.styleitem, new String[] {
				ITEM_LINESIZE, ITEM_STYLETEXT }, new int[] { R.id.style, R.id.styletext });
		adapter2.setViewBinder(new LineSizeViewBinder());
		lineSizeSpinner.setAdapter(adapter2);

	}

	/**
	 * Redraws the preview with the current selection, then moves each spinner to the entry equal
	 * to the selection and records the resulting position in shownSizePosition and
	 * shownStylePosition.
	 */
	private void viewCurrentLineStyle() {
		final DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		final ImageView imageView = (ImageView) findViewById(R.id.currentlinestyle);
		// Create the bitmap to draw upon
		final Bitmap bmp = Bitmap.createBitmap(metrics.widthPixels, 50, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bmp);
		canvas.drawLine(0, 25, metrics.widthPixels, 25, getSelectedPaint());
		imageView.setImageBitmap(bmp);

		final Spinner lineSizeSpinner = (Spinner) findViewById(R.id.linesizespinner);
		// Linear search comparing each item's boxed Float with selectedSize; if nothing matches,
		// the spinner keeps its current position, and that position is what gets recorded below.
		for (int i = 0; i < lineSizeSpinner.getAdapter().getCount(); i++) {
			@SuppressWarnings("unchecked")
			final Map<String, Object> item = (Map<String, Object>) lineSizeSpinner.getItemAtPosition(i);
			if (item.get(ITEM_LINESIZE).equals(selectedSize)) {
				lineSizeSpinner.setSelection(i);
				break;
			}
		}
		shownSizePosition = lineSizeSpinner.getSelectedItemPosition();
		((SimpleAdapter) lineSizeSpinner.getAdapter()).notifyDataSetChanged();

		final Spinner lineStyleSpinner = (Spinner) findViewById(R.id.linestylespinner);
		for (int i = 0; i < lineStyleSpinner.getAdapter().getCount(); i++) {
			@SuppressWarnings("unchecked")
			final Map<String, Object> item = (Map<String, Object>) lineStyleSpinner.getItemAtPosition(i);
			// Integer.equals against the boxed selectedStyle; a stored style code not in the list,
			// such as 1, leaves the spinner where it was.
			if (item.get(ITEM_LINESTYLE).equals(selectedStyle)) {
				lineStyleSpinner.setSelection(i);
				break;
			}
		}
		shownStylePosition = lineStyleSpinner.getSelectedItemPosition();
		((SimpleAdapter) lineStyleSpinner.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Paint for the current selection; the preview and both view binders start from it and then
	 * override one property.
	 */
	protected Paint getSelectedPaint() {
		final Paint p = new Paint();
		p.setColor(selectedColor);
		p.setStrokeWidth(selectedSize);
		p.setPathEffect(ShapeStroked.getStrokeStyle(selectedStyle));
		return p;
	}

	/**
	 * Within this activity the name resolves to this nested class, not to the package-level
	 * LineStyleViewBinder. It draws each style entry with the current color and width but with the
	 * entry's own dash style.
	 */
	class LineStyleViewBinder implements SimpleAdapter.ViewBinder {
		/**
		 * Width of the shape.
		 */
		public static final int WIDTH = 50;

		@Override
		public boolean setViewValue(final View view, final Object data, final String textRepresentation) {

			boolean result = false;
			// Only the ImageView bound to the style value is drawn here; returning false for the
			// text view lets SimpleAdapter bind it itself.
			if (view instanceof ImageView) {
				final ImageView imageView = (ImageView) view;
				final DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				// Create the bitmap to draw upon
				final Bitmap bmp = Bitmap.createBitmap(metrics.widthPixels, WIDTH, Bitmap.Config.ARGB_8888);
				bmp.eraseColor(Color.TRANSPARENT);
				final Canvas canvas = new Canvas(bmp);
				final Paint p = getSelectedPaint();
				p.setPathEffect(ShapeStroked.getStrokeStyle((Integer) data));
				// WIDTH / 2 is the integer 25, the middle row of the 50-pixel bitmap.
				canvas.drawLine(0, WIDTH / 2, metrics.widthPixels, WIDTH / 2, p);
				imageView.setImageBitmap(bmp);
				result = true;
			}

			return result;
		}
	}

	/**
	 * Draws each size entry with the current color and style but with the entry's own width.
	 */
	class LineSizeViewBinder implements SimpleAdapter.ViewBinder {
		/**
		 * Width of the shape.
		 */
		public static final int WIDTH = 50;

		@Override
		public boolean setViewValue(final View view, final Object data, final String textRepresentation) {

			boolean result = false;
			if (view instanceof ImageView) {
				final ImageView imageView = (ImageView) view;
				final DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				// Create the bitmap to draw upon
				final Bitmap bmp = Bitmap.createBitmap(metrics.widthPixels, WIDTH, Bitmap.Config.ARGB_8888);
				bmp.eraseColor(Color.TRANSPARENT);
				final Canvas canvas = new Canvas(bmp);
				final Paint p = getSelectedPaint();
				// The sample width is scaled by Settings.mapDpiCorrection, so 2.5 with a
				// correction of 2 gives 5 pixels, while the preview in viewCurrentLineStyle uses
				// selectedSize unscaled.
				p.setStrokeWidth(((Float) data) * Settings.mapDpiCorrection);
				canvas.drawLine(0, WIDTH / 2, metrics.widthPixels, WIDTH / 2, p);
				imageView.setImageBitmap(bmp);
				result = true;
			}

			return result;
		}
	}

}
