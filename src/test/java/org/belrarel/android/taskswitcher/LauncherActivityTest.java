package org.belrarel.android.taskswitcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
	@Test
	public void firstRunOpensWizard() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(FirstStartActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(ITaskSwitcherService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
	}
}
