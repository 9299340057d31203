package com.renvatro.android.smartpanicsNG.features.flowinit;

import androidx.appcompat.app.AppCompatActivity;

/** The launcher screen (its routing to enrolment, terms or home comes with the start of the app). */
public class SplashActivity extends AppCompatActivity {
}
