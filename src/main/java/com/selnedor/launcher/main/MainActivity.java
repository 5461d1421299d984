/*
 * Builds the main screen with one row per entry of NewsList.items and fetches each row's image on
 * its own background thread. It then checks whether the launcher or the game files are out of
 * date. If one is, it sets InstallState.state and replaces itself with DownloadActivity; otherwise
 * the screen stays.
 */
package com.selnedor.launcher.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selnedor.core.R;

import config.InstallState;
import config.LauncherConfig;

import news.NewsList;

import model.NewsItem;

import java.io.InputStream;
import java.net.URL;

public class MainActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        LinearLayout newsList = findViewById(R.id.news_list);
        for (NewsItem item : NewsList.items) {
            View itemView = getLayoutInflater().inflate(R.layout.news_item, newsList, false);
            TextView name = itemView.findViewById(R.id.news_name);
            name.setText(item.name);
            loadImage(item.image, itemView.findViewById(R.id.news_image));
            newsList.addView(itemView);
        }

        checkUpdates();
    }

    /**
     * Each call opens its own thread. Any exception during the fetch is only logged under the News
     * tag, and the image stays empty.
     */
    public void loadImage(String address, ImageView imageView) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream inputStream = new URL(address).openStream()) {
                    // decodeStream gives null for data it cannot decode, and the view is then
                    // cleared rather than an error raised.
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    // Views may only be touched on the main thread, so the bitmap is handed back
                    // there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception ex) {
                    Log.e("News", String.valueOf(ex));
                }
            }
        }).start();
    }

    public void checkUpdates() {
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package is not found, no update check runs at all.
            return;
        }

        // A launcher mismatch wins, and a null launcherVersion also counts as one. The game files
        // check is then skipped and their saved version is left untouched.
        if (!version.equals(LauncherConfig.launcherVersion)) {
            InstallState.state = 1;
            openDownload();
            return;
        }

        // Nothing saved yet counts as current
        SharedPreferences preferences = getSharedPreferences("install", MODE_PRIVATE);
        String savedVersion = preferences.getString("cacheversion", LauncherConfig.cacheVersion);
        // The current version is saved before the compare, so each change triggers one update.
        // With 1 saved and 2 in the config, the download opens once; the next start reads 2 and
        // stays.
        preferences.edit().putString("cacheversion", LauncherConfig.cacheVersion).apply();
        if (!savedVersion.equals(LauncherConfig.cacheVersion)) {
            InstallState.state = 2;
            openDownload();
        }
    }

    public void openDownload() {
        startActivity(new Intent(getApplicationContext(), DownloadActivity.class));
        overridePendingTransition(0, 0);
        // finish removes this screen, so Back from the next one does not return here. The 0, 0
        // transition skips the animation.
        finish();
    }

    public void goSettings(View view) {
        Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
        intent.putExtras(getIntent());
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }
}
