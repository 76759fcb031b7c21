package com.rallera.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

// Replaces Robolectric's TabHost shadow and lets the framework's own TabHost code run.
@Implements(TabHost.class)
public class FrameworkTabHostShadow extends ShadowViewGroup {
}
