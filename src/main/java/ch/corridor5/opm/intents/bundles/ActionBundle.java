/*
 * Holds an ordered list of actions, packs it into an Intent as numbered nested Bundles, and
 * rebuilds and runs the list when such an Intent arrives. createIntent stores each action's
 * getActionBundle under the keys "0", "1" and so on; the Bundle constructor reads those keys back
 * and instantiates each action through its Bundle constructor from the stored class name.
 * executeActionBundle ties the receiving side together, checking the action string, rebuilding the
 * list and running every action in order with a main activity and panel controller that may be
 * null.
 */
package ch.corridor5.opm.intents.bundles;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.SwissOnAndroid;
import ch.corridor5.opm.controller.MapPanelController;
import ch.corridor5.opm.utilities.Log;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class ActionBundle {

	public static final String OUTDOORATLAS_ACTIONLIST = "ch.corridor5.opm.action.list";
	private List<AbstractActionBundle> actionBundleList = new ArrayList<AbstractActionBundle>();
	
	public ActionBundle() {
		super();
		actionBundleList.clear();
	}
	
	/**
	 * Reads keys from "0" upward and stops at the first missing one, so a gap ends the list; an
	 * entry that fails to instantiate is skipped while the index still moves on.
	 */
	public ActionBundle(Bundle actionBundle) {
		int indx = 0;
		while(actionBundle.getBundle(Integer.toString(indx)) != null) {
			Bundle b = actionBundle.getBundle(Integer.toString(indx++));
			AbstractActionBundle abstractAction = create(b);
			if(abstractAction != null) {
				actionBundleList.add(abstractAction);
			}
		}
	}
	
	public void addActionToBundle(AbstractActionBundle bundle) {
		actionBundleList.add(bundle);
	}
	
	public List<AbstractActionBundle> getActionListFromBundle() {
		// Returns the live list, so changes made through it affect later intents and executions.
		return actionBundleList;
	}
	
	public Intent createIntent(Context ctx, Class<?> cls) {
		Intent intent = new Intent().setClass(ctx, cls);
		intent.setAction(OUTDOORATLAS_ACTIONLIST);
		intent.putExtras(getBundle());
		return intent;
	}
	
	public Intent createIntent(Context ctx) {
		return createIntent(ctx, SwissOnAndroid.class);
	}
	
	/**
	 * The index keys match what the Bundle constructor reads back, and list order is kept.
	 */
	private Bundle getBundle() {
		Bundle bundle = new Bundle();
		int indx = 0;
		for(AbstractActionBundle abstractAction : actionBundleList) {
			bundle.putBundle(Integer.toString(indx++), abstractAction.getActionBundle());
		}
		
		return bundle;
	}

	public void execute(Activity activity, Service service, SwissOnAndroid mainActivity, MapPanelController panelController) {
		for(AbstractActionBundle abstractAction : actionBundleList) {
			abstractAction.execute(activity, service, mainActivity, panelController);
		}
	}

	/**
	 * asSubclass throws for a class that does not implement AbstractActionBundle; that, a missing
	 * name, a missing (Bundle) constructor or a failing constructor all end in the catch, which
	 * logs and returns null.
	 */
	private AbstractActionBundle create(Bundle bundle) {
		String className = bundle.getString(AbstractActionBundle.ACTIONBUNDLEKEY_CLASSNAME);
		AbstractActionBundle instance = null;
		try {
			// Only action bundle classes may be instantiated from intent data
			Class<? extends AbstractActionBundle> cls = Class.forName(className, false, ActionBundle.class.getClassLoader()).asSubclass(AbstractActionBundle.class);
			Constructor<? extends AbstractActionBundle> con = cls.getDeclaredConstructor(Bundle.class);
			instance = con.newInstance(bundle);
		} catch(Exception e) {
			Log.e(this, "Could not instantiate ActionBundle class.", e);
		}
		
		return instance;
	}

	public static void executeActionBundle(Activity activity, Service service, Intent intent) {

		// Intents with another action or without extras are ignored.
		if((intent != null) && OUTDOORATLAS_ACTIONLIST.equals(intent.getAction())) {
			Bundle bundle = intent.getExtras();
			if(bundle != null) {
				ActionBundle actionBundle = new ActionBundle(bundle);
				SwissOnAndroid mainActivity = OutdoorAtlasApp.getMainActivity();
				MapPanelController panelController = null;
				if(mainActivity != null) {
					panelController = mainActivity.getPanelController();
				}
				
				actionBundle.execute(activity, service, mainActivity, panelController);
			}
		}
	}
}
