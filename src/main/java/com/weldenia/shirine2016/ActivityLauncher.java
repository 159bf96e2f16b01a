package com.weldenia.shirine2016;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressWarnings("UnusedDeclaration")
public final class ActivityLauncher {
	
	/**
	 * Starts the intent through AudioLoader, calling prepare first, the same way
	 * launchActivity does.
	 */
	public static void startIntent(final Activity activity, final Intent intent) {
		AudioLoader.prepare();
		
		AudioLoader.run(activity, new IntentLauncher(activity, intent));
	}
	
	/**
	 * Launches a class of this app by name: activities are started,
	 * any other class is instantiated and its "runIntent" method invoked.
	 */
	@SuppressWarnings({ "UnusedDeclaration", "unchecked" })
	public static void launchActivity(final Activity activity, final String className, final String archive) {
		
		// Construct full class name
		final String fullClassName = activity.getPackageName() + '.' + className;
		
		// The name is resolved under the app package, so className "Player" loads getPackageName()
		// + ".Player".
		try {
			
			// Get the class
			final Class candidateActivityClass = Class.forName(fullClassName);
			
			// If this is an activity, start it
			final boolean isActivity = Activity.class.isAssignableFrom(candidateActivityClass);
			
			if (isActivity) {
				
				// Start the activity
				Intent intent = new Intent(activity, candidateActivityClass);
				// If the activity is already in the task, the activities above it are finished
				// instead of stacking another copy on top.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				AudioLoader.prepare();
				
				AudioLoader.run(activity, new IntentLauncher(activity, intent));
				
			} else {
				
				// This is not an activity, instantiate it.
				// Needs an accessible no-argument constructor. Otherwise the exception is caught
				// below and nothing runs.
				Object instance = candidateActivityClass.newInstance();
				
				// Run a method on the instance
				final Method[] methods = candidateActivityClass.getDeclaredMethods();
				final int count = methods.length;
				
				for (int i = 0; i < count; i++) {
					Method method = methods[i];
				
					// Only methods declared on the class itself are searched, not inherited ones,
					// and every method named runIntent is invoked.
					if (method.getName().equals("runIntent")) {
						try {
							// Exceptions thrown inside runIntent are swallowed, and any further
							// matches still run.
							method.invoke(instance, activity);
						} catch (final InvocationTargetException e) {
						}
					}
				}
			}
		} catch (final ClassNotFoundException e) {
			final String message = "Unknown class '" + fullClassName + "' for '" + archive + "' activity.";
		} catch (InstantiationException e) {
		} catch (IllegalAccessException e) {
		}
	}
}
