/*
 * Contract for one drawer entry: its label, its icon and its click behaviour.
 */
package ch.corridor5.opm.menu.drawer;

import android.graphics.drawable.Drawable;

public interface DrawerAction
{
    public String getTitle();
    public Drawable getIcon();
    public void onClick();
}
