/*
 * Runs a small HttpServer on a free loopback port that serves fixed bytes for a.pdf and b.pdf,
 * returns 404 for other paths, and cuts off cut.pdf partway through. Tests send select-file and
 * print-file commands through Phone.page. Because the download finishes off the main thread, they
 * poll with until, which sleeps and then idles the main looper. downloads counts every request,
 * and the serve latch can hold responses so the progress dialog can be seen. The PrintSpooler
 * shadow captures the adapter, so the test can drive onLayout and onWrite itself.
 */
package industries.kamakura.daywork;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import androidx.fragment.app.Fragment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Jobs 7 and 8: the page asks to view or print a PDF that a server on the loopback address serves. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PdfTest.PrintSpooler.class)
public class PdfTest {
    /**
     * Compared only as raw bytes; nothing parses them as PDF.
     */
    private static final byte[] A_PDF = "%PDF-1.4 a: the work schedule\n%%EOF\n".getBytes();
    private static final byte[] B_PDF = "%PDF-1.4 b: the pay slip of the month\n%%EOF\n".getBytes();

    /** The system's print spooler, which Robolectric lacks: it takes the app's adapter. */
    @Implements(PrintManager.class)
    public static class PrintSpooler {
        /**
         * Static, so setUp resets it to null before each test.
         */
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            adapter = documentAdapter;
            return null;
        }
    }

    private HttpServer server;
    /**
     * Counted as soon as a request arrives, before any wait, so requests that get a 404 or are cut
     * off are included.
     */
    private final AtomicInteger downloads = new AtomicInteger();
    /**
     * With a count of zero, await returns at once; a test swaps in a latch of one to hold
     * responses until it counts down. After 10 seconds the handler goes on anyway.
     */
    private CountDownLatch serve = new CountDownLatch(0);
    private String base;
    private MainActivity activity;
    private File cache;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            downloads.incrementAndGet();
            try {
                serve.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/cut.pdf")) { // the connection drops halfway through the file
                // A length of 0 means a chunked body. The handler sends 10 bytes, flushes so the
                // client receives them, then throws, leaving the body unfinished so the client's
                // read fails partway through.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(A_PDF, 0, 10);
                exchange.getResponseBody().flush();
                throw new IOException("connection dropped");
            }
            byte[] body = path.equals("/a.pdf") ? A_PDF : path.equals("/b.pdf") ? B_PDF : null;
            // For unknown paths, -1 sends a 404 with no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
        // Ends with a slash so tests can append file names.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        activity = Phone.launch(new Intent()).get();
        // The folder the app saves downloads into; it matches the provider path cache/ in the
        // expected content URI.
        cache = new File(activity.getFilesDir(), "cache");
        shadowOf(activity).clearNextStartedActivities();
        PrintSpooler.adapter = null;
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * The JSON is built by concatenation, so url and fileName must not contain quotes or
     * backslashes.
     */
    private void select(String url, String fileName) throws Exception {
        Phone.page(activity, "select-file", "{\"fileUrl\":\"" + url + "\",\"fileName\":\"" + fileName + "\"}");
    }

    /**
     * Polls up to 1000 times at 10 ms, about ten seconds plus looper work, then asserts, so a wait
     * that never ends fails instead of hanging. Each pass idles the main looper to run callbacks
     * posted from the download thread.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Returns the first attached ProgressDialog fragment, or null when none is attached.
     */
    private ProgressDialog progress() {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ProgressDialog) return (ProgressDialog) fragment;
        }
        return null;
    }

    @Test
    public void viewDownloadsOnceWithProgressThenOpensThroughFileProviderOrFileUrl() throws Exception {
        serve = new CountDownLatch(1);
        select(base + "a.pdf", "a.pdf");
        // The server is held by the latch, so the dialog must be showing while the download waits.
        until(() -> progress() != null && progress().getDialog() != null && progress().getDialog().isShowing());
        serve.countDown();
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);

        // Once the download ends, the dialog fragment is gone and the file is in the cache folder.
        assertNull(progress());
        assertArrayEquals(A_PDF, Files.readAllBytes(new File(cache, "a.pdf").toPath()));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("content://industries.kamakura.daywork.provider/cache/a.pdf"), view.getData());
        assertEquals("application/pdf", view.getType());
        // The viewer gets read access to the content URI through this grant flag.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

        select(base + "a.pdf", "a.pdf");
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(view.getData(), shadowOf(activity).getNextStartedActivity().getData());
        // Selecting the same file again opens the same URI without a new request, so the cached
        // copy is reused.
        assertEquals(1, downloads.get());

        // No app can view the file: only a browser for the file's URL.
        Phone.install("org.example.browser", Intent.ACTION_VIEW, "http");
        // Makes starting an intent that no installed activity resolves fail. The content intent
        // fails, and the app falls back to the http URL, which the installed browser handles.
        shadowOf(activity.getApplication()).checkActivities(true);
        select(base + "a.pdf", "a.pdf");
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(base + "a.pdf", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void failedDownloadAndOutsideNameOpenNothing() throws Exception {
        select(base + "gone.pdf", "gone.pdf");
        // A 404 shows the failure toast and leaves no file behind.
        until(() -> ShadowToast.getLatestToast() != null);
        assertEquals("ファイルを開くことができませんでした。", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(cache, "gone.pdf").exists());
        select(base + "cut.pdf", "cut.pdf");
        // A download cut off midway shows a second toast and deletes the partial file.
        until(() -> ShadowToast.shownToastCount() == 2);
        assertFalse(new File(cache, "cut.pdf").exists());

        // A name that climbs out of the cache folder is refused before any request: the count
        // stays at 2, from gone.pdf and cut.pdf, nothing opens, and nothing is written beside the
        // folder.
        select(base + "a.pdf", "../a.pdf");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, downloads.get());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(new File(activity.getFilesDir(), "a.pdf").exists());
    }

    @Test
    public void printHandsDownloadedFileToPrintSystem() throws Exception {
        Phone.page(activity, "print-file", "{\"file\":\"" + base + "gone.pdf\"}");
        // Waits only for the failed print's request, so the next print starts with that one
        // finished or in flight.
        until(() -> downloads.get() == 1);
        Phone.page(activity, "print-file", "{\"file\":\"" + base + "b.pdf\"}");
        until(() -> PrintSpooler.adapter != null);
        // The second print reaches the spooler with two requests made in all.
        assertEquals(2, downloads.get());

        // One-element arrays let the anonymous callbacks hand results back to the test.
        PrintDocumentInfo[] info = new PrintDocumentInfo[1];
        // A null oldAttributes matches a first layout; extras are not read.
        PrintSpooler.adapter.onLayout(null, new PrintAttributes.Builder().build(), new CancellationSignal(),
                new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override
                    public void onLayoutFinished(PrintDocumentInfo documentInfo, boolean changed) {
                        info[0] = documentInfo;
                    }
                }, null);
        // The adapter names the document after the saved file, so the download was saved as b.pdf.
        assertEquals("b.pdf", info[0].getName());

        File printed = new File(activity.getCacheDir(), "printed");
        boolean[] written = new boolean[1];
        try (ParcelFileDescriptor destination = ParcelFileDescriptor.open(printed,
                ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE)) {
            PrintSpooler.adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, new CancellationSignal(),
                    new PrintDocumentAdapter.WriteResultCallback() {
                        @Override
                        public void onWriteFinished(PageRange[] pages) {
                            // True only if the adapter reports exactly ALL_PAGES.
                            written[0] = pages.length == 1 && pages[0].equals(PageRange.ALL_PAGES);
                        }
                    });
        }
        assertTrue(written[0]);
        // The printed output must equal the served bytes, unchanged.
        assertArrayEquals(B_PDF, Files.readAllBytes(printed.toPath()));
    }
}
