/*
 * Downloads an update APK in an AsyncTask while a modal progress dialog shows the percentage done,
 * checks the file against the expected md5, records its version code and path in FzjhPreference,
 * and opens the system installer. download shows the dialog and starts the task; doInBackground
 * writes to the app's external files directory and publishes progress; onPostExecute, on the main
 * thread, either installs and finishes the activity or shows a failure dialog whose button
 * finishes it. setActivity moves the dialog to another activity, and the callbacks use whichever
 * activity the field holds at that moment.
 */
package com.dorrira.app.fzjh.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.dorrira.app.fzjh.FzjhPreference;
import com.dorrira.app.fzjh.yyh.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads a new APK, checks its md5, remembers it and installs it. */
public class UpdateTool extends AsyncTask<String, Integer, File> {
    private static final String TAG = "UpdateTool";

    private Activity activity;
    private ProgressDialog progressDialog;
    private final String versionName;
    private final String md5;
    private final int code;
    /** The server's size of the APK in KB, for a response that gives no length. */
    private final int size;

    public UpdateTool(Activity activity, String versionName, String md5, int code, int size) {
        this.activity = activity;
        this.versionName = versionName;
        this.md5 = md5;
        this.code = code;
        this.size = size;
    }

    /** Shows the progress on a launcher that was opened again while the download runs. */
    public void setActivity(Activity activity) {
        this.activity = activity;
        showProgress();
    }

    public void download(String url) {
        showProgress();
        // execute can run only once per UpdateTool; a second download on the same instance throws
        // IllegalStateException.
        execute(url);
    }

    private void showProgress() {
        // The old dialog is dismissed first so only one progress dialog stays open.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(activity, R.style.UpdateTheme);
        progressDialog.setTitle("正在下载新版本" + versionName);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected File doInBackground(String... urls) {
        // The file is named by version code, e.g. update_42.apk for code 42, so a retry of the
        // same version overwrites the partial file.
        File file = new File(activity.getExternalFilesDir(null), "update_" + code + ".apk");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, urls[0] + " answered " + connection.getResponseCode());
                return null;
            }
            long total = connection.getContentLength();
            if (total <= 0) {
                // This fallback applies when the length is unknown (-1): a size of 300 KB gives
                // 307200 bytes.
                total = size * 1024L;
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long done = 0;
            int n;
            while ((n = in.read(buffer)) > 0 && !isCancelled()) {
                out.write(buffer, 0, n);
                done += n;
                // Math.min caps the value at 100 when the body is longer than the expected total;
                // e.g. 153600 of 307200 bytes gives 50.
                publishProgress((int) Math.min(100, done * 100 / total));
            }
            out.close();
            in.close();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // A cancelled download or a digest mismatch deletes the file and records nothing, so the
        // stored APK is set here only after a match.
        if (isCancelled() || !md5.equalsIgnoreCase(Md5.md5sum(file.getAbsolutePath()))) {
            Log.w(TAG, "md5 mismatch or cancelled: " + file);
            file.delete();
            return null;
        }
        FzjhPreference.setCurrentApk(activity, code, file.getAbsolutePath());
        return file;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        progressDialog.setProgress(values[0]);
    }

    @Override
    protected void onPostExecute(File file) {
        progressDialog.dismiss();
        if (file != null) {
            installApk(activity, file);
            // Finishing the activity leaves the installer in front once it has started.
            activity.finish();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.UpdateTheme);
        builder.setMessage("新版本下载失败，请稍后再试");
        builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                activity.finish();
            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }

    public static void installApk(Activity activity, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        // NEW_TASK runs the installer in its own task, separate from the activity that is
        // finishing.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
