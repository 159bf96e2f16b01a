/*
 * Runs one launcher screen as a host would and reports what it shows. It finds the launcher
 * activity whose class name ends with the chosen name and makes Host answer binds with the real
 * services. It creates the activity and settles pending service intents and broadcasts. It then
 * prints the action bar title and list rows of a list screen, and the visibility, enabled state
 * and value of known controls. Last it draws the window at 480×800 into a PNG under target/.
 */
package com.weldenia.shirine2016;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs an album screen in Robolectric as the host's launcher would, and prints what it shows.
 * Not part of the test run; started by the README's command with -Dactivity=Audio84213 (84215, 84219, 84220).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostDriver {

	@Test
	public void start() throws Exception {
		// Defaults to Audio84213 when no activity property is given.
		String name = System.getProperty("activity", "Audio84213");
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		Intent intent = null;
		// Searches only this package's launcher activities; if several match the suffix, the last
		// one found is used.
		for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
			if (info.activityInfo.name.endsWith("." + name)) {
				intent = new Intent(launcher).setClassName(info.activityInfo.packageName, info.activityInfo.name);
			}
		}
		if (intent == null) {
			throw new IllegalArgumentException("No launcher activity " + name);
		}
		// Binders must be in place before setup, so binds made while the screen starts reach the
		// real services.
		Host host = new Host().bindable();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
		host.settle();

		System.out.println("Screen: " + name);
		if (activity instanceof SherlockListActivity) {
			System.out.println("Title: " + ((SherlockListActivity) activity).getSupportActionBar().getTitle());
			ListView list = ((SherlockListActivity) activity).getListView();
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				// A null convertView makes the adapter build a new row view for each index.
				View row = list.getAdapter().getView(i, null, list);
				System.out.println("Row " + i + ": " + texts(row));
			}
		}
		View root = activity.getWindow().getDecorView();
		for (String control : new String[] {"play", "pause", "stop", "prev", "next", "seekbar", "time_current", "time_total", "track_title"}) {
			// getIdentifier gives 0 for an unknown id name, so controls the app does not define
			// are skipped.
			int id = activity.getResources().getIdentifier(control, "id", activity.getPackageName());
			View view = id == 0 ? null : root.findViewById(id);
			if (view != null) {
				String state = view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
				state += view.isEnabled() ? ", enabled" : ", disabled";
				if (view instanceof ProgressBar) {
					state += ", " + ((ProgressBar) view).getProgress() + "/" + ((ProgressBar) view).getMax();
				} else if (view instanceof TextView && !(view instanceof Button)) {
					state += ", \"" + ((TextView) view).getText() + "\"";
				}
				System.out.println("Control " + control + ": " + state);
			}
		}
		// Measures and lays out at an exact 480×800 so the view tree matches the bitmap it is
		// drawn into.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target directory must already exist; the stream is closed even if compression
		// throws.
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: target/" + name + ".png");
	}

	/**
	 * Collects text depth first, joining nonempty parts with " | "; a row with a title and a
	 * description prints as "title | description".
	 */
	private static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder all = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String text = texts(((ViewGroup) view).getChildAt(i));
				if (!text.isEmpty()) {
					all.append(all.length() > 0 ? " | " : "").append(text);
				}
			}
		}
		return all.toString();
	}
}
