/*
 * Shows the history of the selected container as a scrollable line chart of humidity or
 * temperature, with hourly, daily and monthly ranges, average, high and low figures below it, and
 * a list of impact incidents. The activity is the view side of DetailPresenter. loadData creates
 * and attaches the presenter, the listeners set in initListeners forward range changes, chart
 * draws, grid taps and scroll edges to it, and the presenter answers through the ConfigView
 * methods that set the title, chart data, y range, summaries and stats. Three toggle buttons act
 * as exclusive tabs, and the impact tab swaps the chart area for the incident list. Impacts are
 * read from the local database on a background task, and onResume and onPause pass the lifecycle
 * on to the presenter.
 */
package com.almero.humiditrak.ui.activity;

import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.OnClick;

import com.ralrovo.app.R;
import com.almero.humiditrak.app.ActivityStack;
import com.almero.humiditrak.app.AppSettings;
import com.almero.humiditrak.model.ImpactRecord;
import com.almero.humiditrak.ui.adapter.ImpactIncidentListAdapter;
import com.almero.humiditrak.ui.base.BaseActivity;
import com.almero.humiditrak.ui.custom.BSIosStyleButton;
import com.almero.humiditrak.ui.custom.BorderScrollView;
import com.almero.humiditrak.ui.custom.OnStateChangedListener;
import com.almero.humiditrak.ui.custom.linechart.ChartData;
import com.almero.humiditrak.ui.custom.linechart.LineView;
import com.almero.humiditrak.ui.detail.DetailPresenter;
import com.almero.humiditrak.ui.view.ConfigView;
import com.almero.humiditrak.utils.DatabaseUtil;
import com.almero.humiditrak.utils.DensityUtil;
import com.almero.humiditrak.utils.SpCache;
import com.foound.widget.AmazingListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.yinli.ylsegmentedcontrol.YLSegmentedRadioButton;
import com.yinli.ylsegmentedcontrol.YLSegmentedRadioGroup;

import java.util.ArrayList;
import java.util.List;

public class DetailActivity extends BaseActivity implements ConfigView, PullToRefreshBase.OnRefreshListener2<ScrollView> {

    /**
     * Root of the screen. It gets the status-bar padding and is the anchor over which the intro
     * mask popup is shown.
     */
    @Bind(R.id.rl_container)
    protected RelativeLayout rl_container;

    // Toolbar
    @Bind(R.id.iv_toolbar_left)
    protected ImageView iv_toolbar_left;
    @Bind(R.id.tv_toolbar_title)
    protected TextView tv_toolbar_title;
    @Bind(R.id.iv_toolbar_right)
    protected ImageView iv_toolbar_right;

    @Bind(R.id.rg_segment)
    protected YLSegmentedRadioGroup rg_segment;

    @Bind(R.id.ll_data_container)
    protected LinearLayout ll_data_container;

    /**
     * Scroll container around the chart. Its border callback drives paging of older data, and
     * scrollChartToNewest and scrollChartToOldest jump it to the right or left end.
     */
    @Bind(R.id.hsv_line_view_container)
    protected BorderScrollView hsv_line_view_container;

    @Bind(R.id.ctm_line_view_data)
    protected LineView ctm_line_view_data;

    @Bind(R.id.bsbtn_humidity)
    protected BSIosStyleButton bsbtn_humidity;

    @Bind(R.id.humi_temp_seperator)
    protected FrameLayout humi_temp_seperator;

    @Bind(R.id.bsbtn_temperature)
    protected BSIosStyleButton bsbtn_temperature;

    /**
     * Bound to temp_impact_seperator despite its name. It is recoloured together with
     * humi_temp_seperator to mark which tab is active.
     */
    @Bind(R.id.temp_impact_seperator)
    protected FrameLayout humi_impact_seperator;

    @Bind(R.id.bsbtn_impact)
    protected BSIosStyleButton bsbtn_impact;

    @Bind(R.id.tv_average)
    protected TextView tv_average;

    @Bind(R.id.tv_average_value)
    protected TextView tv_average_value;

    @Bind(R.id.tv_average_date)
    protected TextView tv_average_date;

    @Bind(R.id.tv_high)
    protected TextView tv_high;

    @Bind(R.id.tv_high_value)
    protected TextView tv_high_value;

    @Bind(R.id.tv_high_date)
    protected TextView tv_high_date;

    @Bind(R.id.tv_low)
    protected TextView tv_low;

    @Bind(R.id.tv_low_value)
    protected TextView tv_low_value;

    @Bind(R.id.tv_low_date)
    protected TextView tv_low_date;

    /**
     * Grid holding the average, high and low figures. The impact tab and showNoData hide it, and
     * showHistory shows it again.
     */
    @Bind(R.id.gl_bottom)
    protected GridLayout gl_bottom;

    @Bind(R.id.lv_impact_list)
    protected AmazingListView lv_impact_list;

    @Bind(R.id.rl_impact_container)
    protected RelativeLayout rl_impact_container;

    @Bind(R.id.tv_no_impacts)
    protected TextView tv_no_impacts;

    @Bind(R.id.rd_hourly)
    protected YLSegmentedRadioButton rd_hourly;

    @Bind(R.id.rd_daily)
    protected YLSegmentedRadioButton rd_daily;

    @Bind(R.id.rd_monthly)
    protected YLSegmentedRadioButton rd_monthly;

    // counts consecutive impact selections, wrapping back to 0 at maxImpactIndex
    private int impactIndex = 0;
    private final int maxImpactIndex = 10;

    /**
     * Null until loadData runs. Every listener and lifecycle hook below calls it, so loadData must
     * have run before any of them fire.
     */
    DetailPresenter presenter;

    ImpactIncidentListAdapter impactAdapter;

    /**
     * Starts as an empty list handed to the adapter. loadImpacts gives the adapter the query
     * result directly and does not fill this list.
     */
    List<ImpactRecord> impactIncidents;

    @Override
    public void initViews() {
        // Only sets the layout. initData reads the bound views, so the layout has to exist before
        // it runs.
        setContentView(R.layout.activity_detail);
    }

    @Override
    public void initData() {
        // Pushed onto ActivityStack here and removed in onDestroy, so the stack holds this
        // activity only while it is alive.
        ActivityStack.getInstance().push(this);

        setupStatusBar();

        applyStatusBarPadding(rl_container);

        // Runs before the list listeners below are attached, because it gives the list its
        // adapter, pinned header and spacer header.
        initImpactList();

        iv_toolbar_left.setImageResource(R.drawable.toolbar_back_selector);
        iv_toolbar_right.setImageResource(R.drawable.toolbar_settings_selector);
        // The chart's grid column width comes from the x80 dimension converted to pixels.
        ctm_line_view_data.setmGridWidth(DensityUtil.getDimensionPx(this, R.dimen.x80));
        ctm_line_view_data.setAutoScale(false);
        ctm_line_view_data.setIncludeLabel(false);
        hsv_line_view_container.setSmoothScrollingEnabled(true);

        // Humidity is the starting view. The impact button shows "not available" until
        // showLatestImpact or the adapter summary gives it a value.
        bsbtn_humidity.setSelected(true);
        bsbtn_temperature.setSelected(false);
        bsbtn_impact.setSelected(false);
        bsbtn_impact.setValueText(getString(R.string.na));

        // make sure the scrollView scrolling smoothly even scroll items
        final AmazingListView lv = (AmazingListView) this.findViewById(R.id.lv_impact_list);
        lv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The grandparent of the list is asked not to intercept touches from the
                        // moment of touch down, so the list scrolls itself instead of its outer
                        // scroll container. Touch up hands interception back. Returning false
                        // leaves the event to the list's normal handling.
                        v.getParent().getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        v.getParent().getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                return false;
            }
        });
        // Each call of this callback on the list releases the disallow flag on the same
        // grandparent, so the outer container can take over scrolling again.
        lv.a(new com.foound.widget.b_2() {
            @Override
            public void a(int firstVisibleItem, int visibleItemCount,
                                                    boolean hasTopItem, boolean hasBottomItem) {
                lv_impact_list.getParent().getParent().requestDisallowInterceptTouchEvent(false);
            }
        });

        // The impact panel starts hidden, matching the humidity tab being selected.
        rl_impact_container.setVisibility(View.GONE);

        hideMask();

        // The intro mask is skipped while offline, and an error shows instead when no container is
        // selected. The flag is cleared only when the mask is dismissed, so it shows again until
        // the user taps it away.
        if (isConnected()) {
            if (TextUtils.isEmpty(AppSettings.currentContainerId)) {
                showError(R.string.something_wrong);
            } else if (SpCache.getBoolean("DETAIL_MASK", true)) {
                // Posted to rl_container so the popup opens only after the view is attached;
                // showAtLocation needs the anchor's window token and cannot show before that.
                rl_container.post(new Runnable() {
                    @Override
                    public void run() {
                        showMask(rl_container);
                    }
                });
            }
        }
    }

    @Override
    public void initListeners() {
        rg_segment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each range button asks the presenter for that granularity. Any other id is
                // ignored.
                switch (checkedId) {
                    case R.id.rd_hourly:
                        presenter.showHourly();
                        break;
                    case R.id.rd_daily:
                        presenter.showDaily();
                        break;
                    case R.id.rd_monthly:
                        presenter.showMonthly();
                        break;
                }
            }
        });

        ctm_line_view_data.setDrawFinishListener(new LineView.DrawFinishListener(){
            @Override
            public void onDrawFinished() {
                // Runs after each completed draw of the chart, so the presenter's refreshIfPending
                // is only reached once a draw has finished.
                presenter.refreshIfPending();
            }
        });

        ctm_line_view_data.setOnGridClickListener(new LineView.GridClickListener() {
            @Override
            public void onGridClick(int index) {
                // The chart reports the tapped grid column by index, and that index goes to the
                // presenter unchanged.
                presenter.selectEntry(index);
            }
        });

        // Reaching the scroll edge asks for older data. showNoData removes this listener, which
        // stops paging.
        hsv_line_view_container.setOnBorderListener(new BorderScrollView.OnBorderListener() {

            @Override
            public void onBorderReached() {
                presenter.loadOlder();
            }
        });
        bsbtn_humidity.setOnStateChangedListener(new OnStateChangedListener(){
            @Override
            public void onStateChanged(boolean checked) {
                // Acts only when this button becomes checked. An unchecked state does nothing
                // here, and the newly chosen tab does the switching.
                if (checked){
                    // Leaving the impact tab restarts its selection counter.
                    impactIndex = 0;
                    bsbtn_impact.setSelected(false);
                    bsbtn_temperature.setSelected(false);
                    rl_impact_container.setVisibility(View.GONE);
                    ll_data_container.setVisibility(View.VISIBLE);
                    rg_segment.setVisibility(View.VISIBLE);
                    presenter.showHumidity();
                    // On the humidity tab both separators take the menu background colour. The
                    // temperature tab colours both orange, and the impact tab colours only the
                    // second one red.
                    humi_temp_seperator.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.bs_menu_bg));
                    humi_impact_seperator.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.bs_menu_bg));
                }
            }
        });
        bsbtn_temperature.setOnStateChangedListener(new OnStateChangedListener(){
            @Override
            public void onStateChanged(boolean checked) {
                if (checked){
                    impactIndex = 0;
                    bsbtn_impact.setSelected(false);
                    bsbtn_humidity.setSelected(false);
                    rl_impact_container.setVisibility(View.GONE);
                    ll_data_container.setVisibility(View.VISIBLE);
                    rg_segment.setVisibility(View.VISIBLE);
                    presenter.showTemperature();
                    humi_temp_seperator.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.detail_temperature_text_orange));
                    humi_impact_seperator.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.detail_temperature_text_orange));
                }
            }
        });

        bsbtn_impact.setOnStateChangedListener(new OnStateChangedListener(){
            @Override
            public void onStateChanged(boolean checked) {
                if (checked) {
                    // Trace: starting from 0, the first nine impact selections give 1 to 9, and
                    // the tenth reaches 10 and is reset to 0. Selecting humidity or temperature
                    // resets it as well.
                    impactIndex++;
                    if (impactIndex >= maxImpactIndex) {
                        impactIndex = 0;
                    }
                    // Both other tabs are deselected before the panels swap, so only one of the
                    // three buttons stays selected.
                    bsbtn_temperature.setSelected(false);
                    bsbtn_humidity.setSelected(false);
                    rl_impact_container.setVisibility(View.VISIBLE);
                    ll_data_container.setVisibility(View.GONE);

                    // the impact list takes the space of the segment bar and the chart
                    ViewGroup.LayoutParams lp = rl_impact_container.getLayoutParams();
                    ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) rg_segment.getLayoutParams();
                    // The segment bar's height and top margin are read before it is hidden a few
                    // lines below. For example, a chart_height of 200 px, a bar height of 40 px
                    // and a top margin of 8 px give the list 248 px. The cast needs rg_segment's
                    // layout params to be margin params.
                    lp.height = (int) getResources().getDimension(R.dimen.chart_height) + rg_segment.getHeight() + mp.topMargin;
                    rl_impact_container.setLayoutParams(lp);

                    rg_segment.setVisibility(View.GONE);
                    gl_bottom.setVisibility(View.GONE);
                    presenter.showImpact();
                    humi_temp_seperator.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.bs_menu_bg));
                    humi_impact_seperator.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.detail_impact_text_red));
                }
            }
        });
    }

    @Override
    public void onLoadingCancelled() {

    }

    @Override
    public void loadData() {
        // Creates a new presenter and hands it this activity; from here on the ConfigView methods
        // below receive its updates.
        presenter = new DetailPresenter();
        presenter.attach(this, this);
    }

    /**
     * loadImpacts calls it before its background query and ends the loading state with
     * hideLoading.
     */
    @Override
    public void showLoading() {
        showProgress();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Alerts are on only while this screen is in the foreground, since onPause turns them off
        // again.
        AppSettings.alertsEnabled = true;

        presenter.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        AppSettings.alertsEnabled = false;

        presenter.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Takes this activity off ActivityStack, undoing the push in initData.
        ActivityStack.getInstance().remove(this);
    }

    @OnClick(R.id.iv_toolbar_left)
    protected void onBack(View view) {
        finishActivity();
    }

    @OnClick(R.id.iv_toolbar_right)
    protected void onToolbarRight(View view) {
        // The right-hand settings icon opens DetailsActivity.
        openActivity(DetailsActivity.class);
    }

    private void hideMask() {
    }

    @Override
    public void setTitle(String title) {
        tv_toolbar_title.setText(title);
    }

    @Override
    public void showNoData() {
        // Sets all three button values to not available and hides the stats grid. Only
        // initListeners sets a border listener, so paging stays off after this unless
        // initListeners runs again.
        bsbtn_temperature.setValueText(getString(R.string.na));
        bsbtn_humidity.setValueText("NA");
        bsbtn_impact.setValueText("NA");
        gl_bottom.setVisibility(View.GONE);
        hsv_line_view_container.setOnBorderListener(null);
    }

    @Override
    public void showChart(ChartData data) {
        ctm_line_view_data.setData(data);
        // requestLayout lets the chart be measured again for the new data, and invalidate redraws
        // it.
        ctm_line_view_data.requestLayout();
        ctm_line_view_data.invalidate();
    }

    @Override
    public void highlightColumn(int index) {
        // Marks the given column as touched and redraws the chart. showHistory clears the mark by
        // passing -1.
        ctm_line_view_data.setTouchDownIndex(index);
        ctm_line_view_data.invalidate();
    }

    @Override
    public void showHistory() {
        // -1 clears any highlighted column, and the stats grid comes back if the impact tab or
        // showNoData had hidden it.
        ctm_line_view_data.setTouchDownIndex(-1);
        if (gl_bottom.getVisibility() == View.GONE) {
            gl_bottom.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void scrollChartToNewest() {
        hsv_line_view_container.fullScroll(View.FOCUS_RIGHT);
    }

    @Override
    public void scrollChartToOldest() {
        hsv_line_view_container.fullScroll(View.FOCUS_LEFT);
    }

    @Override
    public void setRange(int min, int max) {
        // Sets the chart's fixed y axis limits. The values are passed on unchanged.
        ctm_line_view_data.setmMinYValue(min);
        ctm_line_view_data.setmMaxYValue(max);
    }

    @Override
    public void setSummary(String humidity, String temperature) {
        bsbtn_humidity.setValueText(humidity);
        bsbtn_temperature.setValueText(temperature);
    }

    @Override
    public void showHumidityStats(boolean high_enabled, String high_value, String high_date, boolean low_enabled, String low_value, String low_date) {
        // The version without an average hides all three average views, so the grid shows only
        // high and low. Each show*Stats method sets that visibility itself, so switching between
        // the forms needs no separate reset.
        setHumidityStatIcons();

        tv_average.setVisibility(View.GONE);
        tv_average_value.setVisibility(View.GONE);
        tv_average_date.setVisibility(View.GONE);

        // Each enabled flag goes to the label view, whose left icon is the selector drawable set
        // by setHumidityStatIcons.
        tv_high.setEnabled(high_enabled);
        tv_high_value.setText(high_value);
        tv_high_date.setText(high_date);

        tv_low.setEnabled(low_enabled);
        tv_low_value.setText(low_value);
        tv_low_date.setText(low_date);
    }

    @Override
    public void showHumidityStatsWithAverage(boolean avg_enabled, String avg_value, String avg_date, boolean high_enabled, String high_value, String high_date, boolean low_enabled, String low_value, String low_date) {
        setHumidityStatIcons();

        // Makes the average row visible again after a call without an average hid it.
        tv_average.setVisibility(View.VISIBLE);
        tv_average_value.setVisibility(View.VISIBLE);
        tv_average_date.setVisibility(View.VISIBLE);

        tv_average.setEnabled(avg_enabled);
        tv_average_value.setText(avg_value);
        tv_average_date.setText(avg_date);

        tv_high.setEnabled(high_enabled);
        tv_high_value.setText(high_value);
        tv_high_date.setText(high_date);

        tv_low.setEnabled(low_enabled);
        tv_low_value.setText(low_value);
        tv_low_date.setText(low_date);

    }

    /**
     * Temperature counterpart of showHumidityStats: the same fields with temperature icons.
     */
    @Override
    public void showTemperatureStats(boolean high_enabled, String high_value, String high_date, boolean low_enabled, String low_value, String low_date) {
        setTemperatureStatIcons();

        tv_average.setVisibility(View.GONE);
        tv_average_value.setVisibility(View.GONE);
        tv_average_date.setVisibility(View.GONE);

        tv_high.setEnabled(high_enabled);
        tv_high_value.setText(high_value);
        tv_high_date.setText(high_date);

        tv_low.setEnabled(low_enabled);
        tv_low_value.setText(low_value);
        tv_low_date.setText(low_date);
    }

    /**
     * Temperature counterpart of showHumidityStatsWithAverage.
     */
    @Override
    public void showTemperatureStatsWithAverage(boolean avg_enabled, String avg_value, String avg_date, boolean high_enabled, String high_value, String high_date, boolean low_enabled, String low_value, String low_date) {
        setTemperatureStatIcons();

        tv_average.setVisibility(View.VISIBLE);
        tv_average_value.setVisibility(View.VISIBLE);
        tv_average_date.setVisibility(View.VISIBLE);

        tv_average.setEnabled(avg_enabled);
        tv_average_value.setText(avg_value);
        tv_average_date.setText(avg_date);

        tv_high.setEnabled(high_enabled);
        tv_high_value.setText(high_value);
        tv_high_date.setText(high_date);

        tv_low.setEnabled(low_enabled);
        tv_low_value.setText(low_value);
        tv_low_date.setText(low_date);
    }

    @Override
    public void showLatestImpact(String value) {
        bsbtn_impact.setValueText(value);
    }

    private void setHumidityStatIcons() {
        // The same drawable goes on the left of all three labels, and 0 for the other sides means
        // no drawable there.
        tv_average.setCompoundDrawablesWithIntrinsicBounds(R.drawable.detail_bottom_humidity_selector, 0, 0, 0);
        tv_high.setCompoundDrawablesWithIntrinsicBounds(R.drawable.detail_bottom_humidity_selector, 0, 0, 0);
        tv_low.setCompoundDrawablesWithIntrinsicBounds(R.drawable.detail_bottom_humidity_selector, 0, 0, 0);
    }

    private void setTemperatureStatIcons() {
        tv_average.setCompoundDrawablesWithIntrinsicBounds(R.drawable.detail_bottom_temperature_selector, 0, 0, 0);
        tv_high.setCompoundDrawablesWithIntrinsicBounds(R.drawable.detail_bottom_temperature_selector, 0, 0, 0);
        tv_low.setCompoundDrawablesWithIntrinsicBounds(R.drawable.detail_bottom_temperature_selector, 0, 0, 0);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
        // Pull-down refresh is passed on to the presenter as reloadIfDevice.
        presenter.reloadIfDevice();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {

    }

    private void showMask(View parent) {
        // Inflated with a null parent because the popup window becomes the view's container.
        View view = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_mask, null);

        // Initialise the window with the content and sizes
        final PopupWindow maskPopup = new PopupWindow(view,
                RadioGroup.LayoutParams.MATCH_PARENT,
                RadioGroup.LayoutParams.MATCH_PARENT, true);

        maskPopup.setAnimationStyle(android.R.style.Animation_InputMethod);

        maskPopup.setFocusable(true);
        maskPopup.setOutsideTouchable(true);
        // A non-null background drawable lets outside touches and the back key dismiss the popup
        // on older Android versions that otherwise ignore them.
        maskPopup.setBackgroundDrawable(new BitmapDrawable());
        maskPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // This is the overlay's own root inside the inflated view, and it shadows the activity
        // field of the same name.
        RelativeLayout rl_container = (RelativeLayout) view.findViewById(R.id.rl_container);
        rl_container.setBackgroundResource(R.mipmap.detail_mask);

        rl_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                maskPopup.dismiss();
            }
        });
        maskPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Any dismissal, whether by tapping the overlay, touching outside it or pressing
                // back, stores DETAIL_MASK as false, so initData skips the mask from then on.
                SpCache.putBoolean("DETAIL_MASK", false);
            }
        });
        maskPopup.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    @Override
    public void loadImpacts() {
        // Loads cached impacts for the selected container off the main thread, then updates the list
        // on the main thread.
        new AsyncTask<String, Integer, List<ImpactRecord>>() {
            @Override
            protected List<ImpactRecord> doInBackground(String... params) {
                // query cached impact incidents
                List<ImpactRecord> incidents;
                // The database singleton is opened before listing. currentContainerId is read when
                // the task runs, so it uses whatever container is selected at that moment.
                DatabaseUtil.getInstance(getApplicationContext()).open();
                incidents = DatabaseUtil.getInstance(getApplicationContext()).listImpacts(AppSettings.currentContainerId);
                return incidents;
            }

            @Override
            protected void onPostExecute(List<ImpactRecord> impacts) {
                super.onPostExecute(impacts);
                // A null or empty result shows the no-impacts text in place of the list.
                if (impacts != null && impacts.size() != 0) {
                    impactAdapter.setItems(impacts);
                    impactAdapter.notifyDataSetChanged();

                    lv_impact_list.setVisibility(View.VISIBLE);
                    tv_no_impacts.setVisibility(View.GONE);
                } else {
                    lv_impact_list.setVisibility(View.GONE);
                    tv_no_impacts.setVisibility(View.VISIBLE);
                }

                hideLoading();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading();
            }
        }.execute("");
    }

    private void initImpactList() {
        // The adapter starts empty, so the list is valid before loadImpacts delivers rows.
        impactIncidents = new ArrayList<>();
        impactAdapter = new ImpactIncidentListAdapter(this);

        // The adapter's summary title becomes the impact button's value, replacing the
        // not-available text set in initData.
        impactAdapter.setSummaryListener(new ImpactIncidentListAdapter.SummaryListener() {
            @Override
            public void onSummary(String title) {
                bsbtn_impact.setValueText(title);
            }
        });

        // The pinned header is inflated against the list with attachToRoot false, so it takes the
        // list's layout params without being added to it.
        lv_impact_list.setPinnedHeaderView(LayoutInflater.from(this).inflate(R.layout.layout_impact_row_header, lv_impact_list, false));
        lv_impact_list.setAdapter(impactAdapter);

        // A transparent spacer header one y1 dimension tall sits above the first row.
        View headerView = new View(this);
        headerView.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.y1));
        headerView.setLayoutParams(layoutParams);
        lv_impact_list.addHeaderView(headerView);

        impactAdapter.setItems(impactIncidents);
        impactAdapter.notifyDataSetChanged();
    }

    @Override
    public void showDialog(String title, String msg) {
        // Closing the dialog with OK or cancelling it finishes the activity, so the screen ends
        // once the dialog is closed either way.
        AlertDialog.Builder dlg = new AlertDialog.Builder(DetailActivity.this);
        dlg.setTitle(title).setMessage(msg).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        dlg.create().show();
    }
}
