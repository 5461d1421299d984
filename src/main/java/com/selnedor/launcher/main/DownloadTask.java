/*
 * Streams a file from DownloadActivity.url into DownloadActivity.outputPath and posts megabyte
 * progress to the activity's views through runOnUiThread. When the copy ends it switches the
 * status to an installing message and acts on the shared InstallState.state. For states 0 and 2 it
 * unpacks a zip from the public Downloads folder into the app's files directory and returns to
 * MainActivity. For state 1 it hands a downloaded APK to the system installer. The constructor
 * opens and truncates the output file, so the caller must handle FileNotFoundException before run.
 * Because run closes that stream, one task serves exactly one download.
 */
package com.selnedor.launcher.main;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.akexorcist.roundcornerprogressbar.common.AnimatedRoundCornerProgressBar;
import com.selnedor.core.R;

import config.InstallState;
import config.LauncherConfig;

import net.lingala.zip4j.ZipFile;

import net.lingala.zip4j.exception.ZipException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadTask implements Runnable {
    /**
     * Opened by the constructor and closed in run's finally block; every chunk read from the
     * network is written here before its progress update is posted.
     */
    public FileOutputStream outputStream;
    public final DownloadActivity activity;
    public InputStream inputStream;

    public URLConnection urlConnection;

    public DownloadTask(DownloadActivity activity) throws FileNotFoundException {
        this.activity = activity;
        this.outputStream = new FileOutputStream(DownloadActivity.outputPath);

        urlConnection = null;
    }

    @Override
    public void run(){
        int bytesRead = 0;
        Exception downloadError = null;
        try {
            URL downloadURL = new URL(DownloadActivity.url);
            this.urlConnection = downloadURL.openConnection();

            this.urlConnection.connect();

            // Content length in bytes, or -1 when the server sends none; -1 divides to 0 whole
            // megabytes below, so the progress bar is then left untouched.
            final int downloadSize = this.urlConnection.getContentLength();
            byte[] buffer = new byte[4096];
            this.inputStream = this.urlConnection.getInputStream();
            int bufferLength = 0;
            while ((bufferLength = this.inputStream.read(buffer, 0, buffer.length)) != -1) {
                bytesRead += bufferLength;
                // Effectively final copy of the running total, needed because the anonymous
                // Runnable captures it; each posted update shows the count from when it was
                // queued, not when it runs.
                final int downloaded = bytesRead;
                outputStream.write(buffer, 0, bufferLength);
                this.activity.runOnUiThread(new Runnable(){
                    public void run(){

                        TextView statusTxt = activity.findViewById(R.id.selectcash4);
                        TextView filesizeTxt = activity.findViewById(R.id.selectcash3);
                        AnimatedRoundCornerProgressBar progressBar = activity.findViewById(R.id.progressBar);

                        switch(InstallState.state){
                            case 1:
                                statusTxt.setText("Завантаження оновлення клієнта...");
                                break;

                            case 2:
                                statusTxt.setText("Завантаження оновлення гри...");
                                break;
                        }

                        // Both figures are truncated to whole megabytes by integer division, e.g.
                        // 3,000,000 of 10,000,000 bytes shows as 2 MB / 9 MB.
                        filesizeTxt.setText(downloaded / (1024 * 1024) + " MB / " + downloadSize / (1024 * 1024) + " MB");
                        int totalMb = downloadSize / (1024 * 1024);
                        if (totalMb > 0) {
                            // Percent from whole megabytes, multiplied before dividing: 50 MB of
                            // 200 MB gives 50 * 100 / 200 = 25; the guard above avoids dividing by
                            // zero for files under 1 MB or of unknown length.
                            progressBar.setProgress((downloaded / (1024*1024)) * 100 / totalMb);
                        }

                    }
                });

            }


        } catch (Exception err) {
            err.printStackTrace();
            // Kept rather than rethrown so the finishing steps below still run and can skip
            // unpacking or report the failure.
            downloadError = err;
        }
        finally{
            // Each stream is closed in its own try so a failure closing the file still lets the
            // network stream close; inputStream stays null if the connection failed before it was
            // opened.
            try {
                if (this.outputStream != null) {
                    this.outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                if (this.inputStream != null) {
                    this.inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Queued after all progress updates, so the bar ends at 100 with the installing message
        // even when the download failed.
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                TextView statusTxt = activity.findViewById(R.id.selectcash4);
                TextView filesizeTxt = activity.findViewById(R.id.selectcash3);
                AnimatedRoundCornerProgressBar progressBar = activity.findViewById(R.id.progressBar);

                statusTxt.setText("Встановлення...");
                filesizeTxt.setText(" ");
                progressBar.setProgress(100);

            }
        });

        // Finish by install state: 0 unpacks the cache, 1 installs the launcher APK, 2 unpacks the cache update; after a failed download none of them
        int state = InstallState.state;
        if (state == 0) {
            try {
                if (downloadError == null) {
                    // Extracts every entry into the app's external files directory and then
                    // deletes the archive; a ZipException skips the delete and leaves the archive
                    // in Downloads.
                    new ZipFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/cache.zip")
                            .extractAll("/storage/emulated/0/Android/data/com.selnedor.core/files/");
                    new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/cache.zip")
                            .delete();
                }
            } catch (ZipException e) {
                e.printStackTrace();
            }
            // Returns to MainActivity whether extraction succeeded, failed or was skipped after a
            // download error; overridePendingTransition(0, 0) suppresses the transition animation.
            this.activity.startActivity(new Intent(this.activity, MainActivity.class));
            this.activity.overridePendingTransition(0, 0);
            this.activity.finish();
        } else if (state == 1) {
            try {
                if (downloadError != null) {
                    // Rethrown so a download failure reaches the same catch that shows installer
                    // errors as a toast.
                    throw downloadError;
                }
                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                        + "/launcher.apk");
                int sdk = Build.VERSION.SDK_INT;
                if (sdk >= Build.VERSION_CODES.N) {
                    Uri uri = FileProvider.getUriForFile(this.activity, "com.selnedor.core.provider", file);
                    Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                    intent.setData(uri);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    this.activity.startActivity(intent);
                } else if (sdk < Build.VERSION_CODES.N) {
                    Uri uri = Uri.fromFile(file);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.activity.startActivity(intent);
                } else {
                    Toast.makeText(this.activity, "INSTALL: Not found", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Built outside the Runnable because the inner class needs an effectively final
                // value; the toast is posted to the UI thread, where Toast must be shown.
                final String message = "INSTALL: " + e.toString();
                this.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                    }
                });
            }
            // Reset to 0 after every state-1 attempt, successful or not.
            this.activity.getSharedPreferences("install", Context.MODE_PRIVATE).edit().putInt("install", 0).apply();
        } else if (state == 2) {
            try {
                if (downloadError == null) {
                    new ZipFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                            + "/updatecache.zip").extractAll("/storage/emulated/0/Android/data/com.selnedor.core/files/");
                    new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                            + "/updatecache.zip").delete();
                }
            } catch (ZipException e) {
                e.printStackTrace();
            }
            // Incremented after every state-2 pass, even when the download or extraction failed.
            LauncherConfig.cacheUpdateCount++;
            this.activity.startActivity(new Intent(this.activity, MainActivity.class));
            this.activity.overridePendingTransition(0, 0);
            this.activity.finish();
        }
    }
}
