/*
 * Reads call descriptions from the file named by the start.calls system property and runs each one
 * by reflection. run finds the longest dotted prefix that loads as a class and invokes the
 * remaining names as a chain, converting string arguments to the parameter types. It then idles
 * the looper and drains the started activities and Unity messages, so each call's effects print
 * directly under it.
 */
package com.garrenia.nativetoolkit;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.Host;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The program's start (run by ./start, not by the test suite): launches MainActivity under
 * Robolectric (with the Facebook SDK initialized, as Unity's Facebook plug-in does), then makes the
 * calls that Unity would make through AndroidJavaClass, printing each return value, each activity
 * started and every message that reached UnityPlayer.UnitySendMessage.
 * Array arguments are comma-separated, as in "3,1" for an int[]; $FILES stands for the app's files folder.
 * The calls file holds one argument a line, a call's qualified method name first, and "--" between calls.
 * "pkg.Class.getSdk.StartVibratorOnce" calls the static getSdk(), then StartVibratorOnce on what it returns.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.initFacebook(activity);
        System.out.println("MainActivity started; its files folder is " + activity.getFilesDir());
        // Prints and clears the messages sent during startup, so they are not shown as output of
        // the first call.
        printMessages();
        List<String> call = new ArrayList<>();
        // A call is run at each "--" line, and once more at the end if the file does not end with
        // "--". $FILES is replaced on every line, including the name line.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("start.calls")), StandardCharsets.UTF_8)) {
            if (line.equals("--")) {
                run(call);
                call.clear();
            } else {
                call.add(line.replace("$FILES", activity.getFilesDir().getPath()));
            }
        }
        if (!call.isEmpty()) {
            run(call);
        }
    }

    private static void run(List<String> call) {
        String name = call.get(0);
        List<String> args = call.subList(1, call.size());
        System.out.println("> " + String.join(" ", call));
        try {
            // Tries prefixes from longest to shortest: for "a.b.C.m" it tries "a.b.C" first, then
            // "a.b". The variable first ends as the number of parts that name the class, so the
            // parts from first onward are method names. If no prefix loads, cls stays null, and
            // the resulting failure is printed by the catch.
            String[] parts = name.split("\\.");
            Class<?> cls = null;
            int first = parts.length;
            while (cls == null && --first > 0) {
                try {
                    cls = Class.forName(String.join(".", Arrays.copyOfRange(parts, 0, first)));
                } catch (ClassNotFoundException e) {
                    // a shorter prefix names the class
                }
            }
            Object target = null;
            // Only the last method in the chain receives the arguments, and earlier ones are
            // called with none. Each lookup is static on cls while target is null, so a null
            // returned midway makes the next name be looked up as a static method of cls again.
            for (int i = first; i < parts.length; i++) {
                List<String> given = i == parts.length - 1 ? args : List.of();
                Method method = find(target == null ? cls : target.getClass(), parts[i], given.size(), target == null);
                Object[] values = new Object[given.size()];
                for (int a = 0; a < values.length; a++) {
                    values[a] = convert(given.get(a), method.getParameterTypes()[a]);
                }
                target = method.invoke(target, values);
            }
            // Runs work posted to the main looper, such as receiver and dialog callbacks, before
            // the results are printed.
            shadowOf(Looper.getMainLooper()).idle();
            Object result = target;
            // Arrays print through deepToString with the outer brackets stripped, so an int[]
            // holding 3 and 1 prints as [3, 1].
            System.out.println("  returns " + (result != null && result.getClass().isArray()
                    ? Arrays.deepToString(new Object[] {result}).replaceAll("^\\[|\\]$", "") : result));
            // Drains every activity started from the application. A wrapper such as a chooser is
            // printed together with the intent it carries.
            for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
                System.out.println("  starts " + started.toUri(0) + (inner == null ? "" : " with " + inner.toUri(0)));
            }
        } catch (Throwable t) {
            // Method.invoke wraps an exception thrown by the invoked method in
            // InvocationTargetException, so the cause is printed in its place.
            Throwable cause = t.getCause() != null ? t.getCause() : t;
            System.out.println("  throws " + cause);
        }
        printMessages();
    }

    private static Method find(Class<?> cls, String name, int argCount, boolean isStatic) throws NoSuchMethodException {
        // Returns the first public method, inherited ones included, that matches on name, argument
        // count and static-ness. Overloads with the same count are not told apart, so whichever
        // one getMethods lists first is used.
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == argCount && Modifier.isStatic(m.getModifiers()) == isStatic) {
                return m;
            }
        }
        throw new NoSuchMethodException(cls.getName() + "." + name + " with " + argCount + " arguments");
    }

    private static Object convert(String arg, Class<?> type) {
        // Only these primitive types are parsed. Any other non-array type, boxed types included,
        // receives the raw string.
        if (type == int.class) return Integer.parseInt(arg);
        if (type == long.class) return Long.parseLong(arg);
        if (type == float.class) return Float.parseFloat(arg);
        if (type == double.class) return Double.parseDouble(arg);
        if (type == boolean.class) return Boolean.parseBoolean(arg);
        // For arrays, one leading [ and one trailing ] are removed and the rest is split on commas
        // with limit -1. This way "[3,1]" and "3,1" both give 3 and 1, and empty items are kept.
        String[] items = arg.replaceAll("^\\[|\\]$", "").split(",", -1);
        if (type == String[].class) return items;
        if (type == int[].class) return Arrays.stream(items).mapToInt(Integer::parseInt).toArray();
        if (type == long[].class) return Arrays.stream(items).mapToLong(Long::parseLong).toArray();
        if (type == double[].class) return Arrays.stream(items).mapToDouble(Double::parseDouble).toArray();
        return arg;
    }

    private static void printMessages() {
        // The list's lock is held while printing and clearing, so a message added in between
        // cannot be cleared without being printed.
        synchronized (UnityPlayer.messages) {
            for (String[] m : UnityPlayer.messages) {
                System.out.println("  Unity <- " + m[0] + "." + m[1] + ": " + m[2]);
            }
            UnityPlayer.messages.clear();
        }
    }
}
