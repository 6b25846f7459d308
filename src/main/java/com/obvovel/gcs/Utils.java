/*
 * Connects an Android activity to native code through static state that OnCreate sets up and
 * OnDestroy clears: the activity reference, a connectivity broadcast receiver and a notification
 * channel. Many methods assert that reference before use. Resumable file downloads, JSON POST
 * requests and reachability checks each run on a new background thread. They report back through
 * native callbacks, some posted to the main thread via RunOnMainThread and some called directly
 * from the worker thread. OnNewIntent stores notification taps as "message:action" pairs in shared
 * preferences, and CheckPushNotificationActions later delivers and clears them. All POST requests
 * share one lock-guarded current connection, so a newer request disconnects the one still in
 * flight.
 */
package com.obvovel.gcs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.Assert;

public class Utils
{
  /**
   * Error codes handed to OnFail for downloads; DLC_ERROR_NOT_ENOUGH_SPACE is the code sent when
   * writing to the temporary file throws.
   */
  private static int DLC_ERROR_NOT_ENOUGH_SPACE = 0;
  private static int DLC_ERROR_NO_INTERNET_CONNECTION = 1;
  private static int DLC_ERROR_TIMEOUT = 2;
  private static int DLC_ERROR_CANNOT_CONNECT = 3;
  private static int DLC_ERROR_UNRESOLVED_HOST = 4;
  private static int DLC_ERROR_UNKNOWN = 5;

  /**
   * Error codes handed to OnRequestFail, numbered separately from the download codes; the two sets
   * share only the value 0.
   */
  private static int REQUEST_ERROR_UNKNOWN = 0;
  private static int REQUEST_ERROR_TIMEOUT = 7;
  private static int REQUEST_ERROR_NO_INTERNET_CONNECTION = 8;
  private static int REQUEST_ERROR_CANNOT_CONNECT = 9;
  private static int REQUEST_ERROR_UNRESOLVED_HOST = 10;

  /**
   * Set by OnCreate and cleared by OnDestroy; the assertions check whether it is null, and
   * RunOnMainThread uses it to choose how to post.
   */
  @SuppressLint("StaticFieldLeak")
  private static Activity activity;
  /**
   * Kept so that OnDestroy can unregister the same instance from the same activity.
   */
  private static NetworkChangeReceiver networkChangeReceiver;
  /**
   * A Handler built without a looper argument binds to the looper of the thread that first
   * initializes this class; it serves delayed runnables and the fallback path of RunOnMainThread.
   */
  private static Handler handler = new Handler();
  /**
   * Non-null from PostRunnable until the runnable fires or RemoveRunnable clears it;
   * PostRunnable's assertion relies on this.
   */
  private static Runnable runnable = null;
  /**
   * Connection of the latest PostRequest. The next request disconnects and replaces it, and worker
   * threads compare against it to learn whether their request is still current. It is only touched
   * inside synchronized(connectionLock).
   */
  private static HttpURLConnection prevConnection = null;
  /**
   * Used as a plain monitor through synchronized blocks rather than through lock()/unlock().
   */
  private static final ReentrantLock connectionLock = new ReentrantLock();
  /**
   * Rolling download id handed to every callback of one download; the first value is 1, and after
   * 999 it wraps to 0.
   */
  private static int downloadIndex;

  public static void OnCreate(@NonNull final Activity activity)
  {
    // A second OnCreate without an OnDestroy in between fails with an AssertionError.
    Assert.assertNull("OnCreate already called.", Utils.activity);
    // Must be assigned before OnNewIntent below, which asserts that activity is set.
    Utils.activity = activity;

    IntentFilter filter = new IntentFilter();
    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    networkChangeReceiver = new NetworkChangeReceiver();
    activity.registerReceiver(networkChangeReceiver, filter);
    Init();
    // The launching intent may carry the bundle of the notification that opened the app, so that
    // tap is recorded the same way as later ones.
    OnNewIntent(Utils.activity.getIntent());

    //region Channel
    NotificationManager notificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
    if (notificationManager != null)
    {
      // Notification channels exist only from API 26; older versions go straight to cancelAll.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      {
        try
        {
          PackageManager packageManager = Utils.activity.getPackageManager();
          ApplicationInfo appInfo = packageManager.getApplicationInfo(Utils.activity.getPackageName(), PackageManager.GET_META_DATA);
          // If the manifest has no meta-data, metaData is null and the next line throws; the catch
          // below absorbs it and no channel is created.
          Bundle metaData = appInfo.metaData;
          String channelId = metaData.getString("com.obvovel.gcs.notification_channel_id");
          String channelName = metaData.getString("com.obvovel.gcs.notification_channel_name");
          NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
          channel.setDescription(metaData.getString("com.obvovel.gcs.notification_channel_description"));
          notificationManager.createNotificationChannel(channel);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      // Clears every notification the app is showing once the activity is created.
      notificationManager.cancelAll();
    }
    //endregion
  }

  public static void OnNewIntent(@NonNull final Intent intent)
  {
    Assert.assertNotNull("Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.", activity);

    // Only intents carrying a "notification" bundle extra are handled; any other intent is
    // ignored.
    Bundle bundle = intent.getBundleExtra("notification");
    if (bundle != null)
    {
      String action = intent.getAction();
      String message = bundle.getString("message");
      if (action != null && message != null)
      {
        SharedPreferences sharedPreferences = activity.getApplicationContext().getSharedPreferences("GCS::SHARED", Context.MODE_PRIVATE);
        String data = sharedPreferences.getString("NOTIFICATIONS", "");
        // Appends to a comma-separated queue; for example, stored "a:open" plus message "b" and
        // action "x" becomes "a:open,b:x".
        if (data.length() > 0) data += ",";
        // CheckPushNotificationActions later splits this text on ',' and then ':', and it drops
        // any entry that does not split into exactly two parts.
        data += message + ":" + action;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("NOTIFICATIONS", data);
        editor.apply();
      }

      // Defaults to -1 when absent, so only bundles with a non-negative id cancel a notification.
      int id = bundle.getInt("id", -1);
      if (id >= 0)
      {
        NotificationManager notificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null)
        {
          notificationManager.cancel(id);
        }
      }
    }
  }

  public static void OnDestroy()
  {
    Assert.assertNotNull("Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.", activity);
    // unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
    // catching it lets the static state below still be cleared.
    try
    {
      activity.unregisterReceiver(networkChangeReceiver);
    }
    catch (IllegalArgumentException e)
    {
      e.printStackTrace();
    }
    networkChangeReceiver = null;
    // From here on, the asserting methods fail until OnCreate runs again, and RunOnMainThread
    // falls back to the handler.
    activity = null;
  }

  public static void SaveCache(@NonNull final String key, @NonNull final String value)
  {
    Assert.assertNotNull("Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.", activity);

    // Activity-scoped preferences, a separate store from the "GCS::SHARED" file used for
    // notifications; apply writes to disk asynchronously, but LoadCache sees the value at once.
    SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
    editor.putString(key, value);
    editor.apply();
  }

  @NonNull
  public static String LoadCache(@NonNull final String key)
  {
    Assert.assertNotNull("Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.", activity);

    SharedPreferences sharedPreferences = activity.getPreferences(Context.MODE_PRIVATE);
    // A missing key and a stored empty string both return "".
    return sharedPreferences.getString(key, "");
  }

  //region Device
  @NonNull
  public static String GetVersion()
  {
    Assert.assertNotNull("Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.", activity);

    try
    {
      return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    // Reached when the package lookup throws.
    return "";
  }

  public static int GetBuild()
  {
    Assert.assertNotNull("Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.", activity);

    try
    {
      return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    // -1 signals that the package lookup threw.
    return -1;
  }

  @NonNull
  public static String GetDeviceModel()
  {
    return Build.MODEL;
  }

  @NonNull
  public static String GetDeviceOSVersion()
  {
    return Build.VERSION.RELEASE;
  }

  @NonNull
  public static String GetDeviceRegion()
  {
    // This method asserts nothing, so a null activity throws inside this try and falls through to
    // the locale country.
    try
    {
      final TelephonyManager manager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
      if (manager != null)
      {
        String countryIso = manager.getNetworkCountryIso();
        // An empty ISO code, for example with no mobile network, also falls back to the locale,
        // whose country can itself be "".
        if (countryIso.length() > 0)
        {
          // For example, "us" becomes "US".
          return countryIso.toUpperCase();
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return Locale.getDefault().getCountry().toUpperCase();
  }

  @SuppressLint("HardwareIds")
  @NonNull
  public static String GetDeviceIdentifier()
  {
    try
    {
      // With a null activity the lookup throws and "" is returned.
      return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return "";
  }

  @NonNull
  public static String GetDeviceLanguage()
  {
    return Locale.getDefault().getLanguage();
  }
  //endregion

  //region Hash
  @NonNull
  public static String GetFileHash(@NonNull final String path)
  {
    // path is relative to the root folder, which already ends in '/', so "dlc/a.bin" becomes root
    // + "dlc/a.bin".
    final String fullName = GetPathToRootFolder() + path;

    String result = "";
    MessageDigest digest;
    int read;
    byte[] bytes = new byte[1024];
    InputStream inputStream = null;
    try
    {
      inputStream = new FileInputStream(fullName);
      digest = MessageDigest.getInstance("MD5");
      read = 0;
      // Reads 1024-byte chunks until read returns -1; a read of 0 bytes does not update the
      // digest.
      while (read != -1)
      {
        read = inputStream.read(bytes);
        if (read > 0) digest.update(bytes, 0, read);
      }
      // Gives 32 lowercase hex characters for MD5; any failure to open or read leaves result as
      // "".
      result = ConvertHashToString(digest.digest());
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      // Runs on both the success and the failure path, so the stream is closed either way.
      if (inputStream != null)
      {
        try
        {
          inputStream.close();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }

    return result;
  }

  @NonNull
  public static String GetDataHash(@NonNull final String data)
  {
    MessageDigest digest;
    try
    {
      digest = MessageDigest.getInstance("SHA1");
    }
    catch (NoSuchAlgorithmException e)
    {
      return "";
    }
    // getBytes uses the platform default charset, so the hash covers those bytes; AsHex then gives
    // 40 lowercase hex characters.
    digest.update(data.getBytes());
    return AsHex(digest.digest());
  }
  //endregion

  //region IO
  public static int DownloadFile(final long listener, @NonNull final String url, @NonNull final String path, final int size)
  {
    // Pre-increment then modulo: 0 becomes 1, and 999 becomes 1000 % 1000 = 0.
    downloadIndex = ++downloadIndex % 1000;
    final int index = downloadIndex;
    // Taken here, as the activity may be gone by the time the thread runs.
    final String fullName = Utils.GetPathToRootFolder() + path;

    Thread thread = new Thread()
    {
      @Override
      public void run()
      {
        InputStream inputStream;
        OutputStream outputStream;
        HttpURLConnection connection;

        // fullName always contains the root folder, so it has a parent; mkdirs creates any missing
        // levels, and its result is not checked.
        File parent = new File(fullName).getParentFile();
        parent.mkdirs();
        boolean doContinue = false;
        long fileLength = 0;
        long total = 0;
        File tempFile = null;
        try
        {
          tempFile = new File(fullName + ".tmp");
          // A ".tmp" file left by an earlier interrupted attempt switches the request into resume
          // mode.
          doContinue = tempFile.exists();
        }
        catch (Exception e)
        {
          e.printStackTrace();
          doContinue = false;
        }

        try
        {
          if (doContinue) fileLength = tempFile.length();
          connection = (HttpURLConnection)(new URL(url).openConnection());
          connection.setUseCaches(false);
          if (doContinue)
          {
            // For example, with 4096 bytes kept the header is "bytes=4096-", asking the server for
            // the rest as a 206 response.
            connection.setRequestProperty("Range", "bytes=" + fileLength + "-");
          }

          connection.connect();
          // only 200 and 206 responses are written to the file
          int responseCode = connection.getResponseCode();
          if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL)
          {
            connection.disconnect();
            // 408 and 504 map to DLC_ERROR_TIMEOUT and any other status to DLC_ERROR_UNKNOWN; the
            // ".tmp" file is left in place for a later resume.
            if (responseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT || responseCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT)
            {
              OnDLCDownloadFailed(listener, index, DLC_ERROR_TIMEOUT);
              return;
            }
            OnDLCDownloadFailed(listener, index, DLC_ERROR_UNKNOWN);
            return;
          }
          // A server that ignores the Range header answers 200 with the whole file, which then
          // replaces the kept bytes.
          if (responseCode == HttpURLConnection.HTTP_OK)
          {
            doContinue = false;
            fileLength = 0;
          }

          inputStream = new BufferedInputStream(connection.getInputStream());
          // The append flag is true only for a 206 resume, which keeps the existing bytes; false
          // truncates the file.
          outputStream = new FileOutputStream(fullName + ".tmp", doContinue);
        }
        catch (UnknownHostException e)
        {
          OnDLCDownloadFailed(listener, index, DLC_ERROR_UNRESOLVED_HOST);
          return;
        }
        catch (SocketTimeoutException e)
        {
          OnDLCDownloadFailed(listener, index, DLC_ERROR_TIMEOUT);
          return;
        }
        catch (IOException e)
        {
          OnDLCDownloadFailed(listener, index, DLC_ERROR_CANNOT_CONNECT);
          return;
        }
        catch (Exception e)
        {
          OnDLCDownloadFailed(listener, index, DLC_ERROR_UNKNOWN);
          return;
        }

        // progress includes the part already downloaded earlier
        total = fileLength;
        final byte[] buffer = new byte[1024];
        int readSize;
        try
        {
          // Each chunk is reported before it is written, straight from this thread; for example,
          // 4096 kept bytes plus a 1024-byte read reports 5120 of size.
          while ((readSize = inputStream.read(buffer)) != -1)
          {
            total += readSize;
            Utils.OnRegisterProgress(listener, index, total, size);

            try
            {
              outputStream.write(buffer, 0, readSize);
            }
            catch (IOException e)
            {
              e.printStackTrace();
              OnDLCDownloadFailed(listener, index, DLC_ERROR_NOT_ENOUGH_SPACE);
              outputStream.close();
              inputStream.close();
              return;
            }
          }
          outputStream.flush();
          outputStream.close();
          inputStream.close();

          (new File(fullName)).delete();
          (new File(fullName + ".tmp")).renameTo(new File(fullName));

          Utils.RunOnMainThread(new Runnable()
          {
            @Override
            public void run()
            {
              Utils.OnFinish(listener, index);
            }
          });
        }
        catch (UnknownHostException e)
        {
          OnDLCDownloadFailed(listener, index, DLC_ERROR_UNRESOLVED_HOST);
        }
        catch (SocketTimeoutException e)
        {
          OnDLCDownloadFailed(listener, index, DLC_ERROR_TIMEOUT);
        }
        catch (IOException e)
        {
          OnDLCDownloadFailed(listener, index, DLC_ERROR_CANNOT_CONNECT);
        }
        catch (Exception e)
        {
          OnDLCDownloadFailed(listener, index, DLC_ERROR_UNKNOWN);
        }
      }
    };
    thread.start();

    // Returned at once, before the worker thread has done anything; callers match later callbacks
    // by this value.
    return index;
  }
  //endregion

  public static void PostRequest(final long request, @NonNull final String url, @NonNull final String data, @NonNull final String token)
  {
    Thread thread = new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          HttpURLConnection connection;
          // Disconnects any request still in flight; that request's later failure is not reported,
          // because its isCurrent checks no longer match prevConnection.
          synchronized (connectionLock)
          {
            if (prevConnection != null)
            {
              prevConnection.disconnect();
              prevConnection = null;
            }
            connection = (HttpURLConnection)(new URL(url).openConnection());
            prevConnection = connection;
          }
          // A chunk length of 0 selects the default chunk size, so the body is streamed without a
          // Content-Length; connect and read each time out after 120 seconds.
          connection.setChunkedStreamingMode(0);
          connection.setConnectTimeout(120 * 1000);
          connection.setReadTimeout(120 * 1000);
          connection.setDoInput(true);
          connection.setDoOutput(true);
          connection.setRequestMethod("POST");
          connection.setRequestProperty("Content-Type", "application/json");
          // The caller's token goes out in Content-Hash, and the server's Content-Hash reply is
          // passed to OnRequestSuccess; these callbacks run on this worker thread.
          connection.setRequestProperty("Content-Hash", token);

          try
          {
            connection.getOutputStream().write(data.getBytes());

            // getResponseCode finishes sending the body and reads the status line.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_GATEWAY_TIMEOUT)
            {
              boolean isCurrent;
              synchronized (connectionLock)
              {
                isCurrent = prevConnection == connection;
              }
              if (isCurrent)
              {
                // A gateway timeout is reported as an unknown error.
                Utils.OnRequestFail(request, "Gateway timeout", REQUEST_ERROR_UNKNOWN);
              }
              return;
            }
            // The body is decoded as UTF-8.
            String response = Utils.InputStreamToString(connection.getInputStream());
            String responseHash = connection.getHeaderField("Content-Hash");
            // A response without a Content-Hash header counts as a failure even when it has a
            // body.
            if (responseHash == null)
            {
              boolean isCurrent;
              synchronized (connectionLock)
              {
                isCurrent = prevConnection == connection;
              }
              if (isCurrent)
              {
                Utils.OnRequestFail(request, "Response hash not found", REQUEST_ERROR_UNKNOWN);
              }
            }
            else
            {
              Utils.OnRequestSuccess(request, response, responseHash);
            }
          }
          catch (UnknownHostException e)
          {
            boolean isCurrent;
            synchronized (connectionLock)
            {
              isCurrent = prevConnection == connection;
            }
            if (isCurrent)
            {
              Utils.OnRequestFail(request, "Unknown host", REQUEST_ERROR_UNRESOLVED_HOST);
            }
          }
          catch (SocketTimeoutException e)
          {
            boolean isCurrent;
            synchronized (connectionLock)
            {
              isCurrent = prevConnection == connection;
            }
            if (isCurrent)
            {
              Utils.OnRequestFail(request, "Socket timeout", REQUEST_ERROR_TIMEOUT);
            }
          }
          catch (IOException e)
          {
            boolean isCurrent;
            synchronized (connectionLock)
            {
              isCurrent = prevConnection == connection;
            }
            if (isCurrent)
            {
              Utils.OnRequestFail(request, "Cannot connect", REQUEST_ERROR_CANNOT_CONNECT);
            }
          }
        }
        catch (Exception e)
        {
          // Catches failures before or outside the inner try, such as a malformed URL, and reports
          // them without the isCurrent check.
          Utils.OnRequestFail(request, "Unknown error", REQUEST_ERROR_UNKNOWN);
        }
      }
    });
    thread.start();
  }

  public static long GetFreeSpaceOnDevice()
  {
    StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
    // Bytes free on external storage, for example 1000 blocks × 4096 = 4,096,000. This may be a
    // different volume from the root folder when that folder falls back to internal storage.
    return GetAvailableBlocks(statFs) * GetBlocksSize(statFs);
  }

  @NonNull
  public static String GetPathToRootFolder()
  {
    Assert.assertNotNull("Must call gcs.Utils.OnCreate(this); in OnCreate activity method first.", activity);
    // External app files directory when storage is available, otherwise the internal files
    // directory; the result always ends in '/'.
    File file = activity.getExternalFilesDir(null);
    if (file == null) file = new File(activity.getFilesDir(), "");
    Assert.assertNotNull(file);
    return file.getAbsolutePath() + "/";
  }

  public static boolean IsConnectedToInternet()
  {
    Assert.assertNotNull("Must call gcs.Utils.OnCreate(this); in OnCreate activity method first.", activity);
    ConnectivityManager connectivityManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connectivityManager != null)
    {
      NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
      // Reports only whether the active network claims to be connected; CheckInternetConnection
      // actually tries HTTP.
      return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    return false;
  }

  public static void PostRunnable(final int delayMillis)
  {
    Assert.assertNull("PostRunnable already called. Call RemoveRunnable first.", runnable);
    runnable = new Runnable()
    {
      @Override
      public void run()
      {
        // Cleared before OnRunnable is posted, so OnRunnable can call PostRunnable again without
        // tripping the assertion.
        runnable = null;
        Utils.RunOnMainThread(new Runnable()
        {
          @Override
          public void run()
          {
            Utils.OnRunnable();
          }
        });
      }
    };
    handler.postDelayed(runnable, delayMillis);
  }

  @NonNull
  private static String convertToHex(@NonNull final byte[] data)
  {
    final StringBuilder buf = new StringBuilder();
    // Each byte becomes two lowercase hex digits, high nibble first, for example 0x3A gives "3a";
    // the do-while runs exactly twice through two_halves 0 and 1.
    for (byte aData : data)
    {
      int half = (aData >>> 4) & 0x0F;
      int two_halves = 0;
      do
      {
        buf.append((0 <= half) && (half <= 9) ? (char)('0' + half) : (char)('a' + (half - 10)));
        half = aData & 0x0F;
      } while (two_halves++ < 1);
    }
    return buf.toString();
  }

  public static void RemoveRunnable()
  {
    // Does nothing when no runnable is pending.
    if (runnable != null)
    {
      handler.removeCallbacks(runnable);
      runnable = null;
    }
  }

  public static void CheckInternetConnection(@NonNull final String[] urls, final int size)
  {
    Thread thread = new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        // Tries the URLs in order with a 5-second connect timeout. The first 200 reports true and
        // stops, and if none succeeds it reports false. An index past the array end throws inside
        // the try and counts as a failed URL.
        for (int index = 0; index < size; ++index)
        {
          try
          {
            HttpURLConnection urlConnect = (HttpURLConnection)new URL(urls[index]).openConnection();
            urlConnect.setRequestProperty("User-Agent", "Test");
            urlConnect.setRequestProperty("Connection", "close");
            urlConnect.setConnectTimeout(5000);
            urlConnect.connect();
            if (urlConnect.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
              Utils.RunOnMainThread(new Runnable()
              {
                @Override
                public void run()
                {
                  Utils.OnInternetConnectionCheck(true);
                }
              });
              return;
            }
            urlConnect.disconnect();
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
        Utils.RunOnMainThread(new Runnable()
        {
          @Override
          public void run()
          {
            Utils.OnInternetConnectionCheck(false);
          }
        });
      }
    });
    thread.start();
  }

  public static void CheckPushNotificationActions()
  {
    Assert.assertNotNull("Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.", activity);

    SharedPreferences sharedPreferences = activity.getApplicationContext().getSharedPreferences("GCS::SHARED", Context.MODE_PRIVATE);
    String data = sharedPreferences.getString("NOTIFICATIONS", "");
    if (data.length() > 0)
    {
      // The array is captured before the queue is cleared below, so entries are not lost even
      // though the runnable runs later.
      final String[] messagesData = data.split(",");
      if (messagesData.length > 0)
      {
        Utils.RunOnMainThread(new Runnable()
        {
          @Override
          public void run()
          {
            for (String aMessagesData : messagesData)
            {
              // For example, "a:open,b:x" gives OnPushNotificationAction("a","open") and then
              // ("b","x"); "c:d:e" has three parts and is skipped.
              String[] parts = aMessagesData.split(":");
              if (parts.length == 2)
              {
                Utils.OnPushNotificationAction(parts[0], parts[1]);
              }
            }
          }
        });
      }

      SharedPreferences.Editor editor = sharedPreferences.edit();
      editor.putString("NOTIFICATIONS", "");
      editor.apply();
    }
  }

  //region External Calls
  public static native void Init();
  /**
   * Implemented in native code; Init runs during OnCreate, and the listener and request values
   * sent from the Java side come back unchanged.
   */
  public static native void OnInternetConnected();
  public static native void OnInternetDisconnected();
  public static native void OnFinish(final long listener, final int request);
  public static native void OnFail(final long listener, final int request, final int errorCode);
  public static native void OnRegisterProgress(final long listener, final int request, final long currentSize, final long totalSize);
  public static native void OnRequestSuccess(final long listener, final String data, final String token);
  public static native void OnRequestFail(final long listener, final String error, final int errorCode);
  public static native void OnRunnable();
  public static native void OnInternetConnectionCheck(final boolean result);
  public static native void OnPushNotificationAction(final String message, final String action);
  //endregion

  //region Calls Back
  private static void OnDLCDownloadFailed(final long listener, final int request, final int errorCode)
  {
    // Download failures always reach OnFail through RunOnMainThread, while progress is reported
    // from the download thread itself.
    Utils.RunOnMainThread(new Runnable()
    {
      @Override
      public void run()
      {
        Utils.OnFail(listener, request, errorCode);
      }
    });
  }

  private static void RunOnMainThread(@NonNull final Runnable runnable)
  {
    // Background threads call this too, and their work may end after OnDestroy: then the handler
    // takes the runnable to the main thread.
    final Activity current = activity;
    if (current != null) current.runOnUiThread(runnable);
    else handler.post(runnable);
  }
  //endregion

  //region Utils Methods
  @SuppressWarnings("deprecation")
  private static long GetAvailableBlocks(StatFs stat)
  {
    // The long getters exist from API 18; older versions widen the int results to long.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? stat.getAvailableBlocksLong() : stat.getAvailableBlocks();
  }

  @SuppressWarnings("deprecation")
  private static long GetBlocksSize(StatFs stat)
  {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? stat.getBlockSizeLong() : stat.getBlockSize();
  }

  @NonNull
  private static String ConvertHashToString(@NonNull final byte[] digestBytes)
  {
    StringBuilder result = new StringBuilder();
    // Adding 0x100 forces three hex digits and substring(1) drops the leading '1'; for example,
    // byte 0x0A gives 266, then "10a", then "0a".
    for (byte digestByte : digestBytes) result.append(Integer.toString((digestByte & 0xff) + 0x100, 16).substring(1));
    return result.toString();
  }

  @NonNull
  private static String InputStreamToString(@NonNull final InputStream stream) throws IOException
  {
    // Reads 512-char chunks until -1 and leaves the stream open.
    final char[] buffer = new char[512];
    final Reader in = new InputStreamReader(stream, "UTF8");
    final StringWriter out = new StringWriter();
    int read;
    do
    {
      read = in.read(buffer);
      if (read == -1) break;
      out.write(buffer, 0, read);
    } while (true);
    return out.toString();
  }

  private static String AsHex(byte[] bytes)
  {
    char[] digits = "0123456789abcdef".toCharArray();
    StringBuilder sb = new StringBuilder(bytes.length * 2);
    for (byte b : bytes)
    {
      // Masks the sign bits so negative bytes index correctly; for example, byte -1 (0xFF) gives
      // "ff".
      sb.append(digits[(b & 0xf0) >> 4]);
      sb.append(digits[b & 0x0f]);
    }
    return sb.toString();
  }
  //endregion

  public static class NetworkChangeReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
      // Queries the current network state rather than the intent's extras, so each broadcast sends
      // either the connected or the disconnected callback, even when the state is the same as
      // before.
      ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

      NetworkInfo activeNetwork = null;
      if (cm != null) activeNetwork = cm.getActiveNetworkInfo();
      if (activeNetwork != null && activeNetwork.isConnected())
      {
        Utils.RunOnMainThread(new Runnable()
        {
          public void run()
          {
            Utils.OnInternetConnected();
          }
        });
      }
      else
      {
        Utils.RunOnMainThread(new Runnable()
        {
          public void run()
          {
            Utils.OnInternetDisconnected();
          }
        });
      }
    }
  }
}
