/*
 * Checks the main screen just after launch. The toolbar carries the options menu, write storage
 * permission is requested, and the mixmusic folder exists on external storage. Of the controls
 * checked, only the left source button is shown until files are loaded.
 */
package com.dorvevik.mixmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsToolbarAndMenuAsksStorageMakesFolderAndHidesControls() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

                Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.option));
        // The last permission request must include write access; it may ask for other permissions
        // too.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "mixmusic").isDirectory());
        // Each of these later-step controls starts INVISIBLE, not GONE.
        for (View hidden : new View[]{activity.divideButton, activity.mixButton, activity.playButton,
                activity.skip, activity.skipText, activity.skipTips, activity.mixText}) {
            assertEquals(View.INVISIBLE, hidden.getVisibility());
        }
        assertEquals(View.VISIBLE, activity.leftAudioLoadButton.getVisibility());
    }
}
