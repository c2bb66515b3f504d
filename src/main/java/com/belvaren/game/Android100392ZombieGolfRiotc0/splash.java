package com.belvaren.game.Android100392ZombieGolfRiotc0;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Entry from the home screen and from bookmark shortcuts: hands its intent's extras on to Launcher. */
public class splash extends Activity {
    public static boolean keepAliveRunning = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, Launcher.class);
        // Copies every extra of the starting intent, so shortcut extras reach Launcher. finish()
        // keeps splash off the back stack.
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();
    }
}
