/*
 * Shows a short text bubble centred over the current activity's decor view and removes it by
 * itself after 2750 ms. Both show methods first unwrap the context to an Activity, then build and
 * attach a TextView. The static current and hideRunnable fields track the one live bubble and its
 * pending removal, so each new show cancels and detaches the previous one first.
 */
package com.ixdato.client.ui.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bestssr.client.R;

public final class IpcTip {

    private static final long DURATION_MS = 2750L;

    private static TextView current;
    private static Runnable hideRunnable;

    public static final IpcTip INSTANCE = new IpcTip();

    private IpcTip() {
    }

    /**
     * Looks up the string on the resolved activity, then delegates; the finishing and destroyed
     * checks happen in the delegate.
     */
    public final void show(Context context, int resId) {
        Activity activity = findActivity(context);
        if (activity == null) return;
        show(activity, activity.getString(resId));
    }

    public final void show(Context context, CharSequence text) {
        Activity activity = findActivity(context);
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

        Window window = activity.getWindow();
        View decor = window != null ? window.getDecorView() : null;
        final ViewGroup parent = decor instanceof ViewGroup ? (ViewGroup) decor : null;
        if (parent == null) return;

        // Only one tip is shown at a time.
        dismissEverything();

        float density = activity.getResources().getDisplayMetrics().density;
        final TextView bubble = new TextView(activity);
        bubble.setText(text);
        bubble.setTextSize(14f);
        bubble.setTextColor(ContextCompat.getColor(activity, R.color.ipc_tip_text));
        bubble.setBackgroundResource(R.drawable.ipc_bg_tip);
        bubble.setGravity(Gravity.CENTER);
        // Padding is 28 by 14 dp, so at density 2.0 it becomes 56 by 28 pixels.
        int hPad = (int) (28 * density);
        int vPad = (int) (14 * density);
        bubble.setPadding(hPad, vPad, hPad, vPad);
        // Caps the bubble at 80% of the screen width, for example 864 px on a 1080 px display, so
        // longer text wraps.
        bubble.setMaxWidth((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.80f));
        bubble.setElevation(8 * density);
        parent.addView(bubble, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        current = bubble;

        // The runnable captures this particular bubble, so it removes that view even after current
        // has moved on.
        hideRunnable = () -> remove(bubble);
        bubble.postDelayed(hideRunnable, DURATION_MS);
    }

    private void remove(View view) {
        ViewParent p = view.getParent();
        if (p instanceof ViewGroup) ((ViewGroup) p).removeView(view);
        // Shared state is cleared only when the removed view is still the tracked one, so removing
        // an older bubble cannot forget a newer tip.
        if (current == view) {
            current = null;
            hideRunnable = null;
        }
    }

    private void dismissEverything() {
        View bubble = current;
        if (bubble == null) return;
        Runnable r = hideRunnable;
        if (r != null) bubble.removeCallbacks(r);
        remove(bubble);
    }

    /**
     * Walks the base-context chain until an Activity turns up. If the chain reaches a context that
     * is not a ContextWrapper, null is returned and show does nothing.
     */
    private Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
