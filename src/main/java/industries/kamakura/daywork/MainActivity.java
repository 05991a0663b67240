/*
 * Hosts the web app in a WebView and bridges it to device services. onCreate stores itself in the
 * static context, then sets up the device ID, the notification channel, analytics, the WebView and
 * the connectivity poll, in that order. setupUI must run before setupWebView and setupConnectivity
 * because they use the webView field. One Handler drives two repeating loops: every 5 s
 * checkNetwork either shows the offline view or loads the start URL, and while registration is
 * pending runnableDevice pushes the FCM token into the page every 2 s. runnableDevice stops once
 * CustomViewClient reports completion. A page file upload runs from onShowFileChooser through the
 * permission check and the chooser. The pending callback is held across the permission result and
 * the activity result until it is answered with URIs or null.
 */
package industries.kamakura.daywork;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    private String TAG = "MainActivity";

    public WebView webView;
    /**
     * Shown while there is no connection, and hidden again by checkNetwork once one returns.
     */
    private LinearLayout noConnectView;

    private FirebaseAnalytics mFirebaseAnalytics;

    private static final int INPUT_FILE_REQUEST_CODE = 1;
    private static final int EXTERNAL_STORAGE_REQUEST_CODE = 1000;
    private static final int POST_NOTIFICATION_CODE = 1002;

    /**
     * Pending upload callback from the WebView; each path below hands it a result or null and then
     * clears it.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Content URI of the camera's output file, returned when the camera result carries no data.
     */
    private String mCameraPhotoPath;

    ConnectivityManager cm;

    /**
     * Set true by CustomViewClient on set-token-completed and reset by setupDevice; it ends the
     * runnableDevice loop.
     */
    public boolean isCompleteSetDeviceToken = false;
    /**
     * ANDROID_ID, persisted in "DATA" so later launches reuse the stored value.
     */
    public String deviceId = "";
    /**
     * Page name reported by the web app. "room" keeps the back key's default behaviour, and ""
     * means no page has reported yet.
     */
    public String currentPage = "";

    /**
     * The latest created MainActivity; CustomViewClient and the runnables cast it back to reach
     * its fields.
     */
    public static Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Set before the setup calls, because clearCacheFiles, and the client once pages load,
        // read it.
        context = this;

        setupDeviceId();
        setupNotification();
        setupFirebaseAnalytics();
        setupUI();
        setupWebView();
        setupConnectivity();
        clearCacheFiles();
    }

    private void setupDeviceId() {
        SharedPreferences pref = this.getSharedPreferences("DATA", MODE_PRIVATE);
        deviceId = pref.getString("deviceId", "");
        Log.d(TAG, "---------------------------------- saved deviceId:" + deviceId);
        // The ID is read from Settings only when none was saved, and is saved only when it is
        // non-empty.
        if(deviceId.isEmpty()) {
            deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            Log.d(TAG, "================================== get deviceId:" + deviceId);
            if(!deviceId.isEmpty()) {
                pref.edit().putString("deviceId", deviceId).commit();
            }
        }
    }

    private void setupNotification() {
        // 通知を許可
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Runtime notification permission is requested only on Android 13 and later; its
            // result has no case in onRequestPermissionsResult.
            String[] perms = {Manifest.permission.POST_NOTIFICATIONS};
            checkPermissions(this, perms, POST_NOTIFICATION_CODE);
        } // 通知を許可 END

        // チャンネルを作成
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getString( R.string.default_notification_channel_id);
            String channelName = getString( R.string.default_notification_channel_name);
            String channelDescription = getString( R.string.default_notification_channel_description);
            // The helper is called only inside this API 26 guard, since channels exist only there.
            NotificationManager notificationManager = (NotificationManager) ApiModelHelper.getSystemService( this, NotificationManager.class);
            // 以前作成したチャンネルを削除
            if( notificationManager.getNotificationChannel( "day_work_channel_201907080436") != null) {
                // Removes the channel left by earlier builds under the old ID so that only the
                // current channel remains.
                notificationManager.deleteNotificationChannel( "day_work_channel_201907080436");
                Log.d(TAG, "チャンネルを削除しました:" + channelId);
            }
            // チャンネルを作成
            if ( notificationManager.getNotificationChannel(channelId) == null) {
                // The channel is created only when absent, so a channel that already exists keeps
                // its current settings.
                NotificationChannel channel = ApiModelHelper.createNotificationChannel( channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription(channelDescription);
                // Platform vibration pattern in milliseconds: the first value is the delay, then
                // on and off times alternate.
                channel.setVibrationPattern(new long[] { 100, 200, 300, 400, 500, 400, 300, 200, 400 });
                // 通知登録
                notificationManager.createNotificationChannel(channel);
                Log.d(TAG, "チャンネルを登録しました:" + channelId);
            }
        } // チャンネルを作成 END
    }

    private void setupFirebaseAnalytics() {
        // Firebase Analytics
        mFirebaseAnalytics = FirebaseAnalytics.getInstance( this);
        Bundle bundle = new Bundle();
        bundle.putString( "TEST", "daywork app MainActivity.onCreate() is called.");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Build.SERIAL);
        mFirebaseAnalytics.logEvent( "send_text", bundle);
    }

    private void setupUI() {
        // WebView remote debugging is enabled only when the build is marked debuggable.
        WebView.setWebContentsDebuggingEnabled( (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        webView = findViewById(R.id.webView);
    }

    private void setupWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        // Pages cannot read local files through file: URLs.
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setDomStorageEnabled(true);

        webView.setWebChromeClient(createWebChromeClient());

        // Stays hidden until checkNetwork sees a connection and loads the start URL.
        webView.setVisibility(View.GONE);
        CustomApplication application = (CustomApplication) getApplication();
        // init runs before the client is created because the client reads MOBILE_URL from the
        // application.
        application.init();
        CustomViewClient client = new CustomViewClient(application);
        webView.setWebViewClient( client);
    }

    private void setupConnectivity() {
        // Used by checkNetwork on every 5 s tick.
        cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        noConnectView  = findViewById(R.id.noConnectView);

        // ネットワーク監視
        handler.post( runnableConnectivity);
    }

    // 端末を登録
    final Handler   handler         = new Handler();
    final Runnable  runnableDevice  = new Runnable() {
        @Override
        public void run() {
            // Reads the flag through the static context, which is this activity unless a newer
            // instance replaced it.
            boolean isCompleteSetDeviceToken = ((MainActivity) MainActivity.context).isCompleteSetDeviceToken;
            Log.d(TAG, "---runnableDevice isCompleteSetDeviceToken:" + isCompleteSetDeviceToken);
            if(isCompleteSetDeviceToken) return;

            // 端末トークンを端末認証情報にセットする
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task) {
                            // On a failed token fetch nothing is sent; the 2 s re-post below tries
                            // again.
                            if (!task.isSuccessful()) {
                                return;
                            }

                            String token = task.getResult();
                            String tokenSetUrl = "javascript:setToken('" + token + "')";
                            Log.d(TAG, "javascript:setToken");
                            // The token arrives asynchronously, so the loop keeps re-posting until
                            // the page answers with set-token-completed.
                            webView.loadUrl(tokenSetUrl);
                        }
                    });

            // setToken 成功チェック用タイマー設定
            handler.postDelayed(this, 2000);
        }
    };
    public void setupDevice() {
        // Clearing the flag first makes the loop run even if an earlier page had already completed
        // registration.
        isCompleteSetDeviceToken = false;
        handler.post( runnableDevice);
    }
    // 端末を登録 END

    // 一定時間経過後のキャッシュを削除します。
    private void clearCacheFiles() {
        try {
            File filesDir = context.getFilesDir();

            // ファイルを保存するディレクトリ
            File cacheDir = new File( filesDir,"cache");

            // Nothing has been downloaded yet, so there is nothing to prune.
            if (!cacheDir.exists()){
                return;
            }

            File cacheFiles[] = cacheDir.listFiles();

            for(File cacheFile : cacheFiles){

                // 259,200,000 ms is 72 hours, so a file modified more than three days before now
                // is deleted.
                Long nextTime = cacheFile.lastModified() + 259200000L;
                if( nextTime < System.currentTimeMillis()){
                    cacheFile.delete();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    // 一定時間経過後のキャッシュを削除します。 END

    // 戻るボタン処理
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handed to the page's goBack() except on the "room" page, where the default
        // handling (finishing the activity) applies.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && !(currentPage.equals("room"))) {
            webView.loadUrl( "javascript:goBack()");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    // 戻るボタン処理 END

    public void deleteNotification() {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 通知を削除
            String channelId = getString( R.string.default_notification_channel_id);
            NotificationManager notificationManager = (NotificationManager) ApiModelHelper.getSystemService( this, NotificationManager.class);
            // Deleting the channel also removes its notifications; setupNotification creates it
            // again on the next onCreate.
            notificationManager.deleteNotificationChannel( channelId);
            Log.d(TAG, "チャンネルを削除しました:" + channelId);
        }
    }

    // ネットワーク監視用ロジック
    public void checkNetwork( Boolean forceReload){
        // getActiveNetworkInfo returns null when no network is active.
        NetworkInfo nw = cm.getActiveNetworkInfo();
        if (nw == null || !nw.isConnected()) {
            noConnectView.setVisibility(View.VISIBLE);
        } else {
            // The page is reloaded on the first connection (WebView still hidden), when the
            // offline view shows before any page has reported, or when forceReload is set.
            String currentPage = ((MainActivity) MainActivity.context).currentPage;
            // 以前未接続だった場合
            if(  webView.getVisibility() == View.GONE || (noConnectView.getVisibility() == View.VISIBLE && "".equals(currentPage)) || forceReload){
                noConnectView.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);

                CustomApplication application = (CustomApplication) getApplication();

                // An Intent extra named "url" overrides the start page; when it is absent or
                // empty, MOBILE_URL is used.
                String startUrl = getIntent().getStringExtra("url");
                if(startUrl == null || startUrl.isEmpty()) startUrl = application.MOBILE_URL;
                webView.loadUrl( startUrl);
            }
            // 以前未接続だった場合 END

            if( noConnectView.getVisibility() == View.VISIBLE){
                // A page is already loaded, so coming back online only reveals it without
                // reloading.
                noConnectView.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
        }
    }

    final Runnable runnableConnectivity  = new Runnable() {
        @Override
        public void run() {
            // First runs immediately when setupConnectivity posts it, then every 5 s until
            // onDestroy.
            checkNetwork( false);
            // 5秒後に処理する
            handler.postDelayed(this, 5000);
        }
    };
    // ネットワーク監視用ロジック END

    @Override
    protected void onDestroy() {
        // 端末登録とネットワーク監視のタイマーを止める
        handler.removeCallbacksAndMessages(null);
        // Callbacks were removed just above so neither loop runs against a destroyed activity.
        super.onDestroy();
    }

    // 許可をチェックする
    public boolean checkPermissions( Activity activity, String permissions[], int requestcode) {

        // 許可の配列を検索し、許可が取られていないものがあるか確認する

        boolean allGranted = true;

        // Every permission is checked; one missing permission is enough to request the whole set.
        for (String permission : permissions) {

            int check = ActivityCompat.checkSelfPermission(activity, permission);
            if (check != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
            }
        }
        if (!allGranted) {
            // 許可を求める
            ActivityCompat.requestPermissions(activity, permissions, requestcode);
            // The request is asynchronous, so false means the result arrives later in
            // onRequestPermissionsResult with requestcode.
            return false;
        }

        return true;
    } // 許可をチェック END

    // ファイルチューザーを表示します。
    private void showFileChooser() {
        // create the file into which the photo should go
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The camera output file is prepared only when some app can handle image capture.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Log.d(TAG, ex.toString());
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority must match a FileProvider declared as package name plus
                // ".provider".
                Uri uri = FileProvider.getUriForFile( MainActivity.this, getPackageName() + ".provider", photoFile);
                takePictureIntent.putExtra( MediaStore.EXTRA_OUTPUT, uri);
                mCameraPhotoPath = uri.toString();
            }
        }

        //アプリケーション選択のインテントを作成
        Intent uploadDocumentIntent = new Intent( Intent.ACTION_GET_CONTENT);
        uploadDocumentIntent.addCategory( Intent.CATEGORY_OPENABLE);
        uploadDocumentIntent.setType( "*/*");
        //配列の生成。ここでは任意のインテントを設定する。
        Intent[] intentArray = {takePictureIntent };
        Intent chooserIntent = new Intent( Intent.ACTION_CHOOSER);
        chooserIntent.putExtra( Intent.EXTRA_INTENT, uploadDocumentIntent);
        //アプリケーションチューザーのタイトルを設定
        chooserIntent.putExtra( Intent.EXTRA_TITLE, "選択");
        //任意のインテントを追加
        chooserIntent.putExtra( Intent.EXTRA_INITIAL_INTENTS, intentArray);
        // The choice comes back through onActivityResult under INPUT_FILE_REQUEST_CODE.
        startActivityForResult( chooserIntent, INPUT_FILE_REQUEST_CODE);
    } // ファイルチューザーを表示します。

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        String filenameExtension = ".jpg";
        // App-specific external pictures directory, which needs no storage permission to write.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File imageFile = File.createTempFile(imageFileName, filenameExtension, storageDir);

        return imageFile;
    } // ファイルチューザーを表示します。 END

    // Webクロームクライアント作成
    private WebChromeClient createWebChromeClient() {
        return new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePath, WebChromeClient.FileChooserParams fileChooserParams) {

                List<String> permissions = new ArrayList<>();
                // Above S_V2 (API 33 and later) the per-media read permissions are requested as
                // well as storage and camera.
                if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
                    permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
                    permissions.add(Manifest.permission.READ_MEDIA_AUDIO);
                    permissions.add(Manifest.permission.READ_MEDIA_VIDEO);
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    permissions.add(Manifest.permission.CAMERA);
                } else {
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    permissions.add(Manifest.permission.CAMERA);
                }

                // パーミッションをチェック
                if (!checkPermissions( MainActivity.this, permissions.toArray(
                        new String[permissions.size()]),
                        EXTERNAL_STORAGE_REQUEST_CODE)) {
                    // The callback is parked until the permission dialog answers, and the page's
                    // request stays open meanwhile.
                    mFilePathCallback = filePath;
                    return true;
                }

                // Double check that we don't have any existing callbacks
                if (mFilePathCallback != null) {
                    // A callback still pending is answered with null before it is replaced.
                    mFilePathCallback.onReceiveValue(null);
                }
                mFilePathCallback = filePath;
                // Cleared so that a photo path from an earlier pick cannot be returned for this
                // one.
                mCameraPhotoPath = null;

                showFileChooser();
                return true;
            }
        };
    } // Webクロームクライアント作成 END

    // 許可ダイアログのコールバック
    @Override
    public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults){
        super.onRequestPermissionsResult( requestCode, permissions, grantResults);

        switch( requestCode){
            case EXTERNAL_STORAGE_REQUEST_CODE:

                // Only the first result decides; for example, [GRANTED, DENIED] counts as granted
                // and the chooser opens.
                boolean granted = false;

                //システムの送信ファイルダイアログを呼び出します。
                if( grantResults.length > 0) {
                    // ユーザーが許可した場合
                    if( grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        granted = true;
                    }
                }
                // 許可していない場合
                if( !granted){

                    // A denial answers the parked callback with null so the page's upload request
                    // finishes.
                    mFilePathCallback.onReceiveValue( null);
                    mFilePathCallback = null;

                }else{

                    showFileChooser();
                }
                break;
        }
    }
    // 許可ダイアログのコールバック END

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Other request codes, or a result with no pending callback, go to the default handling.
        if (requestCode != INPUT_FILE_REQUEST_CODE || mFilePathCallback == null) {
            super.onActivityResult( requestCode, resultCode, intent);
            return;
        }

        Uri[] results = null;

        // Check that the response is a good one
        if( resultCode == Activity.RESULT_OK) {
            // The camera writes to EXTRA_OUTPUT and returns no data, so the saved photo URI is
            // used instead.
            if( intent == null || (intent.getDataString() == null && intent.getClipData() == null)) {
                // If there is not data, then we may have taken a photo
                if( mCameraPhotoPath != null) {
                    results = new Uri[]{ Uri.parse( mCameraPhotoPath)};
                }
            } else {
                String dataString = intent.getDataString();
                if( dataString != null) {
                    results = new Uri[]{ Uri.parse(dataString)};
                } else {
                    ClipData clipData = intent.getClipData();
                    if( clipData != null) {
                        // A multi-select pick arrives as ClipData, and each item becomes one URI.
                        results = new Uri[clipData.getItemCount()];
                        for( int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            results[i] = item.getUri();
                        }
                    }
                }
            }
        }

        // results stays null when the user cancels or no URI was found, which tells the page
        // nothing was chosen.
        mFilePathCallback.onReceiveValue(results);
        mFilePathCallback = null;

        return;
    }
}
