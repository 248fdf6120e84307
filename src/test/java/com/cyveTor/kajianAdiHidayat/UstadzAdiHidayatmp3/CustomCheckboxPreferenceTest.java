/*
 * Binds a CustomCheckboxPreference to a row inflated from its own layout and checks that binding
 * lets a long title wrap instead of keeping it on one line.
 */
package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void boundTitleIsNotKeptToOneLine() {
        // AppTheme is applied so that the preference layout inflates with the app's theme
        // attributes.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("Download new lectures automatically while the phone is on Wi-Fi");
        View row = LayoutInflater.from(context).inflate(preference.getLayoutResource(), null);
        TextView title = (TextView) row.findViewById(android.R.id.title);
        // The title is forced to one line first, so the assertion can only pass if
        // onBindViewHolder itself clears that setting.
        title.setSingleLine(true);

        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));

        assertFalse(title.isSingleLine());
    }
}
