/*
 * Wraps a DLNA content stream or an SMB file stream as an ExoPlayer Loader.Loadable. Its load()
 * only starts prefetching and then blocks until cancelLoad() or a negative readAt result wakes it;
 * the media bytes are pulled through readAt by its callers. The nested CachedSource reads the
 * stream on its own HandlerThread in 32 KiB pages into one of two PageCache windows, a first part
 * and a second part near the file end, picked by isFirstPartOfStream. A read the window already
 * holds is copied at once on the caller's thread. Otherwise a request is posted to the cache
 * thread, and the caller waits on a lock condition until that thread answers, retrying after 10 or
 * 50 ms. The seek type reported by a content stream decides whether time seeks or byte seeks are
 * issued, and quit() aborts the stream and frees the pages on the cache thread.
 */
package com.mediatek.mmp;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.google.android.exoplayer.upstream.FrameworkDataSource;
import com.google.android.exoplayer.upstream.Loader;
import com.google.android.exoplayer.util.PriorityHandlerThread;
import com.mediatek.dlna.object.ContentInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jcifs.smb.SmbFileInputStream;

/**
 * The loader lock and condition only park the thread running load(). The data itself moves through
 * readAt and the CachedSource.
 */
public class DLNAStreamLoadable implements Loader.Loadable {

    private static final String TAG = "DLNAStreamLoadable";
    private static final int LOG_TYPE = 64;

    /**
     * Assigned on each constructor path. cancelLoad, load and readAt use it without a null check.
     */
    private CachedSource cachedSource;
    /**
     * load() waits on loaderCondition under this lock. cancelLoad and any negative readAt result
     * signal it.
     */
    private final Lock loaderLock;
    private final Condition loaderCondition;
    /**
     * Volatile because cancelLoad and isLoadCanceled may run on different threads.
     */
    private volatile boolean isCanceled;
    /**
     * Holds the last value readAt produced. load() checks it after waking to turn a busy server
     * into an IOException.
     */
    private volatile int loaderResult;

    private long lastPositionUs = 0;

    /**
     * Values compared against getseektype() results. Only 0 to 3 and 13 keep their own meaning;
     * every other code is treated as nonsupported.
     */
    private static final int	    DLNA_SEEK_TYPE_NONSUPPORTED = 0;
    private static final int	    DLNA_SEEK_TYPE_BYTE_ONLY = 1;
    private static final int	    DLNA_SEEK_TYPE_TIME_ONLY = 2;
    private static final int	    DLNA_SEEK_TYPE_BYTE_AND_TIME = 3;
    private static final int	    DLNA_SEEK_TYPE_UNKNOWN = 13;
    private int seekType = DLNA_SEEK_TYPE_NONSUPPORTED;

    /**
     * Positive codes are internal retry signals between readCacheInternal and onReadCache.
     * Negative codes are final results handed to readers.
     */
    private static final int STATUS_BASE = 0;
    private static final int STATUS_OK = 1;
    private static final int STATUS_TRY_AGAIN = 2;
    private static final int STATUS_TRY_AGAIN_AFTER_SEEK_INTERNAL = 3;
    private static final int STATUS_END_OF_STREAM = -1;
    private static final int STATUS_DMS_BUSY = -2;
    private static final int STATUS_READ_EXCEPTION = -3;
    /**
     * Marks asyncReadResult as holding no answer. A reader released by quit() before any answer
     * gets this value back.
     */
    private static final int DEFAULT_DISABLE_VALUE = -1000;

    /**
     * Builds the cache and, for a nonzero start position, seeks before returning. Both timeSeek
     * and byteSeek block this thread until the cache thread has handled the seek.
     */
    public DLNAStreamLoadable(InputStream inputStream, FrameworkDataSource.StreamDataSource streamDataSource, long size, long lastPositionUs) {
        loaderLock = new ReentrantLock();
        loaderCondition = loaderLock.newCondition();

        this.lastPositionUs = lastPositionUs;

        if (inputStream instanceof ContentInputStream) {
            try{
                // Example: a code of 13 becomes UNKNOWN, which later disables every skip and seek.
                // Codes 4, 8 and 12 and any unlisted code become NONSUPPORTED.
                switch(((ContentInputStream) inputStream).getseektype()) {
                    case DLNA_SEEK_TYPE_NONSUPPORTED:
                        seekType = DLNA_SEEK_TYPE_NONSUPPORTED;
                        Log.d(TAG, "seekType is DLNA_SEEK_TYPE_NONSUPPORTED");
                        break;
                    case DLNA_SEEK_TYPE_BYTE_ONLY:
                        seekType = DLNA_SEEK_TYPE_BYTE_ONLY;
                        Log.d(TAG, "seekType is DLNA_SEEK_TYPE_BYTE_ONLY");
                        break;
                    case DLNA_SEEK_TYPE_TIME_ONLY:
                        seekType = DLNA_SEEK_TYPE_TIME_ONLY;
                        Log.d(TAG, "seekType is DLNA_SEEK_TYPE_TIME_ONLY");
                        break;
                    case DLNA_SEEK_TYPE_BYTE_AND_TIME:
                        seekType = DLNA_SEEK_TYPE_BYTE_AND_TIME;
                        Log.d(TAG, "seekType is DLNA_SEEK_TYPE_BYTE_AND_TIME");
                        break;
                    case 4:
                    case 8:
                    case 12:
                        seekType = DLNA_SEEK_TYPE_NONSUPPORTED;
                        Log.d(TAG, "seekType is DLNA_SEEK_TYPE_NONSUPPORTED");
                        break;
                    case DLNA_SEEK_TYPE_UNKNOWN:
                        seekType = DLNA_SEEK_TYPE_UNKNOWN;
                        Log.d(TAG, "seekType is DLNA_SEEK_TYPE_UNKNOWN");
                        break;
                    default:
                        seekType = DLNA_SEEK_TYPE_NONSUPPORTED;
                        Log.d(TAG, "seekType is DLNA_SEEK_TYPE_NONSUPPORTED");
                        break;
                }

                Log.d(TAG, "seekType = " + seekType + ", lastPositionUs = " + lastPositionUs);

                // Creating the CachedSource starts its handler thread, but no page is fetched
                // until startLoading().
                cachedSource = new CachedSource(inputStream, streamDataSource, size,
	                    seekType);

                // A lastPositionUs of 0 starts at the beginning with no seek.
                if (lastPositionUs != 0) {
                    // A time-only stream seeks by seconds. A byte-seekable stream converts the
                    // time to a byte offset in byteSeek. Unknown and nonsupported streams start at
                    // byte 0 whatever lastPositionUs is.
                    if (seekType == DLNA_SEEK_TYPE_TIME_ONLY) {
                        Log.d(TAG, "seekType is DLNA_SEEK_TYPE_TIME_ONLY timeSeek" + lastPositionUs);
                        cachedSource.timeSeek(lastPositionUs);
                    } else if (seekType == DLNA_SEEK_TYPE_BYTE_ONLY || 
                                seekType == DLNA_SEEK_TYPE_BYTE_AND_TIME) {
                        Log.d(TAG, "seekType is support byteSeek" + lastPositionUs);
                        cachedSource.byteSeek(lastPositionUs);
                    }
                }
            }catch(Exception e){
                Log.e(TAG, "getSeekType(): call inputStream.getseektype(), exception happened!" + e.toString());
                // Without a seek type the stream is still read, as nonsupported.
                if (cachedSource == null) {
                    cachedSource = new CachedSource(inputStream, streamDataSource, size, seekType);
                }
            }
        } else if (inputStream instanceof SmbFileInputStream) {
            // SMB streams are treated as byte-seekable; a backward skip on them reopens the stream
            // from the data source.
            cachedSource = new CachedSource(inputStream, streamDataSource, size,
	           DLNA_SEEK_TYPE_BYTE_ONLY);
        } else {
            // Any other stream type is also handled as byte-seekable.
            Log.e(TAG, "Not expected network type");
            cachedSource = new CachedSource(inputStream, streamDataSource, size,
	           DLNA_SEEK_TYPE_BYTE_ONLY);
        }
    }

    @Override
    public final void cancelLoad() {
        Log.d(TAG, "cancelLoad");
        isCanceled = true;

        loaderLock.lock();
        cachedSource.quit();
        loaderCondition.signal();
        loaderLock.unlock();
    }

    @Override
    public final boolean isLoadCanceled() {
        return isCanceled;
    }

    @Override
    public final void load() throws IOException, InterruptedException {
        Log.d(TAG, "load");
        cachedSource.startLoading();

        // The wait ends only through a signal from cancelLoad or readAt. An interruption here is
        // logged and not rethrown.
        try {
            loaderLock.lock();
            loaderCondition.await();
        } catch (Exception e) {
            Log.e(TAG, "Exception: load(), ex: " + e.getMessage());
        } finally {
            loaderLock.unlock();
            // Only a busy server becomes an IOException. End of stream, a read exception or the
            // no-answer value let load() return normally.
            if (loaderResult == STATUS_DMS_BUSY) {
                Log.e(TAG, "loaderResult == STATUS_DMS_BUSY. Line:203");
                throw new IOException("dms busy");
            }
        }
    }

    /**
     * Serialized on this object so the stored loaderResult matches the read that produced it.
     * Example: an offset at or past the file size yields -1, which wakes load() so it returns
     * normally. A zero result does not wake it.
     */
    public int readAt(long offset, byte[] data, int size) {
        int result;
        synchronized (this) {
            result = cachedSource.readAt(offset, data, size);
            loaderResult = result;
            if (loaderResult < 0) {
                loaderLock.lock();
                loaderCondition.signal();
                loaderLock.unlock();
                result = loaderResult;
            }
        }
        return result;
    }

    /**
     * TimeUs is in microseconds. The byte branches do nothing, so only a time-only stream actually
     * moves here.
     */
    public void seekTo(long TimeUs) {
        Log.d(TAG, "seekTo: " + TimeUs);

        if (seekType == DLNA_SEEK_TYPE_TIME_ONLY) {
			cachedSource.timeSeek(TimeUs);
        } else if (seekType == DLNA_SEEK_TYPE_BYTE_ONLY) {
			// Byte seek is not supported yet.
        } else if (seekType == DLNA_SEEK_TYPE_BYTE_AND_TIME) {
        }
    }

    //==================The cache part ========================

    static class Page {
        public byte[] data;
        public int size;
    }

    /**
     * A window of contiguous stream bytes starting at cachedOffset, held as activePages in stream
     * order, with totalSize equal to the sum of their sizes. Pages freed from the front go to
     * freePages for reuse. The public fields link the fetch loop, the cache-thread reader and
     * readAt callers.
     */
    static class PageCache {
        private int pageSize;
        /**
         * Kept equal to the sum of active page sizes by appendPage and releaseFromStart.
         */
        private int totalSize;
        private volatile List<Page> activePages;
        private volatile List<Page> freePages;

        /**
         * Stream byte offset of the first byte of the first active page. It moves forward when
         * pages are released, or jumps on a cache seek.
         */
        public volatile long cachedOffset;
        /**
         * Offset just past the most recent read from this window. restartPrefetcherIfNecessary
         * frees only pages that end before it.
         */
        public volatile long lastAccessPosition;
        /**
         * Starts true so the very first fetch reads without waiting for the low-water check.
         */
        public volatile boolean fetching;
        /**
         * Outcome of the last fetch: STATUS_OK or one of the negative codes. A successful page
         * resets it to OK.
         */
        public volatile int finalStatus;
        /**
         * Result the cache thread leaves for the reader blocked in readAt. The reader resets it to
         * DEFAULT_DISABLE_VALUE after taking it.
         */
        public volatile int asyncReadResult;

        public PageCache(int pageSize) {
            this.pageSize = pageSize;
            this.totalSize = 0;
            this.activePages = new ArrayList<Page>();
            this.freePages = new ArrayList<Page>();

            this.cachedOffset = 0;
            this.lastAccessPosition = 0;
            this.fetching = true;
            this.finalStatus = STATUS_OK;
            this.asyncReadResult = DEFAULT_DISABLE_VALUE;
        }

        /**
         * A recycled page keeps its old array, with size already reset to 0 by releasePage. A new
         * page gets a fresh array of pageSize bytes.
         */
        public Page acquirePage() {
            if (!freePages.isEmpty()) {
                return freePages.remove(0);
            }

            Page page = new Page();
            page.data = new byte[pageSize];
            page.size = 0;

            return page;
        }

        /**
         * The caller must append pages in stream order with no gaps, or copy() offsets go wrong.
         * fetchInternal appends under the write lock.
         */
        public void appendPage(Page page) {
            totalSize += page.size;
            activePages.add(page);
        }

        /**
         * Does not change totalSize. releaseFromStart adjusts it itself, and fetchInternal
         * releases pages that were never appended.
         */
        public void releasePage(Page page) {
            page.size = 0;
            freePages.add(page);
        }

        /**
         * Pages stay in both lists with null data arrays, so any later copy from or read into them
         * fails with a NullPointerException.
         */
        public void deletePage() {
            Page curPage = null;
            for (int i = 0; i < activePages.size(); i++) {
                curPage = activePages.get(i);
                curPage.data = null;
                curPage = null;
            }

            for (int i = 0; i < freePages.size(); i++) {
                curPage = freePages.get(i);
                curPage.data = null;
                curPage = null;
            }
        }

        /**
         * from is relative to cachedOffset, and bytes always land at data[0]. Example with two
         * full 32768-byte pages and from 40000: the first page is skipped (offset 32768), delta is
         * 7232, and 25536 bytes are valid in the second page. A request of 1000 is copied from
         * there. Callers check that from lies inside the window first.
         */
        public int copy(int from, byte[] data, int size) {
            if (size == 0 || activePages.isEmpty()) {
                return 0;
            }

            int copySize = 0;
            int remainSize = 0;
            long offset = 0;

            int curPageIndex = 0;
            Page curPage = activePages.get(0);

            for (int i = 0; i < activePages.size(); i++) {
                curPage = activePages.get(i);
                curPageIndex = i;
                // The strict comparison keeps a from equal to a page's end in that page, with
                // delta equal to its size. No bytes are taken from it, and copying continues in
                // the following pages.
                if (from > (curPage.size + offset)) {
                    offset = offset + curPage.size;
                } else {
                    break;
                }
            }

            int delta = (int) (from - offset);

            int valid = curPage.size - delta;
            if (valid >= size) {
                System.arraycopy(curPage.data, delta, data, 0, size);
            } else {
                // The request crosses a page boundary: the tail of this page is copied, then whole
                // or partial following pages. If pages run out, the returned size shrinks to the
                // bytes actually copied.
                copySize = curPage.size - delta;
                System.arraycopy(curPage.data, delta, data, 0, copySize);

                remainSize = size - copySize;

                for (int i = curPageIndex + 1; i < activePages.size();
	                    i++) {
                    curPage = activePages.get(i);
                    if (curPage.size >= remainSize) {
                        System.arraycopy(curPage.data, 0, data, copySize,
		                    remainSize);
                        copySize += remainSize;
                        remainSize = 0;
                        break;
                    } else {
                        System.arraycopy(curPage.data, 0, data, copySize,
		                    curPage.size);
                        copySize += curPage.size;
                        remainSize -= curPage.size;
                    }
                }

                size = copySize;
            }

            return size;
        }

        /**
         * Frees whole pages from the front while each fits in what is left of maxBytes, and stops
         * at the first page that does not fit. Example with 32768-byte pages and maxBytes 70000:
         * two pages (65536 bytes) are freed, the third is kept, and 65536 is returned. The caller
         * must advance cachedOffset by the returned count. A maxBytes of zero or less frees
         * nothing.
         */
        private int releaseFromStart(int maxBytes) {
            int bytesReleased = 0;

            while (maxBytes > 0 && !activePages.isEmpty()) {
                Page page = activePages.get(0);
                if (maxBytes < page.size) {
                    // Cannot release this entire page.
                    break;
                }

                activePages.remove(0);

                maxBytes -= page.size;
                bytesReleased += page.size;

                releasePage(page);
            }

            totalSize -= bytesReleased;

            return bytesReleased;
        }
    }

    /**
     * Every stream read, skip and seek runs on cacheThread through handleMessage. Caller threads
     * either copy from a window under the read lock or block on lock/condition until the cache
     * thread answers. All page-list changes also happen on the cache thread.
     */
    static class CachedSource implements Handler.Callback {
        private static final String TAG = "CachedSource";

        /**
         * Fetching into a window stops at 10 MiB. It resumes when fewer than 2 MiB remain ahead of
         * the last read.
         */
        private static final int DEFAULT_HIGHWATER_THRESHOLDBYTES = 10 * 1024 * 1024;
        private static final int DEFAULT_LOWWATER_THRESHOLDBYTES = 2 * 1024 * 1024;
        private static final int DEFAULT_PAGE_SIZE = 32768;
        private static final int MSG_FETCH_MORE = 1;
        private static final int MSG_READ_CACHE = 2;
        private static final int MSG_CACHE_TIME_SEEK = 3;
        private static final int MSG_CACHE_BYTE_SEEK = 4;

        private final Handler handler;
        private final HandlerThread cacheThread;
        /**
         * Not final because reopenStreamAndSkipStream replaces it with a new stream from
         * streamDataSource.
         */
        private InputStream inputStream;
        private final FrameworkDataSource.StreamDataSource streamDataSource;
        private final long fileSize;
        private final int seekType;
        /**
         * Hands answers from the cache thread to a blocked readAt, timeSeek or byteSeek caller.
         * quit() signals it as well.
         */
        private final Lock lock;
        private final Condition condition;
        private final int highwaterThresholdBytes;
        private final int lowwaterThresholdBytes;
        private final boolean disconnectAtHighwatermark;
        /**
         * The write lock is taken wherever pages are appended or released. readAt's direct path
         * holds the read lock while it checks and copies.
         */
        private final ReadWriteLock pageCacheLock;
        /**
         * The first window covers reads before the second window's start. The second serves the
         * tail of the file, and only for byte-seekable streams.
         */
        private volatile PageCache globalPageCache;
        private volatile PageCache globalPageCache2;
        /**
         * Position the fetch loop uses to choose which window to fill. Set by cache-thread read
         * requests and by cache seeks.
         */
        private volatile long readAtLastAccessPosition;
        /**
         * Where the stream is believed to sit in bytes. fetchInternal compares it with the window
         * end to decide whether to skip first. For time-only streams readAt overwrites it with
         * each requested offset.
         */
        private long inputStreamLastReadAtByteOffset;
        /**
         * Absolute byte target stored by byteSeek and consumed by byteSeekInternal on the cache
         * thread.
         */
        private long inputStreamNeedSeekOffsetSize;
        /**
         * Whole-second target stored by timeSeek and consumed by timeSeekInternal.
         */
        private long inputStreamNeedSeekTimeS;
        private volatile boolean isStarted;
        /**
         * Shared wait flag for readAt. quit() clears it so a blocked reader leaves its loop.
         */
        private volatile boolean loading;
        /**
         * Size of the tail region that goes to the second window: the larger of 1% of the file and
         * 5 MiB. Example: a 100,000,000-byte file gives 1,000,000, below 5 MiB, so 5,242,880 is
         * used. A 2,000,000,000-byte file gives 20,000,000.
         */
        private final long maxBufferSizeForPart2;
        /**
         * Reported only by content streams; false for other stream types or when the query throws.
         */
        private boolean isStallingSupport;

        /**
         * A deferred read passed from readAt's thread to the cache thread and reposted until it
         * gets an answer. The lock object guards the loading flag that onReadCache clears.
         */
        private class ReadRequest {
            public long offset;
            public byte[] data;
            public int size;
            public PageCache pageCache;
            public Object lock;
            public boolean loading;
        }

        public CachedSource(InputStream inputStream, FrameworkDataSource.StreamDataSource streamDataSource,
		        long fileSize, int seekType) {
            this(inputStream, streamDataSource, fileSize,
		            DEFAULT_HIGHWATER_THRESHOLDBYTES,
		            DEFAULT_LOWWATER_THRESHOLDBYTES, true, seekType);
        }

        /**
         * The cache thread starts here and the handler is bound to its looper. Nothing is read
         * until startLoading posts the first fetch.
         */
        public CachedSource(InputStream inputStream, FrameworkDataSource.StreamDataSource streamDataSource,
		        long fileSize, int highwaterThresholdBytes,
		        int lowwaterThresholdBytes, boolean disconnectAtHighwatermark, int seekType) {
            this.inputStream = inputStream;
            this.streamDataSource = streamDataSource;
			this.fileSize = fileSize;
            this.seekType = seekType;
            this.highwaterThresholdBytes = highwaterThresholdBytes;
            this.lowwaterThresholdBytes = lowwaterThresholdBytes;
            this.disconnectAtHighwatermark = disconnectAtHighwatermark;

            this.lock = new ReentrantLock();
            this.condition = lock.newCondition();
            this.isStarted = false;

            this.globalPageCache = new PageCache(DEFAULT_PAGE_SIZE);
            this.globalPageCache2 = new PageCache(DEFAULT_PAGE_SIZE);
            this.readAtLastAccessPosition = 0;

            inputStreamLastReadAtByteOffset = 0;
            inputStreamNeedSeekOffsetSize = 0;
            inputStreamNeedSeekTimeS = 0;

            maxBufferSizeForPart2 =
	                (fileSize / 100 > 5 * 1024 * 1024) ? (fileSize / 100)
	                : 5 * 1024 * 1024;

            this.cacheThread = new PriorityHandlerThread(getClass()
	                .getSimpleName() + ":Handler", Process.THREAD_PRIORITY_AUDIO);
            this.pageCacheLock = new ReentrantReadWriteLock();
            Log.d(TAG, "create CachedSource thread");
            cacheThread.start();

            handler = new Handler(cacheThread.getLooper(), this);

            if(inputStream instanceof ContentInputStream){
                try{
                    isStallingSupport = ((ContentInputStream) inputStream).getstallingsupport();
                    Log.d(TAG, "isStallingSupport = " + isStallingSupport);
                } catch (Exception e) {
                    Log.e(TAG, "getSeekType(): call inputStream.getstallingsupport(), exception happened!" + e.toString());
                }
            }
        }

        /**
         * onFetch reposts itself, so this single message keeps the fetch loop alive until a stop
         * status ends it.
         */
        public void startLoading() {
            if (!isStarted) {
                isStarted = true;
                Log.d(TAG, "startLoading");
                handler.sendEmptyMessage(MSG_FETCH_MORE);
            }
        }

        /**
         * Returns a byte count, -1 at or past the end, or a negative status. A range the window
         * holds is copied directly. Anything else becomes a request the cache thread answers, and
         * this call waits for it.
         */
        public int readAt(long offset, byte[] data, int size) {
            if (seekType == DLNA_SEEK_TYPE_TIME_ONLY) {
				inputStreamLastReadAtByteOffset = offset;
            }

            PageCache pageCache;
            // Synchronized with timeSeek and byteSeek, so window choice does not interleave with
            // posting a seek.
            synchronized(this) {
                boolean isFirstPart = isFirstPartOfStream(offset);
                pageCache =
	                    isFirstPart ? globalPageCache : globalPageCache2;
                // Held while the window is checked and copied, so the cache thread cannot append
                // or release pages during the copy.
                pageCacheLock.readLock().lock();

                int delta;

                Log.d(TAG, "readAt, isFirstPart(" + isFirstPart +
				        ") offset " + offset + ", size " + size + ", fileSize = " +
				        fileSize +
				        ", (offset1 " + globalPageCache.cachedOffset +
				        ", size1 = " + globalPageCache.totalSize +
				        ", offset2 = " + globalPageCache2.cachedOffset +
				        ", size2 = " + globalPageCache2.totalSize + ")");

				if (offset >= fileSize) {
	                pageCacheLock.readLock().unlock();
	                Log.d(TAG, "offset >= fileSize return -1");
	                return -1;
	            }

                // Example: cachedOffset 1,000,000, totalSize 655,360, offset 1,200,000 and size
                // 4096 give delta 200,000. The range ends at 1,204,096, which is within 1,655,360,
                // so it is served here.
                delta = (int) (offset - pageCache.cachedOffset);
                if (offset >= pageCache.cachedOffset
                        && ((offset + size) <= (pageCache.cachedOffset + pageCache.totalSize))) {
                    pageCache.copy(delta, data, size);
                    pageCache.lastAccessPosition = offset + size;
                    readAtLastAccessPosition = pageCache.lastAccessPosition;
                    pageCacheLock.readLock().unlock();
	                return size;
                } else if (offset >= pageCache.cachedOffset
	                    && (pageCache.finalStatus == STATUS_END_OF_STREAM)) {
	                int remainSize = pageCache.totalSize - delta;
	                Log.d(TAG, "readAt, EOS, remainSize = " + remainSize);

	                if (remainSize > 0) {
	                    pageCache.copy(delta, data, remainSize);
	                    pageCache.lastAccessPosition += size;
	                    readAtLastAccessPosition = pageCache.lastAccessPosition;
	                }
	                pageCacheLock.readLock().unlock();
	                return remainSize;
	            }

                pageCacheLock.readLock().unlock();

                // A busy server gives its busy code at once instead of a deferred read.
                if (pageCache.finalStatus == STATUS_DMS_BUSY) {
                    Log.d(TAG, "finalStatus == STATUS_DMS_BUSY return STATUS_DMS_BUSY, Line:529");
                    return STATUS_DMS_BUSY;
                }
            }

            // The cache thread writes straight into the caller's buffer, so data must stay
            // untouched until this call returns.
            ReadRequest request = new ReadRequest();

            request.offset = offset;
            request.data = data;
            request.size = size;
            request.pageCache = pageCache;
            request.loading = true;
            request.lock = new Object();

            Log.d(TAG, "cache is not enough, send read msg");
            // Held from before the request until its wait ends, so that the cache thread's answer
            // cannot come first.
            lock.lock();
            handler.obtainMessage(MSG_READ_CACHE, request).sendToTarget();
            loading = true;
            // The loop ends when onReadCache clears request.loading, or when quit() clears the
            // shared loading flag. The check in finally only copies request.loading while the
            // shared flag is still true, so a false set by quit() is kept. Interruptions are
            // logged and the wait continues.
            while (loading) {
                try {
                    condition.await();
                } catch (InterruptedException e) {
                    Log.e(TAG, "readAt, catch InterruptedException, e:" + e.getMessage());
                } finally {
                    synchronized (request.lock) {
                        if (loading) {
                            loading = request.loading;
                        }
                    }
                }
            }
            lock.unlock();
            // After quit() released the wait without an answer, this is still
            // DEFAULT_DISABLE_VALUE and is returned as a negative result.
            int result = request.pageCache.asyncReadResult;

            Log.d(TAG, "read success, size = " + result);
            // Reset so the next request on this window does not see this answer.
            request.pageCache.asyncReadResult = DEFAULT_DISABLE_VALUE;
            if (result > 0) {
                request.pageCache.lastAccessPosition = offset + result;
                readAtLastAccessPosition = request.pageCache.lastAccessPosition;
            }

            return result;
        }

        /**
         * TimeUs is in microseconds and is turned into a byte target. This call blocks until
         * byteSeekInternal signals. Streams other than ContentInputStream are left unmoved.
         */
        public void byteSeek(long TimeUs) {
            if(DLNA_SEEK_TYPE_UNKNOWN == seekType ||
                DLNA_SEEK_TYPE_NONSUPPORTED == seekType ||
                DLNA_SEEK_TYPE_TIME_ONLY == seekType) {
                Log.e(TAG, "seekType not support skip");
                return;
            }

            if(inputStream instanceof ContentInputStream) {
                inputStreamNeedSeekOffsetSize = convertTimeusToOffset(TimeUs);
                // Held until the wait, so that the cache thread's signal cannot come first.
                lock.lock();
                synchronized(this) {
                    // Dropping queued fetches keeps a fetch for the old position from running
                    // ahead of the seek. byteSeekInternal posts a fresh fetch afterwards.
                    handler.removeMessages(MSG_FETCH_MORE);
                    Log.d(TAG, "Send message MSG_CACHE_BYTE_SEEK");
                    handler.obtainMessage(MSG_CACHE_BYTE_SEEK, 0, 0).sendToTarget();
                }
                try{
                    condition.await();
                } catch (InterruptedException e) {
                    Log.e(TAG, "timeSeek, catch InterruptedException, e:" + e.getMessage());
                } finally {
                    lock.unlock();
                }
            }
        }

        /**
         * Blocks until timeSeekInternal signals. Only ContentInputStream streams are moved.
         */
        public void timeSeek(long Timeus) {
            if(DLNA_SEEK_TYPE_UNKNOWN == seekType ||
                DLNA_SEEK_TYPE_NONSUPPORTED == seekType ||
                DLNA_SEEK_TYPE_BYTE_ONLY == seekType) {
                Log.e(TAG, "seekType not support timeSeek");
                return;
            }

            if(inputStream instanceof ContentInputStream) {
                // Held until the wait, so that the cache thread's signal cannot come first.
                lock.lock();
                synchronized(this) {
                    handler.removeMessages(MSG_FETCH_MORE);
                    // Microseconds are cut to whole seconds; for example, 90,500,000 becomes 90.
                    inputStreamNeedSeekTimeS = Timeus / 1000000;
                    Log.d(TAG, "Send message MSG_CACHE_TIME_SEEK");
                    handler.obtainMessage(MSG_CACHE_TIME_SEEK, 0, 0).sendToTarget();
                }
                try{
                    condition.await();
                } catch (InterruptedException e) {
                    Log.e(TAG, "timeSeek, catch InterruptedException, e:" + e.getMessage());
                } finally {
                    lock.unlock();
                }
            }
        }

        /**
         * Aborts a content stream, leaves an SMB stream as it is, and releases one blocked caller
         * by clearing loading and signalling.
         */
        public void quit() {
            if (cacheThread != null) {
                Log.d(TAG, "quit");
                lock.lock();
                if(null != inputStream) {
                    try {
                        if (inputStream instanceof ContentInputStream) {
                            ((ContentInputStream) inputStream).abort();
                        } else if (inputStream instanceof SmbFileInputStream) {
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
                loading = false;
                condition.signal();
                lock.unlock();
                // Page arrays become null while the pages stay in their lists, so neither cache
                // may be read after this. The cache thread frees them once its current message is
                // done, so that no fetch or read of its own meets a freed page.
                handler.postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        globalPageCache.deletePage();
                        globalPageCache2.deletePage();
                        cacheThread.quit();
                    }
                });
            }
        }

        @Override
        public boolean handleMessage(Message message) {
            switch(message.what) {
                case MSG_FETCH_MORE: {
                    Log.d(TAG, "MSG_FETCH_MORE");
                    onFetch();
                    return true;
                }

                case MSG_READ_CACHE: {
                    ReadRequest request = (ReadRequest) message.obj;

                    try {
                        // Pointing the fetch loop at this request's offset makes it fill the
                        // window the request reads from.
                        readAtLastAccessPosition = request.offset;
                        onReadCache(request);
                    } catch (IOException e) {
                        Log.e(TAG, "onReadCache, catch IOException, e: " + e.getMessage());
                    }
                    return true;
                }

                case MSG_CACHE_TIME_SEEK: {
                    // arg1 is posted as 0; the target actually comes from
                    // inputStreamNeedSeekTimeS.
                    timeSeekInternal(message.arg1);
                    return true;
                }
                case MSG_CACHE_BYTE_SEEK: {
                    byteSeekInternal(null, 0);
                    return true;
                }
                default:
                    Log.e(TAG, "unknown message type (" + message.what + ")");
                    return false;
            }
        }

        /**
         * One step of the fetch loop: choose a window by the last read position, read one page
         * into it, or try to restart it when idle. The loop reposts itself at once while fetching
         * and every 100 ms while idle. It ends on a busy server, a read exception, or both windows
         * at end of stream. For non-byte-seekable streams the second window is always marked at
         * end of stream, so only the first window decides.
         */
        private void onFetch() {
            boolean isFirstPart = isFirstPartOfStream(readAtLastAccessPosition);
            PageCache pageCache =
	                isFirstPart ? globalPageCache : globalPageCache2;
            boolean isForceRelease = false;

            // Any non-OK status stops fetching into this window until a cache seek or a forced
            // release sets fetching again.
            if (pageCache.finalStatus != STATUS_OK) {
                Log.d(TAG, "isFirstPart:" + isFirstPart);
                Log.d(TAG, "EOS reached, done prefetching for now, finalStatus:" + pageCache.finalStatus);
                pageCache.fetching = false;
            }
            
            if (pageCache.fetching) {
                fetchInternal(pageCache, readAtLastAccessPosition);

                if (pageCache.totalSize >= highwaterThresholdBytes) {
                    Log.d(TAG, "isFirstPart(" + isFirstPart +
				        ") cache full, done prefetching for now");
                    pageCache.fetching = false;
                }
            } else {
                // A stream that can neither seek nor stall gets its consumed pages freed on every
                // idle pass, with the fetching, status and low-water checks skipped.
                if(!isStallingSupport && seekType == DLNA_SEEK_TYPE_NONSUPPORTED) {
                    isForceRelease = true;
                } else {
                    isForceRelease = false;
                }
                restartPrefetcherIfNecessary(pageCache, isFirstPart, isForceRelease);
            }

            int delayMs = pageCache.fetching ? 0 : 100;

            if (pageCache.finalStatus == STATUS_DMS_BUSY
                || (globalPageCache.finalStatus == STATUS_END_OF_STREAM &&
					globalPageCache2.finalStatus == STATUS_END_OF_STREAM) 
					|| pageCache.finalStatus == STATUS_READ_EXCEPTION) {
                Log.d(TAG, "isFirstPart(" + isFirstPart + ")" +
					"finalStatus = " + pageCache.finalStatus + ", cancel fetch loop!");
            } else {
                // An IllegalStateException from posting is ignored, and the loop simply ends.
                try {
                    handler.sendEmptyMessageDelayed(MSG_FETCH_MORE, delayMs);
                } catch (IllegalStateException e) {
                }
            }
            return;
        }

        /**
         * Positions the stream where the window's next byte belongs, then reads at most one page.
         * cacheReadAtOffset is not read.
         */
        private void fetchInternal(PageCache pageCache, long cacheReadAtOffset) {
            // The result is discarded. The call still marks the second window at end of stream for
            // streams that are not byte-seekable.
            isFirstPartOfStream(readAtLastAccessPosition);
            Page page = pageCache.acquirePage();
            // Time-only streams skip this check; their position changes only through timeskip.
            if(DLNA_SEEK_TYPE_TIME_ONLY != seekType) {
                // An empty window needs the stream at cachedOffset, as set by a cache seek. A
                // filled one needs it at the window end. Example: cachedOffset 5,000,000 with
                // totalSize 65,536 needs position 5,065,536, and any other recorded position
                // triggers a skip.
                if (pageCache.totalSize == 0) {
                    if (pageCache.cachedOffset != inputStreamLastReadAtByteOffset) {
                        Log.d(TAG, "test skipInputStream seek stream: new cache");
                        skipInputStream(pageCache.cachedOffset);
                        inputStreamLastReadAtByteOffset = pageCache.cachedOffset;
                        Log.d(TAG, "010 inputStream.read inputStreamLastReadAtByteOffset = " + inputStreamLastReadAtByteOffset);
                    }
                } else {
                    if (((pageCache.cachedOffset + pageCache.totalSize)) !=  inputStreamLastReadAtByteOffset) {
                        Log.d(TAG, "test skipInputStream seek stream: default");
                        skipInputStream(pageCache.cachedOffset + pageCache.totalSize);
                        inputStreamLastReadAtByteOffset = pageCache.cachedOffset + pageCache.totalSize;
                    }
                }
            }
            int ret = 0;
            try {
                // A short read leaves a partial page, and copy() handles that through page.size. A
                // return of -2 is taken as a busy server.
                ret = inputStream.read(page.data, 0, DEFAULT_PAGE_SIZE);
            } catch (IOException e) {
                Log.e(TAG, "inputStream.read, catch IOException: " + e.getMessage());
                pageCache.releasePage(page);
                pageCache.finalStatus = STATUS_READ_EXCEPTION;
                Log.e(TAG, "pageCache.finalStatus = STATUS_READ_EXCEPTION");
                return;
            }

            // The unused page goes back to the free list; the pages already cached stay readable.
            if (ret == -1) {
                pageCache.finalStatus = STATUS_END_OF_STREAM;
                Log.d(TAG, "pageCache.finalStatus = STATUS_END_OF_STREAM");

                pageCache.releasePage(page);
            } else if (ret == -2) {
                pageCache.finalStatus = STATUS_DMS_BUSY;
                pageCache.releasePage(page);
            } else {
                // A good page clears any earlier non-OK status. It is appended under the write
                // lock so a direct readAt never sees the list and totalSize out of step.
                pageCache.finalStatus = STATUS_OK;
                page.size = ret;
                pageCacheLock.writeLock().lock();
                pageCache.appendPage(page);
                pageCacheLock.writeLock().unlock();
				inputStreamLastReadAtByteOffset = pageCache.cachedOffset + pageCache.totalSize;
				Log.d(TAG, "005 inputStream.read inputStreamLastReadAtByteOffset = " + inputStreamLastReadAtByteOffset);
            }
            return;
        }

        /**
         * Closes the stream, opens a new one from the data source and skips forward from its start
         * to the absolute offset. Errors from close or skip are logged only.
         */
        private void reopenStreamAndSkipStream(long offset) {
            if(DLNA_SEEK_TYPE_UNKNOWN == seekType ||
                DLNA_SEEK_TYPE_NONSUPPORTED == seekType) {
                Log.e(TAG, "reopenStreamAndSkipStream seekType not support skip");
                return;
            }

            try {
                inputStream.close();
                Log.d(TAG, "inputStream.close 898");
            } catch (IOException e) {
                Log.d(TAG, "inputStream.close IOException e 003");
            }

            inputStream = streamDataSource.newInputStream();
            Log.d(TAG, "newInputStream 902");
            try {
                inputStream.skip(offset);
            } catch (IOException e) {
                Log.d(TAG, "IOException e 004");
            }
        }

        /**
         * offset is a distance from the current position. skipInputStream passes a negative
         * distance for backward moves on a content stream, so the result then depends on that
         * stream's skip.
         */
        private void keepStreamAndSkipStream(long offset) {
            if(DLNA_SEEK_TYPE_UNKNOWN == seekType ||
                DLNA_SEEK_TYPE_NONSUPPORTED == seekType) {
                Log.e(TAG, "keepStreamAndSkipStream seekType not support skip");
                return;
            }

            try {
                inputStream.skip(offset);
            } catch (IOException e) {
                Log.d(TAG, "IOException e 001");
            }
        }

        /**
         * offset is absolute, and the current position is taken from
         * inputStreamLastReadAtByteOffset. This method does not update that field; its callers do.
         * Time-only streams are moved by converting the offset to seconds, and only when the
         * result is not negative.
         */
        private void skipInputStream(long offset) {
            if(DLNA_SEEK_TYPE_UNKNOWN == seekType ||
                DLNA_SEEK_TYPE_NONSUPPORTED == seekType) {
                Log.e(TAG, "seekType not support skip");
                return;
            }

            if (seekType == DLNA_SEEK_TYPE_TIME_ONLY) {
				Log.e(TAG, "DLNA_SEEK_TYPE_TIME_ONLY timeskip");
                long curTime;
                curTime = convertOffsetToTimeS(offset);
                if (curTime >= 0) {
                    try{
                        ((ContentInputStream) inputStream).timeskip(curTime, 0);
                        Log.d(TAG, "skipInputStream timeskip to: " + curTime);
                    }catch(Exception e){
                        Log.e(TAG, "timeskip(): exception happened! ex:" + e.toString());
                    }
                }
                return;
            }
            
            boolean isFirstPart = isFirstPartOfStream(readAtLastAccessPosition);
            boolean reopenStream = false;

            PageCache pageCache2 = globalPageCache2;

            // Example: at 1,000,000 with target 1,500,000, the stream skips forward 500,000. With
            // target 400,000, an SMB stream is reopened and skips 400,000 from its start, while a
            // content stream gets a relative skip of -600,000. Other stream types are not moved
            // backward.
            if (inputStreamLastReadAtByteOffset == offset) {
                Log.d(TAG, "001 inputStreamLastReadAtByteOffset == offset " + inputStreamLastReadAtByteOffset);
            } else if(inputStreamLastReadAtByteOffset < offset) {
                keepStreamAndSkipStream(offset - inputStreamLastReadAtByteOffset);
            } else {
                Log.d(TAG, "seek backward");
                if(inputStream instanceof SmbFileInputStream) {
                    reopenStreamAndSkipStream(offset);
                } else if(inputStream instanceof ContentInputStream) {

                    if (isFirstPart &&
                        pageCache2.cachedOffset != 0 && pageCache2.totalSize != 0) {
                        // The stream is never reopened for backward seeks here.
                    }

                    if(reopenStream) {
                        reopenStreamAndSkipStream(offset);
                    } else {
                        keepStreamAndSkipStream(offset - inputStreamLastReadAtByteOffset);
                    }
                }
            }
        }

        /**
         * Unless forced, this acts only on an idle window with OK status and fewer than low-water
         * bytes ahead of the last read. Example with full pages: cachedOffset 0, totalSize
         * 10,485,760 and lastAccessPosition 9,000,000 leave 1,485,760 ahead, below 2,097,152. Then
         * 274 pages (8,978,432 bytes) are freed, cachedOffset becomes 8,978,432 and fetching
         * resumes.
         */
        private void restartPrefetcherIfNecessary(PageCache pageCache, boolean isFirstPart, boolean isForceRelease) {
            if(!isForceRelease) {
                if (pageCache.fetching || pageCache.finalStatus != STATUS_OK) {
                    return;
                }

                if ((pageCache.cachedOffset +
		                pageCache.totalSize - pageCache.lastAccessPosition)
		                >= lowwaterThresholdBytes) {
                    return;
                }
            }

            // If the last read lies before cachedOffset, this is zero or negative and nothing is
            // freed.
            int maxBytes =
	                (int) (pageCache.lastAccessPosition - pageCache.cachedOffset);

            pageCacheLock.writeLock().lock();
            int actualBytes = pageCache.releaseFromStart(maxBytes);
            pageCache.cachedOffset += actualBytes;

            Log.d(TAG, "isFirstPart(" + isFirstPart +
                    "), restarting prefetcher, totalSize = " + pageCache.totalSize);
            pageCache.fetching = true;
            pageCacheLock.writeLock().unlock();
        }

        /**
         * Final answers are stored in asyncReadResult and the waiting reader is released under the
         * lock. The retry codes repost the same request: after 50 ms while data is still being
         * fetched, or after 10 ms once the window has been moved.
         */
        private void onReadCache(ReadRequest request) throws IOException {
            int result = readCacheInternal(request);

            /* Unless the read must be retried, hand the result to the reading thread. */
            if ((result != STATUS_TRY_AGAIN)
                    && (result != STATUS_TRY_AGAIN_AFTER_SEEK_INTERNAL)) {
                request.pageCache.asyncReadResult = result;

                lock.lock();
                synchronized(request.lock) {
                    request.loading = false;
                }
                condition.signal();
                lock.unlock();
                return;
            }
            int delayMs;
            if (result == STATUS_TRY_AGAIN) {
                delayMs = 50;
            } else {
                delayMs = 10;
            }

            handler.sendMessageDelayed(handler.obtainMessage(MSG_READ_CACHE, request), delayMs);
        }

        /**
         * Returns a byte count, a final negative status, or a retry code. Busy or failed windows
         * answer at once, and end of stream may too. A request outside the window moves it, a
         * range the window holds is copied, and anything else is deferred.
         */
        private int readCacheInternal(ReadRequest request) throws IOException {
            long offset = request.offset;
            byte[] data = request.data;
            int size = request.size;
            PageCache pageCache = request.pageCache;

            if (pageCache.finalStatus == STATUS_DMS_BUSY
                    || pageCache.finalStatus == STATUS_READ_EXCEPTION) {
                Log.d(TAG, "001 server retuen error pageCache.finalStatus" + pageCache.finalStatus);
                return pageCache.finalStatus;
            }

            /* Return EOF directly when EOS has been reached */
            if (STATUS_END_OF_STREAM == pageCache.finalStatus) {
				// EOS is final for a time-only stream unless the cache holds the requested offset,
				// and for byte-seekable streams only if the stream already sits at the requested
				// offset. Otherwise the read may still be served or the cache moved.
				if (DLNA_SEEK_TYPE_TIME_ONLY == seekType && (offset < pageCache.cachedOffset
				        || offset >= pageCache.cachedOffset + pageCache.totalSize)) {
	                Log.d(TAG, "002 server retuen STATUS_END_OF_STREAM");
	                return pageCache.finalStatus;
				} else if(inputStreamLastReadAtByteOffset == offset) {
	                Log.d(TAG, "003 server retuen STATUS_END_OF_STREAM after a seek operation, return eof directly");
	                return pageCache.finalStatus;
            	}
            }

            /*
              * Prevent pageCache from releasing the data being read
              * if user seek backward
              */
            if (!pageCache.fetching) {
                // Setting lastAccessPosition to the request offset makes a restart free only pages
                // that lie wholly before the request.
                pageCache.lastAccessPosition = offset;
                restartPrefetcherIfNecessary(pageCache, isFirstPartOfStream(offset), false);
            }

			boolean isNeedSeekCache = false;

			if (offset < pageCache.cachedOffset) {
				isNeedSeekCache = true;
			}

			// Seek the cache if the request ends far beyond the cached data.
			if (offset + size >= pageCache.cachedOffset +
                pageCache.totalSize + 960 * 1024) {
				isNeedSeekCache = true;
			}

			if(isNeedSeekCache) {
				seekCacheInternal(offset, pageCache);

                Log.d(TAG, "return STATUS_TRY_AGAIN_AFTER_SEEK_INTERNAL");
				return STATUS_TRY_AGAIN_AFTER_SEEK_INTERNAL;
			}
			
            int delta = (int) (offset - pageCache.cachedOffset);
            // The window has stopped fetching, so a partial answer is final. Example: delta 1000,
            // totalSize 1500 and size 4096 copy 500 bytes and return 500. A delta past totalSize
            // returns the status itself.
            if (pageCache.finalStatus != STATUS_OK) {
                Log.d(TAG, "pageCache.finalStatus != STATUS_OK 001");
                if (delta > pageCache.totalSize) {
                    Log.d(TAG, "pageCache.finalStatus:" + pageCache.finalStatus);
                    return pageCache.finalStatus;
                }

                int validSize = pageCache.totalSize - delta;
                if (validSize > size) {
                    validSize = size;
                }

                pageCache.copy(delta, data, validSize);
                return validSize;
            } else {
                // While fetching, only a complete range is served. A partial one is deferred and
                // retried until the pages arrive.
                if (offset + size <= (pageCache.cachedOffset + pageCache.totalSize)) {
                    Log.d(TAG, "cache enough pageCache.copy(delta, data, size)");
                    pageCache.copy(delta, data, size);
                    return size;
                }

                Log.d(TAG, "deferring read");
                return STATUS_TRY_AGAIN;
            }
        }

        /**
         * Maps bytes to seconds in proportion to the duration, which is parsed from an
         * hours:minutes:seconds string. Example: offset 50,000,000 in a 100,000,000-byte file
         * lasting 3723 seconds gives 50,000,000 * 3723 / 100,000,000 = 1861.
         */
        private long convertOffsetToTimeS(long offset) {
            long fileSize = 0;
            long duration = 0;
            if(this.inputStream instanceof ContentInputStream) {
                try{
                    ContentInputStream.MediaInfo mediaInfo = ((ContentInputStream) this.inputStream).new MediaInfo();
                    if(mediaInfo.getDuration() != null) {
                        String[] strlist = mediaInfo.getDuration().split(":");
                        duration = Integer.parseInt(strlist[0])*3600 +
                                        Integer.parseInt(strlist[1])*60 + Integer.parseInt(strlist[2]);
                    } else {
                        duration = 0;
                        Log.w(TAG, "getDuration(string mode) return null, duration = 0");
                    }
                    fileSize = streamDataSource.getSize();
                }catch(Exception e){
                    Log.e(TAG, "getSeekType(): call inputStream.getstallingsupport(), exception happened!" + e.toString());
                }
            }

            return offset*duration/fileSize;
        }

        /**
         * Reverse of convertOffsetToTimeS with the same duration parsing. A result above 5 MiB is
         * moved back by 2 MiB, so the stream restarts somewhat before the proportional byte
         * position.
         */
        private long convertTimeusToOffset(long TimeUs) {
            long fileSize = 0;
            long duration = 0;
            long offset = 0;
            if(this.inputStream instanceof ContentInputStream) {
                try{
                    ContentInputStream.MediaInfo mediaInfo = ((ContentInputStream) this.inputStream).new MediaInfo();
                    if(mediaInfo.getDuration() != null) {
                        String[] strlist = mediaInfo.getDuration().split(":");
                        duration = Integer.parseInt(strlist[0])*3600 +
                                        Integer.parseInt(strlist[1])*60 + Integer.parseInt(strlist[2]);
                    } else {
                        duration = 0;
                        Log.w(TAG, "getDuration(string mode) return null, duration = 0");
                    }
                    fileSize = streamDataSource.getSize();
                }catch(Exception e){
                    Log.e(TAG, "getSeekType(): call inputStream.getstallingsupport(), exception happened!" + e.toString());
                }
            }

            // TimeUs is taken in whole seconds, and duration must be nonzero. Example: 1861000000 us
            // gives 1861 * 100000000 / 3723 = 49986569. That is above 5 MiB, so 2 MiB is
            // subtracted, giving 47889417.
            offset = TimeUs/1000000*fileSize/duration;
            if(offset > 5*1024*1024) {
                offset -= (2*1024*1024);
            }
            return offset;
        }

        /**
         * A target inside the window or at its end only updates lastAccessPosition. Otherwise the
         * window is emptied and restarted at the target, with fetching on and status OK. The next
         * fetchInternal then finds it empty and skips the stream to the new cachedOffset.
         */
        private void seekCacheInternal(long offset, PageCache pageCache) throws IOException {
            pageCache.lastAccessPosition = offset;

            if (offset >= pageCache.cachedOffset &&
                offset <=  pageCache.cachedOffset + pageCache.totalSize) {
                Log.d(TAG, "cache matched, needn't seek ");
                return;
            }

            Log.d(TAG, "test seekCacheInternal seek cache. offset:" + offset);
            // Points the fetch loop at this window, so the new position is filled first.
            readAtLastAccessPosition = offset;
            pageCache.cachedOffset = offset;

            int totalSize = pageCache.totalSize;

            int bytesReleased;

            /* Free all cached pages held by the PageCache. */
            pageCacheLock.writeLock().lock();
            // All active page sizes sum to totalSize, so every page is freed here.
            bytesReleased = pageCache.releaseFromStart(totalSize);
            Log.d(TAG, "seekCacheInternal, release: " + bytesReleased);

            /* The fetch loop stops at EOS, so restart it after the seek. */
            if(pageCache.finalStatus == STATUS_END_OF_STREAM) {
                Log.d(TAG, "finalStatus is STATUS_END_OF_STREAM, refetch after seek!");
                handler.sendEmptyMessageDelayed(MSG_FETCH_MORE, 0);
            }

            pageCache.finalStatus = STATUS_OK;
            pageCache.fetching = true;
            pageCacheLock.writeLock().unlock();

            return;
        }

        /**
         * Empties both windows, moves the stream by whole seconds, then releases the waiting
         * timeSeek caller. It reposts the fetch that timeSeek removed. The window offsets and
         * statuses are left as they were.
         */
        private void timeSeekInternal(int Timeus) {
            pageCacheLock.writeLock().lock();
            globalPageCache.releaseFromStart(globalPageCache.totalSize);
            globalPageCache2.releaseFromStart(globalPageCache2.totalSize);
            pageCacheLock.writeLock().unlock();

            try{
                ((ContentInputStream) inputStream).timeskip(inputStreamNeedSeekTimeS, 0);
                Log.d(TAG, "timeSeekInternal timeskip() to:  " + inputStreamNeedSeekTimeS);
            }catch(Exception e){
                Log.e(TAG, "timeskip(): exception happened! ex:" + e.toString());
            }

            lock.lock();
            condition.signal();
            lock.unlock();
            handler.sendEmptyMessageDelayed(MSG_FETCH_MORE, 0);
        }

        /**
         * Empties both windows, then releases the waiting byteSeek caller and reposts the fetch
         * that byteSeek removed. The second window's offset is left unchanged.
         */
        private void byteSeekInternal(ReadRequest request, long offset) {
            pageCacheLock.writeLock().lock();
            globalPageCache.releaseFromStart(globalPageCache.totalSize);
            globalPageCache2.releaseFromStart(globalPageCache2.totalSize);
            pageCacheLock.writeLock().unlock();

            // Skips to the absolute position stored in inputStreamNeedSeekOffsetSize, where the
            // first cache then starts. The parameters are not read.
            skipInputStream(inputStreamNeedSeekOffsetSize);
            globalPageCache.cachedOffset = inputStreamLastReadAtByteOffset = inputStreamNeedSeekOffsetSize;

            lock.lock();
            condition.signal();
            lock.unlock();
            handler.sendEmptyMessageDelayed(MSG_FETCH_MORE, 0);
        }

        /**
         * Returns true when the offset belongs to the first window. Non-byte-seekable streams
         * always use the first window, and the second is marked at end of stream as a side effect.
         * Otherwise, once the second window starts above 0, offsets at or past its start are
         * second. While it sits at 0, offsets in the last maxBufferSizeForPart2 bytes are second.
         * Example: a 100,000,000-byte file with a 5,242,880 tail sends 95,000,000 to the second
         * window and 10,000,000 to the first.
         */
        private boolean isFirstPartOfStream(long offset) {
			if(DLNA_SEEK_TYPE_NONSUPPORTED == seekType ||
				DLNA_SEEK_TYPE_TIME_ONLY == seekType ||
				DLNA_SEEK_TYPE_UNKNOWN == seekType) {
				globalPageCache2.finalStatus = STATUS_END_OF_STREAM;
				return true;
			}

            if ((globalPageCache2.cachedOffset <= 0 || offset < globalPageCache2.cachedOffset)
	                && (globalPageCache2.cachedOffset != 0 || fileSize <= maxBufferSizeForPart2
	                || offset <= fileSize - maxBufferSizeForPart2)) {
                return true;
            }
            return false;
        }
    }
}
