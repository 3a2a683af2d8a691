package ch.corridor5.opm.favorites;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ch.corridor5.opm.R;
import ch.corridor5.opm.tracker.DbObject;

import java.util.List;

/**
 * The Adapter used as content for the DragNDropListView.
 * 
 */
public final class DragNDropAdapter extends BaseAdapter implements RemoveListener, DropListener {

	/**
	 * The content for this ListAdapter. This is a List of Objects.
	 */
	private List<DbObject> mContent = null;

	/**
	 * LayoutInflater to inflate views from XML Layout.
	 */
	private LayoutInflater mInflater = null;

	/**
	 * The layouts used as views for the ListView entries.
	 */
	private int[] mLayouts = null;

	/**
	 * The views used inside the layouts to display the contents.
	 */
	private int[] mIds = null;

	/**
	 * Index of the layout used for every entry of the list.
	 */
	private int mDefaultItemView = 0;

	/**
	 * The Reference to a ViewHolder contains the references to the single view elements to speed up access time.
	 * 
	 */
	static class ViewHolder {
		/**
		 * text1 is found through mIds, while text2 and text3 always use the fixed favorite map and
		 * layer views.
		 */
		TextView text1;
		TextView text2;
		TextView text3;
	}

	/**
	 * Constructor to create a DragNDropAdapter.
	 * 
	 * @param context The context for which this Adapter is constructed.
	 * @param itemLayouts The layouts used as views for the entries.
	 * @param itemIDs The ids from the views which display the content.
	 * @param content The content of this Adapter. List of favorites. Each entry represents one entry in the list.
	 * @param defaultItemView Default Layout, if no layout of the layouts param will be provided.
	 */
	public DragNDropAdapter(
			Context context, 
			int[] itemLayouts, 
			int[] itemIDs, 
			List<DbObject> content, 
			int defaultItemView) {

		init(context, itemLayouts, itemIDs, content, defaultItemView);
	}

	/**
	 * Private function used by constructors to initialize this class.
	 * 
	 * @param context The context for which this Adapter is constructed.
	 * @param itemLayouts The layouts used as views for the entries.
	 * @param itemIDs The ids from the views which display the content.
	 * @param content The content of this Adapter. It needs to be List. Each entry represents one entry in the list.
	 * @param defaultItemView Default Layout, if no layout of the layouts param will be provided.
	 */
	private void init(
			Context context, 
			int[] itemLayouts, 
			int[] itemIDs, 
			List<DbObject> content, 
			int defaultItemView) {

		mInflater = LayoutInflater.from(context);

		mIds = itemIDs;
		mLayouts = itemLayouts;

		// The list is kept by reference, not copied. onDrop and onRemove reorder the caller's
		// list, and FavoritesActivity.onPause reads the order back through getContent.
		mContent = content;

		mDefaultItemView = defaultItemView;
	}

	@Override
	public int getCount() {
		return mContent.size();
	}

	/**
	 * Get the content who is referenced by this Adapter.
	 * @return The List containing the content.
	 */
	public List<DbObject> getContent() {
		return mContent;
	}

	/**
	 * Sets the Item-Layout of the entries which are not dragged.
	 * @param defaultItemView Item-Layout of the entries which are not dragged.
	 */
	public void setDefaultItemView(int defaultItemView) {
		mDefaultItemView =defaultItemView;
	}

	@Override
	public DbObject getItem(int position) {
		return mContent.get(position);
	}

	@Override
	public long getItemId(int position) {
		// An item's id is its position. FavoritesActionMode and FavoritesActivity rely on this
		// when they cast checked item ids back to positions.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			// creates the views from the xml layout
			convertView = mInflater.inflate(mLayouts[getItemViewType(position)], null);

			// references to the every text view
			holder = new ViewHolder();
			holder.text1 = (TextView) convertView.findViewById(mIds[getItemViewType(position)]);
			holder.text2 = (TextView) convertView.findViewById(R.id.favmap);
			holder.text3 = (TextView) convertView.findViewById(R.id.favlayers);

			// stores the references to the text views in the Views
			convertView.setTag(holder);
		} else {
			// reuse the views if no more views need to be inflated
			holder = (ViewHolder) convertView.getTag();
		}

		// fill in the content into the views
		DbObject favorite = mContent.get(position);
		// A missing attribute is shown as an empty string.
		holder.text1.setText(favorite.getAttributeValue(DbObject.Attribute.FavoriteName, ""));
		holder.text2.setText(favorite.getAttributeValue(DbObject.Attribute.FavoriteMapScale, ""));
		holder.text3.setText(favorite.getAttributeValue(DbObject.Attribute.FavoriteLayers, ""));

		return convertView;
	}

	@Override
	public int getItemViewType(int position) {
		// Every row uses the same view type, so a recycled view always matches the layout.
		return mDefaultItemView;
	}

	@Override
	public int getViewTypeCount() {
		// This count must exceed every value getItemViewType returns, so mDefaultItemView must
		// stay below mLayouts.length.
		return mLayouts.length;
	}

	@Override
	public void onRemove(int which) {
		// we remove the element at the position "which" from the content
		if (which >= 0 && which < mContent.size()) {
			// Out-of-range positions are ignored.
			mContent.remove(which);
		}
	}

	@Override
	public void onDrop(int from, int to) {
		// get the item from "from" position and remove it
		DbObject temp = mContent.get(from);
		// "to" is applied to the list after the removal. Moving from 1 to 3 turns [A,B,C,D,E] into
		// [A,C,D,B,E]. Neither index is range-checked.
		mContent.remove(from);

		// insert this item at position "to"
		mContent.add(to, temp);
	}

	@Override
	public boolean hasStableIds() { return true; }
}
