/*
 * Under Robolectric, SystemClock.sleep advances the simulated clock instead of blocking. The
 * thread therefore moves time 10 ms per pass, with a 1 ms real pause, until close() clears the
 * flag and joins it.
 */
package com.mediatek.mmp;

import android.os.SystemClock;

/**
 * Keeps Robolectric's clock moving while it is open, so that the loadable's cache thread runs its
 * delayed messages (read retries, the idle fetch loop).
 */
public final class ClockMover implements AutoCloseable {

    private final Thread thread;
    /**
     * volatile so that the background thread sees the false that close() writes.
     */
    private volatile boolean running = true;

    public ClockMover() {
        thread = new Thread(() -> {
            while (running) {
                SystemClock.sleep(10);
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "ClockMover");
        thread.start();
    }

    @Override
    public void close() throws InterruptedException {
        running = false;
        thread.join();
    }
}
