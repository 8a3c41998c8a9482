/*
 * Starts MainActivity with the app-info fragment named in the "fragment" extra, against the stub
 * server with a stored JP user, and checks the version label. It then opens the licence screen and
 * compares its text with the license.txt asset.
 */
package com.talnotix.nissan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The about screen and the licence screen. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Before
    public void setUp() {
        AppDriver.server();
    }

    @Test
    public void aboutShowsTheVersionAndLicenseShowsTheAssetText() throws Exception {
        AppDriver.storedUser("JP");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("fragment", "com.talnotix.nissan.fragment.AppInfoActivity_");
        Activity main = AppDriver.start(intent);
        // Gives the started screen 500 ms of run time before its views are read.
        AppDriver.run(500);

        assertEquals("Version 1.0", ((TextView) main.findViewById(R.id.versionText)).getText().toString());

        main.findViewById(R.id.licenseButton).performClick();
        Activity license = AppDriver.next(main);
        String shown = ((TextView) license.findViewById(R.id.textView)).getText().toString();
        String asset = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/assets/license.txt")), "UTF-8");
        // Line endings and surrounding whitespace are normalised on both sides, so a CRLF copy of
        // the asset still matches.
        assertEquals(asset.replace("\r\n", "\n").trim(), shown.trim());
        assertTrue(shown.contains("Apache License"));
    }
}
