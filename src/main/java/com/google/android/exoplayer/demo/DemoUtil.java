package com.google.android.exoplayer.demo;

import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

/**
 * Util class for demo app.
 */
public class DemoUtil {
    /**
     * Order matters: ".idx" must come before ".sub" so scanExternalSubtitle sees an .idx file
     * first and can drop its paired .sub. Results also come back in this order.
     */
    public static final String[] SUBTITLE_SUPPORT = {
        ".ass", ".idx", ".sami", ".smi", ".srt", ".ssa", ".sub", ".sup", ".ttml", ".txt", ".webvtt"
    };

    private static final String TAG = "DemoUtil";

    private DemoUtil() { }

    /**
     * Returns null for any extension not listed below. Matching ignores case, so "Movie.SRT" gives
     * "text/ext/srt".
     */
    public static String getSubtitleMimeType(String subtitlePath) {
        String type = null;
        String pathLowCase = subtitlePath.toLowerCase();
        // Map the subtitle file extension to its mime type
        if (pathLowCase.endsWith(".smi") || pathLowCase.endsWith(".sami")) {
            type = "text/ext/smi";
        } else if (pathLowCase.endsWith(".srt")) {
            type = "text/ext/srt";
        } else if (pathLowCase.endsWith(".ssa") || pathLowCase.endsWith(".ass")) {
            type = "text/ext/ssa";
        } else if (pathLowCase.endsWith(".sub")) {
            type = "text/ext/sub";
        } else if (pathLowCase.endsWith(".sup")) {
            type = "text/ext/pgs";
        } else if (pathLowCase.endsWith(".ttml")) {
            type = "application/ttml+xml";
        } else if (pathLowCase.endsWith(".txt")) {
            type = "text/ext/txt";
        } else if (pathLowCase.endsWith(".webvtt")) {
            type = "text/vtt";
        } else if (pathLowCase.endsWith(".idx")) {
            type = "text/ext/vobsub";
        }
        return type;
    }

    /**
     * Try to scan external subtitle file which has same prefix as input Uri.
     *
     * @param uri File which requires external subtitle scanning
     *
     * @return List of external subtitle files, empty if none were found.
     */
    public static String[] scanExternalSubtitle(Uri uri) {
        String path = uri.getPath();
        Log.d(TAG, "[scanExternalSubtitle] Uri path = " + path);
        File file = new File(path);
        File parent = file.getParentFile();
        // The file name must contain a dot, or substring(0, -1) throws. The prefix is the name up
        // to the last dot, e.g. "movie.en.mp4" gives "movie.en". Only siblings with exactly that
        // prefix (case-sensitive) match.
        String prefix = file.getName().substring(0, file.getName().lastIndexOf("."));
        ArrayList<String> files = new ArrayList<String>();
        // Once set, it stays set for the rest of the scan, and every later ".sub" match is
        // skipped. Example: movie.idx plus movie.sub yields only movie.idx, while movie.sub alone
        // is kept.
        boolean idxFound = false;
        // listFiles gives null for a parent that cannot be listed, such as an unreadable folder.
        File[] siblings = parent.listFiles();
        if (parent.exists() && siblings != null) {
            Log.d(TAG, "[scanExternalSubtitle] Parent file exists: " + parent);
            for (String suffix : SUBTITLE_SUPPORT) {
                for (File subtitleFile : siblings) {
                    if (subtitleFile.isFile()) {
                        if (subtitleFile.getName().toLowerCase().endsWith(suffix)) {
                            String subTitle = subtitleFile.getName().substring(0, subtitleFile.getName().lastIndexOf("."));
                            if (subTitle.equals(prefix)) {
                                Log.d(TAG, "[scanExternalSubtitle] subtitleFile = " + subtitleFile + " suffix = " + suffix);
                                if (".idx".equals(suffix)) {
                                    idxFound = true;
                                }
                                // Address .idx & .sub should co-exist, if idx not found, add .sub
                                if (!(idxFound && ".sub".equals(suffix))) {
                                    files.add(subtitleFile.getAbsolutePath());
                                }
                            }
                        }
                    }
                }
            }
        }
        return files.toArray(new String[files.size()]);
    }
}
