/*
 * Base for the wizard pages. It owns a check-mark ImageView, plays a check or uncheck effect on
 * it, and asks the host activity for the next page once an animated check has finished. Subclasses
 * must pass their check-mark view to setCheckMarkView in onCreateView before check or uncheck is
 * called, and the host must implement OnNextPageRequestListener or onAttach throws. An animated
 * check rotates the icon on the UI thread while a task on NetworkExecutorService sleeps, posts the
 * icon change back through a main-looper Handler, sleeps again, and then posts the next-page
 * request. A later uncheck or check cancels that task.
 */
package org.telroro.apptranslator.settings.wizard.fragments;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import java.util.concurrent.Future;

import org.telroro.apptranslator.App;
import org.telroro.apptranslator.R;
import org.telroro.apptranslator.common.Logger;
import org.telroro.apptranslator.common.executors.NetworkExecutorService;

public class WizardFragment extends Fragment {

    private ImageView checkMarkView = null;

    /**
     * The drawable the layout placed in the check-mark view, kept so that uncheck can restore it.
     */
    private Drawable iconDrawable;

    /**
     * Loaded from R.drawable.pjf_checked. It is shown directly by an immediate check, or after the
     * delay when the original icon is not Animatable.
     */
    private Drawable checkedIconDrawable;
    private OnNextPageRequestListener mListener;
    /**
     * Set in onDetach and never cleared, so subclasses stop refreshing for the rest of this
     * instance's life.
     */
    private boolean isDetached = false;
    /**
     * Makes repeated check calls no-ops until uncheck resets it. Without it, each call would
     * restart the rotation and schedule another next-page request.
     */
    private boolean isChecked = false;
    /**
     * Future of the pending delayed task. cancel(true) interrupts its sleeps, and the task then
     * returns without posting anything further.
     */
    private Future<?> switchIconTask = null;
    /**
     * Runnables posted here run on the main thread, where view changes are allowed, even though
     * they are posted from the executor thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    @SuppressWarnings("WeakerAccess")
    public WizardFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The passed view must be an ImageView or the cast throws. Its current drawable becomes the
     * unchecked icon.
     */
    protected void setCheckMarkView(View view) {
        checkMarkView = (ImageView) view;
        iconDrawable = checkMarkView.getDrawable();
        checkedIconDrawable = ContextCompat.getDrawable(App.context, R.drawable.pjf_checked);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Subclasses inflate their own layout; the base supplies no view.
        return null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnNextPageRequestListener) {
            mListener = (OnNextPageRequestListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnNextPageRequestListener");
        }
    }

    protected boolean isDetachRequested() {
        return isDetached;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isDetached = true;
        // With the listener cleared, a next-page post that arrives after detach does nothing.
        mListener = null;
    }

    public void uncheck() {
        Logger.log(this, "uncheck");
        isChecked = false;
        // A pending task that is still asleep returns without swapping the icon or requesting the
        // next page.
        if (switchIconTask != null) switchIconTask.cancel(true);
        checkMarkView.setImageDrawable(iconDrawable);
        // AnimatedVectorDrawable.reset exists only from API 23 (M), hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (iconDrawable instanceof AnimatedVectorDrawable) {
                // Reset the animation now
                ((AnimatedVectorDrawable)iconDrawable).reset();
            }
        }
    }

    public void check(boolean immediate) {
        if (isChecked) return;
        Logger.log(this, "check");
        isChecked = true;
        // Stops any running rotation and clears leftover rotation so the icon starts upright.
        checkMarkView.clearAnimation();
        checkMarkView.setRotation(0f);
        if (switchIconTask != null) switchIconTask.cancel(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (iconDrawable instanceof AnimatedVectorDrawable) {
                // Reset the animation now
                ((AnimatedVectorDrawable)iconDrawable).reset();
            }
        }
        // The immediate path starts no rotation and no task, so no next-page request follows.
        if (immediate) {
            checkMarkView.setImageDrawable(checkedIconDrawable);
        } else {
            checkMarkView.setImageDrawable(iconDrawable);

            // Spins 360 degrees about the view's centre. For example, a 48-pixel-square view
            // pivots at 24,24. AnticipateInterpolator pulls back briefly before turning forward
            // over the 1000 ms.
            Animation rotate = new RotateAnimation(0f, 360f,
                    checkMarkView.getWidth() / 2f,
                    checkMarkView.getHeight() / 2f);
            rotate.setDuration(1000);
            rotate.setInterpolator(new AnticipateInterpolator());
            checkMarkView.setAnimation(rotate);
            rotate.start();

            // The first sleep matches the 1000 ms rotation. The icon change is then posted, and
            // after a further 750 ms the next-page request is posted, about 1.75 s after check in
            // total.
            switchIconTask = NetworkExecutorService.getInstance().submit(new Thread() {
                public void run() {
                    Logger.log(this, "schedule icon change");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Logger.log(this, "icon change");
                            // An Animatable icon plays its own transition, which starts from the
                            // beginning because reset rewound it above.
                            if (checkMarkView.getDrawable() instanceof Animatable) {
                                ((Animatable) checkMarkView.getDrawable()).start();
                            } else {
                                // Not animatable: switch to the checked icon directly
                                checkMarkView.setImageDrawable(checkedIconDrawable);
                            }
                        }
                    });
                    try {
                        Thread.sleep(750);
                    } catch (InterruptedException e) {
                        return;
                    }
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Logger.log(this, "next page request");
                            // mListener is null after onDetach, so the request is skipped.
                            if (mListener != null) mListener.onNextPageRequest();
                        }
                    });
                }
            });
        }
    }

    /**
     * Implemented by the host activity. It is called once for each animated check whose task was
     * not cancelled.
     */
    public interface OnNextPageRequestListener {
        public void onNextPageRequest();
    }
}
