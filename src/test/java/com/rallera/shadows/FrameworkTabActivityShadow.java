package com.rallera.shadows;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;

// Replaces Robolectric's TabActivity shadow and lets the framework's own TabActivity code run.
@Implements(TabActivity.class)
public class FrameworkTabActivityShadow extends ShadowActivityGroup {
}
