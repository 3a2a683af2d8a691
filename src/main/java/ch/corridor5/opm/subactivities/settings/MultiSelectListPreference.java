package ch.corridor5.opm.subactivities.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * List preference where several entries can be checked. The values of the checked entries are
 * stored as one string, joined by SEPARATOR (e.g. "b,w,k"); unpack splits such a string again.
 * The XML default value is written in the same form.
 */
public class MultiSelectListPreference extends ListPreference {

	private static final String SEPARATOR = ",";

	/**
	 * Check state of each entry while the dialog is shown.
	 */
	private boolean[] checkedEntries = null;

	public MultiSelectListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultiSelectListPreference(Context context) {
		this(context, null);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// Unlike the single-choice list, the dialog keeps its OK button, which stores the choice.
		CharSequence[] entryValues = getEntryValues();
		List<CharSequence> selectedValues = Arrays.asList(unpack(getValue()));
		checkedEntries = new boolean[entryValues.length];
		for (int idx = 0; idx < entryValues.length; idx++) {
			checkedEntries[idx] = selectedValues.contains(entryValues[idx].toString());
		}

		builder.setMultiChoiceItems(getEntries(), checkedEntries, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				checkedEntries[which] = isChecked;
			}
		});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult && checkedEntries != null) {
			CharSequence[] entryValues = getEntryValues();
			List<CharSequence> selectedValues = new ArrayList<CharSequence>();
			for (int idx = 0; idx < entryValues.length; idx++) {
				if (checkedEntries[idx]) {
					selectedValues.add(entryValues[idx]);
				}
			}
			String value = pack(selectedValues.toArray(new CharSequence[selectedValues.size()]));
			if (callChangeListener(value)) {
				setValue(value);
			}
		}
		checkedEntries = null;
	}

	/**
	 * Joins the values into the string this preference stores, e.g. {"b", "w"} gives "b,w".
	 */
	static String pack(CharSequence[] values) {
		StringBuilder packed = new StringBuilder();
		for (CharSequence value : values) {
			if (packed.length() > 0) {
				packed.append(SEPARATOR);
			}
			packed.append(value);
		}
		return packed.toString();
	}

	/**
	 * Splits a stored string into its values. Null or an empty string (nothing checked) gives an
	 * empty array.
	 */
	public static CharSequence[] unpack(CharSequence packed) {
		if (packed == null || packed.length() == 0) {
			return new CharSequence[0];
		}
		return packed.toString().split(Pattern.quote(SEPARATOR));
	}
}
