/*
 * Checks under Robolectric that a CustomCheckboxPreference with a long title is not held to a
 * single line once it is shown in a preference screen. The test builds a themed context and puts
 * the preference alone in a screen. It then drives PreferenceGroupAdapter by hand to create and
 * bind the row's view holder, and finally looks at the title TextView.
 */
package com.solrovio.lagubanyuwangikoplo;

import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void titleWrapsInAPreferenceScreen() {
        // Wraps the application in the preference library's PreferenceThemeOverlay style, so the
        // row layout is inflated with that theme's attributes.
        final ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                android.support.v7.preference.R.style.PreferenceThemeOverlay);
        final PreferenceScreen screen = new PreferenceManager(context).createPreferenceScreen(context);
        final CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("Keep downloaded songs when the list is refreshed from the server");
        screen.addPreference(preference);

        final PreferenceGroupAdapter adapter = new PreferenceGroupAdapter(screen);
        final RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        // Position 0 is the only row, since the screen holds just this preference. Binding it runs
        // the preference's own view binding, so the title view shows whatever line setting the
        // preference applies there.
        final PreferenceViewHolder holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(0));
        adapter.onBindViewHolder(holder, 0);

        assertFalse(((TextView) holder.itemView.findViewById(android.R.id.title)).isSingleLine());
    }
}
