/*
 * Checks DemoUtil's subtitle helpers on real files in a JUnit temporary folder. One test covers
 * the MIME type picked from a file name's extension in any letter case; the others cover the scan
 * that lists subtitle files beside a video. files() creates empty files and paths() builds the
 * absolute paths the scan should return, both from the same folder root so they compare as
 * strings.
 */
package com.google.android.exoplayer.demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DemoUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void mimeTypeByExtensionInAnyCase() {
        // Mixed-case names such as "a.Sami" and "Movie.SRT" check that matching ignores case. Both
        // "ass" and "ssa" must give text/ext/ssa.
        String[][] expected = {
            {"a.ASS", "text/ext/ssa"}, {"a.idx", "text/ext/vobsub"}, {"a.Sami", "text/ext/smi"},
            {"a.smi", "text/ext/smi"}, {"Movie.SRT", "text/ext/srt"}, {"a.ssa", "text/ext/ssa"},
            {"a.sub", "text/ext/sub"}, {"a.SUP", "text/ext/pgs"}, {"a.ttml", "application/ttml+xml"},
            {"a.txt", "text/ext/txt"}, {"a.WebVTT", "text/vtt"},
        };
        for (String[] pair : expected) {
            // The file name is the failure message, so a failing pair names itself.
            assertEquals(pair[0], pair[1], DemoUtil.getSubtitleMimeType(pair[0]));
        }
        // An extension that is not a subtitle type gives null.
        assertNull(DemoUtil.getSubtitleMimeType("movie.mp4"));
    }

    @Test
    public void scanFindsSamePrefixSiblingsInSupportOrderAndIdxDropsSub() throws IOException {
        // Only movie.mp4 is the video. The expected paths leave out movie.sub because movie.IDX is
        // present, and they leave out other.srt and movie.en.srt. They follow the order ass, IDX,
        // srt, not the order the files were made in.
        Uri video = Uri.fromFile(files("movie.mp4", "movie.srt", "movie.sub", "movie.IDX",
                "movie.ass", "other.srt", "movie.en.srt")[0]);
        assertArrayEquals(paths("movie.ass", "movie.IDX", "movie.srt"),
                DemoUtil.scanExternalSubtitle(video));
    }

    @Test
    public void scanKeepsSubWithoutIdxAndFindsNothingElse() throws IOException {
        File[] videos = files("movie.mp4", "movie.sub", "bare.mkv", "bare.mp4.srt");
        assertArrayEquals(paths("movie.sub"), DemoUtil.scanExternalSubtitle(Uri.fromFile(videos[0])));
        // Neither bare.mp4.srt nor bare.mkv's other neighbours count, and nothing found gives an
        // empty array, not null.
        assertEquals(0, DemoUtil.scanExternalSubtitle(Uri.fromFile(videos[2])).length);
        // a parent that cannot be listed
        assertEquals(0, DemoUtil.scanExternalSubtitle(Uri.fromFile(new File(videos[1], "a.mp4"))).length);
    }

    private File[] files(String... names) throws IOException {
        File[] files = new File[names.length];
        for (int i = 0; i < names.length; i++) {
            // TemporaryFolder.newFile throws IOException for a name that already exists, so names
            // within one test must differ.
            files[i] = folder.newFile(names[i]);
        }
        return files;
    }

    private String[] paths(String... names) {
        String[] paths = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            paths[i] = new File(folder.getRoot(), names[i]).getAbsolutePath();
        }
        return paths;
    }
}
