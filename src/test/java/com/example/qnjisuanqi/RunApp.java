/*
 * Reads the calls file once and starts an AppHost. For each line that is neither blank nor a #
 * comment, it echoes the line, acts on its first word and then prints what the app sent out.
 * config and restart are handled in run because they act outside the current host; restart
 * replaces the host variable, so later lines go to the new app. A RuntimeException from one line
 * is printed as failed and the file goes on, so one bad line does not end the run.
 */
package com.example.qnjisuanqi;

import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.CalcEntry;

/**
 * The start: launches the app under Robolectric and plays the host for each line of the calls
 * file named by -Dcalls (see the README), printing the replies and what the app sent out.
 * Run with: mvn -q test -Dtest=RunApp -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        String file = System.getProperty("calls");
        // Without the property there is nothing to play, so the run fails before the app is
        // started.
        if (file == null) throw new IllegalArgumentException("name the calls file with -Dcalls=FILE");
        List<String> lines = Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
        AppHost host = AppHost.start();
        System.out.println("app started");
        print(host.started);
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // The line is split into at most three parts, verb, name and the rest kept whole, so
            // in "call updateGameTips {"enabled": true}" the JSON keeps its spaces in parts[2].
            String[] parts = line.split("\\s+", 3);
            try {
                if (parts[0].equals("config")) {
                    // config splits the line in two, so everything after the verb is one JSON
                    // object.
                    CalcEntry.setGameConfig(castMap(json(line.split("\\s+", 2), 1)));
                } else if (parts[0].equals("restart")) {
                    // the process ends (its recorder with it) and the app starts again
                    AppHost.endRun();
                    // The old host is drained after endRun, so whatever the ending app sent out is
                    // printed before the new host replaces it.
                    print(host.drain());
                    host = AppHost.start();
                    print(host.started);
                } else {
                    play(host, parts);
                }
            } catch (RuntimeException e) {
                System.out.println("  failed: " + e);
            }
            // Printed after every line, including one that failed, so output from a half-finished
            // step still shows.
            print(host.drain());
        }
        AppHost.endRun();
    }

    /**
     * A line with too few words throws ArrayIndexOutOfBoundsException, which run catches and
     * prints as failed.
     */
    private static void play(AppHost host, String[] parts) {
        String verb = parts[0];
        switch (verb) {
            case "call":
                System.out.println("  reply: " + host.call(parts[1], json(parts, 2)));
                break;
            case "engine":
                System.out.println("  reply: " + host.engine(parts[1], json(parts, 2)));
                break;
            case "ai":
                System.out.println("  reply: " + host.ai(parts[1], json(parts, 2)));
                break;
            case "listen":
                System.out.println("  reply: " + host.listen());
                break;
            case "overlay":
                // Any word other than "on" turns the overlay permission off.
                host.overlay("on".equals(parts[1]));
                break;
            case "grant":
            case "deny":
                host.consent("grant".equals(verb));
                break;
            case "screen":
                host.screen(parts[1]);
                break;
            case "wait":
                host.waitMs(Long.parseLong(parts[1]));
                break;
            case "tap":
                host.tap(parts[1]);
                break;
            case "drag": {
                // parts[2] holds both coordinates, e.g. "drag floatBtn 120 300" gives x 120 and y
                // 300.
                String[] xy = parts[2].split("\\s+");
                host.drag(parts[1], Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
                break;
            }
            case "show":
                print(host.show());
                break;
            default:
                System.out.println("  unknown line");
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object json) {
        return (Map<String, Object>) json;
    }

    /** The JSON argument as Dart would send it: whole numbers as int. */
    private static Object json(String[] parts, int index) {
        // A verb with no argument sends null, as in "call stopCardRecorder".
        if (parts.length <= index) return null;
        // LONG_OR_DOUBLE turns 3 into a Long and 0.5 into a Double, where Gson by default would
        // make every number a Double.
        return new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
                .fromJson(parts[index], Object.class);
    }

    private static void print(List<String> lines) {
        for (String s : lines) System.out.println("  " + s);
    }
}
