/*
 * Compound power button that inflates its own layout into itself and drives it in two ways: touch
 * feedback scales the inner pressScaleGroup layout, and update(state) switches the loading
 * animation and the power icon. The three state constants are the only values update acts on. The
 * stored state is written in update and read only there, and the view does not reflect it until
 * update is first called.
 */
package com.galvevo.news.vpn.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.galvevo.news.vpn.R;

public class SwitchButton extends ConstraintLayout {

    public static final int STATE_ON = 0;
    public static final int STATE_MEDIUM = 1;
    public static final int STATE_OFF = 2;
    /**
     * Starts as STATE_OFF, but the child views keep their layout defaults until update runs.
     */
    private int mState = STATE_OFF;
    private ConstraintLayout mConstraintLayout;
    private LottieAnimationView loadingView;
    private ImageView powerIcon;

    public SwitchButton(Context context) {
        super(context);
        initView();
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * All three constructors end here; the layout is inflated into this view, so the lookups below
     * search it.
     */
    private void initView() {
        View.inflate(getContext(), R.layout.switch_button_2, this);
        mConstraintLayout = findViewById(R.id.pressScaleGroup);
        loadingView = findViewById(R.id.loadingView);
        powerIcon = findViewById(R.id.powerIcon);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Shrinks to 98% while pressed and restores on release or cancel. Only DOWN,
                    // UP and CANCEL change the scale.
                    if (mConstraintLayout != null) {
                        mConstraintLayout.setScaleX(0.98f);
                        mConstraintLayout.setScaleY(0.98f);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (mConstraintLayout != null) {
                        mConstraintLayout.setScaleX(1f);
                        mConstraintLayout.setScaleY(1f);
                    }
                    break;
            }
        }
        // The event always goes on to the superclass, so click handling works as it does for any
        // ConstraintLayout.
        return super.onTouchEvent(event);
    }

    public void update(int state) {
        mState = state;
        switch (mState) {
            case STATE_ON:
                loadingView.setVisibility(INVISIBLE);
                powerIcon.setVisibility(VISIBLE);
                powerIcon.setImageDrawable(getResources().getDrawable(R.drawable.dianyuan));
                break;
            case STATE_OFF:
                loadingView.setVisibility(INVISIBLE);
                powerIcon.setVisibility(VISIBLE);
                powerIcon.setImageDrawable(getResources().getDrawable(R.drawable.dianyuanshibai));
                break;
            // Shows the loading animation alongside the power icon, which keeps whatever drawable
            // the last ON or OFF update set.
            case STATE_MEDIUM:
                loadingView.setVisibility(VISIBLE);
                powerIcon.setVisibility(VISIBLE);
                break;
            // Any other value changes no views, but update still stores it and invalidates.
            default:
        }
        invalidate();
    }
}
