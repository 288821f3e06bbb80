/*
 * Splash screen that checks storage read and write permissions, asks for them through
 * EasyPermissions when they are missing, and opens MainActivity after a delay. The system's result
 * goes to onRequestPermissionsResult, which passes it to EasyPermissions, and that calls
 * onPermissionsGranted or onPermissionsDenied. A grant starts the delayed launch, and a denial
 * closes the splash. Overlay settings are opened whenever PrefManager reports the overlay
 * permission is needed.
 */
package wbon.live.instant.saver.libraries;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import pub.devrel.easypermissions.EasyPermissions;

import wbon.live.instant.saver.MainActivity;
import wbon.live.instant.saver.R;
import wbon.live.instant.saver.controller.PrefManager;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class ActivitySplash extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    PrefManager pref_info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.av_splash);
        pref_info = new PrefManager(this);

        // When both permissions are held, the inner write check also passes, so the delayed launch
        // starts at once.
        if (EasyPermissions.hasPermissions(this, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)) {
            if (EasyPermissions.hasPermissions(getApplicationContext(),
                    WRITE_EXTERNAL_STORAGE)) {
                startActivityMainDelay();
            }
        } else {
            EasyPermissions.requestPermissions(this,
                    getString(R.string.write_file), PrefManager.WRITE_REQUEST_CODE,
                    READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        }

        // Runs whether or not a permission request was just shown.
        if (PrefManager.needsOverlayPermission(getApplicationContext())) {
            PrefManager.openOverlaySettings(getApplicationContext());
        }

        // The returned value is not used.
        PrefManager.isSDCardPresent();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The task runs on the Timer's own thread after PrefManager.MILLIS_IN_SECOND milliseconds,
     * then starts MainActivity and finishes the splash so it is not left on the back stack.
     */
    private void startActivityMainDelay() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Intent intent = new Intent(ActivitySplash.this, MainActivity.class);
                ActivitySplash.this.startActivity(intent);
                ActivitySplash.this.finish();
            }
        };

        Timer timer = new Timer();
        timer.schedule(task, PrefManager.MILLIS_IN_SECOND);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passing the result on is what lets EasyPermissions call onPermissionsGranted or
        // onPermissionsDenied below.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // The requestCode is not checked, so any grant starts the delayed launch.
        startActivityMainDelay();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.d("TAG", "Permission has been denied");
        // Closes the splash without opening MainActivity.
        finish();
    }
}
