/*
 * A checklist row with an unchecked state (red, showing the layout's title, detail and icon) and a
 * checked state (green, with texts and icon from styleable attributes). check() shows the checked
 * text and spins the icon. About a second later a background task swaps in or animates the checked
 * icon, and a slide-out to the right is scheduled that ends by notifying the manager and hiding
 * the row. uncheck() cancels pending work and animations and restores the unchecked look.
 * setManager must be called before either method.
 */
package org.telroro.apptranslator.settings.checklist;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

import java.util.concurrent.Future;

import org.telroro.apptranslator.R;
import org.telroro.apptranslator.common.Logger;
import org.telroro.apptranslator.common.executors.NetworkExecutorService;
import org.telroro.apptranslator.common.view.DetailTextView;

public class CheckListView extends DetailTextView {
    /**
     * Unchecked values are read from the views after the superclass constructor has filled them,
     * so uncheck can restore them later.
     */
    private CharSequence titleText;
    private CharSequence checkedTitleText;
    private CharSequence detailText;
    private CharSequence checkedDetailText;
    private Drawable iconDrawable;
    private Drawable checkedIconDrawable;

    /**
     * Makes a repeated check() a no-op; only uncheck clears it.
     */
    private boolean isChecked = false;
    private CheckListManager manager;


    private Future<?> switchIconTask = null;   //  task to switch the icon to its checked state after 1s

    public CheckListView(Context context) {
        super(context);
        init(null, 0);
    }

    public CheckListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public CheckListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }


    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.CheckListView, defStyle, 0);
        final Resources res = getContext().getResources();

        // reset text/detail color
        titleView.setTextColor( res.getColor(android.R.color.holo_red_dark));
        detailView.setTextColor( res.getColor(android.R.color.holo_red_light));

        titleText = titleView.getText();
        detailText = detailView.getText();
        iconDrawable = iconView.getDrawable();
        // These attributes may be absent, which leaves the checked texts or icon null.
        checkedTitleText = a.getString(R.styleable.CheckListView_checked_title_text);
        checkedDetailText = a.getString(R.styleable.CheckListView_checked_detail_text);
        checkedIconDrawable = a.getDrawable(R.styleable.CheckListView_checked_icon);

        a.recycle();
    }

    public void setManager(CheckListManager manager){
        this.manager = manager;
    }

    public void uncheck(){
        Logger.log(this, "uncheck");
        isChecked = false;

        // Interrupting the task during its sleep makes it return before posting, so a stale icon
        // swap does not land on an unchecked row.
        if( switchIconTask != null)
            switchIconTask.cancel(true);


        final Resources res = getContext().getResources();
        titleView.setTextColor( res.getColor(android.R.color.holo_red_dark));
        detailView.setTextColor( res.getColor(android.R.color.holo_red_light));

        titleView.setText(titleText);
        detailView.setText(detailText);

        iconView.setImageDrawable(iconDrawable);

        // reset AnimatedVectorDrawable
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Rewinds the animated icon so that a later check replays it from the start.
            if( iconDrawable instanceof AnimatedVectorDrawable)
                ((AnimatedVectorDrawable)iconDrawable).reset();
        }

        // reset Animation
        Animation animation = getAnimation();
        if(animation != null){
            // The listener is cleared first because cancelling a started animation fires
            // onAnimationEnd, which would hide the row again.
            animation.setAnimationListener(null);
            animation.cancel();
            animation.reset();
        }
        clearAnimation();
        // Undoes any offset left by the slide-out, so the row reappears in place.
        setTranslationX(0);
        // The manager has already set the item's flag to true before calling uncheck, so this
        // makes the container visible.
        manager.updateParentView();
        setVisibility(View.VISIBLE);
    }

    public void check(){
        if (isChecked){
            return;
        }
        Logger.log(this, "check");
        // A checked row ignores taps; the manager attaches the listener again whenever it unchecks
        // the row.
        setOnClickListener(null);

        isChecked = true;
        if( switchIconTask != null)
            switchIconTask.cancel(true);

        iconView.clearAnimation();

        // rotate
        iconView.setRotation(0);

        // reset AnimatedVectorDrawable
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if( iconDrawable instanceof AnimatedVectorDrawable)
                ((AnimatedVectorDrawable)iconDrawable).reset();
        }

        // One full turn about the icon's centre over 1000 ms; the anticipate interpolator first
        // swings slightly backwards.
        Animation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(1000);
        rotateAnimation.setInterpolator(new AnticipateInterpolator());
        iconView.setAnimation(rotateAnimation);
        rotateAnimation.start();

        final Resources res = getContext().getResources();
        titleView.setTextColor( res.getColor(android.R.color.holo_green_dark));
        detailView.setTextColor( res.getColor(android.R.color.holo_green_light));

        titleView.setText(checkedTitleText);
        detailView.setText(checkedDetailText);

        // The Thread is only used as a Runnable on the executor. Its 1000 ms sleep matches the
        // rotation, and post moves the icon change onto the UI thread.
        switchIconTask = NetworkExecutorService.getInstance().submit( new Thread() {
            @Override
            public void run() {
                try  {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        // An animatable drawable plays its own transition; any other drawable is
                        // replaced by the static checked icon.
                        if( iconView.getDrawable() instanceof Animatable){
                           ((Animatable)iconView.getDrawable()).start();
                        }else {
                            iconView.setImageDrawable(checkedIconDrawable);
                        }
                    }
                });
            }
        });


        // Slides by the row's current width, which moves it fully off to the right; the width must
        // already be measured for this to move it.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, getWidth(),  0, 0);
        translateAnimation.setDuration(700);
        translateAnimation.setInterpolator(new AnticipateInterpolator());
        translateAnimation.setAnimationListener(new Animation.AnimationListener(){

            @Override
            public void onAnimationStart(Animation animation) {
                Logger.log(this, "translateAnimation onAnimationStart");
            }


            @Override
            public void onAnimationEnd(Animation animation) {
                Logger.log(this, "translateAnimation onAnimationEnd");
                // Runs after the manager has cleared this item's flag, so the container hides if
                // no items remain.
                manager.updateParentView();
                setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // The slide starts 1750 ms from now, after the spin and icon swap; with its 700 ms
        // duration, the row is gone about 2450 ms after check.
        translateAnimation.setStartTime(AnimationUtils.currentAnimationTimeMillis()+1750);
        setAnimation(translateAnimation);
    }


    public CharSequence getCheckedTitleText() {
        return checkedTitleText;
    }

    public void setCheckedTitleText(CharSequence checkedTitleText) {
        this.checkedTitleText = checkedTitleText;
    }

    public CharSequence getCheckedDetailText() {
        return checkedDetailText;
    }

    /**
     * The manager sets the email-based text here just before check(), which copies it into the
     * detail view; setting it later has no visible effect until the next check.
     */
    public void setCheckedDetailText(CharSequence checkedDetailText) {
        this.checkedDetailText = checkedDetailText;
    }

    public Drawable getCheckedIconDrawable() {
        return checkedIconDrawable;
    }

    public void setCheckedIconDrawable(Drawable checkedIconDrawable) {
        this.checkedIconDrawable = checkedIconDrawable;
    }

}
