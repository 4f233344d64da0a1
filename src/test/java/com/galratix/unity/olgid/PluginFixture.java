/*
 * Base for the plug-in tests. Before each test it clears the plug-in's static init flag, captures
 * System.out, starts a new Unity activity and builds a plug-in for game object Game with consumer
 * key ck and secret cs. Messages for Unity are found in the captured output as lines that start
 * with Game, a dot, the method name and a space, then the JSON. sent and last decode those lines
 * per method, and login signs in and runs the screen to its end.
 */
package com.galratix.unity.olgid;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the plug-in as Unity does, on a new SDK for each test, and reads what it sent to Unity.
 */
abstract class PluginFixture {

    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    private PrintStream stdout;
    AndroidPlugin plugin;

    @Before
    public void startPlugin() throws Exception {
        forgetInitialization();
        stdout = System.out;
        // Autoflush keeps the buffer current after each println; UTF-8 matches the charset sent
        // decodes with, so Japanese message text survives.
        System.setOut(new PrintStream(sent, true, "UTF-8"));
        UnityHostExample.startUnity();
        plugin = new AndroidPlugin("Game", "app", "ck", "cs", "cid", "csec", "https://r", "https://v", "env", "dev");
    }

    @After
    public void restoreOut() {
        // Without the restore, later tests and the runner's own output would keep writing into
        // this test's buffer.
        System.setOut(stdout);
    }

    /** Each message that Unity's method received, in order. */
    List<JSONObject> sent(final String method) throws Exception {
        final String prefix = "Game." + method + " ";
        final List<JSONObject> messages = new ArrayList<>();
        // The whole buffer is parsed on each call, so results add up over a test. org.json escapes
        // newlines inside strings, so a multi-line errorMessage still fits on one line.
        for (final String line : sent.toString("UTF-8").split("\n")) {
            if (line.startsWith(prefix)) {
                messages.add(new JSONObject(line.substring(prefix.length())));
            }
        }
        return messages;
    }

    JSONObject last(final String method) throws Exception {
        final List<JSONObject> messages = sent(method);
        // Null when no message was sent, so a caller reading a field gets a NullPointerException.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    void login() throws Exception {
        plugin.login("login");
        UnityHostExample.settle();
    }

    /** The flag is static and the test process outlives one app: each test's plug-in initializes anew. */
    static void forgetInitialization() throws Exception {
        final Field initializedOnce = AndroidPlugin.class.getDeclaredField("staticInitializedOnce");
        initializedOnce.setAccessible(true);
        initializedOnce.set(null, false);
    }

    static Object field(final Object target, final String name) throws Exception {
        // Looks up the field only in the object's own runtime class, not its superclasses.
        final Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
