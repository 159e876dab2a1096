/*
 * Draws translations over another app's screen. addNode takes accessibility nodes, skips any whose
 * screen rectangle is already tracked, and registers a widget key for each new one. A
 * NewLocalTranslationEvent starts two background stages: the first waits for any earlier draw to
 * finish, then the second paints the widget of each still-visible node into a spare bitmap and
 * swaps it with the shown one. onDraw either draws the shown bitmap or clears the view, depending
 * on displayOverlay, which turns on after a countdown that each scheduleDisplayOverlay call pushes
 * back. nodesLock guards the node list and bounds, and cacheLock guards the bitmap pair.
 */
package org.telroro.apptranslator.service.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.Future;

import org.telroro.apptranslator.R;
import org.telroro.apptranslator.common.Logger;
import org.telroro.apptranslator.common.events.NewLocalTranslationEvent;
import org.telroro.apptranslator.common.executors.LocalExecutorService;
import org.telroro.apptranslator.common.executors.NetworkExecutorService;
import org.telroro.apptranslator.service.widgets.TextWidget;
import org.telroro.apptranslator.service.widgets.TextWidgetManager;
import org.telroro.apptranslator.service.widgets.WidgetKey;
import org.telroro.apptranslator.translation.remote.RemoteTranslationManager;

public class OverlayView extends View {
    private final Object nodesLock = new Object();
    private List<AccessibilityNodeInfo> nodes = Collections.synchronizedList(new ArrayList<AccessibilityNodeInfo>());
    /**
     * The screen rectangle each node had when addNode took it; a later node with an equal
     * rectangle is ignored.
     */
    private Set<Rect> nodeBounds = Collections.synchronizedSet(new HashSet<Rect>());
    /**
     * Flipped on each draw pass, so the list is reversed in place on passes 2, 4, 6 and so on, and
     * the order in which overlapping widgets are drawn changes over time.
     */
    private boolean nodeReverse = false;

    private final Object cacheLock = new Object();
    /**
     * The bitmap that onDraw shows; drawCachedBitmap paints cachedBitmapTmp and then swaps the two
     * under cacheLock, so onDraw gets a fully painted bitmap.
     */
    private Bitmap cachedBitmap;
    private Bitmap cachedBitmapTmp;
    private Future<?> cacheBitmapScheduleTask = null;
    private Future<?> cacheBitmapDrawTask = null;
    /**
     * The sleeping task in scheduleDisplayOverlay reads this again after each sleep, so a later
     * call can extend a wait that has already started.
     */
    private volatile long scheduleDisplayOverlayTargetTime = 0;
    private Future<?> scheduleDisplayOverlayTask = null;
    private boolean displayOverlay = false;
    private Paint cachedPaint = new Paint();
    private Paint eraserPaint; // clears the canvas
    private int widgetRefreshTimeMs; // config
    private String packageName;

    public OverlayView(Context context) {
        super(context);

        // Used as the polling interval while a new draw waits for the previous one to finish.
        this.widgetRefreshTimeMs = context.getResources().getInteger(R.integer.widgetRefreshTimeMs);
        this.eraserPaint = new Paint();
        // CLEAR mode makes any shape drawn with this paint set its pixels to fully transparent.
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    private synchronized long getScheduleDisplayOverlayTargetTime() {
        return scheduleDisplayOverlayTargetTime;
    }

    private synchronized void setScheduleDisplayOverlayTargetTime(final long val) {
        scheduleDisplayOverlayTargetTime = val;
    }

    private synchronized boolean doDisplayOverlay() {
        return this.displayOverlay;
    }

    /**
     * postInvalidate lets this run from worker threads, and the countdown task calls it from one.
     * Turning the overlay off also interrupts a pending countdown so it cannot turn it back on.
     */
    public synchronized void setDisplayOverlay(final boolean val) {
        Logger.log(this, "setDisplayOverlay(" + val + ")");
        if (val != this.displayOverlay) {
            this.displayOverlay = val;
            this.postInvalidate();
        }
        if (!val && scheduleDisplayOverlayTask != null) {
            scheduleDisplayOverlayTask.cancel(true);
        }
    }

    public synchronized void scheduleDisplayOverlay() {
        Logger.log(this, "scheduleDisplayOverlay");
        // Nothing to schedule while the overlay is already shown.
        if (!doDisplayOverlay()) {
            // Every call while the overlay is hidden moves the target to now plus
            // overlaySleepTimeMs, even if a countdown task is already running.
            setScheduleDisplayOverlayTargetTime(SystemClock.elapsedRealtime() + getResources().getInteger(R.integer.overlaySleepTimeMs));

            // At most one countdown task runs; later calls only move its target time.
            if (scheduleDisplayOverlayTask == null || scheduleDisplayOverlayTask.isDone()) {
                scheduleDisplayOverlayTask = NetworkExecutorService.getInstance().submit(new Thread() {
                    @Override
                    public void run() {
                        long time = SystemClock.elapsedRealtime();
                        long targetMs = getScheduleDisplayOverlayTargetTime();
                        long delay = targetMs - time;
                        // Example: target is now+1000; at 600 ms another call sets it to 1600; the
                        // task wakes at 1000, finds delay 600, and sleeps again before showing. An
                        // interrupt from cancel returns without showing.
                        while (time < targetMs) {
                            try {
                                Thread.sleep(delay);
                            } catch (InterruptedException ex) {
                                return;
                            }

                            time = SystemClock.elapsedRealtime();
                            targetMs = getScheduleDisplayOverlayTargetTime();
                            delay = targetMs - time;
                        }
                        setDisplayOverlay(true);
                    }
                });
            }
        }
    }

    private synchronized boolean isCacheBitmapScheduled() {
        return (cacheBitmapScheduleTask != null && !cacheBitmapScheduleTask.isDone());
    }

    private synchronized boolean isCacheBitmapDrawing() {
        return (cacheBitmapDrawTask != null && !cacheBitmapDrawTask.isDone());
    }

    /**
     * cancel(true) interrupts the tasks, which end at their sleep or at the interrupt check in
     * drawCachedBitmap.
     */
    private synchronized void cancelCacheBitmapTasks() {
        if (cacheBitmapScheduleTask != null) {
            cacheBitmapScheduleTask.cancel(true);
        }

        if (cacheBitmapDrawTask != null) {
            cacheBitmapDrawTask.cancel(true);
        }

        if (scheduleDisplayOverlayTask != null) {
            scheduleDisplayOverlayTask.cancel(true);
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top,
                            final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The bitmaps are made once, at the first layout with a positive size; later size changes
        // don't resize them.
        if (cachedBitmap == null) {
            // Init bitmaps
            int width = getWidth();
            int height = getHeight();
            if (width > 0 && height > 0) {
                cachedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                cachedBitmapTmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
        }
    }

    /**
     * Rect equality compares coordinates, so a second node at the same place on screen adds
     * nothing, whatever its text.
     */
    public void addNode(AccessibilityNodeInfo node) {
        synchronized (nodesLock) { // Interrupts are not processed when a synchronized block is waiting to acquire the lock
            boolean isNew = true;
            Rect nodeRect = new Rect();
            node.getBoundsInScreen(nodeRect);
            if (nodeBounds.contains(nodeRect)) {
                isNew = false;
            }

            if (isNew) {
                nodes.add(node);
                nodeBounds.add(nodeRect);
                String text = node.getText().toString();
                Logger.log(this, "new text:" + text);
                // The key joins bounds, package and text; drawCachedBitmap later builds a key the
                // same way to find this widget.
                WidgetKey widgetKey = new WidgetKey(nodeRect, node.getPackageName().toString(), text);
                TextWidgetManager.getInstance().put(widgetKey);
            }
        }
    }

    public void clear() {
        Logger.log(this, "clear");
        RemoteTranslationManager.getInstance().clear();
        TextWidgetManager.getInstance().clear();
        setDisplayOverlay(false);
        // Each node is removed from the list before it is recycled, and the bounds set is emptied
        // so that later nodes at the same places are accepted again.
        synchronized (nodesLock) {
            Iterator<AccessibilityNodeInfo> i = nodes.iterator();
            while (i.hasNext()) {
                AccessibilityNodeInfo tmp = i.next();
                i.remove();
                tmp.recycle();
            }
            nodeBounds.clear();
        }
    }

    @Subscribe
    public void onNewLocalTranslationEvent(final NewLocalTranslationEvent event) {
        Logger.log(this, "Subscribe to " + event);

        // Check if it can be drawn
        scheduleCachedBitmapDrawing();
    }

    /**
     * At most one scheduling task is pending; events that arrive while it exists add no work.
     */
    private void scheduleCachedBitmapDrawing() {
        synchronized (cacheLock) {
            if (isCacheBitmapScheduled()) {
                Logger.log(this, "cacheBitmapScheduleTask already scheduled, nothing more to do");
                return;
            }

            cacheBitmapScheduleTask = LocalExecutorService.getInstance().submit(new Thread() {
                @Override
                public void run() {
                    Logger.log(this, "---- BEGIN ---- cacheBitmapScheduleTask");
                    // Waits while the previous cacheBitmapDrawTask is still running
                    while (OverlayView.this.isCacheBitmapDrawing()) {
                        try {
                            Logger.log(this, "Sleeping an additional " + widgetRefreshTimeMs + "ms since previous cacheBitmapDrawTask is not done");
                            Thread.sleep(widgetRefreshTimeMs);
                        } catch (InterruptedException ex) {
                            return;
                        }
                    }

                    // Exceptions inside the pass are logged and end the pass, so the swap and
                    // redraw for it are skipped.
                    cacheBitmapDrawTask = LocalExecutorService.getInstance().submit(new Thread(){
                        @Override
                        public void run() {
                            Logger.log(this, "---- BEGIN ---- cacheBitmapDrawTask");
                            try {
                                drawCachedBitmap();
                            } catch (Exception e) {
                                Logger.log(this, "cacheBitmapDrawTask ERROR:" + e);
                            }
                            Logger.log(this, "---- END ---- cacheBitmapDrawTask");
                        }
                    });
                    Logger.log(this, "---- END ---- cacheBitmapScheduleTask");
                }
            });
        }
    }

    private void drawCachedBitmap() {
        Logger.log(this, "drawCachedBitmap");
        if (cachedBitmapTmp == null) {
            Logger.log(this, "null cachedBitmapTmp, exiting");
            return;
        }
        boolean againDrawNeeded = false;

        Canvas cacheCanvas = new Canvas(cachedBitmapTmp);
        // Clears the spare bitmap first, since it still holds the picture from two passes ago.
        cacheCanvas.drawRect(0, 0, cachedBitmapTmp.getWidth(), cachedBitmapTmp.getHeight(), eraserPaint);
        synchronized (nodesLock) {
            if (nodeReverse) {
                Collections.reverse(nodes);
            }
            nodeReverse = !nodeReverse;
            Iterator<AccessibilityNodeInfo> i = nodes.iterator();
            while (i.hasNext()) {
                // Lets cancelCacheBitmapTasks stop a pass midway; it returns before the swap, so
                // the shown bitmap stays as it was.
                if (Thread.interrupted()) {
                    return;
                }
                AccessibilityNodeInfo node = null;
                try {
                    node = i.next();
                } catch (NoSuchElementException e) {
                    // Stop drawing if the iteration fails
                    return;
                }

                // The bounds from before refresh() are the ones addNode tracked for this node.
                Rect trackedBounds = new Rect();
                // Below Lollipop the node is not refreshed and trackedBounds stays empty, so
                // removing it from nodeBounds finds no match.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && node != null) {
                    node.getBoundsInScreen(trackedBounds);
                    node.refresh();
                }
                // Nodes that are no longer visible are removed and recycled here, and their
                // rectangle is freed for a new node.
                if (node == null || !node.isVisibleToUser()) {
                    i.remove();
                    nodeBounds.remove(trackedBounds);
                    if (node != null) {
                        node.recycle();
                    }
                    continue;
                }
                // The key uses the node's bounds after refresh, so a widget is drawn only when the
                // manager returns one for where the node is now.
                Rect bounds = new Rect();
                node.getBoundsInScreen(bounds);
                String text = node.getText().toString();
                WidgetKey widgetKey = new WidgetKey(bounds, node.getPackageName().toString(), text);
                TextWidget widget = TextWidgetManager.getInstance().get(widgetKey);
                if (widget != null) {
                    // One widget still waiting for its translation is enough to ask for another
                    // pass at the end.
                    againDrawNeeded = againDrawNeeded || widget.isTranslationPending();
                    // Moves the widget to the node's current top-left corner before it draws.
                    widget.setScreenBounds(bounds.left, bounds.top);
                    widget.onDraw(cacheCanvas);
                }
            }
        }

        synchronized (cacheLock) {
            Bitmap tmp = cachedBitmapTmp;
            cachedBitmapTmp = cachedBitmap;
            cachedBitmap = tmp;
        }
        // Invalidates after the swap so the next onDraw shows the new bitmap.
        postInvalidate();

        // Each finished pass restarts the countdown if the overlay is hidden; once it is shown,
        // this does nothing.
        scheduleDisplayOverlay();

        // If some translation was not done we are going to need a new redraw
        if (againDrawNeeded) {
            scheduleCachedBitmapDrawing();
        }
    }

    @Override
    public void onDraw(final Canvas canvas) {
        // When the overlay is off, the whole view is painted transparent, not left with the old
        // picture.
        if (displayOverlay) {
            Logger.log(this, "onDraw display overlay");
            synchronized (cacheLock) {
                canvas.drawBitmap(cachedBitmap, 0, 0, cachedPaint);
            }
        } else {
            Logger.log(this, "onDraw erase overlay");
            canvas.drawRect(0, 0, getWidth(), getHeight(), eraserPaint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        Logger.log(this, "clearing overlayView because detached from window");
        // Tasks are stopped before clear recycles the nodes a draw pass may be iterating.
        cancelCacheBitmapTasks();
        clear();
        super.onDetachedFromWindow();
    }
}
