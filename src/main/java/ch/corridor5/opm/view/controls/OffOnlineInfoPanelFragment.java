/*
 * A pager panel with a toggle button that switches the main activity's offline map mode. The
 * button's checked state is read again from Settings.isNoDownloadMaps when the view is created and
 * after each click. The button and its label are hidden while the inherited search view is
 * expanded, and shown again when it collapses.
 */
package ch.corridor5.opm.view.controls;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.utilities.Settings;

public class OffOnlineInfoPanelFragment extends InfoPanelFragment {
	private ToggleButton toggleButton = null;
	public static final String INFOPANEL_NAME = "Offline Toggle";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.offonlineinfo_panel, container, false);
		toggleButton = (ToggleButton) view.findViewById(R.id.offonlinebutton);
		toggleButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Inverts the current flag: if maps are not being downloaded (true), this calls
				// setOfflineMode(false).
				OutdoorAtlasApp.getMainActivity().setOfflineMode(!Settings.isNoDownloadMaps);
				// The state is re-read from the setting instead of using the button's own toggle,
				// so the button matches what setOfflineMode left in the flag.
				setToggleButtonState();
				v.invalidate();
			}
		});
		setToggleButtonState();
		addSearchView(view);
		return view;
	}

	private void setToggleButtonState() {
		// Checked means online: isNoDownloadMaps true gives an unchecked button.
		if(Settings.isNoDownloadMaps) {
			toggleButton.setChecked(false);
		}
		else {
			toggleButton.setChecked(true);
		}
	}
	
	@Override
	protected void OnExpandSearchView() {
		View outline = getView().findViewById(R.id.offonlinebutton);
		outline.setVisibility(View.GONE);
		outline = getView().findViewById(R.id.buttonlabel);
		outline.setVisibility(View.GONE);
	}
	
	@Override
	protected boolean OnCollapseSearchView() {
		View outline = getView().findViewById(R.id.offonlinebutton);
		outline.setVisibility(View.VISIBLE);
		outline = getView().findViewById(R.id.buttonlabel);
		outline.setVisibility(View.VISIBLE);
		return false;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState); 
	} 
	
	@Override
	public String getName() {
		// The pager adapter's setItem(String) matches against this name.
		return INFOPANEL_NAME;
	}
}
