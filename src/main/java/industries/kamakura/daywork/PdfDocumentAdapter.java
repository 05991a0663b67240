/*
 * Passes a file's bytes unchanged to the Android print framework. onLayout describes a document
 * named after the file, with no page count set. onWrite copies the file byte for byte into the
 * descriptor the print system supplies. The file is fixed at construction and is opened again on
 * each write, so it must still exist when printing starts.
 */
package industries.kamakura.daywork;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Hands a downloaded PDF file to the print system as it is.
 */
public class PdfDocumentAdapter extends PrintDocumentAdapter {
    /**
     * Read on every onWrite; its name also becomes the document name shown by the print system.
     */
    private File file;

    public PdfDocumentAdapter(File file) {
        this.file = file;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
        PrintDocumentInfo info = new PrintDocumentInfo.Builder(file.getName())
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .build();
        // Passing true marks the layout as changed, which leads the framework to ask for a write.
        callback.onLayoutFinished(info, true);
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
        try (InputStream input = new FileInputStream(file);
             OutputStream output = new FileOutputStream(destination.getFileDescriptor())) {
            // Copies in 4096-byte chunks; a 10,000-byte file takes reads of 4096, 4096 and 1808
            // bytes, then -1 ends the loop.
            byte[] buffer = new byte[4096];
            int length;
            while ((length = input.read(buffer)) != -1) {
                output.write(buffer, 0, length);
            }
            // The whole file is copied whatever the pages argument asks for, so all pages are
            // reported.
            callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
        } catch (IOException e) {
            // Any IOException from opening, reading, writing or closing either stream lands here;
            // its message may be null.
            callback.onWriteFailed(e.getMessage());
        }
    }
}
