/*
 * Serves a local file through the StreamDataSource interface. Each newInputStream call opens a new
 * FileInputStream at byte 0, and getSize reports the file's length at the time of the call.
 */
package com.mediatek.mmp;

import com.google.android.exoplayer.upstream.FrameworkDataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The player's data source over a local file, handed to a DLNAStreamLoadable as the player hands
 * its network source.
 */
public final class FileStreamDataSource implements FrameworkDataSource.StreamDataSource {

    private final File file;

    public FileStreamDataSource(File file) {
        this.file = file;
    }

    @Override
    public InputStream newInputStream() {
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            // newInputStream declares no IOException, so a missing file surfaces as an
            // IllegalStateException that wraps the original cause.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public long getSize() {
        return file.length();
    }
}
