/*
 * Picks one download from InstallState.state, puts its address and target file into the static url
 * and outputPath, and starts a DownloadTask with this activity on a new thread. onCreate therefore
 * returns at once while the download goes on.
 */
package com.selnedor.launcher.main;

import android.os.Bundle;
import android.os.Environment;

import androidx.appcompat.app.AppCompatActivity;

import com.selnedor.core.R;

import config.InstallState;
import config.LauncherConfig;

import java.io.FileNotFoundException;

public class DownloadActivity extends AppCompatActivity {

    public static String url;
    public static String outputPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);

        // Joining the File with a string gives its path plus a slash, e.g. the Downloads folder
        // path followed by cache.zip in state 0.
        String downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/";
        // A state other than 0, 1 or 2 matches no case and leaves url and outputPath as an earlier
        // call set them.
        switch (InstallState.state) {
            case 0:
                url = LauncherConfig.cache;
                outputPath = downloads + "cache.zip";
                break;
            case 1:
                url = LauncherConfig.updateLauncherUrl;
                outputPath = downloads + "launcher.apk";
                break;
            case 2:
                url = LauncherConfig.updateCache;
                outputPath = downloads + "updatecache.zip";
                break;
        }

        try {
            new Thread(new DownloadTask(this)).start();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }
}
