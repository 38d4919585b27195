/*
 * An activity with no code of its own beyond AppCompatActivity's defaults.
 */
package com.galmevio.shifu.view.activity.impl;

import androidx.appcompat.app.AppCompatActivity;

public class OrderReviewActivity extends AppCompatActivity {
}
