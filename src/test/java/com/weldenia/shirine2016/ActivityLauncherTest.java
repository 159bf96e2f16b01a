package com.weldenia.shirine2016;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityLauncherTest {
    public static class Screen extends Activity {
    }

    public static class Job {
        static Activity ranWith;

        public void runIntent(Activity activity) {
            ranWith = activity;
        }
    }

    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    @Test
    public void startsAnActivityOfTheAppByName() {
        ActivityLauncher.launchActivity(activity, "ActivityLauncherTest$Screen", "screen");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Screen.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Test
    public void runsRunIntentOfAClassThatIsNotAnActivity() {
        ActivityLauncher.launchActivity(activity, "ActivityLauncherTest$Job", "job");
        assertSame(activity, Job.ranWith);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void anUnknownNameStartsNothing() {
        ActivityLauncher.launchActivity(activity, "NoSuchScreen", "none");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
