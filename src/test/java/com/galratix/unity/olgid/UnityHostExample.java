/*
 * Acts as the Unity host in two ways. As a JUnit test it replays a file of calls against
 * AndroidPlugin, and its static helpers let the other tests run activities as Android would.
 * startUnity clears the tracked activities and installs a new UnityPlayer.currentActivity. settle
 * starts every activity launched for result, delivers each finished one's result to its starter,
 * and destroys it. runUntilIdle first runs the main looper's delayed tasks; the running list is
 * static, shared by all helpers, and cleared only by startUnity.
 */
package com.galratix.unity.olgid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plays the Unity host, and no more: run with {@code mvn test -Dtest=UnityHostExample -Dcalls=FILE}.
 * The file's first line holds the constructor's arguments, tab-separated; each further line is
 * {@code method<TAB>arg...}, called by name as AndroidJavaObject.Call does. After each call the
 * activities are run as Android would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    /**
     * One activity started for result: its controller, the activity that started it, and the
     * request code its result is delivered under.
     */
    private static final class Running {
        ActivityController<? extends Activity> controller;
        Activity starter;
        int requestCode;
    }

    /**
     * Shared by start and settle across calls; settle removes entries as their activities finish.
     */
    private static final List<Running> running = new ArrayList<>();

    @Test
    public void run() throws Exception {
        // Without -Dcalls, getProperty gives null and reading the file fails.
        final List<String> lines = Files.readAllLines(Paths.get(System.getProperty("calls")));
        startUnity();
        // The -1 limit keeps trailing empty fields, so "a\t\t" passes three arguments, the last
        // two empty, instead of one.
        final Object plugin = invoke(AndroidPlugin.class.getConstructors(), null, lines.get(0).split("\t", -1));
        for (final String line : lines.subList(1, lines.size())) {
            if (line.isEmpty()) {
                continue;
            }
            final String[] call = line.split("\t", -1);
            // All overloads of the name are collected, and invoke picks the one whose parameter
            // count matches.
            final List<Method> methods = new ArrayList<>();
            for (final Method method : AndroidPlugin.class.getMethods()) {
                if (method.getName().equals(call[0])) {
                    methods.add(method);
                }
            }
            final Object result = invoke(methods.toArray(new Method[0]), plugin, Arrays.copyOfRange(call, 1, call.length));
            // methods.get(0) is reached only after invoke has found a match, so the list is never
            // empty here.
            if (methods.get(0).getReturnType() != void.class) {
                System.out.println(call[0] + " -> " + result);
            }
            // Each call is followed by settle, so activities it started have run before the next
            // line.
            settle();
        }
        // The final step lets delayed replies from the last calls arrive.
        runUntilIdle();
    }

    /** Calls the one whose parameter count matches, turning each text argument into its type. */
    private static Object invoke(final Executable[] candidates, final Object target, final String[] args) throws Exception {
        // The first candidate with the right count wins; only boolean parameters are converted,
        // and every other parameter gets the text as it is.
        for (final Executable executable : candidates) {
            if (executable.getParameterCount() != args.length) {
                continue;
            }
            final Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                final Class<?> type = executable.getParameterTypes()[i];
                values[i] = type == boolean.class ? Boolean.parseBoolean(args[i]) : args[i];
            }
            return executable instanceof Constructor
                    ? ((Constructor<?>) executable).newInstance(values)
                    : ((Method) executable).invoke(target, values);
        }
        throw new NoSuchMethodException(Arrays.toString(candidates) + " with " + args.length + " arguments");
    }

    /** Unity's own activity: a plain one, set as UnityPlayer.currentActivity. */
    static Activity startUnity() {
        // Clearing first keeps activities from an earlier test from receiving results from this
        // one.
        running.clear();
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        return UnityPlayer.currentActivity;
    }

    /**
     * Starts what was started, hands each finished activity's result to the one that started it
     * for result, destroys finished ones, and runs the main looper's due tasks.
     */
    static void settle() throws Exception {
        // idle runs only tasks already due; delayed ones wait for runUntilIdle.
        shadowOf(Looper.getMainLooper()).idle();
        start(UnityPlayer.currentActivity);
        // Repeats until a pass finds nothing finishing, because a delivered result or a destroy
        // can make another activity finish.
        for (boolean changed = true; changed; ) {
            changed = false;
            // Iterates over a copy because entries are removed in the loop.
            for (final Running finished : new ArrayList<>(running)) {
                final Activity activity = finished.controller.get();
                if (!activity.isFinishing()) {
                    continue;
                }
                running.remove(finished);
                // Entries with a negative request code are destroyed without a result being
                // delivered.
                if (finished.requestCode >= 0) {
                    final ShadowActivity shadow = shadowOf(activity);
                    // The result code and intent are read before the destroy below.
                    shadowOf(finished.starter).callOnActivityResult(finished.requestCode, shadow.getResultCode(), shadow.getResultIntent());
                    // Picks up anything the starter launched from onActivityResult.
                    start(finished.starter);
                }
                finished.controller.pause().stop().destroy();
                // Runs tasks the destroy posted before the next pass checks for finishing
                // activities.
                shadowOf(Looper.getMainLooper()).idle();
                changed = true;
            }
        }
    }

    /** Lets the clock run until nothing is pending. */
    static void runUntilIdle() throws Exception {
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        settle();
    }

    private static void start(final Activity starter) throws Exception {
        ShadowActivity.IntentForResult started;
        // Each pop removes the entry, so every launch is started once. The recursion sets up each
        // new activity and then starts its own launches, depth first.
        while ((started = shadowOf(starter).getNextStartedActivityForResult()) != null) {
            final Running next = new Running();
            next.starter = starter;
            next.requestCode = started.requestCode;
            next.controller = Robolectric.buildActivity(
                    Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class), started.intent);
            running.add(next);
            next.controller.setup();
            start(next.controller.get());
        }
    }
}
