/*
 * Downloads a PDF from the first URL given to execute into a caller-supplied file on a background
 * thread, then hands that file to the system print service on the main thread. The Boolean
 * returned by doInBackground is the only link between the two halves. Printing starts only when
 * the server answered HTTP 200 and the body was copied to the end of the stream. The output file
 * is overwritten on every run.
 */
package industries.kamakura.daywork;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class AsyncPrintPdfFromUrlTask extends AsyncTask<URL, Void, Boolean> {
    private Activity ownerActivity;
    private File outputFile;

    public AsyncPrintPdfFromUrlTask(Activity ownerActivity, File outputFile){
        this.ownerActivity = ownerActivity;
        this.outputFile = outputFile;
    }

    @Override
    protected Boolean doInBackground(URL ... params){
        HttpURLConnection connection = null;
        Boolean result;

        try {
            // Only params[0] is read, so further URLs are ignored; an empty array throws here, and
            // the generic catch turns that into false.
            connection = (HttpURLConnection)params[0].openConnection();
            connection.connect();

            // Any status other than 200 yields false and leaves the output file untouched.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK){
                // Resources close in reverse order, so the output stream is flushed and closed
                // before the input side.
                try (InputStream inputStream = connection.getInputStream();
                     DataInputStream input = new DataInputStream(inputStream);
                     FileOutputStream fileOutputStream = new FileOutputStream(this.outputFile);
                     DataOutputStream output = new DataOutputStream(fileOutputStream)) {

                    byte[] buffer = new byte[4096];
                    int length;
                    // Copies in 4096-byte chunks until read() returns -1 at end of stream.
                    while ((length = input.read(buffer)) != -1){
                        output.write(buffer, 0, length);
                    }
                }

                result = true;
            } else {
                result = false;
            }

        } catch (ProtocolException e) {
            e.printStackTrace();
            result = false;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            result = false;
        } catch (IOException e){
            e.printStackTrace();
            result = false;
        } catch (Exception e){
            e.printStackTrace();
            result = false;
        } finally {
            // Runs on every path, including the case where openConnection threw and connection is
            // still null.
            if (connection != null){
                connection.disconnect();
            }
        }
        return result;
    }

    @Override
    public void onPostExecute(Boolean result){
        if (result){
            // 印刷処理
            printPdfDocument();
        }
    }

    private void printPdfDocument(){
        try{
            PrintManager printManager = (PrintManager)ownerActivity.getSystemService(Context.PRINT_SERVICE);
            PrintDocumentAdapter pda = new PdfDocumentAdapter(this.outputFile);
            // An attribute set with nothing specified leaves media size, colour and orientation to
            // the print dialog.
            PrintAttributes attributes = new PrintAttributes.Builder().build();
            // Example: an app_name of "Daywork" gives the job name "Daywork Document".
            String jobName = ownerActivity.getString(R.string.app_name) + " Document";
            printManager.print(jobName, pda, attributes);

        } catch(Exception e){
            e.printStackTrace();
        }
    }
}
