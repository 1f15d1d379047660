/*
 * Stand-in for the media library's PriorityHandlerThread, which no registry serves: a
 * HandlerThread whose looper runs at the process priority given.
 */
package com.google.android.exoplayer.util;

import android.os.HandlerThread;

public final class PriorityHandlerThread extends HandlerThread {

    public PriorityHandlerThread(String name, int priority) {
        super(name, priority);
    }
}
