/*
 * Runs one round of a word game: a category wheel, driven by the WheelFragment base, and a letter
 * strip that spins through A to Z. When both a category and a letter have been chosen, a 60-second
 * countdown starts. The categorySelected and letterSelected flags are shared state: each is set by
 * its own finish path (wheelStopped and the letter animation's end). Both paths call
 * startCountdown, which acts only once both flags are true, so either spin may finish first. The
 * timer's onFinish clears both flags and sets wheelEnabled back to true.
 */
package com.vallavo.lucky;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.metaio.tools.io.AssetsManager;

import java.util.Random;

public class WordChallengeFragment extends WheelFragment {

    private TextView letterView;
    private int currentLetterIndex;
    /**
     * Step added to currentLetterIndex at each letter change, as passed to spinLetters; an index
     * below zero wraps to the last letter and one at or past the end wraps to 0.
     */
    private int letterAnimationDirection;
    private CountDownTimer timer;
    private ValueAnimator animator;
    private char[] letters = new char[] {
        'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'
    };
    private boolean categorySelected;
    private boolean letterSelected;

    /**
     * Fills in configuration fields inherited from WheelFragment; both selection flags start
     * false, so no countdown can begin until each spin has finished once.
     */
    public WordChallengeFragment() {
        super();

        wheelImageId = R.id.wheelCategoryImage;
        wheelDrawableId = R.drawable.word_circle;
        fragmentLayoutId = R.layout.word_fragment;
        categorySelected = false;
        letterSelected = false;
        spinningSoundId = R.raw.tick;
        wheelSteps = 7;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // One typeface, loaded from an asset file path, is shared by the timer text and the letter
        // view.
        String font = "fonts/colossalis_medium.ttf";
        String fullFont = AssetsManager.getAssetPath(mAppContext, font);
        Typeface typeface = Typeface.createFromFile(fullFont);

        TextView timerText = view.findViewById(R.id.timerText);
        timerText.setTypeface(typeface);
        // This local only sets the font; the letterView field is assigned later, in spinLetters.
        TextView letterView = view.findViewById(R.id.letterView);
        letterView.setTypeface(typeface);
        // The game layout, timer and close button start hidden.
        View wordGameLayout = view.findViewById(R.id.wordGameLayout);
        wordGameLayout.setVisibility(View.INVISIBLE);
        View timerLayout = view.findViewById(R.id.timerLayout);
        timerLayout.setVisibility(View.INVISIBLE);
        View wheelCloseButton = view.findViewById(R.id.gameCloseButton);
        wheelCloseButton.setVisibility(View.INVISIBLE);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Listeners are removed before cancel() so that cancelling does not reach onAnimationEnd,
        // set letterSelected and start a countdown after the fragment is destroyed.
        if (timer != null) {
            timer.cancel();
        }
        if (animator != null) {
            animator.removeAllListeners();
            animator.cancel();
        }
    }

    @Override
    protected void wheelStopped() {
        super.wheelStopped();
        // The stopped wheel counts as the chosen category; the countdown begins here only if a
        // letter was already chosen.
        categorySelected = true;
        startCountdown();
    }

    @Override
    protected void wheelTouched() {
        super.wheelTouched();
        categorySelected = false;
    }

    @Override
    protected float rateForVelocity(float velocity) {
        // Returns the same rate for every velocity.
        return 1.0f;
    }

    private void startCountdown() {
        if (categorySelected && letterSelected) {
            final View timerLayout = mActivity.findViewById(R.id.timerLayout);
            timerLayout.setVisibility(View.VISIBLE);
            final TextView timerText = mActivity.findViewById(R.id.timerText);
            timerText.setText("60");
            // While wheelEnabled is false, spinLetters does nothing.
            wheelEnabled = false;

            // Even though this timer is for 60 seconds, add 3 seconds for rounding issues
            final long totalSecs = 60;
            // Runs 63000 ms with one-second ticks. The first tick gives 63 s, which the cap lowers
            // to 62, so 60 is shown. At 5000 ms left, 3 is shown. From 2999 ms down, "Time Out!"
            // is shown.
            timer = new CountDownTimer((2 + totalSecs + 1) * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Make sure the largest display time is totalSecs, otherwise it looks like the
                    // user is getting an extra second.
                    long secsLeft = Math.min((millisUntilFinished / 1000), totalSecs + 2);
                    if (secsLeft > 2) {
                        timerText.setText("" + (secsLeft - 2));
                    } else {
                        timerText.setText("Time Out!");
                    }
                }

                @Override
                public void onFinish() {
                    // Both flags are reset, so the next round needs a new category and a new
                    // letter.
                    wheelEnabled = true;
                    categorySelected = false;
                    letterSelected = false;
                    mActivity.findViewById(R.id.timerLayout).setVisibility(View.GONE);
                }
            };
            timer.start();
        }
    }

    /**
     * Posted to letterView, so the animator is built on the UI thread. Over 2000 ms the value
     * eases from 0 to 100, and the letter advances each time the value has gained more than 2
     * since the last change. That allows at most 49 changes, which come further apart as the
     * animation decelerates.
     */
    private class LetterRunnable implements Runnable {

        /**
         * Each spin posts a new runnable, so this starts at 0 for every spin.
         */
        private float lastValue = 0.0f;

        public LetterRunnable() { }

        @Override
        public void run() {

            animator = ValueAnimator.ofFloat(0.0f, 100.0f);
            animator.setDuration(2000);
            animator.setInterpolator(new DecelerateInterpolator(0.8f));
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (Float)animation.getAnimatedValue();
                    if (value - lastValue > 2.0f) {
                        // The letter is shown before the index moves, so after the last change
                        // currentLetterIndex points one step past the displayed letter.
                        letterView.setText(letters, currentLetterIndex, 1);
                        currentLetterIndex += letterAnimationDirection;
                        if (currentLetterIndex < 0) {
                            currentLetterIndex = letters.length - 1;
                        } else if (currentLetterIndex >= letters.length) {
                            currentLetterIndex = 0;
                        }
                        lastValue = value;
                    }
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The end of the animation counts as the letter being chosen.
                    letterSelected = true;
                    startCountdown();
                }
            });
            animator.start();
        }
    }

    public void spinLetters(int direction) {
        // Calls made while the countdown runs are ignored.
        if (wheelEnabled) {
            // end() jumps a running animation to its last frame. Its listeners are removed first,
            // so that the old animation's onAnimationEnd neither selects a letter nor starts the
            // countdown before the new letter has spun.
            if (animator != null) {
                animator.removeAllListeners();
                animator.end();
            }

            // Cleared so that a stale letter from an earlier spin cannot start a countdown.
            letterSelected = false;

            Random r = new Random();
            // The spin starts at a random letter, so where it lands is not set by the direction
            // alone.
            currentLetterIndex = r.nextInt(letters.length);
            letterAnimationDirection = direction;

            letterView = mActivity.findViewById(R.id.letterView);

            letterView.post(new LetterRunnable());
        }
    }
}
