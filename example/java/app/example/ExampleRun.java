/*
 * Drives the example in one test method. Each step acts on the SDK or the activities, then pump
 * lets real time pass while idling the main looper, so the SDK's own threads work between steps.
 * Touches are dispatched through the root view like real events, and screen changes are made by
 * hand on the activity controllers.
 */
package app.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import app.core.SessionRecorder;
import com.crashlytics.android.Crashlytics;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The host app's part, run under Robolectric: it sets the SDK up against the server given as
 * -Dsdk.server.url.0, uses the app a little and goes to the background. It prints what it does and
 * asserts nothing: example/run.sh shows what the server received.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() {
        say("server " + System.getProperty("sdk.server.url.0"));
        // setup() takes the activity through create, start and resume, so it is the resumed screen
        // when the recorder is set up.
        ActivityController<ExampleActivity> first = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity activity = first.get();

        SessionRecorder recorder = new SessionRecorder();
        recorder.setup("example-api-key", activity, false, 2, null, null);
        recorder.setRecordingEnabled(true);
        recorder.startRecording();
        pump(3000);
        say("setup done, recording: " + recorder.isRecording());

        recorder.setGlobalProperties("{\"plan\":\"free\"}", false);
        recorder.identify("user-42", "{\"name\":\"Ada\"}");
        recorder.trackEvent("checkout_opened");
        recorder.trackEvent("card_entered", "brand", "visa");
        // startEvent returns a handle that finishEvent and cancelEvent take; after 500 ms one
        // event is finished and the other cancelled.
        String paid = recorder.startEvent("payment");
        String video = recorder.startEvent("promo_video");
        pump(500);
        recorder.finishEvent(paid);
        recorder.cancelEvent(video, "user left");
        say("events: checkout_opened, card_entered, payment (finished), promo_video (cancelled)");

        activity.cardNumber.requestFocus();
        touch(activity.getWindow().getDecorView(), 40, 40);
        tap(activity.payButton);
        say("touched the screen and tapped Pay (clicks seen by the app: " + activity.clicks + ")");
        pump(3000);

        // Pause the first activity, resume the second, and only then stop the first: at no step is
        // no activity started, which is what separates a screen change from going to the
        // background.
        first.pause();
        ActivityController<SecondActivity> second = Robolectric.buildActivity(SecondActivity.class).setup();
        first.stop();
        say("changed screen to SecondActivity");
        pump(3000);

        second.pause().stop();
        say("app in the background");
        pump(8000);
        say("crash reporter got: " + Crashlytics.getValues());
    }

    /**
     * Targets the view's centre in screen coordinates through its root; e.g. a 200x50 view at (0,
     * 100) gets (100, 125).
     */
    private static void tap(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        touch(view.getRootView(), at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
    }

    private static void touch(View root, float x, float y) {
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the SDK's threads and the main looper run for the given time. */
    private static void pump(long millis) {
        // The loop is bounded by wall-clock time, and the 20 ms sleeps give other threads the CPU.
        // An interrupt ends the wait early with the flag restored.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static void say(String line) {
        System.out.println("example: " + line);
    }
}
