/*
 * Stand-in for the DLNA client's ContentInputStream, the stream of a media server's content. No
 * media server can be had here, so this serves a local file as that content, with the seek type
 * code, the stalling flag and the duration ("h:mm:ss") that the server would report.
 */
package com.mediatek.dlna.object;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class ContentInputStream extends InputStream {

    private final RandomAccessFile content;
    private final int seekType;
    private final boolean stallingSupport;
    private final String duration;
    private volatile boolean aborted;

    public ContentInputStream(File file, int seekType, boolean stallingSupport, String duration)
            throws IOException {
        this.content = new RandomAccessFile(file, "r");
        this.seekType = seekType;
        this.stallingSupport = stallingSupport;
        this.duration = duration;
    }

    public int getseektype() {
        return seekType;
    }

    public boolean getstallingsupport() {
        return stallingSupport;
    }

    /**
     * Moves to the byte that lies as far into the content as seconds lies into the duration.
     */
    public void timeskip(long seconds, int mode) throws IOException {
        String[] fields = duration.split(":");
        long durationS = Long.parseLong(fields[0]) * 3600 + Long.parseLong(fields[1]) * 60
                + Long.parseLong(fields[2]);
        content.seek(seconds * content.length() / durationS);
    }

    /**
     * Ends the transfer: later reads fail.
     */
    public void abort() throws IOException {
        aborted = true;
        close();
    }

    @Override
    public int read() throws IOException {
        return content.read();
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        if (aborted) {
            throw new IOException("transfer aborted");
        }
        return content.read(buffer, offset, count);
    }

    /**
     * Moves by count bytes, backward when it is negative, staying within the content.
     */
    @Override
    public long skip(long count) throws IOException {
        long from = content.getFilePointer();
        long to = Math.max(0, Math.min(content.length(), from + count));
        content.seek(to);
        return to - from;
    }

    @Override
    public void close() throws IOException {
        content.close();
    }

    public class MediaInfo {
        public String getDuration() {
            return duration;
        }
    }
}
