/*
 * Checks that App applies the language stored in Prefs: Russian at start, and English once index 1
 * is stored and a configuration change is delivered.
 */
package com.ixdevia.app.application;

import static org.junit.Assert.assertEquals;

import android.content.res.Configuration;

import com.ixdevia.app.utils.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void appliesTheStoredLanguage() {
        App app = (App) RuntimeEnvironment.getApplication();
        assertEquals("ru", app.getResources().getConfiguration().locale.getLanguage());

        Prefs.setLanguage(app, 1);
        // A copy of the current configuration is passed, so the stored preference is the only
        // thing that differs.
        app.onConfigurationChanged(new Configuration(app.getResources().getConfiguration()));
        assertEquals("en", app.getResources().getConfiguration().locale.getLanguage());
    }
}
