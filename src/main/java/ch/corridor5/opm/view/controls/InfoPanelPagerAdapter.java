/*
 * Builds the info panel that sits as a custom view in the main activity's action bar: a ViewPager
 * inflated from the infopanel layout and fed by this adapter. The constructor fills the class list
 * before it attaches the adapter, so getCount is right from the start. getItem creates a fresh
 * fragment of the class at a position by reflection. setItem by name creates each class in turn
 * just to compare its getName with the name asked for.
 */
package ch.corridor5.opm.view.controls;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.billing.LicenseManager;
import ch.corridor5.opm.utilities.Log;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * Simple pager adapter for moving the various info-panel fragments around
 *
 */
public class InfoPanelPagerAdapter extends FragmentStatePagerAdapter {
	private ViewPager pager = null;
	/**
	 * List order is page order, and page indices depend on the license, because the sun/moon panel
	 * is only added when the pro version is active.
	 */
	private List<Class<? extends InfoPanelFragment>> fragmentsList = new ArrayList<Class<? extends InfoPanelFragment>>();

	public InfoPanelPagerAdapter(Context context, FragmentManager fragmentManager) {
		super(fragmentManager);
		initFragmentList();
		OutdoorAtlasApp.getMainActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);
		View view = View.inflate(context, R.layout.infopanel, null);
		OutdoorAtlasApp.getMainActivity().getSupportActionBar().setCustomView(view);
		pager = (ViewPager) view.findViewById(R.id.pager);
		pager.setAdapter(this);
	}

	@Override
	public Fragment getItem(int position) {
		// The modulo keeps the index inside the list; with five classes, position 7 gives index 2.
		Class<? extends InfoPanelFragment> fragmentClass = fragmentsList.get(position % fragmentsList.size());
		Fragment fragment;
		try {
			Constructor<? extends InfoPanelFragment> constructor = fragmentClass.getDeclaredConstructor();
			fragment = constructor.newInstance();
		}
		catch(Exception e) {
			Log.w(this, "Creation of Fragment '" + fragmentClass.getName() + "' failed:", e);
			// When the no-argument constructor can't be found or called, or it throws, the failure
			// is logged and null is handed to the pager.
			fragment = null;
		}
		return fragment;
	}

	@Override
	public int getCount() {
		return fragmentsList.size();
	}

	public void setItem(int itemNr) {
		pager.setCurrentItem(itemNr);
	}

	public void setItem(String name) {
		int i = 0;
		for(Class<? extends InfoPanelFragment> fragClass: fragmentsList) {
			try {
				Constructor<? extends InfoPanelFragment> constructor = fragClass.getDeclaredConstructor();
				InfoPanelFragment fragClassInstance = constructor.newInstance();
				// The counter still advances for a class whose creation failed, so i stays equal
				// to that class's position in the list.
				if(fragClassInstance.getName().equals(name)) {
					setItem(i);
					return;
				}
			}
			catch(Exception e) {
				
			}
			i++;
		}
	}
	
	/**
	 * Called from the constructor before the pager gets this adapter.
	 */
	public void initFragmentList() {
		fragmentsList.add(PositionInfoPanelFragment.class);
		fragmentsList.add(AltitudeInfoPanelFragment.class);
		fragmentsList.add(CompassInfoPanelFragment.class);
		if(LicenseManager.getInstance().isProVersionActive()) {
			fragmentsList.add(SunMoonInfoPanelFragment.class);
		}
		fragmentsList.add(OffOnlineInfoPanelFragment.class);
	}
}
