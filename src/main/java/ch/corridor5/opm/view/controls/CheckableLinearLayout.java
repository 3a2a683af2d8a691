/*
 * Makes a LinearLayout checkable by forwarding the checked state to the first CheckedTextView
 * found among its descendants. That view is looked up once, after inflation. Without one,
 * isChecked returns false and setChecked and toggle do nothing.
 */
package ch.corridor5.opm.view.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

/**
 * Class: CheckableLinearLayout
 * 
 * A layout that is checkable
 * 
 */
public class CheckableLinearLayout  extends LinearLayout  implements Checkable 
{
    private CheckedTextView checkboxTextView = null;

    public CheckableLinearLayout(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }


    @Override
    protected void onFinishInflate() 
    {
        super.onFinishInflate();
        // Run after inflation, when the children exist; views added later are never searched, so
        // the reference found here stays in use.
        checkboxTextView = findCheckedTextView(this);
    }


    /**
     * Depth-first in child order: a direct CheckedTextView child wins before the search enters a
     * nested group, and the first match ends the search. Returns null when none is found.
     */
    private static CheckedTextView findCheckedTextView(ViewGroup viewGroup) 
    {
        final int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) 
        {
            final View child = viewGroup.getChildAt(i);
            
            if (child instanceof CheckedTextView) 
                return (CheckedTextView) child;
            
            if (child instanceof ViewGroup) 
            {
                final CheckedTextView result = findCheckedTextView((ViewGroup)child);
                if (result != null) 
                    return result;
            }
        }
        return null;
    }


    @Override
    public boolean isChecked() 
    {
        if (checkboxTextView != null) 
            return checkboxTextView.isChecked();
        
        return false;
    }


    @Override
    public void setChecked(boolean checked) 
    {
        if (checkboxTextView != null) 
            checkboxTextView.setChecked(checked);
    }


    @Override
    public void toggle() 
    {
        if (checkboxTextView != null) 
            checkboxTextView.toggle();
    }
}
