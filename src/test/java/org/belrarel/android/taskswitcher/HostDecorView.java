package org.belrarel.android.taskswitcher;

import android.view.animation.Animation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part: Robolectric's animation runner fails on a window's decor view, whose parent is
 * no view. The window's own fade-out is left out here; its content's animations still run.
 */
@Implements(className = "com.android.internal.policy.DecorView", isInAndroidSdk = false)
public class HostDecorView extends ShadowViewGroup {
	@Override
	@Implementation
	protected void setAnimation(Animation animation) {
	}
}
