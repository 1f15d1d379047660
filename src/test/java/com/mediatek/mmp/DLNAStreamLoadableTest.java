/*
 * Tests DLNAStreamLoadable by handing it one local file twice: as the stream to load from and as a
 * FileStreamDataSource. load() runs on a loader thread while the test thread calls readAt, and
 * each read is compared with the same range of the file's bytes. A ClockMover runs through every
 * test so the loadable's delayed messages fire. After each test cancelLoad stops the loader before
 * the clock closes. The tests cover in-order reads, far jumps, time-only seeking from a duration,
 * cancellation, a failing seek type and a stream that returns -2.
 */
package com.mediatek.mmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mediatek.dlna.object.ContentInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DLNAStreamLoadableTest {

    private static final int BYTE_ONLY = 1;
    private static final int TIME_ONLY = 2;
    private static final int MIB = 1024 * 1024;
    /**
     * Every size used is a multiple of this 64 KiB chunk, so the read loops cover the content
     * exactly.
     */
    private static final int CHUNK = 64 * 1024;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ClockMover clock;
    private File file;
    private byte[] content;
    private DLNAStreamLoadable loadable;
    private Thread loader;
    /**
     * Set on the loader thread when load() throws; stays null when it returns normally.
     */
    private volatile Throwable loadFailure;

    @Before
    public void startClock() {
        clock = new ClockMover();
    }

    @After
    public void stop() throws InterruptedException {
        // Null when a test failed before start() ran.
        if (loadable != null) {
            loadable.cancelLoad();
        }
        clock.close();
    }

    @Test
    public void readsTheStreamInOrderThenEndsLoadAtTheSize() throws Exception {
        // 2 MiB is 32 chunks of 64 KiB.
        start(contentStream(2 * MIB, BYTE_ONLY, null), 0);
        for (int offset = 0; offset < content.length; offset += CHUNK) {
            assertRead(offset, offset, CHUNK);
        }
        awaitWaiting();
        // Reading at the size gives -1 and lets load() end without a cancel, which the join below
        // checks.
        assertEquals(-1, loadable.readAt(content.length, new byte[CHUNK], CHUNK));
        loader.join(5000);
        assertFalse(loader.isAlive());
        assertNull(loadFailure);
    }

    @Test
    public void readFarAheadAndThenBehindMoveTheCache() throws Exception {
        start(contentStream(24 * MIB, BYTE_ONLY, null), 0);
        assertRead(0, 0, CHUNK);
        // 12 MiB lies far past the cached start, and MIB then lies behind it; the last read checks
        // that reading continues from there.
        assertRead(12 * MIB, 12 * MIB, CHUNK);
        assertRead(MIB, MIB, CHUNK);
        assertRead(MIB + CHUNK, MIB + CHUNK, CHUNK);
    }

    @Test
    public void readsPlainStreamInOrder() throws Exception {
        createFile(256 * 1024);
        start(new FileInputStream(file), 0);
        for (int offset = 0; offset < content.length; offset += CHUNK) {
            assertRead(offset, offset, CHUNK);
        }
    }

    @Test
    public void cancelLoadEndsWaitingLoad() throws Exception {
        start(contentStream(256 * 1024, BYTE_ONLY, null), 0);
        // The first read is the last chunk, after which load() has nothing left and waits.
        assertRead(content.length - CHUNK, content.length - CHUNK, CHUNK);
        awaitWaiting();
        loadable.cancelLoad();
        loader.join(5000);
        assertFalse(loader.isAlive());
        assertTrue(loadable.isLoadCanceled());
        assertNull(loadFailure);
    }

    @Test
    public void timeOnlyStreamMovesByTimeAtStartAndOnSeek() throws Exception {
        // 16 MiB over 160 s: 20 s is 2 MiB in, 80 s is 8 MiB in.
        start(contentStream(16 * MIB, TIME_ONLY, "0:02:40"), 20000000);
        // Offsets count from where the time skip landed. A start of 20 s gives bytes from 2 MiB at
        // offset 0, and seeking to 80 s gives bytes from 8 MiB.
        assertRead(0, 2 * MIB, CHUNK);
        loadable.seekTo(80000000);
        assertRead(0, 8 * MIB, CHUNK);
    }

    @Test
    public void timeOnlyStreamServesCachedBytesOnceItEnds() throws Exception {
        // The read waits for the cache thread, which meets the end of the stream first.
        start(contentStream(4 * MIB, TIME_ONLY, "0:00:40"), 0);
        // One read of the whole 4 MiB.
        assertRead(0, 0, content.length);
    }

    @Test
    public void byteStreamStartsAtTheOffsetOfLastPosition() throws Exception {
        // 80 s of 160 s is 8 MiB in, started 2 MiB early.
        start(contentStream(16 * MIB, BYTE_ONLY, "0:02:40"), 80000000);
        // 6 MiB is served first, and offset 0, before the start, can still be read afterwards.
        assertRead(6 * MIB, 6 * MIB, CHUNK);
        assertRead(0, 0, CHUNK);
    }

    @Test
    public void streamWithoutSeekTypeIsStillRead() throws Exception {
        createFile(256 * 1024);
        // getseektype throws, and reads are still expected to work.
        start(new ContentInputStream(file, BYTE_ONLY, false, null) {
            @Override
            public int getseektype() {
                throw new IllegalStateException("no seek type");
            }
        }, 0);
        assertRead(0, 0, CHUNK);
    }

    @Test
    public void busyServerFailsLoad() throws Exception {
        createFile(CHUNK);
        CountDownLatch busy = new CountDownLatch(1);
        start(new InputStream() {
            @Override
            public int read() {
                return -1;
            }

            @Override
            public int read(byte[] buffer, int offset, int count) {
                busy.countDown();
                // A return of -2 from the bulk read stands for a busy server; the latch shows that
                // the loader has reached it.
                return -2;
            }
        }, 0);
        busy.await();
        // Gives the loader time to act on -2 before the check for its waiting state.
        Thread.sleep(100);
        awaitWaiting();
        assertEquals(-2, loadable.readAt(0, new byte[CHUNK], CHUNK));
        loader.join(5000);
        // load() is expected to end by throwing IOException.
        assertTrue(loadFailure instanceof IOException);
    }

    private void createFile(int size) throws IOException {
        content = new byte[size];
        // Seeding with the size makes the bytes the same on every run, so failures repeat.
        new Random(size).nextBytes(content);
        file = folder.newFile();
        Files.write(file.toPath(), content);
    }

    private InputStream contentStream(int size, int seekType, String duration) throws IOException {
        createFile(size);
        return new ContentInputStream(file, seekType, false, duration);
    }

    /** Builds the loadable as the player does and runs its load() on a loader thread. */
    private void start(InputStream stream, long lastPositionUs) {
        // content.length is the total size, and lastPositionUs is the start in microseconds.
        loadable = new DLNAStreamLoadable(stream, new FileStreamDataSource(file), content.length,
                lastPositionUs);
        loader = new Thread(() -> {
            try {
                loadable.load();
            } catch (Throwable e) {
                loadFailure = e;
            }
        }, "Loader");
        loader.start();
    }

    private void assertRead(long offset, int fileOffset, int size) {
        byte[] data = new byte[size];
        // readAt must fill all size bytes in one call.
        assertEquals(size, loadable.readAt(offset, data, size));
        assertArrayEquals("bytes at " + offset,
                Arrays.copyOfRange(content, fileOffset, fileOffset + size), data);
    }

    /** load() must already wait, or the signal that ends it is missed. */
    private void awaitWaiting() throws InterruptedException {
        // Untimed waits show as WAITING; a timed wait shows as TIMED_WAITING and would keep this
        // loop polling.
        while (loader.getState() != Thread.State.WAITING) {
            Thread.sleep(1);
        }
    }
}
