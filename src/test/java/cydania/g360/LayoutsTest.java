/*
 * Inflates every layout named in layout_ids.txt inside a themed AppCompat activity and checks that
 * each listed id exists in it and, when a type is given, that the view is an instance of that
 * type. Each row is a layout name followed by space-separated tokens of the form id or id:Type.
 * viewClass resolves a bare type name against a list of package prefixes. At the end the count of
 * checked rows must equal the number of files in src/main/res/layout.
 */
package cydania.g360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Every layout in res/layout inflates, and holds each id that the code looks up in it, of the type
 * that the code casts it to (table: layout_ids.txt beside this class).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutsTest {

	/**
	 * Tried in this order, so the first package holding a class of that simple name wins.
	 */
	private static final String[] PACKAGES = { "android.widget.", "android.view.", "android.webkit.",
			"cydania.g360.gui.controls.", "androidx.drawerlayout.widget.", "androidx.constraintlayout.widget.",
			"androidx.viewpager.widget.", "androidx.viewpager2.widget.", "androidx.recyclerview.widget." };

	@Test
	public void everyLayoutHoldsTheViewsItsCodeLooksUp() throws Exception {
		ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
		// Set before setup so layouts that need the AppCompat theme inflate.
		controller.get().setTheme(R.style.AppTheme);
		AppCompatActivity activity = controller.setup().get();
		int checked = 0;
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				LayoutsTest.class.getResourceAsStream("layout_ids.txt"), StandardCharsets.UTF_8))) {
			for (String line; (line = in.readLine()) != null;) {
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				String[] row = line.split(" ");
				// getIdentifier returns 0 for an unknown name, which the next line reports with
				// the layout's name.
				int layout = activity.getResources().getIdentifier(row[0], "layout", "cydania.g360");
				assertTrue(row[0], layout != 0);
				// The parent supplies layout parameters for the root while attachToRoot false
				// keeps the view detached.
				View root = activity.getLayoutInflater().inflate(layout, new FrameLayout(activity), false);
				for (int i = 1; i < row.length; i++) {
					String[] idAndType = row[i].split(":");
					int id = activity.getResources().getIdentifier(idAndType[0], "id", "cydania.g360");
					View view = root.findViewById(id);
					assertNotNull(row[0] + " lacks " + idAndType[0], view);
					if (idAndType.length > 1)
						assertTrue(row[0] + ": " + idAndType[0] + " is no " + idAndType[1], viewClass(idAndType[1]).isInstance(view));
				}
				checked++;
			}
		}
		// The path is relative to the working directory; a layout without a row, or a row counted
		// twice, changes the count and fails the test.
		assertEquals(new java.io.File("src/main/res/layout").list().length, checked);
	}

	private static Class<?> viewClass(String name) throws ClassNotFoundException {
		for (String p : PACKAGES) {
			try {
				// For example, TextView fails as android.widget.TextView only if missing, then the
				// next prefix is tried.
				return Class.forName(p + name);
			} catch (ClassNotFoundException e) {
				// next package
			}
		}
		// Reached only when no listed package holds the name.
		throw new ClassNotFoundException(name);
	}
}
