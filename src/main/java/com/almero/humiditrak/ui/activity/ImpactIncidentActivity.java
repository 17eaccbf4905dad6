/*
 * Shows one container's impact records. initViews titles the screen with the container's name and
 * attaches an adapter over an empty list. loadData then reads the records from the local database
 * on a background thread and hands them to the adapter on the UI thread. The two methods share the
 * adapter field: if initViews left it null, the query still runs but its results are dropped. The
 * loading indicator shows while the query runs and hides afterwards whether or not any records
 * were found.
 */
package com.almero.humiditrak.ui.activity;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ralrovo.Container;
import ralrovo.SystemManager;

import butterknife.Bind;
import butterknife.OnClick;

import com.ralrovo.app.R;
import com.almero.humiditrak.model.ImpactRecord;
import com.almero.humiditrak.app.ActivityStack;
import com.almero.humiditrak.app.AppSettings;
import com.almero.humiditrak.ui.adapter.ImpactIncidentAdapter;
import com.almero.humiditrak.ui.base.BaseActivity;
import com.almero.humiditrak.utils.DatabaseUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the impact records stored locally for the container identified by AppSettings.currentContainerId.
 */
public class ImpactIncidentActivity extends BaseActivity {
    @Bind(R.id.rl_container)
    protected LinearLayout rl_container;
    @Bind(R.id.tv_toolbar_title)
    protected TextView tv_toolbar_title;
    @Bind(R.id.lv_impact_incident)
    protected ListView lv_impact_incident;

    ImpactIncidentAdapter adapter;
    List<ImpactRecord> incidents;

    @Override
    public void setLayout() {
        setContentView(R.layout.activity_impact_incident);
    }

    @Override
    public void initViews() {
        // The push happens before any early return, so the screen is registered even when offline
        // or when no container is selected.
        ActivityStack.getInstance().push(this);

        // Config the status bar
        setupStatusBar();
        applyStatusBarPadding(rl_container);

        // This placeholder stays when no container matches or when the matching container's name
        // is empty.
        tv_toolbar_title.setText(R.string.no_name);

        if (isConnected()) {
            if (TextUtils.isEmpty(AppSettings.currentContainerId)) {
                showError(R.string.something_wrong);
                return;
            }

            List<Container> containerList = SystemManager.shared().getContainerManager().getContainers();
            // Stays null if no container matches, and is passed to the adapter either way.
            String label = null;
            for(Container container : containerList) {
                if(AppSettings.currentContainerId.equals(container.getIdentifier())) {
                    label = container.getName();
                    if (!TextUtils.isEmpty(container.getName()))
                        tv_toolbar_title.setText(container.getName());
                    break;
                }
            }
            incidents = new ArrayList<>();

            adapter = new ImpactIncidentAdapter(this);
            adapter.setItems(incidents);
            adapter.setLabel(label);
            lv_impact_incident.setAdapter(adapter);
            // A transparent header with the height of R.dimen.y1 sits above the first row. It is
            // added after setAdapter.
            View paddingView = new View(this);
            paddingView.setBackgroundColor(getResources().getColor(R.color.transparent));
            paddingView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.y1)));
            lv_impact_incident.addHeaderView(paddingView);
        }
    }

    @Override
    public void loadData() {
        // onPreExecute and onPostExecute run on the UI thread and doInBackground runs on a worker
        // thread. The "" argument is passed in but never read.
        new AsyncTask<String, Void, List<ImpactRecord>>() {
            @Override
            protected List<ImpactRecord> doInBackground(String... params) {
                return loadIncidents(params);
            }

            @Override
            protected void onPostExecute(List<ImpactRecord> impactRecords) {
                showIncidents(impactRecords);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading();
            }

            // Opens the database before each query. The filter key is currentContainerId, matching the key
            // used to select the container.
            protected List<ImpactRecord> loadIncidents(String... params) {
                DatabaseUtil.getInstance(getApplicationContext()).open();
                return DatabaseUtil.getInstance(getApplicationContext()).listImpacts(AppSettings.currentContainerId);
            }

            // An empty or null result keeps the initial empty list instead of replacing it. The
            // adapter is null if initViews returned early, in which case the update is skipped.
            protected void showIncidents(List<ImpactRecord> records) {
                super.onPostExecute(records);
                if(adapter!=null&&records!=null&&records.size()!=0) {
                    adapter.setItems(records);
                    adapter.notifyDataSetChanged();
                }

                // This runs even when the records are discarded, which balances the showLoading
                // call in onPreExecute.
                hideLoading();
            }
        }.execute("");
    }

    @Override
    public void initListeners() {
    }

    @Override
    public void initState() {
    }

    @OnClick(R.id.iv_toolbar_back)
    protected void onBack(View v) {
        finishActivity();
    }

}
