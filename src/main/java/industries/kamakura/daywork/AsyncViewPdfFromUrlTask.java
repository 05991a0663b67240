/*
 * Shows a PDF, downloading it from the URL given to execute only when the target file is not
 * already on disk, so the file acts as a cache across runs. The download writes to a sibling
 * ".part" file under a blocking progress dialog and renames it over the target only after the
 * whole body has been copied. An interrupted transfer therefore never leaves a truncated cache
 * file. Afterwards the main thread opens the file through a FileProvider URI in any app that
 * handles its type. If no app can, it opens fileUrl itself, and otherwise shows a toast.
 */
package industries.kamakura.daywork;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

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

public class AsyncViewPdfFromUrlTask extends AsyncTask<URL, Void, Boolean> {
    private String TAG = "AsyncViewPdfFromUrlTask";
    private Activity ownerActivity;
    private File outputFile;
    /**
     * Remote address used only when no app can open the local file; it is parsed into a URI for a
     * view intent.
     */
    private String fileUrl;

    public AsyncViewPdfFromUrlTask(Activity ownerActivity, File outputFile, String fileUrl){
        this.ownerActivity = ownerActivity;
        this.outputFile = outputFile;
        this.fileUrl = fileUrl;
    }

    @Override
    protected Boolean doInBackground(URL ... params){
        // ファイルが保存されていなければダウンロードしてから閲覧させる
        if (this.outputFile.exists()){
            Log.d(TAG,"ファイルがキャッシュにありました");
            return true;
        }

        // ローディング
        ProgressDialog progressDialog = ProgressDialog.newInstance("");

        // 途中で切れたファイルをキャッシュに残さないよう、別名でダウンロードしてから置き換える
        File partFile = new File(this.outputFile.getPath() + ".part");
        HttpURLConnection connection = null;
        try {

            // Not cancelable, so the user cannot dismiss the dialog during the transfer; finally
            // dismisses it on every outcome.
            progressDialog.setCancelable(false);
            // The cast needs the owner activity to be a FragmentActivity; any other activity
            // throws here, and the generic catch turns that into false.
            progressDialog.show(((FragmentActivity)this.ownerActivity).getSupportFragmentManager(), "");

            connection = (HttpURLConnection)params[0].openConnection();
            connection.connect();

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK){
                try (InputStream inputStream = connection.getInputStream();
                     DataInputStream input = new DataInputStream(inputStream);
                     FileOutputStream fileOutputStream = new FileOutputStream(partFile);
                     DataOutputStream output = new DataOutputStream(fileOutputStream)) {

                    byte[] buffer = new byte[4096];
                    int length;
                    while ((length = input.read(buffer)) != -1){
                        output.write(buffer, 0, length);
                    }
                }
                // Example: an outputFile "doc.pdf" is first written as "doc.pdf.part" and only
                // becomes "doc.pdf" at this point.
                partFile.renameTo(this.outputFile);

            } else {
                // Returning from inside try still runs finally, so the connection is closed and
                // the dialog dismissed.
                return false;
            }

        } catch (ProtocolException e) {
            e.printStackTrace();
            return false;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e){
            e.printStackTrace();
            return false;
        } catch (Exception e){
            e.printStackTrace();
            return false;
        } finally {
            if (connection != null){
                connection.disconnect();
            }
            // After a successful rename the part file no longer exists, so this has no effect;
            // after a failure it removes the partial download.
            partFile.delete();
            progressDialog.dismiss();
        }
        return true;
    }

    @Override
    public void onPostExecute(Boolean result){
        // PDF閲覧アプリを起動
        startActivityPdfDocumentView();
    }

    private void startActivityPdfDocumentView(){
        // OSから操作を実行できるアプリケーションを探して、最初のアプリに実行させる
        try{
            if (this.outputFile.exists()) {

                // The authority must match the one declared for the FileProvider in the manifest,
                // and the file must lie under a path that provider exposes. Otherwise
                // getUriForFile throws, and the outer catch shows the toast.
                Uri path = FileProvider.getUriForFile(ownerActivity, ownerActivity.getApplicationContext().getPackageName() + ".provider", this.outputFile);

                Intent intent = new Intent(Intent.ACTION_VIEW);

                // The MIME type comes from the provider, which derives it from the file extension,
                // so viewers that register for that type can be matched.
                intent.setDataAndType(path, this.ownerActivity.getContentResolver().getType(path));
                // Gives the chosen viewer temporary read access to this one content URI; without
                // it the receiving app could not open the file.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                try {
                    MainActivity.context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // Only ActivityNotFoundException is handled inside startActivityS3Url; any
                    // other exception thrown there reaches the outer catch below and its toast.
                    startActivityS3Url();
                }
            } else {
                Toast.makeText(MainActivity.context,"ファイルを開くことができませんでした。", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e){
            Toast.makeText(MainActivity.context,"ファイルを開くことができませんでした。", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    private void startActivityS3Url(){
        // Amazon S3にあるファイルを開く
        try {

            Uri url = Uri.parse(this.fileUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(url);

            MainActivity.context.startActivity(intent);
        } catch (ActivityNotFoundException e){

            Toast.makeText(MainActivity.context, "ファイルを開くことができるアプリがみつかりませんでした", Toast.LENGTH_LONG).show();
        }

    }
}
