package ch.corridor5.opm.view.shapes;

import android.app.Activity;

import ch.corridor5.opm.menu.MenuAction;
import ch.corridor5.opm.subactivities.WebDataRetriever;

import com.actionbarsherlock.view.ActionMode;

import java.util.List;

/**
 * Implemented by map shapes that can fill the detail view and its action mode.
 */
public interface DescribableShape {

	/**
	 * The detail fragment of ViewPager can ask for different data to show.
	 *    - registerMenuActions   (menu buttons)
	 *    - prepareActionMode     (callback by menu for custom 'ActionMode' settings, top start)
	 *    - getDetailTitle		  (Title of detail window, top)
	 *    - getDetailURL          (URL which to be loaded for detail window, content)
	 *    - getDetailRetriever 	  (As an alternative to a HTML page, a json object can be loaded, content)  
	 */
	public void registerMenuActions(List<MenuAction> registeredActions);	
	public void prepareActionMode(ActionMode mode);
	
	/**
	 * Implementations may receive null here. IndicatorShape passes null from prepareActionMode.
	 */
	public String getDetailTitle(Activity myMainActivity);
	public String getDetailURL(Activity myMainActivity);
	public WebDataRetriever getDetailRetriever(Activity myMainActivity);
}
