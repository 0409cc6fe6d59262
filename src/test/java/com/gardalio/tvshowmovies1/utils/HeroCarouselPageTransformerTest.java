/*
 * Hosts a three-page ViewPager2 with HeroCarouselPageTransformer in a running MainActivity, and
 * checks the look each page gets from its offset to the current item. The adapter stores the views
 * it binds in pages, and every check comes after flow.run, which must lay the pager out. Moving to
 * item 1 mirrors the side page and binds the third page, which the direct transformPage calls then
 * use.
 */
package com.gardalio.tvshowmovies1.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.gardalio.tvshowmovies1.AppFlow;
import com.gardalio.tvshowmovies1.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 13: the hero carousel transformer on the pages of a ViewPager2. */
@RunWith(RobolectricTestRunner.class)
public class HeroCarouselPageTransformerTest {
    /**
     * Indexed by adapter position, and its length is also the item count; an entry stays null
     * until that position is bound.
     */
    private final View[] pages = new View[3];

    private static void assertLook(View page, float scale, float alpha, float rotationY, float shiftOfWidth) {
        assertEquals(scale, page.getScaleX(), 1e-4f);
        assertEquals(scale, page.getScaleY(), 1e-4f);
        assertEquals(alpha, page.getAlpha(), 1e-4f);
        assertEquals(rotationY, page.getRotationY(), 1e-4f);
        // Translation is checked as a share of width: for example, -0.2 on a 1000 px page means
        // -200 px, hence the looser tolerance.
        assertEquals(shiftOfWidth * page.getWidth(), page.getTranslationX(), 1e-2f);
    }

    @Test
    public void centrePageInFocusSidePagesRecede() {
        AppFlow flow = new AppFlow();
        Activity activity = flow.launch(MainActivity.class, new Intent());
        ViewPager2 pager = new ViewPager2(activity);
        // Keeps the neighbour of the current item built and transformed, so pages[1] exists while
        // item 0 shows; full-size pages would otherwise leave it unbound.
        pager.setOffscreenPageLimit(1);
        pager.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View page = new View(parent.getContext());
                // ViewPager2 throws if a page does not fill it with MATCH_PARENT.
                page.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                return new RecyclerView.ViewHolder(page) { };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                pages[position] = holder.itemView;
            }

            @Override
            public int getItemCount() {
                return pages.length;
            }
        });
        pager.setPageTransformer(new HeroCarouselPageTransformer());
        activity.setContentView(pager);
        flow.run(200);

        // A zero width would let every shift check pass trivially.
        assertTrue(pages[0].getWidth() > 0);
        assertLook(pages[0], 0.9f, 1f, 0f, 0f);
        assertEquals(24f, pages[0].getTranslationZ(), 1e-4f);
        // One page to the right: turned -7, pulled in by a fifth of its width, and pivoting on its
        // left edge.
        assertLook(pages[1], 0.6f, 0.3f, -7f, -0.2f);
        assertEquals(0f, pages[1].getPivotX(), 1e-4f);

        pager.setCurrentItem(1, false);
        flow.run(200);
        assertLook(pages[1], 0.9f, 1f, 0f, 0f);
        // At offset -1 it is the mirror image: turn and shift change sign and the pivot moves to
        // the right edge.
        assertLook(pages[0], 0.6f, 0.3f, 7f, 0.2f);
        assertEquals(pages[0].getWidth(), pages[0].getPivotX(), 1e-4f);

        // Half way, and far off: the shift and the turn stop growing at 1.2 and the page vanishes.
        HeroCarouselPageTransformer transformer = new HeroCarouselPageTransformer();
        transformer.transformPage(pages[2], 0.5f);
        // Offset 0.5 lands midway: scale from 0.9 to 0.6 gives 0.75, alpha from 1 to 0.3 gives
        // 0.65, and turn and shift are half of -7 and -0.2.
        assertLook(pages[2], 0.75f, 0.65f, -3.5f, -0.1f);
        transformer.transformPage(pages[2], 3f);
        // The offset is capped at 1.2: -7 × 1.2 = -8.4 and -0.2 × 1.2 = -0.24, while scale stays
        // at 0.6.
        assertLook(pages[2], 0.6f, 0f, -8.4f, -0.24f);
    }
}
