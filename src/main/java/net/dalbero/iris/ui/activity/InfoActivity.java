/*
 * Shows the app version and the signed-in admin's user name, and offers a logout button. Logout
 * clears the application's data through IrisApplication, relaunches the launcher activity in a
 * fresh task and then ends the process.
 */
package net.dalbero.iris.ui.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.TextView;

import net.dalbero.iris.IrisApplication;
import net.dalbero.iris.R;
import net.dalbero.iris.model.Admin;

public class InfoActivity extends AppCompatActivity {

    private static final String LOG_TAG = InfoActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        final IrisApplication irisApplication = (IrisApplication) getApplication();
        // Screen orientation is locked to portrait unless getFeatureCollector returns true.
        // MainActivity and SplashActivity use the same check.
        if (!(irisApplication.getFeatureCollector())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_info);

        TextView tvVersion = findViewById(R.id.tv_info_version);
        TextView tvUserName = findViewById(R.id.tv_info_admin);
        Button btnLogout = findViewById(R.id.btn_logout);

        Admin admin = irisApplication.getAdmin();
        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            String version = packageInfo.versionName;
            tvVersion.setText(version);
            // Runs only if the package lookup succeeded.
            checkForUpdate();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The admin held by IrisApplication must be non-null here.
        tvUserName.setText(admin.getUserName());
        // The restart intent clears the existing task so no old activity stays on the back stack.
        btnLogout.setOnClickListener(v -> {
            irisApplication.clearApplicationData();
            Context context = getApplicationContext();
            Intent launchIntent = context.getPackageManager()
                    .getLaunchIntentForPackage(context.getPackageName());

            ComponentName componentName = launchIntent.getComponent();
            Intent mainIntent = Intent.makeRestartActivityTask(componentName);

            context.startActivity(mainIntent);
            // The process exits so that nothing kept in memory outlives the cleared data; the next
            // start goes through the launch activity again.
            Runtime.getRuntime().exit(0);
        });
    }

    private void checkForUpdate() {

    }
}
