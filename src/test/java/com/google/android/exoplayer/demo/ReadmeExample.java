/*
 * Prints results rather than asserting them, and each step whose property is absent is skipped.
 * subtitles() lists the subtitle files beside a video with their types. stream() pulls a local
 * file through a DLNAStreamLoadable while load() runs on a second thread, then compares the bytes
 * with the file. initiator() starts a path check and a download through the WebIniHelper
 * singleton. It then idles the Robolectric main looper until both callbacks have answered or the
 * deadline passes, and prints the parsed values.
 */
package com.google.android.exoplayer.demo;

import android.net.Uri;

import com.mediatek.dlna.object.ContentInputStream;
import com.mediatek.mmp.ClockMover;
import com.mediatek.mmp.DLNAStreamLoadable;
import com.mediatek.mmp.FileStreamDataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's example: the app started from the manifest, then its jobs called as the player
 * would, on the input given as -Dvideo=, -Dmedia= (with -DseekType=, -Dduration=) and -Dinitiator=.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {

    @Test
    public void run() throws Exception {
        // getContext returns the instance Robolectric created from the manifest, so its class name
        // shows which application started.
        System.out.println("started " + ExoPlayerDemoApplication.getContext().getClass().getName());
        if (System.getProperty("video") != null) {
            subtitles(new File(System.getProperty("video")));
        }
        if (System.getProperty("media") != null) {
            // seekType defaults to 1, the byte-seek code in DLNAStreamLoadableTest, and duration
            // defaults to one minute in "h:mm:ss" form.
            stream(new File(System.getProperty("media")),
                    Integer.parseInt(System.getProperty("seekType", "1")),
                    System.getProperty("duration", "0:01:00"));
        }
        if (System.getProperty("initiator") != null) {
            initiator(Uri.parse(System.getProperty("initiator")));
        }
    }

    private static void subtitles(File video) {
        System.out.println("subtitles beside " + video + ":");
        for (String path : DemoUtil.scanExternalSubtitle(Uri.fromFile(video))) {
            System.out.println("  " + path + " " + DemoUtil.getSubtitleMimeType(path));
        }
    }

    private static void stream(File media, int seekType, String duration) throws Exception {
        // The file's length is both the total given to the loadable and the point where the read
        // loop stops.
        long size = media.length();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // Without a moving clock the loadable's delayed messages never run. The try block closes
        // the clock only after the loader thread has been joined.
        try (ClockMover clock = new ClockMover()) {
            DLNAStreamLoadable loadable = new DLNAStreamLoadable(
                    new ContentInputStream(media, seekType, false, duration),
                    new FileStreamDataSource(media), size, 0);
            // load() blocks, so it runs on its own thread while this one reads, as the player's
            // loader does. A failure is printed rather than thrown, so the comparison is still
            // printed.
            Thread loader = new Thread(() -> {
                try {
                    loadable.load();
                } catch (Exception e) {
                    System.out.println("load failed: " + e);
                }
            });
            loader.start();
            byte[] buffer = new byte[64 * 1024];
            int count;
            // Each read asks at the count received so far, so it continues where the last stopped.
            // A result of 0 or less ends the loop; the tests show -1 at the end and -2 for a
            // failed stream.
            while (received.size() < size
                    && (count = loadable.readAt(received.size(), buffer, buffer.length)) > 0) {
                received.write(buffer, 0, count);
            }
            // load() waits at the end of the stream until cancelled, so cancel comes before the
            // join.
            loadable.cancelLoad();
            loader.join();
        }
        System.out.println("streamed " + media + " (seek type " + seekType + "): "
                + received.size() + " of " + size + " bytes, equal to the file: "
                + Arrays.equals(received.toByteArray(), Files.readAllBytes(media.toPath())));
    }

    private static void initiator(Uri uri) throws InterruptedException {
        // Slot 0 holds the path check and slot 1 the downloaded XML; null means that answer has
        // not come yet.
        String[] result = new String[2];
        WebIniHelper helper = WebIniHelper.getInstance();
        helper.setCallback(new WebIniHelper.Callback() {
            @Override
            public void onPathCheckDone(boolean isValid) {
                result[0] = String.valueOf(isValid);
            }

            @Override
            public void onInitiatorDownloaded(String initiatorXml) {
                // A null download is stored as "" so that the wait loop counts it as arrived.
                result[1] = initiatorXml == null ? "" : initiatorXml;
            }

            @Override
            public void onError(Exception e) {
                System.out.println("error: " + e);
            }
        });
        helper.checkPath(uri);
        helper.downloadInitiator(uri);
        // the HTTP timeouts are 30 s; a uri refused at once gives onError alone
        long end = System.currentTimeMillis() + 35000;
        // Idling the main looper is what delivers the callbacks here. When only onError comes,
        // neither slot fills and the loop runs until the deadline.
        while ((result[0] == null || result[1] == null) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        System.out.println("initiator " + uri + ": checkPath " + result[0]);
        // If the download never arrived, result[1] is still null here; an empty download gives
        // null values, and nothing is printed.
        Map<String, String> values = helper.parseInitiatorXml(result[1]);
        if (values != null) {
            for (Map.Entry<String, String> value : values.entrySet()) {
                System.out.println("  " + value.getKey() + " = " + value.getValue());
            }
        }
    }
}
