/*
 * Copies every byte written to System.out into an in-memory buffer from class load on, while still
 * passing it to the console. Tests take a byte offset with mark, read what came after it with
 * since, or poll with await, which also runs Robolectric's main looper so queued broadcasts and
 * tasks get to log. The buffer is locked on its own monitor because other threads may be writing.
 */
package com.cydalor.torrofen.android.cnr;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: keeps what the core stand-in logs on System.out, to see what its sessions inform.
 */
public final class CoreLog {
    /**
     * Never cleared, so an offset from mark stays valid for the rest of the JVM run.
     */
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();

    static {
        final PrintStream out = System.out;
        // The replacement stream flushes automatically, and each byte goes to the console first
        // and then into the buffer.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                synchronized (LOG) {
                    LOG.write(b);
                }
            }
        }, true));
    }

    private CoreLog() {
    }

    public static int mark() {
        synchronized (LOG) {
            return LOG.size();
        }
    }

    public static String since(int mark) {
        synchronized (LOG) {
            // The offset from mark counts bytes but substring counts characters, so the two agree
            // only while everything logged is single-byte in UTF-8.
            return new String(LOG.toByteArray(), StandardCharsets.UTF_8).substring(mark);
        }
    }

    /**
     * Idles the main looper (broadcasts, tasks) until the log since mark holds text
     */
    public static String await(int mark, String text) throws InterruptedException {
        // Polls every 50 ms for up to 20 s, then fails with all text logged since the mark.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (since(mark).contains(text)) {
                return since(mark);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("not logged: " + text + "\n" + since(mark));
    }
}
