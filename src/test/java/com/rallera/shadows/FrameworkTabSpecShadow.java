package com.rallera.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

// Replaces Robolectric's TabSpec shadow and lets the framework's own TabSpec code run.
@Implements(TabHost.TabSpec.class)
public class FrameworkTabSpecShadow {
}
