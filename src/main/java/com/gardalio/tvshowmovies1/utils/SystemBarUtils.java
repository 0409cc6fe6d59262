/*
 * Sets the window's status and navigation bar colors and forces light system bar icons by clearing
 * the "light bars" appearance. That appearance is what requests dark icons. Both the API 30+
 * insets controller and the legacy visibility flags are updated.
 */
package com.gardalio.tvshowmovies1.utils;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

public final class SystemBarUtils {

    private SystemBarUtils() {
    }

    /** Aplica as cores das barras do sistema e força ícones claros. */
    public static void applyDarkSystemBars(Activity activity, int statusBarColor, int navigationBarColor) {
        if (activity == null) return;
        Window window = activity.getWindow();
        window.setStatusBarColor(statusBarColor);
        window.setNavigationBarColor(navigationBarColor);
        forceLightSystemBarIcons(window);
    }

    public static void forceLightSystemBarIcons(Window window) {
        if (window == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                // The mask selects both light-appearance bits, and the value 0 clears them so the
                // icons draw light.
                controller.setSystemBarsAppearance(
                        0,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            }
        }

        // The legacy flags are cleared on every API level, not only below R.
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        // The light navigation bar flag exists only from API 26, hence this guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }
}
