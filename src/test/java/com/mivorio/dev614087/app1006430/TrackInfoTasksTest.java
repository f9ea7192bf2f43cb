/*
 * Checks the track metadata code. ShoutcastInfo.parse reads status-page HTML, and UrlMetadataTask
 * fetches a stream host's status page. StreamMetadataTask and AssetMetadataTask read tags through
 * Robolectric's MediaMetadataRetriever shadow. The run helper executes the background step inline
 * on the test thread, then idles the main looper so onPostExecute has reached the listener or
 * callback before the asserts. Network cases use either MediaServer or a throwaway server that
 * answers 404.
 */
package com.mivorio.dev614087.app1006430;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    // Runs the worker inline; onPostExecute then waits on the main looper.
    private static final Executor INLINE = Runnable::run;

    // Everything a UrlMetadataTask tells its listener, in order.
    private static final class StreamEvents implements UrlMetadataTask.DownloadListener2 {
        /**
         * Shoutcast infos and "url code" strings share one list, so their relative order can be
         * asserted.
         */
        final List<Object> events = new ArrayList<>();

        @Override
        public void onShoutcastInfo(ShoutcastInfo info) {
            this.events.add(info);
        }

        @Override
        public void onHtmlResult(String url, int code) {
            this.events.add(url + " " + code);
        }
    }

    @SafeVarargs
    private static <P> void run(AsyncTask<P, Void, ?> task, P... params) {
        task.executeOnExecutor(INLINE, params);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusPageGivesSixCountsAndADecodedTitleThatMayHoldCommas() {
        // The body holds seven comma fields. The six counts 12, 1, 40, 100, 9 and 128 land in the
        // fields asserted below, in that order, and the rest is the title, which keeps its own
        // comma and has &amp; decoded to &.
        ShoutcastInfo info = ShoutcastInfo.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><BODY>12,1,40,100,9,128,Song &amp; Dance, live</body></html>");
        assertEquals(Arrays.asList(12, 1, 40, 100, 9, 128), Arrays.asList(info.currentListeners, info.online, info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
        assertEquals("Song & Dance, live", info.getSongTitle());
    }

    @Test
    public void pageWithFewerThanSevenFieldsIsNoStatusPage() {
        // Six fields with no title: not a status page, so null.
        assertNull(ShoutcastInfo.parse("<html><body>12,1,40,100,9,128</body></html>"));
    }

    @Test
    public void htmlErrorPageIsNoStatusPage() {
        // An ordinary HTML page is rejected even though its paragraph holds seven comma-separated
        // fields.
        assertNull(ShoutcastInfo.parse("<html><head><title>Error</title></head><body><h1>Not here</h1><p>a, b, c, d, e, f, g</p></body></html>"));
    }

    @Test
    public void statusPageOfTheStreamsHostReachesTheListener() throws Exception {
        StreamEvents listener = new StreamEvents();
        try (MediaServer ignored = new MediaServer()) {
            // The stream URL's host serves the status page the task fetches, giving one event, the
            // parsed info, with no error before it.
            run(new UrlMetadataTask(listener), "http://localhost:8093/live?type=.mp3");
        }
        assertEquals(1, listener.events.size());
        ShoutcastInfo info = (ShoutcastInfo) listener.events.get(0);
        assertEquals(12, info.currentListeners);
        // The title as MediaServer's page gives it, again with its comma kept and the entity
        // decoded.
        assertEquals("Mivorio Radio - Song & Dance, live", info.getSongTitle());
    }

    @Test
    public void missingStatusPageReportsTheStreamUrlThenNoInfo() throws Exception {
        // Answers 404 to everything, and remembers what was asked for and by whom.
        final List<String> requests = new ArrayList<>();
        // Port 0 lets the system choose a free port, read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            // Length -1 sends headers only, with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort() + "/live";
        StreamEvents listener = new StreamEvents();
        try {
            run(new UrlMetadataTask(listener), url);
        } finally {
            server.stop(0);
        }
        assertEquals(1, requests.size());
        // The task asks once, for /7.html on the stream's host, with a User-Agent containing
        // Mozilla.
        assertTrue(requests.get(0), requests.get(0).matches("/7\\.html .*Mozilla.*"));
        // First the stream URL with ERROR_NO_PAGE, then the shared empty ShoutcastInfo, and
        // nothing else.
        assertEquals(url + " " + UrlMetadataTask.ERROR_NO_PAGE, listener.events.get(0));
        assertSame(ShoutcastInfo.empty(), listener.events.get(1));
        assertEquals(2, listener.events.size());
    }

    @Test
    public void fileTagsFallBackToAlbumArtistAndTheYearOfTheDate() {
        String path = "/sdcard/Music/song.mp3";
        // The shadow returns these tags for this path. No artist tag is set, so the artist
        // asserted below comes from the album artist.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Band");
        // The year asserted below is the first four characters of this date tag.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DATE, "20240131T000000.000Z");
        List<TrackInfo> results = new ArrayList<>();
        run(new StreamMetadataTask(results::add), "file://" + path);
        TrackInfo info = results.get(0);
        assertEquals(Arrays.asList("Song", "Band", "2024"), Arrays.asList(info.title, info.artist, info.year));
    }

    @Test
    public void unreadableStreamGivesTheCallbackNull() {
        String url = "http://localhost:8093/broken.mp3";
        // Registering an exception for this URL's data source makes the shadow retriever throw
        // when the task sets that source.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException("unreadable"));
        List<TrackInfo> results = new ArrayList<>();
        run(new StreamMetadataTask(results::add), url);
        // The callback still runs exactly once, with null.
        assertEquals(Arrays.asList((TrackInfo) null), results);
    }

    @Test
    public void unreadableAssetGivesTheCallbackNullAndIsClosed() throws Exception {
        File file = File.createTempFile("asset", ".mp3");
        // Sixteen zero bytes, matching the offset 0 and length 16 of both the descriptor and the
        // data source the exception is keyed on.
        Files.write(file.toPath(), new byte[16]);
        final boolean[] closed = {false};
        // Records the close: Robolectric's ParcelFileDescriptor.close needs java.io opened on JDK 17.
        AssetFileDescriptor afd = new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 16) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(afd.getFileDescriptor(), 0, 16), new IllegalArgumentException("unreadable"));
        List<TrackInfo> results = new ArrayList<>();
        run(new AssetMetadataTask(results::add), afd);
        assertEquals(Arrays.asList((TrackInfo) null), results);
        // The task closes the descriptor even though reading it failed.
        assertTrue(closed[0]);
    }
}
