/*
 * Runs a chain of spoken number selectors described by intent extras, one selector at a time.
 * index names the current selector and values holds every selector's number. step changes the
 * current number within its bounds, and announce shows and speaks its prompt with the number.
 * accept moves index on until the last selector, then returns all numbers. Gestures and D-pad keys
 * both call step and accept, so the two input paths behave the same.
 */
package com.elvator.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.elvator.common.gesture.GestureHandler;
import com.elvator.rmbread.R;

/**
 * Picks whole numbers, one selector after the other. The intent gives their count as "Selectors"
 * and for each selector n its range "StartValue"n to "EndValue"n, its "CurrentValue"n and the
 * spoken "CounterPrompt"n, which the value follows. Swipes up and down (or the D-pad) change the
 * value by one, a right swipe or ENTER accepts it; after the last selector the values come back
 * as "SelectResult"n with RESULT_OK. A left swipe or Back cancels.
 */
public class SelectorWidget extends TouchFormActivity {
    private int count;
    private int index = 1;
    /**
     * Indexed from 1 to match the numbered extras; slot 0 is never used, so the array has count +
     * 1 entries.
     */
    private int[] values;
    private TextView valueView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selector);
        count = getIntent().getIntExtra("Selectors", 1);
        values = new int[count + 1];
        for (int n = 1; n <= count; n++) {
            // A missing CurrentValue falls back to the selector's StartValue, and a missing
            // StartValue to 0.
            values[n] = getIntent().getIntExtra("CurrentValue" + n, getIntent().getIntExtra("StartValue" + n, 0));
        }
        valueView = findViewById(R.id.selector_text);
        GestureHandler gestures = new GestureHandler(this, findViewById(R.id.selector_layout));
        // Gesture ids follow GestureRecognizer: up and down step, a right swipe accepts, a tap
        // repeats the prompt, and the left swipe is bound to back explicitly.
        gestures.register(1, (event, info) -> step(1));
        gestures.register(2, (event, info) -> step(-1));
        gestures.register(4, (event, info) -> accept());
        gestures.register(20, (event, info) -> announce());
        gestures.register(3, (event, info) -> onBackPressed());
        announce();
    }

    private void announce() {
        String text = getIntent().getStringExtra("CounterPrompt" + index) + values[index];
        valueView.setText(text);
        MessageHelper.getInstance().speak(text);
    }

    private void step(int delta) {
        // A missing bound leaves that side open, because it falls back to the int limit.
        int start = getIntent().getIntExtra("StartValue" + index, Integer.MIN_VALUE);
        int end = getIntent().getIntExtra("EndValue" + index, Integer.MAX_VALUE);
        int value = values[index] + delta;
        // With StartValue 1 and EndValue 10 and the value at 10, an up step gives 11, so only the
        // right-hand sound plays and the value stays 10.
        if (value < start || value > end) {
            EffectPlayer.play(delta < 0 ? EffectPlayer.EffectType.EFFECT_TYPE_NAV_LEFT : EffectPlayer.EffectType.EFFECT_TYPE_NAV_RIGHT);
            return;
        }
        values[index] = value;
        valueView.setText(getIntent().getStringExtra("CounterPrompt" + index) + value);
        // Only the number is spoken here, since the prompt was already heard when the selector was
        // announced.
        MessageHelper.getInstance().speak(String.valueOf(value));
    }

    private void accept() {
        // Each accept before the last selector moves to the next one and speaks its prompt; the
        // results go back only once the final selector is accepted.
        if (index < count) {
            index++;
            announce();
            return;
        }
        Intent result = new Intent();
        for (int n = 1; n <= count; n++) {
            result.putExtra("SelectResult" + n, values[n]);
        }
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                step(1);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                step(-1);
                return true;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                accept();
                return true;
            default:
                // Other keys, Back among them, keep the base handling, so Back still cancels.
                return super.onKeyDown(keyCode, event);
        }
    }
}
