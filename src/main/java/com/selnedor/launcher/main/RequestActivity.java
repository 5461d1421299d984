/*
 * Splash screen that fetches a JSON config feed in the background, asks for storage and audio
 * permissions, and then polls until the fetch settles. NewsLoader writes the shared loadState and
 * fills LauncherConfig and NewsList. The timer from openMainAfterDelay reads that state and opens
 * MainActivity only on success; on any failure it just closes the activity. The timer is started
 * from onCreate directly, or from onRequestPermissionsResult when permissions had to be requested.
 */
package com.selnedor.launcher.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.selnedor.core.R;

import config.LauncherConfig;

import news.NewsList;

import model.NewsItem;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestActivity extends AppCompatActivity {

    /**
     * -1 while the fetch is pending, 0 on success, 1 when the request failed, 2 when parsing
     * failed; volatile because it is written on the AsyncTask and UI threads and read on the Timer
     * thread.
     */
    public volatile int loadState;

    public RequestActivity() {
        loadState = -1;
    }

    public void openMainAfterDelay(){
        Timer timer = new Timer();
        // First check after 1500 ms, then every 100 ms until loadState leaves -1, so the splash
        // stays at least 1.5 s; startActivity and finish are called from the timer thread itself.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(loadState == -1){
                    return;
                }
                // Cancelled as soon as the state is known, so the decision below runs only once.
                timer.cancel();
                if(loadState == 1){
                    Log.i("GH", "Не удалось получить данные о новостях");
                    finish();
                    return;
                }
                if(loadState == 2){
                    Log.i("GH", "Не удалось получить данные об игре");
                    finish();
                    return;
                }

                startActivity(new Intent(getApplicationContext(), MainActivity.class));
                finish();
            }
        }, 1500, 100);
    }


    @SuppressLint("MissingInflatedId")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        Animation anim = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.logo_anim);
        ImageView imageView = findViewById(R.id.imageView18);
        imageView.setAnimation(anim);

        // Started before the permission check so the fetch overlaps the permission dialog.
        new NewsLoader().execute();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Any one of the three being denied triggers the request; below M, permissions are
            // granted at install time, so the timer starts at once.
            if(
                    (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED) &&
                            (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED) &&
                            (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_DENIED)
            )
                openMainAfterDelay();
            else
                requestPermissions(new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.RECORD_AUDIO
                }, 1000);
        }
        else {
            openMainAfterDelay();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == 1000){
            // Starts the timer for request 1000 whatever the user chose, so a denial does not hold
            // the splash open.
            openMainAfterDelay();
        }
    }


    public class NewsLoader extends AsyncTask<String, String, String>{


        @Override
        public String doInBackground(String... strings){
            // Built one character at a time; on failure whatever was read so far is returned, and
            // loadState 1 makes onPostExecute ignore it.
            String json = "";
            HttpURLConnection connection = null;
            try {
                URL url = new URL(LauncherConfig.parsUrl);
                connection = (HttpURLConnection) url.openConnection();
                InputStream inputStream = connection.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                // The first character comes from the raw stream as a single byte; the rest come
                // through the reader, which decodes with the platform default charset.
                int d = inputStream.read();
                while (d != -1) {
                    json = json + (char) d;
                    d = inputStreamReader.read();
                }

            }
            catch (Exception ex){
                loadState = 1;
                Log.e("Парсинг", String.valueOf(ex));
            }
            finally {
                if(connection != null){
                    connection.disconnect();
                }
            }
            return json;
        }

        @Override
        public void onPostExecute(String s){
            // Network failure is already recorded, so loadState stays 1 for the timer.
            if(loadState == 1){
                return;
            }
            try{
                // Expects an array whose first object holds the news list and five string
                // settings; a missing key throws and sets loadState to 2, and any LauncherConfig
                // fields assigned before that stay set.
                JSONArray jsonArray = new JSONArray(s);
                JSONObject jsonObject = jsonArray.getJSONObject(0);

                JSONArray newsJson = jsonObject.getJSONArray("news");

                LauncherConfig.cache = jsonObject.getString("cache");
                LauncherConfig.updateCache = jsonObject.getString("update_cache");
                LauncherConfig.updateLauncherUrl = jsonObject.getString("url_update_launcher");

                LauncherConfig.launcherVersion = jsonObject.getString("launcherversion");
                LauncherConfig.cacheVersion = jsonObject.getString("cacheversion");

                for(int i = 0; i < newsJson.length(); i++){
                    JSONObject itemJSON = newsJson.getJSONObject(i);
                    NewsItem itemNews = new NewsItem();
                    itemNews.image = itemJSON.getString("image");
                    itemNews.name = itemJSON.getString("name");
                    // Items are appended, so entries already in NewsList.items are kept alongside
                    // the new ones.
                    NewsList.items.add(itemNews);
                }
                // Set last, after all fields and items, so the timer never sees success with
                // partial data.
                loadState = 0;

            }
            catch(Exception ex){
                loadState = 2;
                Log.e("Jsson", String.valueOf(ex));
            }

        }
    }

}
