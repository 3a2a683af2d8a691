package ch.corridor5.opm.subactivities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ch.corridor5.opm.utilities.AppConfiguration;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The string MultiSelectListPreference stores for the checked values is read back by
 * AppConfiguration as the same values.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiSelectListPreferenceTest {

	@Test
	public void packedValuesAreReadBackByAppConfiguration() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		AppConfiguration.getInstance().setPreferences(preferences);

		preferences.edit()
				.putString(AppConfiguration.PREF_SCHWEIZMOBILTYPE, MultiSelectListPreference.pack(new CharSequence[] { "b", "w", "k" }))
				.putString(AppConfiguration.PREF_SCHWEIZMOBILCAT, MultiSelectListPreference.pack(new CharSequence[0]))
				.commit();

		List<String> none = Arrays.asList("unused");
		assertEquals(Arrays.asList("b", "w", "k"), AppConfiguration.getInstance().getSchweizMobilTypes(none));
		// Nothing checked is stored as an empty string and read back as an empty list.
		assertTrue(AppConfiguration.getInstance().getSchweizMobilCategory(none).isEmpty());
	}
}
