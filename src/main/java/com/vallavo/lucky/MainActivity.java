package com.vallavo.lucky;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class MainActivity extends Activity {

    private WordChallengeFragment wordChallengeFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // On a restore the fragment manager re-adds the saved fragment itself, so adding another
        // would stack two; the existing one is looked up instead.
        if (savedInstanceState == null) {
            wordChallengeFragment = new WordChallengeFragment();
            getFragmentManager().beginTransaction().add(R.id.game_container, wordChallengeFragment).commit();
        } else {
            wordChallengeFragment = (WordChallengeFragment)getFragmentManager().findFragmentById(R.id.game_container);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The fragment's view exists by now; it hides the game layout when it makes that view.
        findViewById(R.id.wordGameLayout).setVisibility(View.VISIBLE);
    }

    /** The two letter buttons' android:onClick: button1 spins backwards, button2 forwards. */
    public void onLetterButton(View button) {
        // Any button other than button1 spins forwards.
        wordChallengeFragment.spinLetters(button.getId() == R.id.button1 ? -1 : 1);
    }
}
