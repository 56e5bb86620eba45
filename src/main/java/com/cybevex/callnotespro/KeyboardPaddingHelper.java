/*
 * Bottom-pads a given view by the height the soft keyboard appears to take, recomputed on every
 * global layout of the activity's window. The constructor registers the listener on the decor
 * view. The listener compares the visible window frame with the screen height, then pads
 * paddedView or removes its padding.
 */
package com.cybevex.callnotespro;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class KeyboardPaddingHelper {

    private View decorView;
    private View paddedView;

    ViewTreeObserver.OnGlobalLayoutListener layoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {

            Rect r = new Rect();
            decorView.getWindowVisibleDisplayFrame(r);
            int screenHeight = decorView.getContext()
                                        .getResources()
                                        .getDisplayMetrics()
                                        .heightPixels;
            // Screen height minus the visible frame's bottom: with a 2000 px screen and the frame
            // ending at 1200, the padding becomes 800. A negative result leaves the padding as it
            // is.
            int keyboardHeight = screenHeight - r.bottom;

            if (keyboardHeight != 0) {
                // keyboard is shown
                if (paddedView.getPaddingBottom() != keyboardHeight && keyboardHeight > 0) {
                    // Also sets the left, top and right padding to 0.
                    paddedView.setPadding(0, 0, 0, keyboardHeight);
                }
            } else {
                // keyboard is closed
                if (paddedView.getPaddingBottom() != 0) {
                    paddedView.setPadding(0, 0, 0, 0);
                }
            }
        }
    };

    public KeyboardPaddingHelper(Activity activity, View padding_view) {
        decorView = activity.getWindow().getDecorView();
        paddedView = padding_view;
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }
}
