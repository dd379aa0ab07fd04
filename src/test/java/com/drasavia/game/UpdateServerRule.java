/*
 * Runs the HTTPS update server inside the test JVM and lets each test refill the folder it serves.
 * The server class is found by reflection and started only once, so later start calls keep the
 * first folder. That is why reset wipes and recreates CONTENT in place instead of starting a new
 * server. Tests then record a TextView's text changes and step the Robolectric main looper until a
 * condition holds.
 */
package com.drasavia.game;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Starts stubs/update-server/UpdateServer.java on a content folder that each test fills. */
final class UpdateServerRule {
    static final File CONTENT = new File("target/update-content");
    /**
     * Shared by every test in the JVM. It is null until the first start, and nothing here ever
     * stops it.
     */
    private static HttpsServer server;

    static void start(File content) throws Exception {
        if (server == null) {
            // Looked up by its bare name in the default package, so the server source must be
            // compiled onto the test class path.
            Class<?> type = Class.forName("UpdateServer");
            Method start = type.getMethod("start", File.class, File.class);
            server = (HttpsServer) start.invoke(null, content, new File("stubs/update-server/server.p12"));
        }
    }

    static void reset() throws Exception {
        // Deleting before mkdirs leaves an empty folder, so files written by the last test are
        // never served to the next one.
        deleteTree(CONTENT);
        CONTENT.mkdirs();
        start(CONTENT);
    }

    static void write(String path, String text) throws IOException {
        File file = new File(CONTENT, path);
        // Creates any missing folders, so a nested path such as h5src/a/b.json needs only one
        // call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        // This runs only after the children are deleted, because File.delete fails on a non-empty
        // folder. For a plain file, listFiles gives null and only this delete runs.
        file.delete();
    }

    /** Every text the view is given from now on. */
    static List<String> record(TextView view) {
        List<String> texts = new ArrayList<>();
        watch(view, texts::add);
        return texts;
    }

    /** Hands each text the view is given from now on to the consumer. */
    static void watch(TextView view, Consumer<String> consumer) {
        view.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                consumer.accept(s.toString());
            }
        });
    }

    /** Runs the main looper until the condition holds, for 20 seconds at most. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
