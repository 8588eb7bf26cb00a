/*
 * Signs in to the stub server, starts two offers there, and makes only one of their packages known
 * to Robolectric's package manager. PackageService then handles a single intent whose "package"
 * extra maps each package name to its offer, and the test reads each offer's was_installed back
 * through getCPI.
 */
package com.ixdevia.app.service;

import static com.ixdevia.app.StubServerRule.post;
import static com.ixdevia.app.StubServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.ixdevia.app.StubServerRule;
import com.ixdevia.app.entity.CPObject;

import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The offer screen hands its started offers to PackageService: only those whose app is installed are reported. */
@RunWith(RobolectricTestRunner.class)
public class PackageServiceTest {

    @Rule
    public StubServerRule srv = new StubServerRule();

    @Test
    public void packageServiceReportsOnlyTheInstalledOffersOfItsMap() throws Exception {
        String auth = StubServerRule.signIn("ivan@example.com", "ivan123");
        HashMap<String, CPObject> offers = new HashMap<>();
        for (String[] offer : new String[][] {{"101", "org.example.wordpuzzle"}, {"102", "org.example.budget"}}) {
            post("action", "startCP", "auth", auth, "id", offer[0], "type", "0");
            CPObject started = new CPObject();
            started.setPakage(offer[1]);
            offers.put(offer[1], started);
        }
        PackageInfo installed = new PackageInfo();
        installed.packageName = "org.example.budget";
        // Only the budget app is installed, so offer 101 must stay unreported.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PackageService.class).putExtra("package", offers);
        Robolectric.buildIntentService(PackageService.class, intent).create().handleIntent();
        // Polls because the report may reach the server after handleIntent returns; checking 101
        // only once 102 is reported keeps its "0" from passing merely because the service had not
        // finished.
        waitFor(() -> !"0".equals(post("action", "getCPI", "auth", auth, "id", "102").getString("was_installed")));
        assertEquals("0", post("action", "getCPI", "auth", auth, "id", "101").getString("was_installed"));
    }
}
