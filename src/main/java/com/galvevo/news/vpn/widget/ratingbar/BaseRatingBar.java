/*
 * Rating bar that forwards the platform's rating-change callback to OnRatingChangeListener,
 * passing itself as the bar.
 */
package com.galvevo.news.vpn.widget.ratingbar;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRatingBar;

/**
 * Star rating bar that reports changes as itself, through OnRatingChangeListener.
 */
public class BaseRatingBar extends AppCompatRatingBar {

    public interface OnRatingChangeListener {
        void onRatingChange(BaseRatingBar ratingBar, float rating, boolean fromUser);
    }

    public BaseRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRatingChangeListener(OnRatingChangeListener listener) {
        // Uses the same slot as setOnRatingBarChangeListener, so it replaces any listener set
        // there, and the reverse.
        setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> listener.onRatingChange(this, rating, fromUser));
    }
}
