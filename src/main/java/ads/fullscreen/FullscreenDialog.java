/*
 * Shows a FullscreenLayout in a full-screen dialog. The constructor builds the layout in a new
 * FrameLayout and makes the dialog the layout's slot holder, and the layout's close dismisses the
 * dialog. onCreate hides the navigation bar, sets the layout's container as content and shows it.
 * Countdown calls go through to the layout.
 */
package ads.fullscreen;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;

import com.facebook.ads.NativeAd;

import ads.common.CountdownTarget;
import ads.common.DismissCallback;

/**
 * Full-screen dialog that shows one Facebook native ad through a FullscreenLayout; closing the
 * layout dismisses the dialog. The Facebook counterpart of NativeFullDialog.
 */
public class FullscreenDialog extends Dialog implements CountdownTarget {
    public FullscreenLayout layout;

    /**
     * fullscreen also hides the status bar.
     */
    public FullscreenDialog(Activity activity, FbFullscreenAd owner, NativeAd nativeAd, int showSeconds, boolean needRestore,
                            int excludeWidth, int excludeHeight, String excludeTag, boolean fullscreen) {
        super(activity, fullscreen ? android.R.style.Theme_Black_NoTitleBar_Fullscreen : android.R.style.Theme_Black_NoTitleBar);
        layout = new FullscreenLayout(activity, new FrameLayout(activity), owner, nativeAd, showSeconds, needRestore, excludeWidth, excludeHeight, excludeTag, fullscreen);
        // Set before show, so the slot holds the dialog, and show's check of
        // AdControllerBase.current compares against the dialog.
        layout.slotHolder = this;
        layout.setListener(new DismissCallback() {
            @Override
            public void onDismiss(Object dismissed) {
                dismiss();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        if (window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = window.getDecorView().getWindowInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.navigationBars());
                // The navigation bar is hidden only on Android R and later, and a swipe brings it
                // back for a moment.
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
        setContentView(layout.container);
        // The close button exists only after show, so a startCountdown before this does nothing.
        layout.show();
        // Back cannot dismiss the dialog; only the layout's close button ends it.
        setCancelable(false);
    }

    @Override
    public void startCountdown() {
        layout.startCountdown();
    }

    /**
     * Stops the countdown of a dismissed dialog.
     */
    public void cleanup() {
        // Ends only the pending tick; the slot is left as it is.
        layout.handler.removeCallbacks(layout.tickRunnable);
    }
}
