/*
 * Hosts the tabbed pages from SectionsPagerAdapter and mirrors the selected page's title into a
 * custom title view. It starts IrisService only once both read and write external storage
 * permissions are held. If they were already granted, onCreate starts it directly. Otherwise it is
 * started later from onRequestPermissionsResult, when every requested permission comes back
 * granted. Tapping the title image opens InfoActivity.
 */
package net.dalbero.iris.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.dalbero.iris.IrisApplication;
import net.dalbero.iris.R;
import net.dalbero.iris.service.IrisService;
import net.dalbero.iris.ui.panel.SectionsPagerAdapter;

public class MainActivity extends AppCompatActivity {

    private final static String LOG_TAG = MainActivity.class.getSimpleName();
    /**
     * Request code that links the permission request to its result callback.
     */
    private final static int PERMISSIONS_REQUEST_STORAGE = 1001;

    /**
     * The {@link ViewPager} that will host the sections.
     */
    private ViewPager mViewPager;

    private TextView mTitle;
    /**
     * Both flags are set only when the permissions were already granted at check time; a grant
     * through the dialog does not set them.
     */
    private boolean mWritePermissionGranted = false;
    private boolean mReadPermissionGranted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        final IrisApplication irisApplication = (IrisApplication) getApplication();
        if (!irisApplication.getFeatureCollector()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_main);

        mTitle = findViewById(R.id.tv_title);
        ImageView ivTitle = findViewById(R.id.iv_title);

        SectionsPagerAdapter sectionsPagerAdapter = new
                SectionsPagerAdapter(this,getSupportFragmentManager());

        mViewPager = findViewById(R.id.view_pager);
        mViewPager.setAdapter(sectionsPagerAdapter);
        // A limit of count - 1 keeps every page alive. For example, with three pages the limit is
        // two, so from any tab the other two stay created.
        mViewPager.setOffscreenPageLimit(sectionsPagerAdapter.getCount() - 1);
        mViewPager.addOnPageChangeListener(new ViewPageChangeListener());

        TabLayout tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(mViewPager);

        // The check is synchronous, but a request that shows the dialog returns at once with the
        // flags still false. In that case the service start is left to onRequestPermissionsResult.
        checkAndRequestStoragePermissions();
        if (mWritePermissionGranted && mReadPermissionGranted) {
            startIrisService();
        }

        ivTitle.setOnClickListener(v -> {
            Intent intent = new Intent(MainActivity.this, InfoActivity.class);
            startActivity(intent);
        });
    }

    /**
     * Only the permissions still missing are requested, all in one call under
     * PERMISSIONS_REQUEST_STORAGE.
     */
    private void checkAndRequestStoragePermissions() {

        boolean readStoragePermissionGranted = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        boolean writeStoragePermissionGranted = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        List<String> permissionToRequest = new ArrayList<>();

        if (!readStoragePermissionGranted) {
            permissionToRequest.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            Log.w(LOG_TAG, "read external storage permission not granted");
        }
        if (!writeStoragePermissionGranted) {
            permissionToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Log.w(LOG_TAG, "write external storage permission not granted");

        }

        // An empty list means both checks passed, so no dialog is shown.
        if (!permissionToRequest.isEmpty()) {
            Log.d(LOG_TAG, "requesting permission: " + String.join(", ", permissionToRequest));
            String[] permissionArray = permissionToRequest.toArray(new String[0]);
            ActivityCompat.requestPermissions(this, permissionArray, PERMISSIONS_REQUEST_STORAGE);
        } else {
            Log.i(LOG_TAG, "storage permissions already granted.");
            mReadPermissionGranted = true;
            mWritePermissionGranted = true;
        }
    }

    /**
     * Starts IrisService without extras. It can run more than once, from onCreate and again from
     * the permission result.
     */
    public void startIrisService() {

        Intent service = new Intent(this, IrisService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(service);
        } else {
            startService(service);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST_STORAGE) {
            // Starting from length > 0 makes an empty result, as when the request is interrupted,
            // count as denied. For example, [GRANTED, DENIED] gives true, then true, then false,
            // so the service is not started.
            boolean granted = grantResults.length > 0;
            for (int grantResult : grantResults) {
                granted &= grantResult == PackageManager.PERMISSION_GRANTED;
            }
            if (granted) {
                Log.d(LOG_TAG, "storage permission requested successfully");
                startIrisService();
            }
        }
    }

    /**
     * This String overload writes to the custom title view rather than the window title. It needs
     * mTitle, which is set in onCreate.
     */
    public void setTitle(String title) {
        mTitle.setText(title);
    }

    private class ViewPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageSelected(int position) {
            // The adapter is expected to give a non-null title for every position.
            setTitle(Objects.requireNonNull(mViewPager.getAdapter()).getPageTitle(position).toString());
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }
}
