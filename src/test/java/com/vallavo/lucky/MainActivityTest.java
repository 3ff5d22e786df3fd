/*
 * Checks the first screen after a full activity start: the word wheel, letter view and both letter
 * buttons are on screen, the timer layout and close button are hidden but keep their space, and
 * the letter and timer texts use the app's font.
 */
package com.vallavo.lucky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheWordChallengeScreen() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();

            ImageView wheel = activity.findViewById(R.id.wheelCategoryImage);
            assertEquals(R.drawable.word_circle, shadowOf(wheel.getDrawable()).getCreatedFromResId());
            // isShown is true only when every ancestor is visible too, so these checks also need
            // the game layout that onStart reveals.
            assertTrue(wheel.isShown());
            assertTrue(activity.findViewById(R.id.letterView).isShown());
            assertTrue(activity.findViewById(R.id.button1).isShown());
            assertTrue(activity.findViewById(R.id.button2).isShown());
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.timerLayout).getVisibility());
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.gameCloseButton).getVisibility());

            // The font is expected as a non-empty file under the app's files directory, and each
            // text view's typeface must carry that file's name as its family.
            File font = new File(activity.getFilesDir(), "fonts/colossalis_medium.ttf");
            assertTrue(font.length() > 0);
            for (int id : new int[] {R.id.letterView, R.id.timerText}) {
                TextView text = activity.findViewById(id);
                assertEquals(font.getName(), shadowOf(text.getTypeface()).getFontDescription().getFamilyName());
            }
        }
    }
}
