/*
 * Stand-in for the media library's Loader, which no registry serves: only its Loadable, which the
 * player's loader runs on a thread of its own.
 */
package com.google.android.exoplayer.upstream;

import java.io.IOException;

public final class Loader {

    /**
     * Unlike the library's Loader, which is built from a thread name, this stub cannot be built.
     */
    private Loader() { }

    public interface Loadable {
        void cancelLoad();

        boolean isLoadCanceled();

        void load() throws IOException, InterruptedException;
    }
}
