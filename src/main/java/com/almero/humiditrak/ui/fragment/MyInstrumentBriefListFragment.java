/*
 * Shows the user's containers in a list and, while pairing, a status screen instead. ButterKnife
 * binds the views, and a ContainerPresenter created in initData drives the screen through the
 * ContainerView callbacks. showEmpty starts the wave and hides the list and toolbar icons;
 * hideEmpty and showContainerName show the success or failure panel and play a sound;
 * showContainers brings back the list and toolbar. The connecting flag is set by the three status
 * callbacks and cleared only by showContainers, which stops onResume from reloading over a pairing
 * screen. The right toolbar icon opens a confirm popup that adds a container, and tapping a row
 * opens its detail screen.
 */
package com.almero.humiditrak.ui.fragment;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ralrovo.Container;
import ralrovo.Log;
import ralrovo.SystemManager;

import butterknife.Bind;
import butterknife.OnClick;

import com.ralrovo.app.R;
import com.almero.humiditrak.app.AppSettings;
import com.almero.humiditrak.ui.activity.AddNewInstrumentActivity;
import com.almero.humiditrak.ui.activity.DetailActivity;
import com.almero.humiditrak.ui.adapter.InstrumentBriefAdapter;
import com.almero.humiditrak.ui.base.BaseFragment;
import com.almero.humiditrak.ui.custom.popup.ArrowPopup;
import com.almero.humiditrak.ui.custom.waterwave.WaveView;
import com.almero.humiditrak.ui.detail.ContainerPresenter;
import com.almero.humiditrak.ui.view.ContainerView;
import com.almero.humiditrak.utils.DatabaseUtil;
import com.almero.humiditrak.utils.DensityUtil;
import com.almero.humiditrak.utils.SpCache;

import java.util.List;

public class MyInstrumentBriefListFragment extends BaseFragment
        implements AdapterView.OnItemClickListener, ContainerView {
    @Bind(R.id.rl_container)
    protected RelativeLayout rl_container;

    @Bind(R.id.rl_content)
    protected RelativeLayout rl_content;

    @Bind(R.id.tv_toolbar_title)
    protected TextView tv_toolbar_title;

    @Bind(R.id.iv_toolbar_left)
    protected ImageView iv_toolbar_left;

    @Bind(R.id.iv_toolbar_right)
    protected ImageView iv_toolbar_right;

    @Bind(R.id.rl_connect_wave)
    protected RelativeLayout rl_connect_wave;

    @Bind(R.id.rl_connect_succeeded)
    protected RelativeLayout rl_connect_succeeded;

    @Bind(R.id.rl_connect_failed)
    protected RelativeLayout rl_connect_failed;

    @Bind(R.id.rl_instrument_brief_list)
    protected RelativeLayout rl_instrument_brief_list;

    @Bind(R.id.ctm_connect_wave)
    protected WaveView ctm_connect_wave;

    @Bind(R.id.lv_instrument_list)
    protected ListView lv_instrument_list;

    /**
     * Created only in initViews when isConnected() is true; showContainers, updateContainers and
     * the tip dismiss callback all dereference it.
     */
    private InstrumentBriefAdapter adapter;
    ContainerPresenter presenter;

    /**
     * Set through setListener; onToolbarLeft calls it without checking it, so it must be set
     * before the back icon can be tapped.
     */
    Navigator listener;
    /**
     * At most one player exists at a time, because playSound releases the previous one before
     * creating another.
     */
    private MediaPlayer player;
    /**
     * Selects what the confirm button of the notice popup does; 0 means add a container.
     */
    private int action;
    private PopupWindow noticePopup;
    private TextView noticeText;

    /**
     * True from the first pairing status callback until showContainers; while true, onResume skips
     * reloading and isIdle reports false.
     */
    boolean connecting = false;

    final int mode = 0;

    public void setListener(Navigator listener) {
        this.listener = listener;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_instrument, container, false);
    }

    @Override
    public void initViews() {
        setupContainer(rl_container);
        adjustContainer(rl_container);

        // A non-null first name gives a title such as "Sam's Valuables"; a null name gives "My
        // Valuables".
        String userNameToDisplay = "";
        String userName = SystemManager.shared().getCloud().getUser().getFirstName();
        if (userName != null) {
            userNameToDisplay = userName + "'s ";
        } else {
            userNameToDisplay = "My ";
        }
        tv_toolbar_title.setText(userNameToDisplay + "Valuables");

        if (isConnected()) {
            // Arguments follow configure's order: speed x6, stroke width x2, inner radius x10,
            // then stroke, centre and fill colours.
            ctm_connect_wave.configure(DensityUtil.getDimension(getActivity(), R.dimen.x6),
                    DensityUtil.getDimension(getActivity(), R.dimen.x2),
                    DensityUtil.getDimension(getActivity(), R.dimen.x10),
                    DensityUtil.getColor(getActivity(), R.color.toolbar_text),
                    DensityUtil.getColor(getActivity(), R.color.wave_center),
                    DensityUtil.getColor(getActivity(), R.color.wave_fill));
            adapter = new InstrumentBriefAdapter(MyInstrumentBriefListFragment.this);

            // A blank spacer of height y1 placed above the first row.
            View headView = new View(getActivity());
            // On releases before KitKat, ListView only accepts a header added before setAdapter
            // and needs AbsListView.LayoutParams for it, so the order of the two calls differs
            // between the branches.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        Math.round(getResources().getDimension(R.dimen.y1))
                );
                headView.setLayoutParams(params);
                lv_instrument_list.addHeaderView(headView);
                lv_instrument_list.setAdapter(adapter);
            } else {
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) getResources().getDimension(R.dimen.y1));
                headView.setLayoutParams(params);
                lv_instrument_list.setAdapter(adapter);
                lv_instrument_list.addHeaderView(headView);
            }


            // The flag defaults to true, so the mask shows on first use; showMask's dismiss
            // listener writes false so that it is not shown again.
            if (SpCache.getBoolean("MYINSTRUMENT_MASK", true)) {
                // Show the mask once the container has been laid out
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
        if (lv_instrument_list != null) {
            lv_instrument_list.setOnItemClickListener(this);
        }
    }

    @Override
    public void initData() {
        // Must run before onResume and onPause, which both call the presenter.
        presenter = new ContainerPresenter();
        presenter.attachView(this, getActivity());


    }

    @Override
    public void onResume() {
        super.onResume();

        // Receiver registration, the reload and enabling alerts happen only while connected;
        // onPause turns alerts off again.
        if (isConnected()) {
            presenter.registerReceiver();

            // Reload the containers unless a connection is in progress
            if (!connecting) {
                presenter.loadContainers();
            }
            
            AppSettings.alertsEnabled = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        AppSettings.alertsEnabled = false;
        presenter.unregisterReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadingCancelled() {
    }

    /**
     * True when no pairing status screen is showing.
     */
    public boolean isIdle() {
        return !connecting;
    }

    @OnClick(R.id.iv_toolbar_right)
    protected void onToolbarRight(View v) {
        if (isConnected()) {
            // Sets action to 0 before the popup opens, so that its confirm button calls
            // presenter.addContainer.
            action = 0;
            showNotice(v, getString(R.string.add_sensor));
        }
    }

    @OnClick(R.id.iv_toolbar_left)
    protected void onToolbarLeft(View v) {
        listener.onBack();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the spacer header, whose item data is null, so tapping it takes the
        // logging branch instead of opening a detail screen.
        Container item = (Container) parent.getItemAtPosition(position);
        if (item == null) {
            Log.BSLog("onItemClick called, but container is null!");
        } else {
            // The selected id goes both to AppSettings and to SpCache under "SELECTED_IDENTIFIER"
            // before DetailActivity opens.
            AppSettings.currentContainerId = item.getIdentifier();
            SpCache.putString("SELECTED_IDENTIFIER", AppSettings.currentContainerId);
            openDetail();
        }
    }

    public void openDetail() {
        openActivity(DetailActivity.class);
    }

    /**
     * Shows str in an arrow popup anchored at view; id and status are used only when markHandled
     * is true.
     */
    public void showTipDialog(View view, String str, final String id, final String status,
                              boolean markHandled) {
        ArrowPopup arrowPopup = new ArrowPopup(getActivity(), R.layout.layout_tips,
                new ArrowPopup.ContentCallback() {
                    @Override
                    public void onContentAdded(ViewGroup content) {
                        TextView textview = (TextView) content.findViewById(R.id.tv_tips);

                        textview.setText(str);
                    }
                });

        // On dismissal the impact is marked handled in the database and the adapter redraws the
        // list, so its rows can reflect the change.
        if (markHandled) {
            arrowPopup.setDismissCallback(new ArrowPopup.DismissCallback() {
                @Override
                public void onDismissed() {
                    DatabaseUtil.getInstance(getActivity().getApplicationContext())
                            .markImpactHandled(id, status);

                    adapter.notifyDataSetChanged();
                }
            });
        }

        arrowPopup.showAt(view);
    }

    /**
     * Stop, reset and release free the previous player before a new one is created, so overlapping
     * sounds do not leak players.
     */
    private void playSound(int resId) {
        if (null != player) {
            player.stop();
            player.reset();
            player.release();
            player = null;
        }

        // MediaPlayer.create returns null when the resource can't be prepared, hence the null
        // check before start.
        player = MediaPlayer.create(getActivity(), resId);
        if (null != player) {
            player.start();
        }
    }

    /**
     * Disables and hides both toolbar icons so the user cannot navigate or add a container while
     * pairing is in progress.
     */
    @Override
    public void showEmpty() {
        connecting = true;
        rl_connect_wave.setVisibility(View.VISIBLE);
        ctm_connect_wave.startAnimation();
        rl_connect_succeeded.setVisibility(View.GONE);
        rl_connect_failed.setVisibility(View.GONE);
        rl_instrument_brief_list.setVisibility(View.GONE);
        iv_toolbar_left.setEnabled(false);
        iv_toolbar_left.setVisibility(View.INVISIBLE);
        iv_toolbar_right.setEnabled(false);
        iv_toolbar_right.setVisibility(View.INVISIBLE);
    }

    @Override
    public void hideEmpty() {
        // connecting stays true and the toolbar stays hidden here; only showContainers restores
        // them.
        connecting = true;
        ctm_connect_wave.stopAnimation();
        rl_connect_wave.setVisibility(View.GONE);
        rl_connect_succeeded.setVisibility(View.VISIBLE);
        rl_connect_failed.setVisibility(View.GONE);
        rl_instrument_brief_list.setVisibility(View.GONE);
        playSound(R.raw.success);
    }

    /**
     * The containerName argument is not used; the method shows the failure panel, whose cancel and
     * retry texts lead to onFailCancel and onFailRetry.
     */
    @Override
    public void showContainerName(String containerName) {
        connecting = true;
        ctm_connect_wave.stopAnimation();
        rl_connect_wave.setVisibility(View.GONE);
        rl_connect_succeeded.setVisibility(View.GONE);
        rl_connect_failed.setVisibility(View.VISIBLE);
        rl_instrument_brief_list.setVisibility(View.GONE);
        playSound(R.raw.fail);
    }

    @Override
    public void showContainers(List<Container> containers) {
        // The only callback that clears connecting and re-enables the toolbar icons, returning the
        // screen to the normal list.
        connecting = false;
        ctm_connect_wave.stopAnimation();
        rl_connect_wave.setVisibility(View.GONE);
        rl_connect_succeeded.setVisibility(View.GONE);
        rl_connect_failed.setVisibility(View.GONE);
        rl_instrument_brief_list.setVisibility(View.VISIBLE);
        iv_toolbar_left.setEnabled(true);
        iv_toolbar_right.setEnabled(true);
        iv_toolbar_left.setVisibility(View.VISIBLE);
        iv_toolbar_right.setVisibility(View.VISIBLE);
        adapter.setItems(containers);
        adapter.notifyDataSetChanged();
    }

    /**
     * Refreshes the rows without touching the panels, the toolbar or the connecting flag.
     */
    @Override
    public void updateContainers(List<Container> containers) {
        adapter.setItems(containers);
        adapter.notifyDataSetChanged();
    }

    /**
     * The argument is stored as the current container id before AddNewInstrumentActivity opens.
     */
    @Override
    public void showContainerTitle(String containerTitle) {
        AppSettings.currentContainerId = containerTitle;

        openActivity(AddNewInstrumentActivity.class);
    }

    /**
     * Cancel asks the presenter to reload the containers, and retry starts pairing again.
     */
    @OnClick(R.id.tv_cancel)
    protected void onFailCancel(View v) {
        presenter.reloadContainers();
    }

    @OnClick(R.id.tv_retry)
    protected void onFailRetry(View v) {
        presenter.startPairing();
    }

    public static interface Navigator {
        public void onBack();
    }

    /**
     * Inflates a full-screen, focusable popup showing the mask image; a tap on its container
     * dismisses it, and any dismissal sets MYINSTRUMENT_MASK to false.
     */
    private void showMask(View view) {
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.layout_mask, null);
        final PopupWindow popupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setAnimationStyle(android.R.style.Animation_InputMethod);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // With a background drawable set, the popup also closes on outside touches and the back
        // key.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        RelativeLayout rl_container = (RelativeLayout) contentView.findViewById(R.id.rl_container);
        rl_container.setBackgroundResource(R.mipmap.my_instrument_mask);
        rl_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                SpCache.putBoolean("MYINSTRUMENT_MASK", false);
            }
        });
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    private void showNotice(View view, String use) {
        showNoticeText(view, use);
    }

    /**
     * The popup is built on first use and then reused; only its text changes on each call.
     */
    private void showNoticeText(View view, String use) {
        if (null == noticePopup) {
            createNoticePopup(view, use);
        }

        noticeText.setText(use);
        noticePopup.showAtLocation(view, Gravity.CENTER, 0, 0);
    }


    /**
     * Builds the notice popup and stores it and its text view in fields. Tapping the container,
     * the close icon or the cancel button only dismisses it; confirm runs the current action first
     * and then dismisses.
     */
    private void createNoticePopup(View view, String use) {
        LayoutInflater inflater = (LayoutInflater) view.getContext()
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.layout_notice, null);
        noticePopup = new PopupWindow(contentView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        noticePopup.setAnimationStyle(android.R.style.Animation_InputMethod);
        noticePopup.setFocusable(true);
        noticePopup.setOutsideTouchable(true);
        noticePopup.setBackgroundDrawable(new BitmapDrawable());
        noticePopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        LinearLayout ll_container = (LinearLayout) contentView.findViewById(R.id.ll_container);
        ImageView iv_close = (ImageView) contentView.findViewById(R.id.iv_close);
        noticeText = (TextView) contentView.findViewById(R.id.tv_notice);
        Button btn_cancel = (Button) contentView.findViewById(R.id.btn_cancel);
        Button btn_confirm = (Button) contentView.findViewById(R.id.btn_confirm);

        ll_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noticePopup.dismiss();
            }
        });

        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noticePopup.dismiss();
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noticePopup.dismiss();
            }
        });

        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only action 0 does anything; any other value just closes the popup.
                switch (action) {
                    case 0:
                        presenter.addContainer();
                        break;
                    default:
                        break;
                }
                noticePopup.dismiss();
            }
        });
    }
}
