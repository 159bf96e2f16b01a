package com.weldenia.shirine2016;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/**
 * The part of the Android host that Robolectric leaves out: it runs the services that the app starts
 * and binds, one instance per class, as the system would, so that a screen meets its real services.
 */
final class Host {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private int startId;

	/** Makes bindService hand over the binders: the cache service's for its START action, the player's for any other. */
	Host bindable() {
		shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service(AudioService.class).onBind(null));
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent("com.weldenia.shirine2016.AudioCache.action.START", null, app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(null));
		return this;
	}

	/** The running instance of a service class, created on first use. */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> serviceClass) {
		return (T) controller(serviceClass).get();
	}

	/** Delivers every started service intent and every broadcast until nothing more is pending. */
	void settle() {
		for (int quiet = 0; quiet < 5; ) {
			Intent intent = shadowApp.getNextStartedService();
			if (intent != null) {
				quiet = 0;
				controller(serviceClass(intent.getComponent().getClassName())).withIntent(intent).startCommand(0, ++startId);
			} else {
				quiet++;
			}
			// Waits for the work of the services' own threads, such as an IntentService's.
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
					shadowOf(looper).idle();
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Taps a row of a screen's list, as a user does, and lets the services answer. */
	void tapRow(ListView list, int row) {
		shadowOf(list).performItemClick(row);
		settle();
	}

	/** The actions broadcast so far, each by the last part of its name. */
	static List<String> broadcasts() {
		List<String> actions = new ArrayList<>();
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			actions.add(i.getAction().replaceAll(".*\\.", ""));
		}
		return actions;
	}

	/**
	 * Ends a screen as a rotation does and returns its saved state with the showing managed dialog in
	 * it, as the platform saves it; Robolectric's own showDialog keeps the dialog out of that state.
	 */
	static Bundle rotated(ActivityController<? extends Activity> controller, int dialogId) {
		Bundle state = new Bundle();
		Bundle dialogs = new Bundle();
		dialogs.putIntArray("android:savedDialogIds", new int[] {dialogId});
		dialogs.putBundle("android:dialog_" + dialogId, shadowOf(controller.get()).getDialogById(dialogId).onSaveInstanceState());
		controller.pause().saveInstanceState(state).stop().destroy();
		state.putBundle("android:savedDialogs", dialogs);
		return state;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** A context-menu item: its group names the action, its id the list row. */
	static RoboMenuItem contextItem(int group, int row) {
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		return item;
	}

	private ServiceController<? extends Service> controller(Class<? extends Service> serviceClass) {
		ServiceController<? extends Service> controller = services.get(serviceClass);
		if (controller == null) {
			controller = Robolectric.buildService(serviceClass).create();
			services.put(serviceClass, controller);
		}
		return controller;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Service> serviceClass(String name) {
		try {
			return (Class<? extends Service>) Class.forName(name.contains(".") ? name : "com.weldenia.shirine2016." + name);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(name, e);
		}
	}
}
