/*
 * Shows the installed apps in a list with one toggle per app, plus a master switch for all of
 * them. The apps are loaded and sorted by name on a background thread behind a dialog that cannot
 * be cancelled, then handed to PerAppAdapter on the UI thread. The master switch follows
 * PerAppTools' disabled-package list: it is on only when that list is empty, and it is rechecked
 * after each row toggle through the adapter listener.
 */
package com.galdania.client.Activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galdania.client.PerAppAdapter;
import com.galdania.client.R;
import com.galdania.client.Utils.InstalledPackage;
import com.galdania.client.Utils.PerAppTools;

import java.util.Collections;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class PerAppActivity extends AppCompatActivity {

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private PerAppAdapter mRecyclerViewAdapter;
    private Switch sw_state_all;

    private ProgressDialog mLoadingDialog;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_per_app);

        ImageView img_back = findViewById(R.id.img_back);
        img_back.setOnClickListener(view -> finish());

        sw_state_all = findViewById(R.id.sw_activate_all);
        // Runs after sw_state_all is found because checkState writes to it; the adapter does not
        // exist yet.
        checkState();

        mRecyclerView = findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);


        mLoadingDialog = new ProgressDialog(this, R.style.AppProgressDialog);
        mLoadingDialog.setTitle("Retrieving");
        mLoadingDialog.setMessage("Retrieving installed applications");
        mLoadingDialog.setCancelable(false);
        mLoadingDialog.setIndeterminate(true);
        mLoadingDialog.show();

        AsyncTask.execute(() -> {
            List<InstalledPackage> packageList = PerAppTools.getInstalledApps(PerAppActivity.this);
            // Sorted before the adapter sees the list, ignoring case: "camera" comes before
            // "Maps".
            Collections.sort(packageList, (t1, t2) -> t1.appname.compareToIgnoreCase(t2.appname));

            runOnUiThread(() -> {
                mRecyclerViewAdapter = new PerAppAdapter(this, packageList);
                // Each row toggle recomputes the master switch from the stored disabled packages,
                // not from the adapter.
                mRecyclerViewAdapter.setListener((appPackage, checked) -> checkState());
                mRecyclerView.setAdapter(mRecyclerViewAdapter);

                mLoadingDialog.dismiss();
            });
        });

        sw_state_all.setOnCheckedChangeListener((compoundButton, b) -> {
            // Ignores changes not made by a touch, so setChecked from checkState does not cascade
            // into checkAll or uncheckAll.
            if (!compoundButton.isPressed()) return;

            // Until loading finishes there is no adapter, and the switch changes only itself.
            if (mRecyclerViewAdapter != null) {
                if (b)
                    mRecyclerViewAdapter.checkAll();
                else
                    mRecyclerViewAdapter.uncheckAll();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed if still showing so its window is not left on a destroyed activity.
        if (mLoadingDialog.isShowing()) mLoadingDialog.dismiss();
    }

    /**
     * On only while the disabled list is empty; one disabled package turns it off.
     */
    void checkState() {
        if (PerAppTools.getDisabledPackages(this).isEmpty())
            sw_state_all.setChecked(true);
        else
            sw_state_all.setChecked(false);
    }
}
