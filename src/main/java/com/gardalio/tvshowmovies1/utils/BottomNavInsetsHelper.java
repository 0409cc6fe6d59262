/*
 * Turns the activity edge-to-edge with a transparent navigation bar and light bar icons, then
 * positions the search area, fragment container and floating bottom nav card from the system bar
 * insets. The window styling is applied first, and if any of the four views is not found, setup
 * returns without installing the inset listener. The listener on the coordinator recomputes all
 * three margins each time insets are dispatched.
 */
package com.gardalio.tvshowmovies1.utils;

import android.graphics.Color;
import android.view.View;
import android.view.Window;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.gardalio.tvshowmovies1.R;

/**
 * Aplica os insets do sistema: margem superior da search area, do container de fragments
 * (status bar + altura da search area) e margem inferior do bottom nav flutuante.
 */
public final class BottomNavInsetsHelper {

    private BottomNavInsetsHelper() {
    }

    public static void setup(ComponentActivity activity) {
        EdgeToEdge.enable(activity);

        Window window = activity.getWindow();
        window.setNavigationBarColor(Color.TRANSPARENT);
        SystemBarUtils.forceLightSystemBarIcons(window);

        View coordinator = activity.findViewById(R.id.mainCoordinator);
        View searchArea = activity.findViewById(R.id.mainSearchContainer);
        View fragmentContainer = activity.findViewById(R.id.fragmentContainer);
        View bottomNavCard = activity.findViewById(R.id.bottomNavCard);
        // Returning here still leaves the edge-to-edge and bar styling in place, so content may
        // draw under the bars unpadded.
        if (coordinator == null || searchArea == null || fragmentContainer == null || bottomNavCard == null) return;

        int searchAreaHeight = activity.getResources().getDimensionPixelSize(R.dimen.main_search_area_height);
        int navMarginBottom = activity.getResources().getDimensionPixelSize(R.dimen.bottom_nav_float_margin);

        ViewCompat.setOnApplyWindowInsetsListener(coordinator, (v, insets) -> {
            // systemBars() covers both bars: top is the status bar height and bottom is the
            // navigation bar height.
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());

            // These casts require the three views to be direct children of a CoordinatorLayout;
            // any other parent makes them throw ClassCastException.
            CoordinatorLayout.LayoutParams searchParams =
                    (CoordinatorLayout.LayoutParams) searchArea.getLayoutParams();
            searchParams.topMargin = systemBars.top;
            searchArea.setLayoutParams(searchParams);

            CoordinatorLayout.LayoutParams frameParams =
                    (CoordinatorLayout.LayoutParams) fragmentContainer.getLayoutParams();
            // The container starts below both the status bar and the search area, e.g. a 24px
            // status bar plus a 56px search area gives an 80px top margin.
            frameParams.topMargin = systemBars.top + searchAreaHeight;
            fragmentContainer.setLayoutParams(frameParams);

            CoordinatorLayout.LayoutParams navParams =
                    (CoordinatorLayout.LayoutParams) bottomNavCard.getLayoutParams();
            // Lifts the floating card above the navigation bar by the extra margin, e.g. a 48px
            // bar plus 16px gives a 64px bottom margin.
            navParams.bottomMargin = systemBars.bottom + navMarginBottom;
            bottomNavCard.setLayoutParams(navParams);
            return insets;
        });

        // Forces an inset pass so the margins are set even if insets were dispatched before the
        // listener was attached.
        ViewCompat.requestApplyInsets(coordinator);
    }
}
