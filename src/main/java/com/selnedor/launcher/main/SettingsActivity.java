/*
 * Edits the game's settings.ini under the app's external files directory: the player name in the
 * client section, and the chat line count, FPS counter and Android keyboard flags in the gui
 * section. onCreate binds the views and attaches the listeners first, then loadSettings fills the
 * widgets, so loading fires the listeners and writes the same values back. Every change reopens,
 * updates and stores the whole file through saveSetting or the nickname watcher. reset writes
 * defaults and then restarts the activity to show them. The buttons go to MainActivity, or to
 * DownloadActivity with InstallState.state set to 0, passing on this activity's intent extras.
 */
package com.selnedor.launcher.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.selnedor.core.R;

import org.ini4j.Ini;

import org.ini4j.Wini;

import config.InstallState;

import java.io.File;
import java.io.IOException;

public class SettingsActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener {

    @SuppressLint("UseSwitchCompatOrMaterialCode")
    public Switch switchFPS, switchKLav;
    /**
     * Labels for 5, 10 and 15 chat lines; exactly one is visible while the seek bar is at position
     * 1, 2 or 3.
     */
    public TextView chat5, chat10, chat15;
    public SeekBar seekChat;
    public String nick, chatLines;
    public EditText editNick;
    public Animation animationClick;

    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // All labels are hidden first. Position 0 leaves them hidden and saves nothing, while 1, 2
        // and 3 save 5, 10 and 15; e.g. dragging to 2 shows chat10 and writes ChatMaxMessages=10.
        chat5.setVisibility(View.INVISIBLE);
        chat10.setVisibility(View.INVISIBLE);
        chat15.setVisibility(View.INVISIBLE);

        switch (i)
        {
            case 1:
                chat5.setVisibility(View.VISIBLE);
                try {
                    saveSetting("ChatMaxMessages", "5");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                chat10.setVisibility(View.VISIBLE);
                try {
                    saveSetting("ChatMaxMessages", "10");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                chat15.setVisibility(View.VISIBLE);
                try {
                    saveSetting("ChatMaxMessages", "15");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;

        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @SuppressLint("SetTextI18n")
    public void reset(View view) throws IOException {
        view.startAnimation(animationClick);


        // Clearing the text fires the nickname watcher, which writes an empty name and NICKNAME;
        // the explicit put below writes the empty name again.
        editNick.setText("");
        try {
            File INIFile = new File("/storage/emulated/0/Android/data/com.selnedor.core/files//SAMP/settings.ini");
            Wini INIReader = new Wini( INIFile );
            nick = editNick.getText().toString();
            INIReader.put("client", "name", "");
            // A failure here is ignored; the saveSetting calls below show a toast instead.
            INIReader.store();
        } catch (IOException e) {
        }

        saveSetting("ChatMaxMessages", "10");
        saveSetting("fpscounter", "0");
        saveSetting("androidKeyboard", "1");

        // Changing the widgets fires their listeners, which may save the same defaults again; the
        // restart below then reloads everything from the file.
        seekChat.setProgress(2);
        switchFPS.setChecked(false);
        switchKLav.setChecked(true);


        // Relaunching itself with the same extras and no animation re-runs onCreate, so the
        // widgets reflect what is stored.
        Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
        intent.putExtras(getIntent());
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    public void loadSettings() throws IOException {

        File INIFile = new File("/storage/emulated/0/Android/data/com.selnedor.core/files//SAMP/settings.ini");
        Ini INIReader = new Wini( INIFile );

        // All four values are read before any widget is touched; if the file cannot be read, the
        // IOException reaches onCreate and the widgets keep their layout state.
        nick = INIReader.get("client","name");
        chatLines = INIReader.get("gui", "ChatMaxMessages");
        String fpsCounter = INIReader.get("gui", "fpscounter");
        String androidKeyboard = INIReader.get("gui", "androidKeyboard");

        editNick.setText(nick);
        chat5.setVisibility(View.INVISIBLE);
        chat10.setVisibility(View.INVISIBLE);
        chat15.setVisibility(View.INVISIBLE);

        // Only the exact string 1 counts as on.
        switchFPS.setChecked(fpsCounter.equals("1"));
        switchKLav.setChecked(androidKeyboard.equals("1"));

        switch (chatLines)
        {
            case "5":
                chat5.setVisibility(View.VISIBLE);
                seekChat.setProgress(1);
                break;
            case "10":
                chat10.setVisibility(View.VISIBLE);
                seekChat.setProgress(2);
                break;
            case "15":
                chat15.setVisibility(View.VISIBLE);
                seekChat.setProgress(3);
                break;
            // An unexpected count falls back to the 5-line label and position 1; if the bar was
            // elsewhere, the seek listener then stores 5.
            default:
                chat5.setVisibility(View.VISIBLE);
                seekChat.setProgress(1);
                break;
        }

    }

    /**
     * Every call loads and rewrites the whole file, keeping the other options. Any exception while
     * loading or storing is caught here and shown as a toast, so callers' catch blocks see no
     * IOException from this method.
     */
    public void saveSetting(String key, String value) throws IOException {
        try {
            File INIFile = new File("/storage/emulated/0/Android/data/com.selnedor.core/files//SAMP/settings.ini");
            Wini INIReader = new Wini( INIFile );
            INIReader.put("gui", key, value);
            INIReader.store();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Гра не встановлена!", Toast.LENGTH_LONG).show();
        }
    }

    public void goHome(View view) {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.putExtras(getIntent());
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    public void goInstall(View view) {
        // State 0 makes DownloadTask unpack the full cache archive and then return to
        // MainActivity.
        InstallState.state = 0;
        Intent intent = new Intent(getApplicationContext(), DownloadActivity.class);
        intent.putExtras(getIntent());
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        seekChat = findViewById(R.id.seek_chat);
        chat5 = findViewById(R.id.chat_5);
        chat10 = findViewById(R.id.chat_10);
        chat15 = findViewById(R.id.chat_15);
        editNick = findViewById(R.id.editText);
        switchKLav = findViewById(R.id.switch_klav);
        switchFPS = findViewById(R.id.switch_fps);

        animationClick = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_click);

        editNick.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Runs on every keystroke. It puts the current text as the name, reads it back as a
            // string for the NICKNAME preference, then stores the file; if the file cannot be
            // loaded, neither the preference nor the file is written.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    File INIFile = new File("/storage/emulated/0/Android/data/com.selnedor.core/files//SAMP/settings.ini");
                    Wini INIReader = new Wini( INIFile );

                    INIReader.put("client", "name", editNick.getText());
                    SharedPreferences.Editor editor = getApplicationContext()
                            .getSharedPreferences("preferences", Context.MODE_PRIVATE)
                            .edit();

                    String nickname = INIReader.get("client", "name");
                    editor.putString("NICKNAME", nickname);
                    editor.apply();

                    INIReader.store();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Listeners are attached before loadSettings at the end of onCreate, so the loaded values
        // pass back through them.
        seekChat.setOnSeekBarChangeListener(this);

        switchFPS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Checked is stored as 1 and unchecked as 0, matching the test in loadSettings.
                if (b)
                {
                    try {
                        saveSetting("fpscounter", "1");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                else
                {
                    try {
                        saveSetting("fpscounter", "0");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });


        switchKLav.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Same 1/0 mapping as the FPS switch, read back in loadSettings.
                if (b)
                {
                    try {
                        saveSetting("androidKeyboard", "1");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                else
                {
                    try {
                        saveSetting("androidKeyboard", "0");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // An unreadable file leaves the widgets in their layout defaults with no message.
        try {
            loadSettings();
        } catch (IOException e) { }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
