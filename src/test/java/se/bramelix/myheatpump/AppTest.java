package se.bramelix.myheatpump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts screens as Android would, waits for background work, and closes all after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected StandInServer standIn;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    protected <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(0, controller);
        return controller;
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        return start(type, intent).get();
    }

    /** The intent of the screen that {@code from} asked Android to start next, checked for its class. */
    protected static Intent nextStarted(Activity from, Class<?> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Starts the screen that {@code from} asked Android to start next, checking its class. */
    protected <T extends Activity> T launchNext(Activity from, Class<T> expected) {
        return launch(expected, nextStarted(from, expected));
    }

    /** Android's permission dialog, which the activity started last, answers for one permission. */
    protected static void answerPermission(Activity activity, String permission, int result) {
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        }
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock keeping pace, until the condition holds. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    @After
    public void closeAll() throws InterruptedException {
        for (ActivityController<?> controller : controllers) {
            controller.close();
        }
        controllers.clear();
        if (standIn != null) {
            standIn.stop();
            standIn = null;
        }
    }
}
