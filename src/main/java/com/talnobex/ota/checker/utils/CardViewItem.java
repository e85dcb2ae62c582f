/*
 * Inflates the card layout with no parent, fills its title and text views, and returns the
 * detached view so that a caller such as MainActivity.placeCardView can add it to the list.
 */
package com.talnobex.ota.checker.utils;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.talnobex.ota.checker.R;

/**
 * One result card: a title above its key = value text.
 */
public class CardViewItem {

    protected View cardView;

    public CardViewItem(Activity activity, String title, String text) {
        cardView = activity.getLayoutInflater().inflate(R.layout.card_view_item, null);
        ((TextView) cardView.findViewById(R.id.card_title)).setText(title);
        ((TextView) cardView.findViewById(R.id.card_text)).setText(text);
    }

    public View getCardViewItem() {
        return cardView;
    }
}
