package org.belrarel.android.taskswitcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, kept out of the plain test run (README: mvn -B test -Dtest=AppStart). It does the
 * host's part: sends the launcher icon's intent to LauncherActivity, then starts each activity
 * that the app asks for until none is asked for, and serves TaskSwitcherService. Each screen is
 * printed and saved as target/screen-N-Name.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), LauncherActivity.class);
		int screen = 0;

		while (intent != null) {
			final ActivityInfo info = intent.resolveActivityInfo(RuntimeEnvironment.getApplication().getPackageManager(), 0);
			if (info == null || !info.packageName.equals(RuntimeEnvironment.getApplication().getPackageName())) {
				System.out.println("Started outside the app: " + intent);
				break;
			}
			final Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.name);
			final Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			Host.deliverStarts();
			shadowOf(Looper.getMainLooper()).idle();

			final String file = "target/screen-" + (++screen) + "-" + type.getSimpleName() + ".png";
			System.out.println("Screen " + screen + ": " + type.getName() + (activity.isFinishing() ? " (finished)" : "") + " -> " + file);
			save(activity.getWindow().getDecorView(), file);
			intent = shadowOf(activity).getNextStartedActivity();
		}
	}

	private static void save(View view, String file) throws Exception {
		final Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
