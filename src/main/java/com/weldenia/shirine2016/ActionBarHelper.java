package com.weldenia.shirine2016;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * The action bar of the album screens: its title, its home/up button and the items of the default
 * options menu. The id a screen keeps for it is the title resource of the screen's manifest entry.
 */
final class ActionBarHelper {

	/** The screen's title resource from the manifest, or 0 when it has none. */
	static int getTitleResId(Activity activity) {
		try {
			return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).labelRes;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	static void styleActionBar(ActionBar actionBar, boolean useLogo, boolean homeAsUp) {
		actionBar.setDisplayUseLogoEnabled(useLogo);
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
	}

	static void applyTitle(Activity activity, ActionBar actionBar, int titleResId) {
		actionBar.setTitle(getTitle(activity, titleResId));
	}

	static void updateActionBar(ActionBar actionBar, int titleResId) {
		if (actionBar != null && titleResId > 0) {
			actionBar.setTitle(titleResId);
		}
	}

	/** The screen's title, or the activity's own title when the screen has no title resource. */
	static String getTitle(Activity activity, int titleResId) {
		return titleResId > 0 ? activity.getString(titleResId) : String.valueOf(activity.getTitle());
	}

	/** Handles the default options menu: About opens dialog 0, home/up leaves the screen. */
	static boolean handleOptionsItem(Activity activity, MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.about) {
			activity.showDialog(0);
			return true;
		}
		if (id == android.R.id.home) {
			activity.finish();
			return true;
		}
		return false;
	}

	/** The screen's action bar (ActionBarSherlock's for the album screens), or null when it has none. */
	static Object getActionBar(Activity activity) {
		if (activity instanceof SherlockListActivity) {
			return ((SherlockListActivity) activity).getSupportActionBar();
		}
		return activity.getActionBar();
	}
}
