// Stand-in for the "bubbles" library's BubbleLayout: a draggable, tappable overlay bubble.
package com.txusballesteros.bubbles;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class BubbleLayout extends FrameLayout {
    public interface OnBubbleClickListener {
        void onBubbleClick(BubbleLayout bubble);
    }

    public interface OnBubbleRemoveListener {
        void onBubbleRemoved(BubbleLayout bubble);
    }

    private final int touchSlop;
    private OnBubbleClickListener clickListener;
    private float downX, downY;
    private int startX, startY;
    private boolean dragging;
    OnBubbleRemoveListener removeListener;
    boolean shouldStickToWall;
    BubblesManager manager;
    WindowManager.LayoutParams params;

    public BubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnBubbleClickListener(OnBubbleClickListener listener) {
        clickListener = listener;
    }

    public void setOnBubbleRemoveListener(OnBubbleRemoveListener listener) {
        removeListener = listener;
    }

    public void setShouldStickToWall(boolean shouldStick) {
        shouldStickToWall = shouldStick;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (manager == null || params == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                startX = params.x;
                startY = params.y;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                if (!dragging && dx * dx + dy * dy >= touchSlop * touchSlop) {
                    dragging = true;
                    manager.setTrashVisible(true);
                }
                if (dragging) {
                    manager.moveBubble(this, startX + Math.round(dx), startY + Math.round(dy));
                }
                break;
            case MotionEvent.ACTION_UP:
                // A tap is any down-up within the touch slop, however long it is held; the
                // library's bubble counts a click by a short press time instead.
                if (dragging) {
                    manager.onBubbleDropped(this);
                } else if (clickListener != null) {
                    clickListener.onBubbleClick(this);
                }
                dragging = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                manager.setTrashVisible(false);
                dragging = false;
                break;
        }
        return true;
    }
}
