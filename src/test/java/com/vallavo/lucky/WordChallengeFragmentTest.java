/*
 * Drives the word challenge through real touch events and button clicks on a fully started
 * activity, then checks where the wheel rests, the letter sequence, and the countdown the tests
 * expect once both wheel and letter have settled. Time moves only through the main looper: idle
 * runs pending work, while idleFor also advances the clock, which the 60-second countdown needs.
 */
package com.vallavo.lucky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class WordChallengeFragmentTest {

    /**
     * One step of a seven-step wheel, about 51.43 degrees; every resting rotation must be a whole
     * multiple of it.
     */
    private static final float STEP = 360.0f / 7;

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private View wheel;
    private TextView letterView;
    private TextView timerText;
    private View timerLayout;

    @Before
    public void startGame() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        wheel = activity.findViewById(R.id.wheelCategoryImage);
        letterView = activity.findViewById(R.id.letterView);
        timerText = activity.findViewById(R.id.timerText);
        timerLayout = activity.findViewById(R.id.timerLayout);
    }

    @After
    public void closeGame() {
        controller.close();
    }

    private void touch(int action, long downTime, long time, float y) {
        wheel.dispatchTouchEvent(MotionEvent.obtain(downTime, time, action, 100, y, 0));
    }

    // Flings the wheel and lets the spin run to its end.
    private void spinWheel() {
        // Moving 300 pixels in 20 milliseconds makes a fast fling, so the spin covers many steps
        // before its chance steps are added.
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, t, t, 100);
        touch(MotionEvent.ACTION_MOVE, t, t + 10, 250);
        touch(MotionEvent.ACTION_UP, t, t + 20, 400);
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // Records each new text that a view shows, dropping repeats of the same text.
    private static List<String> recordTexts(TextView view) {
        final List<String> texts = new ArrayList<>();
        view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Compares with the last entry only, so a letter that returns after a wrap is
                // recorded again.
                if (texts.isEmpty() || !texts.get(texts.size() - 1).equals(s.toString())) {
                    texts.add(s.toString());
                }
            }
        });
        return texts;
    }

    private void spinLetter(int buttonId) {
        activity.findViewById(buttonId).performClick();
        idle();
    }

    @Test
    public void flingRestsTheWheelOnOneOfSevenStepsWithTheTick() {
        WheelFragment fragment = (WheelFragment)activity.getFragmentManager().findFragmentById(R.id.game_container);
        Set<Integer> restingSteps = new HashSet<>();
        for (int spin = 0; spin < 20; spin++) {
            float before = wheel.getRotation();
            spinWheel();
            float steps = wheel.getRotation() / STEP;
            // The spin starts from the rounded current step and adds a positive step count, so
            // each fling ends past where the last one rested.
            assertTrue(wheel.getRotation() > before);
            // The rotation over STEP must be whole within float tolerance, because spin rounds
            // both the start step and the step count before multiplying by the step angle.
            assertEquals(Math.round(steps), steps, 0.001f);
            restingSteps.add(Math.round(steps) % 7);
        }
        // More than one distinct step out of seven across twenty spins shows the random extra
        // steps vary where the wheel rests.
        assertTrue(restingSteps.size() > 1);
        assertTrue(shadowOf(fragment.soundPool).wasResourcePlayed(R.raw.tick));
    }

    @Test
    public void letterButtonsRunLettersBackwardsAndForwardsWrapping() {
        for (int direction : new int[] {-1, 1}) {
            List<String> letters = recordTexts(letterView);
            spinLetter(direction < 0 ? R.id.button1 : R.id.button2);
            // Twenty-seven or more successive letters cannot all move one step the same way inside
            // A to Z, so at least one wrap must happen.
            assertTrue(letters.size() > 26);
            for (int i = 1; i < letters.size(); i++) {
                int step = letters.get(i).charAt(0) - letters.get(i - 1).charAt(0);
                // A wrap is a jump of 25: backwards from A to Z gives +25, which is -25 times -1;
                // forwards from Z to A gives -25.
                assertTrue(step == direction || step == -25 * direction);
            }
            assertTrue(letterView.getText().toString().matches("[A-Z]"));
        }
    }

    @Test
    public void countdownStartsOnceBothHaveSettledInEitherOrderAndUnlocks() {
        List<String> expected = new ArrayList<>();
        for (int secs = 60; secs >= 1; secs--) {
            expected.add("" + secs);
        }
        // Sixty texts from 60 down to 1, then the time-out text: 61 entries.
        expected.add("Time Out!");

        // First round: the letter first, then the wheel.
        spinLetter(R.id.button2);
        assertEquals(View.INVISIBLE, timerLayout.getVisibility());
        List<String> timerTexts = recordTexts(timerText);
        spinWheel();
        assertEquals(View.VISIBLE, timerLayout.getVisibility());
        // 63 seconds covers the full minute plus a margin for the time-out.
        idleFor(63000);
        assertEquals(expected, timerTexts);
        assertEquals(View.GONE, timerLayout.getVisibility());

        // Second round: the wheel first, then the letter; the finished letter animation of the
        // first round must not start the countdown before the new letter has spun.
        spinWheel();
        activity.findViewById(R.id.button1).performClick();
        // The click was not idled, so the letter has not settled and the timer stays gone.
        assertEquals(View.GONE, timerLayout.getVisibility());
        // Drops the first round's texts; the same list keeps recording the second countdown.
        timerTexts.clear();
        idle();
        assertEquals(View.VISIBLE, timerLayout.getVisibility());
        idleFor(63000);
        assertEquals(expected, timerTexts);
        assertEquals(View.GONE, timerLayout.getVisibility());
    }

    @Test
    public void wheelAndLettersAreLockedWhileCountingDown() {
        spinWheel();
        spinLetter(R.id.button2);
        float rotation = wheel.getRotation();
        CharSequence letter = letterView.getText();

        spinWheel();
        spinLetter(R.id.button1);
        spinLetter(R.id.button2);
        assertEquals(rotation, wheel.getRotation(), 0.0f);
        assertEquals(letter, letterView.getText());
    }

    @Test
    public void touchOnTheWheelClearsTheCategory() {
        spinWheel();
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, t, t, 100);
        // Down and up at one point make a tap, not a fling: onDown reaches wheelTouched without a
        // spin, and the letter alone must then not start the countdown.
        touch(MotionEvent.ACTION_UP, t, t + 50, 100);
        spinLetter(R.id.button2);
        assertEquals(View.INVISIBLE, timerLayout.getVisibility());
    }

    @Test
    public void leavingTheScreenCancelsTheCountdown() {
        spinWheel();
        spinLetter(R.id.button2);
        idleFor(5000);
        CharSequence shown = timerText.getText();
        controller.pause().stop().destroy();
        idleFor(63000);
        // The countdown stopped before reaching the time-out that hides the layout.
        assertEquals(shown, timerText.getText());
        assertEquals(View.VISIBLE, timerLayout.getVisibility());
    }

    @Test
    public void leavingTheScreenMidLetterSpinStartsNoCountdown() {
        spinWheel();
        // With the choreographer paused, frames are not run on their own, so the letter spin is
        // still under way when the activity is destroyed.
        ShadowChoreographer.setPaused(true);
        activity.findViewById(R.id.button2).performClick();
        idleFor(500);
        controller.pause().stop().destroy();
        idleFor(63000);
        assertEquals(View.INVISIBLE, timerLayout.getVisibility());
    }
}
