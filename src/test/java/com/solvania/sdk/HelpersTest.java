/*
 * Checks the shared helpers under Robolectric, against the app's resources and shipped country
 * assets. Most tests call one helper and compare its output for typical and edge inputs. The
 * adapter test drives Filter's protected methods by reflection to replay overlapping filter
 * passes. The view and fragment tests build a real activity, and the fragment test idles the main
 * looper before checking the result.
 */
package com.solvania.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.example.shuftipro.R;
import com.solvania.sdk.adapters.CountryAdapter;
import com.solvania.sdk.fragment.DataStore;
import com.solvania.sdk.fragment.FragmentHelper;
import com.solvania.sdk.utils.FlagEmoji;
import com.solvania.sdk.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The public helpers, the lookups among them reading the shipped assets and resources.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void countryLookupsReadTheShippedCountries() {
        Context context = RuntimeEnvironment.getApplication();
        // Codes match in either case, and an unknown code gives null.
        assertEquals("Pakistan", Utils.getName(context, "pk"));
        assertEquals("German", Utils.getNationality(context, "DE"));
        assertNull(Utils.getName(context, "XX"));
    }

    @Test
    public void countryFilterPublishesTheValuesOfItsOwnPass() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Names and codes are parallel lists in the same order.
        CountryAdapter adapter = new CountryAdapter(context, new ArrayList<>(Arrays.asList("India", "Indonesia", "Germany")),
                new ArrayList<>(Arrays.asList("IN", "ID", "DE")), null, "key", 1, "country");
        // performFiltering and publishResults are protected, so they are reached by reflection.
        Method perform = Filter.class.getDeclaredMethod("performFiltering", CharSequence.class);
        Method publish = Filter.class.getDeclaredMethod("publishResults", CharSequence.class,
                Class.forName("android.widget.Filter$FilterResults"));
        perform.setAccessible(true);
        publish.setAccessible(true);
        // The user typed on: a second pass runs before the first one's results are published.
        Filter filter = adapter.getFilter();
        Object first = perform.invoke(filter, "ind");
        perform.invoke(adapter.getFilter(), "germ");
        // Publishes the "ind" pass, which matches India and Indonesia.
        publish.invoke(filter, "ind", first);

        // Two items shows that the later "germ" pass did not replace the published results.
        assertEquals(2, adapter.getItemCount());
        CountryAdapter.CountryViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        // Position 1 is Indonesia, and its row is the flag followed by the name.
        adapter.onBindViewHolder(holder, 1);
        String row = ((TextView) holder.itemView.findViewById(R.id.country_name)).getText().toString();
        assertTrue(row, row.startsWith(FlagEmoji.countryCodeToFlag("ID")) && row.endsWith("Indonesia"));
    }

    @Test
    public void supportedTypesAreFormattedForDisplay() {
        Context context = RuntimeEnvironment.getApplication();
        // The keys map to display text rather than being capitalized: "handwritten" becomes
        // "Handwritten Note".
        assertEquals("ID Card", Utils.formatSupportedType(context, "id_card"));
        assertEquals("Handwritten Note", Utils.formatSupportedType(context, "handwritten"));
        assertEquals("Tax Return", Utils.formatSupportedType(context, "tax_return"));
    }

    @Test
    public void flagEmojiIsTwoRegionalIndicators() {
        // A lower-case two-letter code is accepted; a three-letter code gives the empty string.
        assertEquals("\uD83C\uDDF5\uD83C\uDDF0", FlagEmoji.countryCodeToFlag("pk"));
        assertEquals("", FlagEmoji.countryCodeToFlag("PAK"));
    }

    @Test
    public void referenceAndDeviceInformationFollowTheirRules() {
        // Even with a null argument, the reference begins with the SDK version.
        assertTrue(Utils.getUniqueReference(null).startsWith(Utils.getSDKVersion()));
        ShadowBuild.setManufacturer("acme");
        ShadowBuild.setModel("acme x1");
        // The manufacturer is capitalized, and a model that already starts with it, in any case,
        // is not prefixed twice.
        assertEquals("Acme X1", Utils.getDeviceInformation());
        // A model without the manufacturer gets it added in front.
        ShadowBuild.setModel("X1");
        assertEquals("Acme X1", Utils.getDeviceInformation());
    }

    @Test
    public void decryptCallKeepsTheDataInsideItsQuotes() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        WebView webView = new WebView(activity);
        // The Java literal passes it's followed by a backslash and n. The quote must come out
        // escaped and the backslash doubled, so the text stays inside the single quotes.
        Utils.callJsDecrypt(activity, webView, "it's\\n");
        assertEquals("javascript:decrypt('it\\'s\\\\n')", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void dataStoreTellsANullValueFromAMissingKey() {
        // A null value is stored under the key rather than being dropped.
        DataStore.getInstance().put("empty", null);
        assertNull(DataStore.getInstance().get("empty"));
        assertTrue(DataStore.getInstance().contains("empty"));
        assertFalse(DataStore.getInstance().contains("never put"));
    }

    @Test
    public void fragmentHelperRemovesOnlyWhatItFinds() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FragmentHelper.addFragment(activity, new Fragment(), android.R.id.content, "tag_res_frag");
        // Idling the main looper lets the add transaction commit before the lookups.
        shadowOf(Looper.getMainLooper()).idle();
        // Removal returns false for a tag it cannot find and true once the fragment is removed.
        assertFalse(FragmentHelper.removeFragmentByTag(activity, "tag_other"));
        assertTrue(FragmentHelper.removeFragmentByTag(activity, "tag_res_frag"));
    }
}
