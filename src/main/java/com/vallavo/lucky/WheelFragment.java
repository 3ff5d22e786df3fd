package com.vallavo.lucky;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import java.util.Random;

/**
 * The base of a spinning-wheel game: shows a wheel image that a fling turns, decelerating, to rest
 * on one of wheelSteps positions, with a spinning sound while it turns.
 */
public class WheelFragment extends Fragment {

    // Full turns a spin makes at a rate of 1, before the chance steps are added.
    private static final int TURNS_PER_RATE = 3;
    private static final long SPIN_DURATION = 3000;

    /**
     * A subclass must set these before onCreateView; the layout, image and sound are loaded from
     * them.
     */
    protected int wheelImageId;
    protected int wheelDrawableId;
    protected int fragmentLayoutId;
    protected int spinningSoundId;
    protected int wheelSteps;
    protected boolean wheelEnabled = true;
    protected Activity mActivity;
    protected Context mAppContext;

    protected SoundPool soundPool;
    private int spinningSound;
    private int spinningStream;
    private ImageView wheelImage;
    private ObjectAnimator spinAnimator;
    private final Random random = new Random();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The fragment must be attached to an Activity, or this cast throws.
        mActivity = (Activity)context;
        mAppContext = context.getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(fragmentLayoutId, container, false);

        soundPool = new SoundPool.Builder()
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build())
                .build();
        spinningSound = soundPool.load(mAppContext, spinningSoundId, 1);

        wheelImage = view.findViewById(wheelImageId);
        wheelImage.setImageResource(wheelDrawableId);
        final GestureDetector gestures = new GestureDetector(mActivity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                wheelTouched();
                // Returning true claims the gesture; otherwise later events never reach the
                // detector and onFling never fires.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                spin(rateForVelocity((float)Math.hypot(velocityX, velocityY)));
                return true;
            }
        });
        wheelImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While disabled, touches are not consumed, so neither wheelTouched nor a spin can
                // start.
                return wheelEnabled && gestures.onTouchEvent(event);
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The spin is stopped before release because stopSpin still uses the pool.
        stopSpin();
        if (soundPool != null) {
            soundPool.release();
        }
    }

    /** Called when a touch lands on the enabled wheel. */
    protected void wheelTouched() {
    }

    /** Called when a spin has come to rest on one of the wheel's steps. */
    protected void wheelStopped() {
        soundPool.stop(spinningStream);
    }

    /** How many times TURNS_PER_RATE full turns a fling of this velocity (pixels a second) gives. */
    protected float rateForVelocity(float velocity) {
        // For example, a 4000 px/s fling gives rate 1, so 3 full turns before the chance steps.
        return velocity / 4000.0f;
    }

    private void spin(float rate) {
        stopSpin();
        // wheelSteps must be positive: random.nextInt throws on zero.
        float stepAngle = 360.0f / wheelSteps;
        float from = wheelImage.getRotation();
        // Whole steps only, so the wheel rests on a multiple of the step angle; the chance steps
        // vary the resting position even at a fixed rate.
        int steps = Math.round(rate * TURNS_PER_RATE * wheelSteps) + random.nextInt(wheelSteps);
        // The start is snapped to its nearest step, so the end is a whole multiple of stepAngle.
        // With 7 steps (about 51.43 degrees), from 100 and rate 1: round(1.94) = 2, plus 21 + 0..6
        // steps.
        float to = (Math.round(from / stepAngle) + steps) * stepAngle;

        spinAnimator = ObjectAnimator.ofFloat(wheelImage, View.ROTATION, from, to);
        spinAnimator.setDuration(SPIN_DURATION);
        spinAnimator.setInterpolator(new DecelerateInterpolator(1.5f));
        spinAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                wheelStopped();
            }
        });
        // A loop count of -1 repeats the sound until it is stopped in wheelStopped or stopSpin.
        spinningStream = soundPool.play(spinningSound, 1.0f, 1.0f, 1, -1, 1.0f);
        spinAnimator.start();
    }

    // Stops a spin in progress without calling wheelStopped, since the wheel has not come to rest.
    private void stopSpin() {
        if (spinAnimator != null) {
            // Listeners go first because cancel() also ends the animation, and onAnimationEnd
            // would then call wheelStopped for a wheel that never came to rest.
            spinAnimator.removeAllListeners();
            spinAnimator.cancel();
            soundPool.stop(spinningStream);
        }
    }
}
