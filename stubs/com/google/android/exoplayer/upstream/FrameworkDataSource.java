/*
 * Stand-in for the media library's FrameworkDataSource, which no registry serves: only its
 * StreamDataSource, the network source that the player hands to a DLNAStreamLoadable.
 */
package com.google.android.exoplayer.upstream;

import java.io.InputStream;

public final class FrameworkDataSource {

    private FrameworkDataSource() { }

    public interface StreamDataSource {
        /**
         * Opens the source again, positioned at its first byte.
         */
        InputStream newInputStream();

        long getSize();
    }
}
