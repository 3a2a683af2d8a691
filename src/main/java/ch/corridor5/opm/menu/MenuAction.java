/*
 * Defines the contract that each menu action implements, and the group ids the actions use to
 * recognise their own items. open and close mark the period in which an action is active and holds
 * listeners or caches. OnPrepareMenu adds the action's items while a menu is being built.
 * OnMenuClick returns true only when the clicked item belongs to the action, so a click can be
 * offered to each action in turn until one claims it.
 */
package ch.corridor5.opm.menu;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public interface MenuAction {

    /**
     * Group ids have to differ between actions, because each action recognises its items by group
     * id alone.
     */
    public static final int MENUACTION_LOCKPOSITION = 1;
    public static final int MENUACTION_ADDGPSWAYPOINT = 2;
    public static final int MENUACTION_SELECTMAP = 3;
    public static final int MENUACTION_SELECTLAYER = 4;
    public static final int MENUACTION_NAVIGATION = 5;
    public static final int MENUACTION_TRACKEDITOR = 6;
    public static final int MENUACTION_DRAGDROPFAVORITES = 7;
    public static final int MENUACTION_FAVORITES = 8;
    public static final int MENUACTION_SYNCTRACKS = 9;

    public static final int MENUACTION_IMPORTFILE = 11;
    public static final int MENUACTION_EXPORTFILE = 12;
    public static final int MENUACTION_SEARCHPOI = 13;
    public static final int MENUACTION_SHOWALLROUTES = 14;
    public static final int MENUACTION_HIDEALLROUTES = 15;
    public static final int MENUACTION_DELETEOVERLAYS = 16;
    public static final int MENUACTION_SHOWALLTRACKLOGS = 17;
    public static final int MENUACTION_HIDEALLTRACKLOGS = 18;
    public static final int MENUACTION_GOTOPOSITION = 19;
    public static final int MENUACTION_SHOWwPDETAILS = 20;
    public static final int MENUACTION_DELETEDBOBJECT = 21;
    public static final int MENUACTION_SHOWTRACKDETAILS = 22;
    public static final int MENUACTION_FOLLOWROUTE = 23;
    public static final int MENUACTION_HIDETRACK = 24;
    public static final int MENUACTION_ADDASWAYPOINT = 25;
    public static final int MENUACTION_ADDASROUTE = 26;
    public static final int MENUACTION_STARTACTIVITY = 27;
    public static final int MENUACTION_ADDALTITUDE2PATH = 28;
    public static final int MENUACTION_SYNCSETTINGS = 29;
    public static final int MENUACTION_LIVETRACKING = 30;
    public static final int MENUACTION_SETSUNMOONPOS = 31;

    void open();

    void close();

    /**
     * Called each time the menu is built; implementations choose titles, icons and enabled state
     * here from the current state, so a change shows only after the menu is invalidated.
     */
    void OnPrepareMenu(Menu menu);

    /**
     * Returns whether this action handled the item.
     */
    boolean OnMenuClick(MenuItem item);

}
