/*
 * WebViewClient that pushes device and login data into the page after each load and routes the
 * page's navigations. After a page finishes loading, it restarts the activity's token-registration
 * loop and calls the page's setDeviceInfo through a javascript: URL. tel, mailto and paypay links
 * go to system intents, and http(s) links to other hosts open outside the app. Custom-scheme URLs
 * carry URL-encoded JSON and are dispatched by scheme. Their handlers write farmer and worker IDs
 * to the "DATA" preferences that onPageFinished reads back, set the activity's current page, or
 * start PDF download tasks. Every handler reaches the activity through the static
 * MainActivity.context, so onCreate must have set it before any page loads.
 */
package industries.kamakura.daywork;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomViewClient extends WebViewClient {

    private String TAG = "CustomViewClient";
    /**
     * Last WebView that finished loading; it is assigned in onPageFinished before being used
     * there.
     */
    private WebView webView = null;

    /**
     * Supplies MOBILE_URL for the own-site check and starts external browser intents.
     */
    private CustomApplication application;

    CustomViewClient(CustomApplication _application) {
        super();
        this.application = _application;
    }

    // 読み込み完了
    @Override
    public void onPageFinished(WebView view, String url) {
        Log.d(TAG, "読み込み完了 " + url);

        MainActivity mainActivity = (MainActivity) MainActivity.context;
        // Resets isCompleteSetDeviceToken and posts runnableDevice, so every finished page load
        // starts token registration again.
        mainActivity.setupDevice();

        //webViewのsetDeviceInfo関数を実行
        String deviceId = ((MainActivity) MainActivity.context).deviceId;
        // Same preferences file that the save and remove handlers below write; an ID that was
        // never saved or was removed reads as "".
        SharedPreferences pref = MainActivity.context.getSharedPreferences( "DATA", Context.MODE_PRIVATE) ;
        String farmerId = pref.getString("farmerId", "");
        String workerId = pref.getString("workerId", "");

        webView = view;

        // deviceId stays empty when ANDROID_ID could not be read, and then the page gets no device
        // info.
        if (!deviceId.isEmpty()) {
            String deviceName = Build.MANUFACTURER + " " + Build.MODEL;
            // Values are spliced into single-quoted JS literals in this order: id, manufacturer
            // plus model, 2, SDK level, farmer ID, worker ID, '16'. For example:
            // setDeviceInfo('abc','Maker Model',2,34,'F1','','16').
            String setDeviceUrl = "javascript:setDeviceInfo('" + deviceId + "','" + deviceName + "',2," + Build.VERSION.SDK_INT + ",'" + farmerId + "','" + workerId + "','16')";
            Log.d(TAG, setDeviceUrl);
            webView.loadUrl(setDeviceUrl);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // ACTION_DIAL only opens the dialer with the number filled in; it does not place the call.
        if (url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL,
                    Uri.parse(url));
            MainActivity.context.startActivity(intent);
            return true;
        }

        if (url.startsWith("mailto:") || url.startsWith("paypay:")) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url));
            MainActivity.context.startActivity(intent);
            return true;
        }

        // Returning true here means the WebView itself does not load the URL.
        return checkCallbackUrl(url);
    }

    // コールバックURL判定
    private boolean checkCallbackUrl(String url) {
        Log.d(TAG, "--------- url: " + url);

        Pattern pattern = Pattern.compile("^(.*?)://(.*)$");
        Matcher matcher = pattern.matcher(url);
        // A URL with no "://" is swallowed: returning true keeps the WebView from loading it.
        if (!matcher.find()) return true;

        String command = matcher.group(1);
        String param = matcher.group(2);

        // アプリ用のURLは除外
        Uri mobileUri = Uri.parse(application.MOBILE_URL);
        // Only URLs with the app's own scheme and authority return false, so the WebView loads
        // them itself.
        if (command.equals(mobileUri.getScheme()) && mobileUri.getAuthority().equals(Uri.parse(url).getAuthority())) {
            return false;
        }

        // Turns encoded quotes around commas, colons and closing braces into real quotes before
        // decoding. For example, %22:%22 becomes ":" and %22} becomes "}.
        param = param.replaceAll("%22([,:])%22", "\"$1\"").replaceAll("%22[}]", "\"}");

        if (command.equals("http") || command.equals("https")) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url));
            // NEW_TASK is needed because the intent is started from the application rather than an
            // activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            application.startActivity(intent);
            return true;
        }

        // Starts as an empty object, so if parsing fails each handler hits a missing key, logs the
        // JSONException and does nothing.
        JSONObject json = new JSONObject();
        try {
            String paramStr = URLDecoder.decode(param, "UTF-8");
            json = new JSONObject(paramStr);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        // A scheme that matches no case still returns true, so the URL is consumed without
        // loading.
        switch (command) {
            // 現在のページをセット
            case "set-current-page":
                setCurrentPage(json);
                break;
            // PDFファイルを印刷
            case "print-file":
                printPdfFile(json);
                break;
            // PDFファイルを表示
            case "select-file":
                selectPdfFile(json);
                break;
            // 端末登録完了
            case "set-token-completed":
                MainActivity mainActivity = (MainActivity) MainActivity.context;
                // runnableDevice sees this flag on its next tick and stops retrying setToken.
                mainActivity.isCompleteSetDeviceToken = true;
                break;
            // 就業者IDを保存
            case "save-worker-id":
                saveWorkerId(json);
                break;
            // 就業者IDをクリア
            case "remove-worker-id":
                Log.d(TAG, "remove-worker-id");
                // The notification channel is deleted after the ID is cleared; MainActivity
                // recreates it in its next onCreate.
                removeWorkerId(json);
                ((MainActivity) MainActivity.context).deleteNotification();
                break;
            // 組合員IDを保存
            case "save-farmer-id":
                saveFarmerId(json);
                break;
            // 組合員IDをクリア
            case "remove-farmer-id":
                Log.d(TAG, "remove-farmer-id");
                removeFarmerId(json);
                ((MainActivity) MainActivity.context).deleteNotification();
                break;
        }

        return true;
    }

    // 組合員IDを保存
    private void saveFarmerId(JSONObject json) {
        try {
            String farmerId = json.getString("farmerId");
            SharedPreferences pref = MainActivity.context.getSharedPreferences( "DATA", Context.MODE_PRIVATE);
            // A farmer login and a worker login exclude each other: saving one ID removes the
            // other, as saveWorkerId does in reverse.
            pref.edit().putString("farmerId", farmerId).commit();
            pref.edit().remove("workerId").commit();
            Log.d(TAG, "ログインした組合員ID: " + farmerId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 組合員ID削除
    private void removeFarmerId(JSONObject json) {
        SharedPreferences pref = MainActivity.context.getSharedPreferences( "DATA", Context.MODE_PRIVATE);
        pref.edit().remove("farmerId").commit();
        Log.d(TAG, "ログインした組合員IDをクリア");
    }

    // 就業者ID保存
    private void saveWorkerId(JSONObject json) {
        try {
            String workerId = json.getString("workerId");
            SharedPreferences pref = MainActivity.context.getSharedPreferences( "DATA", Context.MODE_PRIVATE);
            pref.edit().putString("workerId", workerId).commit();
            pref.edit().remove("farmerId").commit();
            Log.d(TAG, "ログインした就業者ID: " + workerId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 就業者ID削除
    private void removeWorkerId(JSONObject json) {
        SharedPreferences pref = MainActivity.context.getSharedPreferences( "DATA", Context.MODE_PRIVATE);
        pref.edit().remove("workerId").commit();
        Log.d(TAG, "ログインした就業者IDをクリア");
    }

    // 現在のページをセット
    private void setCurrentPage(JSONObject json) {
        try {
            ((MainActivity) MainActivity.context).currentPage = json.getString("page");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // PDFファイルを印刷
    private void printPdfFile(JSONObject json) {
        try {
            String fileUrl = json.getString("file");
            File cacheDir = MainActivity.context.getCacheDir();
            // The file name is guessed from the URL alone, and the file lands in the app's cache
            // directory.
            String fileName = URLUtil.guessFileName( fileUrl, null, null);
            File file = new File( cacheDir, fileName);
            // An invalid URL throws MalformedURLException before the task starts, and nothing is
            // printed.
            new AsyncPrintPdfFromUrlTask( (MainActivity) MainActivity.context, file).execute(new URL( fileUrl));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    // PDFファイルを表示
    private void selectPdfFile(JSONObject json) {
        try {

            String fileUrl = json.getString("fileUrl");
            String fileName = json.getString("fileName");

            // The name is URL-decoded before it is joined to the directory, so encoded separators
            // such as %2F become real ones; the check below runs on the decoded name.
            fileName = URLDecoder.decode(fileName,"UTF-8");

            // ファイルを保存するディレクトリ
            File filesDir = MainActivity.context.getFilesDir();
            // Same files/cache directory that MainActivity.clearCacheFiles prunes at startup.
            File cacheDir = new File( filesDir,"cache");
            if (!cacheDir.exists()){
                cacheDir.mkdir();
            }
            File file = new File( cacheDir, fileName);
            // A name like "../x.pdf" resolves outside cacheDir and is rejected without any
            // download.
            if (!isInsideDirectory(cacheDir, file)) {
                Log.d(TAG, "不正なファイル名: " + fileName);
                return;
            }

            new AsyncViewPdfFromUrlTask((MainActivity) MainActivity.context, file, fileUrl).execute(new URL(fileUrl));

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    // ファイルがディレクトリ内にあるか判定
    private boolean isInsideDirectory(File dir, File file) {
        try {
            // The trailing separator stops a sibling such as "cache2/x" from passing as a prefix
            // match of "cache".
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            e.printStackTrace();
            // If the canonical path cannot be resolved, the file is treated as outside the
            // directory.
            return false;
        }
    }
}
