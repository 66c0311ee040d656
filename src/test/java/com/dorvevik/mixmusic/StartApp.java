/*
 * Builds MainActivity under Robolectric and runs the main looper until a dialog or toast appears
 * or about three seconds pass. It then prints the activity title and the text and visibility of
 * six main-screen views. Last, it prints any toast text, and any alert dialog's message with its
 * visible buttons.
 */
package com.dorvevik.mixmusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric, its host here, and prints what the main screen shows:
 * mvn -B -q test -Dtest=StartApp (left out of the plain test run).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The loop stops as soon as a dialog or toast exists. Otherwise it makes at most 30 rounds
        // of a 100 ms sleep plus a looper idle, about 3 s, so that work posted to the main looper
        // gets time to run.
        for (int i = 0; i < 30 && ShadowDialog.getLatestDialog() == null && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("MainActivity started: " + activity.getTitle());
        for (View view : new View[]{activity.leftAudioLoadButton, activity.rightAudioLoadButton, activity.divideButton,
                activity.skipText, activity.playButton, activity.mixButton}) {
            // Each view is cast to TextView, so all six must be TextViews or subclasses such as
            // Button. A view that is INVISIBLE or GONE gets the hidden mark.
            System.out.println("  " + ((TextView) view).getText() + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog) {
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            System.out.println("dialog: " + shadowOf(dialog).getMessage());
            // getButton gives null for a button the dialog never set, so both null and hidden
            // buttons are skipped.
            for (int which : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL}) {
                Button button = dialog.getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    System.out.println("  [" + button.getText() + "]");
                }
            }
        }
    }
}
