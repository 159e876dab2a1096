package org.telroro.apptranslator.settings.apps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import org.telroro.apptranslator.common.Logger;

/**
 * Lets the user swipe a view sideways to dismiss it. The view follows the finger and fades; past
 * half its width, or on a sideways fling, it slides out and the callbacks' onDismiss runs, else it
 * slides back. A touch that never becomes a swipe reaches the view untouched, so a tap stays a click.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {

    /**
     * Asked before a swipe starts, and told once the view has slid out.
     */
    public interface DismissCallbacks {
        boolean canDismiss(Object token);

        void onDismiss(View view, Object token);
    }

    private final View view;
    private final Object token;
    private final DismissCallbacks callbacks;

    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final long animationTime;

    // Touch state, set on ACTION_DOWN
    private float downX;
    private float downY;
    private boolean swiping;
    private VelocityTracker velocityTracker;

    public SwipeDismissTouchListener(View view, Object token, DismissCallbacks callbacks) {
        this.view = view;
        this.token = token;
        this.callbacks = callbacks;

        ViewConfiguration configuration = ViewConfiguration.get(view.getContext());
        touchSlop = configuration.getScaledTouchSlop();
        // Only a brisk fling dismisses a view dragged less than half its width
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        animationTime = view.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Raw coordinates, since the view itself moves under the finger
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                swiping = false;
                if (callbacks.canDismiss(token)) {
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);
                }
                // The view still gets the down event (pressed state, click)
                return false;

            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null) {
                    return false;
                }
                velocityTracker.addMovement(event);
                float deltaX = event.getRawX() - downX;
                float deltaY = event.getRawY() - downY;
                if (!swiping && Math.abs(deltaX) > touchSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    swiping = true;
                    // The parent must not scroll, and the view must not click, once it is a swipe
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    view.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (swiping) {
                    view.setTranslationX(deltaX);
                    view.setAlpha(Math.max(0f, 1f - Math.abs(deltaX) / view.getWidth()));
                    return true;
                }
                return false;
            }

            case MotionEvent.ACTION_UP: {
                if (velocityTracker == null) {
                    return false;
                }
                velocityTracker.addMovement(event);
                velocityTracker.computeCurrentVelocity(1000);
                float deltaX = event.getRawX() - downX;
                float velocityX = velocityTracker.getXVelocity();
                float velocityY = velocityTracker.getYVelocity();
                boolean dismiss = false;
                if (Math.abs(deltaX) > view.getWidth() / 2) {
                    dismiss = swiping;
                } else if (Math.abs(velocityX) >= minFlingVelocity && Math.abs(velocityX) <= maxFlingVelocity
                        && Math.abs(velocityY) < Math.abs(velocityX)) {
                    // A fling only dismisses in the direction the view was dragged
                    dismiss = swiping && (velocityX < 0) == (deltaX < 0);
                }
                boolean wasSwiping = swiping;
                if (dismiss) {
                    slideOut(deltaX);
                } else if (swiping) {
                    slideBack();
                }
                reset();
                return wasSwiping;
            }

            case MotionEvent.ACTION_CANCEL:
                if (velocityTracker == null) {
                    return false;
                }
                if (swiping) {
                    slideBack();
                }
                reset();
                return false;

            default:
                return false;
        }
    }

    // Slide the view out on the side it was dragged to, then dismiss it
    private void slideOut(float deltaX) {
        Logger.log(this, "slideOut");
        view.animate()
                .translationX(deltaX > 0 ? view.getWidth() : -view.getWidth())
                .alpha(0)
                .setDuration(animationTime)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.animate().setListener(null);
                        callbacks.onDismiss(view, token);
                    }
                });
    }

    private void slideBack() {
        view.animate()
                .translationX(0)
                .alpha(1)
                .setDuration(animationTime)
                .setListener(null);
    }

    private void reset() {
        velocityTracker.recycle();
        velocityTracker = null;
        swiping = false;
    }
}
