/*
 * An activity class that adds nothing to AppCompatActivity's behaviour.
 */
package com.gardalio.tvshowmovies1.onboarding;

import androidx.appcompat.app.AppCompatActivity;

public class OnboardingActivity extends AppCompatActivity {
}
