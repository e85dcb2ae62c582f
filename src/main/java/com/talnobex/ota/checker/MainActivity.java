/*
 * Inflates the main layout, keeps its cards container and hands this activity to a new
 * MainValidator. removeAllCardViews and placeCardView let other code clear and append cards, and
 * both need onCreate to have set cards first.
 */
package com.talnobex.ota.checker;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.talnobex.ota.checker.validators.MainValidator;

/**
 * Launcher activity: a scrolling list of result cards, filled by MainValidator.
 */
public class MainActivity extends Activity {

    protected LinearLayout cards;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        cards = findViewById(R.id.cards);

        new MainValidator(this);
    }

    public void removeAllCardViews() {
        cards.removeAllViews();
    }

    public void placeCardView(View view) {
        cards.addView(view);
    }
}
