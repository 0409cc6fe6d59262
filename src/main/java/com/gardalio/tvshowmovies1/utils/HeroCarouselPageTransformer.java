/*
 * Maps each ViewPager2 page's position (0 centered, ±1 adjacent) to scale, alpha, depth, Y
 * rotation and horizontal shift. The centered page is largest and opaque, while neighbors shrink,
 * fade, tilt and are pulled toward the center. Position is clamped to ±1.2, most effects saturate
 * at ±1, and pages beyond ±1.2 become fully transparent.
 */
package com.gardalio.tvshowmovies1.utils;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager2.widget.ViewPager2;

/**
 * Carousel leve: página central em foco e laterais levemente recuadas.
 */
public class HeroCarouselPageTransformer implements ViewPager2.PageTransformer {

    private static final float CENTER_SCALE = 0.9f;
    private static final float SIDE_SCALE = 0.6f;
    private static final float SIDE_ALPHA = 0.3f;
    private static final float SIDE_OFFSET_RATIO = 0.2f;

    @Override
    public void transformPage(@NonNull View page, float position) {
        float rawPosition = position;
        position = Math.max(-1.2f, Math.min(1.2f, position));

        float clampedPosition = Math.max(-1f, Math.min(1f, position));
        float scaleFactor = CENTER_SCALE - SIDE_SCALE;
        // Interpolates from 0.9 at center to 0.6 at |position| ≥ 1, e.g. position 0.5 gives 0.6 +
        // 0.3 × 0.5 = 0.75.
        float scale = SIDE_SCALE + scaleFactor * (1f - Math.min(1f, Math.abs(position)));

        page.setCameraDistance(16000 * page.getResources().getDisplayMetrics().density);

        // Position -1 puts the pivot at the right edge and +1 at the left edge, so side pages
        // shrink toward the center page.
        float pivotX = page.getWidth() * (0.5f - clampedPosition * 0.5f);
        page.setPivotX(pivotX);
        page.setPivotY(page.getHeight() * 0.5f);

        // Position 1 shifts the page left by 20% of its width, and at the 1.2 clamp by 24%.
        page.setTranslationX(-position * page.getWidth() * SIDE_OFFSET_RATIO);
        page.setTranslationZ((1f - Math.min(1f, Math.abs(position))) * 24f);

        float rotation = 7f * -position;
        page.setRotationY(rotation);

        page.setScaleX(scale);
        page.setScaleY(scale);

        // Páginas além do alcance visível ficam totalmente transparentes
        float alpha = Math.abs(rawPosition) > 1.2f ? 0f
                : SIDE_ALPHA + (1f - Math.min(1f, Math.abs(position))) * (1f - SIDE_ALPHA);
        // Position 0.5 gives 0.3 + 0.5 × 0.7 = 0.65.
        page.setAlpha(alpha);
    }
}
