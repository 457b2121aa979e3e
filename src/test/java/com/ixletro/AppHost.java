/*
 * Drives the app's whole lifecycle for the tests around one shared playback service object.
 * Screens move by launch, click, back and waitFor, each ending in settle, which drains started
 * services and activities, removes finishing screens, reports the last unbind and idles the main
 * looper until nothing changes. The stack mirrors the back stack with the top last, and top reads
 * its last entry, so a step must have settled before top shows a newly started screen.
 */
package com.ixletro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.horsesounds.audiobunny.R;
import com.ixletro.activity.PlayActivity;
import com.ixletro.activity.SplashWelcomeScreen;
import com.ixletro.service.MyForeGroundService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Does the part that Android does for the app under Robolectric: it launches the launcher
 * activity, builds each activity that the app starts and finishes them in stack order, creates the
 * playback service, hands its binder to bindService and the started intents to onStartCommand,
 * and calls onUnbind when the last client unbinds. Intents for other apps are kept in
 * {@link #outside} for the run to answer.
 */
public class AppHost {
    /** The length of each bundled sound, which the MediaPlayer stand-in can't decode. */
    public static final int SOUND_MILLIS = 1000;
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Intents with no component or with another package's component, in the order the app sent
     * them; tests read them by index.
     */
    public final List<Intent> outside = new ArrayList<>();
    public final MyForeGroundService service;
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Controllers in launch order, the last being the resumed top; only open and settle change it.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Whether any connection was bound at the end of the previous settle pass, so onUnbind fires
     * once for each drop to zero.
     */
    private boolean bound;
    /**
     * Start ids handed to onStartCommand count up from 1 across the host's life, one per delivered
     * intent.
     */
    private int startId;

    public AppHost() {
        // Every data source reports a 1000 ms duration and no preparation delay, so tests can time
        // a sound's end with waitFor.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(SOUND_MILLIS, 0));
        // The service is created once, before any screen, and every bind and start in the run
        // reaches this same object.
        service = Robolectric.buildService(MyForeGroundService.class).create().get();
        // Binding to the service's component returns the binder from onBind, so screens connect
        // without the system.
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, MyForeGroundService.class),
                service.onBind(null));
    }

    /** Starts the app from its launcher activity. */
    public SplashWelcomeScreen launch() {
        open(new Intent(app, SplashWelcomeScreen.class));
        settle();
        return (SplashWelcomeScreen) top();
    }

    /** Launches the app and goes on from the splash to the song list. */
    public MainActivity openSongList() {
        launch();
        // The continue button is tapped only after two seconds of main-looper time have passed on
        // the splash.
        waitFor(Duration.ofSeconds(2));
        click(R.id.button_continue);
        return (MainActivity) top();
    }

    /** Taps a row of the song list: the player opens and plays that song. */
    public PlayActivity play(int row) {
        RecyclerView list = top().findViewById(R.id.listView_songs);
        // getChildAt counts laid-out rows, so row must be one the list currently shows.
        list.getChildAt(row).performClick();
        settle();
        return (PlayActivity) top();
    }

    public Activity top() {
        // Throws if the stack is empty, for instance after the last screen has finished.
        return stack.get(stack.size() - 1).get();
    }

    /** Clicks a view of the top activity, then follows what the app starts. */
    public void click(int id) {
        top().findViewById(id).performClick();
        settle();
    }

    public void back() {
        // settle then removes the top if the press marked it finishing and brings back the screen
        // below.
        top().onBackPressed();
        settle();
    }

    /** Lets time pass on the main thread, then follows what the app starts. */
    public void waitFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        settle();
    }

    /**
     * Follows the started service intents and activities, as the system delivers them before the
     * connections and messages that they cause, then runs what is due on the main thread, until
     * nothing more happens.
     */
    public void settle() {
        boolean moved;
        do {
            // Service intents go first in each pass so the service handles them before screens
            // react to what they trigger.
            moved = deliverServiceIntents();
            Intent intent;
            while ((intent = shadowApp.getNextStartedActivity()) != null) {
                open(intent);
                moved = true;
            }
            // Walks from the top down so removing an entry doesn't shift the ones still to be
            // checked.
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    boolean wasTop = i == stack.size() - 1;
                    ActivityController<? extends Activity> finished = stack.remove(i);
                    // Only the top is still started and resumed; the ones below were paused and
                    // stopped when covered, so they go straight to destroy.
                    if (wasTop) {
                        finished.pause().stop();
                    }
                    finished.destroy();
                    if (wasTop && !stack.isEmpty()) {
                        // The screen under a finished top comes back through restart and resume,
                        // as when a user returns to it.
                        stack.get(stack.size() - 1).restart().resume();
                    }
                    moved = true;
                }
            }
            boolean nowBound = !shadowApp.getBoundServiceConnections().isEmpty();
            // onUnbind is called only on the change from some connections to none, when the last
            // client has left.
            if (bound && !nowBound) {
                service.onUnbind(new Intent(app, MyForeGroundService.class));
            }
            bound = nowBound;
            // Idling may post new starts or finishes, so the loop condition checks the queues and
            // the stack again.
            shadowOf(Looper.getMainLooper()).idle();
        } while (moved || shadowApp.peekNextStartedActivity() != null || shadowApp.peekNextStartedService() != null
                || stack.stream().anyMatch(controller -> controller.get().isFinishing()));
    }

    private boolean deliverServiceIntents() {
        boolean any = false;
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            service.onStartCommand(intent, 0, ++startId);
            any = true;
        }
        return any;
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        ComponentName component = intent.getComponent();
        // Implicit intents such as a share chooser, and explicit ones for other packages, are kept
        // for the test rather than opened.
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            outside.add(intent);
            return;
        }
        // With CLEAR_TASK every screen is taken down from the top before the new one starts, so it
        // becomes the only entry.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                stack.remove(stack.size() - 1).pause().stop().destroy();
            }
        }
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        // The covered screen is paused before the new one is created and stopped only after that
        // one is visible.
        if (below != null) {
            below.pause();
        }
        try {
            // A component naming no loadable class ends the test with an IllegalStateException.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
            ActivityController<? extends Activity> next = Robolectric.buildActivity(type, intent).create();
            // The service gets the intents started in onCreate before anything that they cause.
            deliverServiceIntents();
            stack.add(next.start().postCreate(null).resume().visible());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (below != null) {
            below.stop();
        }
    }

    /** What the top screen shows: its texts, and the words of its image buttons, in layout order. */
    public String screen() {
        // The result starts with the activity's simple class name and a colon, e.g. "PlayActivity:
        // [tone_a] ..." for a player whose title text is tone_a.
        StringBuilder out = new StringBuilder(top().getClass().getSimpleName()).append(":");
        describe(top().getWindow().getDecorView(), out);
        return out.toString();
    }

    private void describe(View view, StringBuilder out) {
        // A hidden or gone view is skipped with all its children, so only what a user could see is
        // written.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, and since buttons are TextViews their labels appear in
        // brackets too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append("]");
        } else if (view instanceof ProgressBar) {
            out.append(" (progress bar)");
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            out.append(" (").append(view.getContentDescription()).append(")");
        }
        // A newline before the list and after each of its rows puts every row on its own line.
        if (view instanceof RecyclerView) {
            out.append("\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out);
                if (view instanceof RecyclerView) {
                    out.append("\n");
                }
            }
        }
    }
}
