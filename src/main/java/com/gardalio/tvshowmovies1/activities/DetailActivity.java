/*
 * An empty activity that adds nothing to AppCompatActivity's default behavior.
 */
package com.gardalio.tvshowmovies1.activities;

import androidx.appcompat.app.AppCompatActivity;

public class DetailActivity extends AppCompatActivity {
}
