/*
 * Plays a staggered entrance animation and moves on only once two conditions hold: a fixed splash
 * delay has passed and the routing config is resolved. onCreate starts the animation, preloads the
 * catalog, begins config resolution, and schedules both the delay and a timeout on one main-thread
 * handler. Each of the three completion paths sets its flag and calls navigateNextIfReady, so
 * whichever arrives last while the other flag is set triggers navigation. The timeout marks config
 * as resolved, so a slow fetch cannot hold the screen past it. navigateNext chooses the access
 * code screen or the stream selector, and the hasNavigated flag stops a second launch.
 */
package com.gardalio.tvshowmovies1.activities;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import androidx.appcompat.app.AppCompatActivity;

import com.gardalio.tvshowmovies1.R;
import com.gardalio.tvshowmovies1.activities.ads.RemoteAdConfig;
import com.gardalio.tvshowmovies1.livetv.TvRepository;
import com.gardalio.tvshowmovies1.utils.StreamAccessPreferences;
import com.gardalio.tvshowmovies1.utils.SystemBarUtils;

/** Shows the app splash screen and then routes to the access code screen or the stream selector. */
public class SplashActivity extends AppCompatActivity {

    /**
     * Start delay for the logo plate only; the other elements use their own literal delays in
     * startEntranceAnimation.
     */
    private static final long ANIMATION_START_DELAY_MS = 120L;
    /**
     * Minimum time on screen, even when the config is resolved at once.
     */
    private static final long SPLASH_DURATION_MS = 2400L;
    /**
     * Upper bound on waiting for the routing config; together with the 2400 ms delay, navigation
     * happens between 2.4 s and 5.2 s after onCreate.
     */
    private static final long CONFIG_ROUTE_TIMEOUT_MS = 5200L;

    /**
     * Holds both delayed callbacks; it is cleared in onDestroy so neither callback fires after the
     * activity is gone.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set once SPLASH_DURATION_MS has elapsed; it is one of the two conditions for navigating.
     */
    private boolean splashDelayFinished;
    /**
     * Set by any one of: access already completed, a config already loaded, the routing callback,
     * or the timeout.
     */
    private boolean configResolved;
    /**
     * Lets overlapping triggers, such as a late routing callback after the timeout, launch the
     * next screen only once.
     */
    private boolean hasNavigated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        SystemBarUtils.applyDarkSystemBars(this,
                getResources().getColor(R.color.splash_gradient_start, getTheme()),
                getResources().getColor(R.color.splash_gradient_end, getTheme()));

        startEntranceAnimation();

        // Starts the catalog preload so it can run while the splash is visible.
        TvRepository.getInstance(this).preloadCatalog();
        resolveRemoteConfigForRouting();

        // Both timers are posted after resolution begins; if configResolved is already true, only
        // this delay gates navigation.
        handler.postDelayed(this::onSplashDelayFinished, SPLASH_DURATION_MS);
        handler.postDelayed(this::onConfigRouteTimeout, CONFIG_ROUTE_TIMEOUT_MS);
    }

    /**
     * When access is already completed or a config has loaded before, routing need not wait, so
     * the flag is set at once and refresh is called without a callback. Otherwise the method waits
     * on refreshForRouting.
     */
    private void resolveRemoteConfigForRouting() {
        if (StreamAccessPreferences.isCompleted(this)) {
            configResolved = true;
            RemoteAdConfig.INSTANCE.refresh(this, null);
            return;
        }
        if (RemoteAdConfig.INSTANCE.hasLoadedConfig(this)) {
            configResolved = true;
            RemoteAdConfig.INSTANCE.refresh(this, null);
            return;
        }
        // Only this path leaves configResolved false, so navigation waits for onConfigResolved or
        // for the timeout, whichever comes first.
        RemoteAdConfig.INSTANCE.refreshForRouting(this, this::onConfigResolved);
    }

    /**
     * Builds one AnimatorSet per element and plays them all together, so the staggered start
     * delays (0, 120, 180, 350, 500, 620 and 780 ms) decide the order of appearance. The last
     * part, the progress fade, ends at 780 + 400 = 1180 ms, well inside the 2400 ms splash delay.
     */
    private void startEntranceAnimation() {
        View backdrop = findViewById(R.id.splashMovieBackdrop);
        View logoPlate = findViewById(R.id.splashLogoPlate);
        View logo = findViewById(R.id.imgSplashLogo);
        View brand = findViewById(R.id.txtSplashBrand);
        View tagline = findViewById(R.id.txtSplashTagline);
        View accent = findViewById(R.id.splashAccentLine);
        View progress = findViewById(R.id.splashProgress);

        ObjectAnimator backdropFade = ObjectAnimator.ofFloat(backdrop, View.ALPHA, 0f, 1f);
        ObjectAnimator backdropScaleX = ObjectAnimator.ofFloat(backdrop, View.SCALE_X, 1.05f, 1f);
        ObjectAnimator backdropScaleY = ObjectAnimator.ofFloat(backdrop, View.SCALE_Y, 1.05f, 1f);
        AnimatorSet backdropIntro = new AnimatorSet();
        backdropIntro.playTogether(backdropFade, backdropScaleX, backdropScaleY);
        backdropIntro.setDuration(1000L);
        backdropIntro.setInterpolator(new DecelerateInterpolator());

        ObjectAnimator plateFade = ObjectAnimator.ofFloat(logoPlate, View.ALPHA, 0f, 1f);
        ObjectAnimator plateScaleX = ObjectAnimator.ofFloat(logoPlate, View.SCALE_X, 0.84f, 1f);
        ObjectAnimator plateScaleY = ObjectAnimator.ofFloat(logoPlate, View.SCALE_Y, 0.84f, 1f);
        AnimatorSet plateIntro = new AnimatorSet();
        plateIntro.playTogether(plateFade, plateScaleX, plateScaleY);
        plateIntro.setDuration(700L);
        plateIntro.setStartDelay(ANIMATION_START_DELAY_MS);
        // The overshoot lets the plate scale briefly past 1 before it settles; the logo below uses
        // a stronger tension of 1.4.
        plateIntro.setInterpolator(new OvershootInterpolator(1.2f));

        ObjectAnimator logoFade = ObjectAnimator.ofFloat(logo, View.ALPHA, 0f, 1f);
        ObjectAnimator logoScaleX = ObjectAnimator.ofFloat(logo, View.SCALE_X, 0.72f, 1f);
        ObjectAnimator logoScaleY = ObjectAnimator.ofFloat(logo, View.SCALE_Y, 0.72f, 1f);
        AnimatorSet logoIntro = new AnimatorSet();
        logoIntro.playTogether(logoFade, logoScaleX, logoScaleY);
        logoIntro.setDuration(700L);
        logoIntro.setStartDelay(180L);
        logoIntro.setInterpolator(new OvershootInterpolator(1.4f));

        ObjectAnimator brandFade = ObjectAnimator.ofFloat(brand, View.ALPHA, 0f, 1f);
        ObjectAnimator brandMove = ObjectAnimator.ofFloat(brand, View.TRANSLATION_Y, 24f, 0f);
        AnimatorSet brandIntro = new AnimatorSet();
        brandIntro.playTogether(brandFade, brandMove);
        brandIntro.setDuration(500L);
        brandIntro.setStartDelay(350L);
        brandIntro.setInterpolator(new DecelerateInterpolator());

        ObjectAnimator taglineFade = ObjectAnimator.ofFloat(tagline, View.ALPHA, 0f, 1f);
        ObjectAnimator taglineMove = ObjectAnimator.ofFloat(tagline, View.TRANSLATION_Y, 16f, 0f);
        AnimatorSet taglineIntro = new AnimatorSet();
        taglineIntro.playTogether(taglineFade, taglineMove);
        taglineIntro.setDuration(450L);
        taglineIntro.setStartDelay(500L);
        taglineIntro.setInterpolator(new DecelerateInterpolator());

        ObjectAnimator accentFade = ObjectAnimator.ofFloat(accent, View.ALPHA, 0f, 1f);
        ObjectAnimator accentScale = ObjectAnimator.ofFloat(accent, View.SCALE_X, 0.4f, 1f);
        AnimatorSet accentIntro = new AnimatorSet();
        accentIntro.playTogether(accentFade, accentScale);
        accentIntro.setDuration(420L);
        accentIntro.setStartDelay(620L);
        accentIntro.setInterpolator(new DecelerateInterpolator());

        ObjectAnimator progressFade = ObjectAnimator.ofFloat(progress, View.ALPHA, 0f, 1f);
        progressFade.setDuration(400L);
        progressFade.setStartDelay(780L);

        AnimatorSet splashIntro = new AnimatorSet();
        splashIntro.playTogether(
                backdropIntro,
                plateIntro,
                logoIntro,
                brandIntro,
                taglineIntro,
                accentIntro,
                progressFade);
        splashIntro.start();
    }

    private void onSplashDelayFinished() {
        splashDelayFinished = true;
        navigateNextIfReady();
    }

    private void onConfigResolved() {
        configResolved = true;
        navigateNextIfReady();
    }

    /**
     * Treats the config as resolved even if the fetch is still pending. If the routing callback
     * arrives later, navigateNextIfReady runs again and hasNavigated blocks it.
     */
    private void onConfigRouteTimeout() {
        configResolved = true;
        navigateNextIfReady();
    }

    private void navigateNextIfReady() {
        if (splashDelayFinished && configResolved) {
            navigateNext();
        }
    }

    private void navigateNext() {
        // isFinishing covers a routing callback that arrives after the activity has already
        // started closing.
        if (hasNavigated || isFinishing()) {
            return;
        }
        hasNavigated = true;

        Class<?> next;
        // The access code screen is chosen only when access is not yet completed and the remote
        // config enables that screen; every other case goes to the stream selector.
        if (!StreamAccessPreferences.isCompleted(this)
                && RemoteAdConfig.INSTANCE.isAccessScreenEnabled(false)) {
            next = AccessCodeActivity.class;
        } else {
            next = StreamSelectorActivity.class;
        }

        Intent intent = new Intent(this, next);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Finishing removes the splash from the back stack, so Back from the next screen does not
        // return here.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Drops the pending delay and timeout callbacks so they do not touch this destroyed
        // activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
