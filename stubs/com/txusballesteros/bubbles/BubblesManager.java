// Stand-in for the "bubbles" library's BubblesManager: shows BubbleLayouts and a trash target as overlay windows.
package com.txusballesteros.bubbles;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public class BubblesManager {
    private final Builder config;
    private final WindowManager windowManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BubbleLayout> bubbles = new ArrayList<>();
    private View trashView;

    private BubblesManager(Builder builder) {
        config = builder;
        windowManager = (WindowManager) builder.context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * In this stub the callback is posted to the main thread right away. The library's initialize
     * first binds its own bubbles service and calls onInitialized only once that service is
     * connected.
     */
    public void initialize() {
        handler.post(() -> {
            if (config.callback != null) {
                config.callback.onInitialized();
            }
        });
    }

    public void addBubble(BubbleLayout bubble, int x, int y) {
        if (trashView == null && config.trashLayoutId != 0) {
            trashView = LayoutInflater.from(config.context).inflate(config.trashLayoutId, null, false);
            trashView.setVisibility(View.GONE);
            windowManager.addView(trashView, overlayParams(0, 0, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE));
        }
        WindowManager.LayoutParams params = overlayParams(x, y, Gravity.TOP | Gravity.START, 0);
        bubble.manager = this;
        bubble.params = params;
        windowManager.addView(bubble, params);
        bubbles.add(bubble);
    }

    /**
     * With no service in this stub, recycle only removes the overlay windows. The library's
     * recycle unbinds its service instead.
     */
    public void recycle() {
        handler.removeCallbacksAndMessages(null);
        for (BubbleLayout bubble : bubbles) {
            windowManager.removeView(bubble);
        }
        bubbles.clear();
        if (trashView != null) {
            windowManager.removeView(trashView);
            trashView = null;
        }
    }

    void setTrashVisible(boolean visible) {
        if (trashView != null) {
            trashView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    void moveBubble(BubbleLayout bubble, int x, int y) {
        bubble.params.x = x;
        bubble.params.y = y;
        windowManager.updateViewLayout(bubble, bubble.params);
    }

    void onBubbleDropped(BubbleLayout bubble) {
        DisplayMetrics metrics = config.context.getResources().getDisplayMetrics();
        int[] size = sizeOf(bubble);
        int centerX = bubble.params.x + size[0] / 2;
        int centerY = bubble.params.y + size[1] / 2;
        boolean overTrash = false;
        if (trashView != null) {
            int[] trash = sizeOf(trashView);
            int left = (metrics.widthPixels - trash[0]) / 2;
            int top = metrics.heightPixels - trash[1];
            overTrash = centerX >= left && centerX <= left + trash[0] && centerY >= top && centerY <= top + trash[1];
        }
        setTrashVisible(false);
        if (overTrash) {
            windowManager.removeView(bubble);
            bubbles.remove(bubble);
            if (bubble.removeListener != null) {
                bubble.removeListener.onBubbleRemoved(bubble);
            }
        } else if (bubble.shouldStickToWall) {
            moveBubble(bubble, centerX < metrics.widthPixels / 2 ? 0 : metrics.widthPixels - size[0], bubble.params.y);
        }
    }

    private static int[] sizeOf(View view) {
        if (view.getWidth() > 0) {
            return new int[] {view.getWidth(), view.getHeight()};
        }
        view.measure(0, 0); // 0 is an UNSPECIFIED MeasureSpec: measure at wrap-content size before the first layout
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @SuppressWarnings("deprecation")
    private static WindowManager.LayoutParams overlayParams(int x, int y, int gravity, int extraFlags) {
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | extraFlags, PixelFormat.TRANSLUCENT);
        params.gravity = gravity;
        params.x = x;
        params.y = y;
        return params;
    }

    public static class Builder {
        private final Context context;
        private int trashLayoutId;
        private OnInitializedCallback callback;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTrashLayout(int trashLayoutId) {
            this.trashLayoutId = trashLayoutId;
            return this;
        }

        public Builder setInitializationCallback(OnInitializedCallback callback) {
            this.callback = callback;
            return this;
        }

        public BubblesManager build() {
            return new BubblesManager(this);
        }
    }
}
