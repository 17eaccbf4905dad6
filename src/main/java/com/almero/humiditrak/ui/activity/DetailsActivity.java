/*
 * Shows and edits the settings of the container whose identifier is in
 * AppSettings.currentContainerId: each handler finds that container by scanning SystemManager's
 * container list, reads its JSON metadata into the form and writes edits back with setMetadata.
 * The TYPE entry chooses the labels, input kinds and date rows of the five detail fields through
 * applyContainerType, and the row values are kept under keys that end with the type label. Avatar
 * changes run through the camera or gallery, a crop screen and onActivityResult. Restoring
 * defaults starts chained device writes whose callbacks save the same values to metadata. One
 * PopupWindow field, the pendingAction code and the static pendingPhotoSource code carry state
 * from a popup or permission request to the later callback that acts on it.
 */
package com.almero.humiditrak.ui.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import ralrovo.Callback;
import ralrovo.Container;
import ralrovo.SystemManager;

import butterknife.Bind;
import butterknife.OnClick;

import com.logging.core.AppLog;
import com.ralrovo.app.R;
import com.almero.humiditrak.app.ActivityStack;
import com.almero.humiditrak.app.AppSettings;
import com.almero.humiditrak.ui.adapter.AvatarAdapter;
import com.almero.humiditrak.ui.base.BaseActivity;
import com.almero.humiditrak.utils.Common;
import com.almero.humiditrak.utils.DatabaseUtil;
import com.almero.humiditrak.utils.ImageTools;
import com.almero.humiditrak.utils.KeyBoardUtil;
import com.almero.humiditrak.utils.SettingMeta;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

import org.json.JSONObject;

/**
 * Also serves as focus listener for its fields: onFocusChange overrides BaseActivity's version and
 * calls it first, and a field losing focus is the moment its edit is saved. As editor-action
 * listener it handles Done, Enter and Next from the keyboard.
 */
public class DetailsActivity extends BaseActivity implements TextView.OnEditorActionListener {

    /**
     * Layout root: receives the status-bar padding and takes focus in onScroll and onToolbar,
     * which pulls focus off any field being edited and so triggers its save.
     */
    @Bind(R.id.rl_container)
    protected LinearLayout rl_container;
    @Bind(R.id.tv_toolbar_title)
    protected TextView tv_toolbar_title;

    /**
     * Shows the container's image, or the humidor_white drawable when it has none; a click opens
     * the avatar popup.
     */
    @Bind(R.id.ctm_cirle_image_view_avatar)
    protected CircleImageView ctm_cirle_image_view_avatar;


    @Bind(R.id.container1)
    protected LinearLayout container1;
    @Bind(R.id.container2)
    protected LinearLayout container2;
    @Bind(R.id.container3)
    protected LinearLayout container3;
    @Bind(R.id.container4)
    protected LinearLayout container4;
    @Bind(R.id.container5)
    protected LinearLayout container5;
    @Bind(R.id.container6)
    protected LinearLayout container6;

    @Bind(R.id.title1)
    protected TextView title1;
    @Bind(R.id.title2)
    protected TextView title2;
    @Bind(R.id.title3)
    protected TextView title3;
    @Bind(R.id.title4)
    protected TextView title4;
    @Bind(R.id.title5)
    protected TextView title5;
    @Bind(R.id.title6)
    protected TextView title6;

    /**
     * Shows the container type label. It is not typed into but set from TYPE or the type wheel,
     * and its text is the suffix of every detail key, e.g. with Wine the value2 text is stored
     * under METADATA1Wine.
     */
    @Bind(R.id.value1)
    protected TextView value1;
    /**
     * value2 to value6 are relabelled per type by applyContainerType; value4 to value6 can become
     * date rows that open a picker on click.
     */
    @Bind(R.id.value2)
    protected EditText value2;
    @Bind(R.id.value3)
    protected EditText value3;
    @Bind(R.id.value4)
    protected EditText value4;
    @Bind(R.id.value5)
    protected EditText value5;
    @Bind(R.id.value6)
    protected EditText value6;


    /**
     * Filled in onResume from the BTV and GFM metadata entries, so both refresh whenever the
     * screen comes back from the alert screens.
     */
    @Bind(R.id.tv_set_low_battery_level_tips)
    TextView tv_set_low_battery_level_tips;

    @Bind(R.id.tv_impact_alert_settings_tips)
    TextView tv_impact_alert_settings_tips;

    /**
     * Built anew for each camera or gallery result; it carries the image to CropImageActivity
     * under the extra name data.
     */
    private Intent cropIntent;

    @Bind(R.id.et_sensor_name)
    protected EditText et_sensor_name;

    /**
     * Case labels in onActivityResult; the three values differ so a crop result is never taken for
     * a fresh photo. As final fields with constant initialisers they are compile-time constants,
     * which switch case labels require.
     */
    final int galleryRequestCode = 0;
    final int cameraRequestCode = 1;
    final int cropRequestCode = 2;


    // 1 when a camera shot, 2 when a gallery pick waits for the storage permission
    private static int pendingPhotoSource;

    /**
     * Types a container can have; parseContainerType maps the stored TYPE text to one of these,
     * and applyContainerType and restoreDefaults switch on it.
     */
    enum ContainerType {
        BSContainerTypeCigars,
        BSContainerTypeFirearm,
        BSContainerTypeHerbal,
        BSContainerTypeWine,
        BSContainerTypeOther,
        BSContainerTypeRV
    }

    /**
     * The DateEnabled flags decide whether a click on value4 to value6, or moving into one with
     * Next, opens the date picker; only applyContainerType sets them.
     */
    private Boolean value1Numeric;
    private boolean value2DateEnabled;
    private boolean value3DateEnabled;
    private boolean value4DateEnabled;
    private boolean value5DateEnabled;
    private boolean value6DateEnabled;
    private Boolean value3Numeric;
    private Boolean value4Numeric;
    private Boolean value5Numeric;
    private Boolean value6Numeric;

    @Override
    public void initViews() {
        setContentView(R.layout.activity_details_settings);
    }

    /**
     * Labels in wheel order: the wheel's selected index is an index into this list, and
     * showTypePicker preselects with indexOf on value1's text. RV comes before Other here, unlike
     * the enum, which does not matter because the mapping goes by text.
     */
    List<String> typeOptions;

    @Override
    public void initData() {
        setupStatusBar();
        applyStatusBarPadding(rl_container);
        setTitleFromLabel(tv_toolbar_title);
        // When isConnected() is false nothing is loaded and every field keeps its layout text.
        if (isConnected()) {
            // typeOptions is filled only here, and only when connected with a current container.
            // showTypePicker needs it, so the type picker does not open without it.
            if (!TextUtils.isEmpty(AppSettings.currentContainerId)) {
                typeOptions = new ArrayList<>();
                populateTypeOptions(typeOptions);

                JSONObject json = new JSONObject();
                // Linear search for the current container; the first identifier match is used and
                // the loop stops there. With no match the avatar, name and type stay as laid out.
                for (Container container : SystemManager.shared().getContainerManager().getContainers()) {
                    if (AppSettings.currentContainerId.equals(container.getIdentifier())) {
                        json = container.getMetadata();
                        if (container.getImage() != null) {
                            ctm_cirle_image_view_avatar.setImageBitmap(container.getImage());
                        } else {
                            ctm_cirle_image_view_avatar.setImageResource(R.drawable.humidor_white);
                        }

                        // An empty or missing name leaves the field's layout text in place rather
                        // than clearing it.
                        if (!TextUtils.isEmpty(container.getName())) {
                            et_sensor_name.setText(container.getName());
                        }

                        try {
                            // A missing TYPE key throws, which skips applyContainerType. The
                            // detail fields then keep their layout defaults, none opens the date
                            // picker, and the numeric flags stay null.
                            value1.setText((String) json.get("TYPE"));
                            // value1 is set before applyContainerType runs, and that order
                            // matters: applyContainerType builds each detail key from value1's
                            // text.
                            ContainerType containerType = parseContainerType((String) json.get("TYPE"));
                            applyContainerType(containerType);
                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }
                        break;
                    }
                }
            } else {
                showError(R.string.something_wrong);
            }
        }
    }

    /**
     * Adds the six type labels; each must equal a literal in parseContainerType, because
     * confirmTypeSelection stores the chosen label as TYPE and it is parsed back. A null list is
     * ignored.
     */
    private void populateTypeOptions(List<String> typeOptions) {
        if (typeOptions != null) {
            typeOptions.add("Cigars");
            typeOptions.add("Firearm");
            typeOptions.add("Herbal");
            typeOptions.add("Wine");
            typeOptions.add("RV");
            typeOptions.add("Other");
        }
    }

    /**
     * Registers this activity for focus and editor events on the name, the type label and the five
     * detail fields. onFocusChange ignores value1, a TextView and not an EditText, so only the
     * other six are saved on focus loss.
     */
    @Override
    public void initListeners() {
        et_sensor_name.setOnFocusChangeListener(this);
        value1.setOnFocusChangeListener(this);
        value2.setOnFocusChangeListener(this);
        value3.setOnFocusChangeListener(this);
        value4.setOnFocusChangeListener(this);
        value5.setOnFocusChangeListener(this);
        value6.setOnFocusChangeListener(this);


        et_sensor_name.setOnEditorActionListener(this);
        value1.setOnEditorActionListener(this);
        value2.setOnEditorActionListener(this);
        value3.setOnEditorActionListener(this);
        value4.setOnEditorActionListener(this);
        value5.setOnEditorActionListener(this);
        value6.setOnEditorActionListener(this);
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Done, or a hardware Enter key, ends editing: clearing focus fires onFocusChange with
        // hasFocus false, which saves the field, and returning true stops the framework's own
        // handling.
        if (actionId == EditorInfo.IME_ACTION_DONE ||
                (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            view.clearFocus();
            hideKeyboard(view);
            return true;
        }

        // Next moves along value2 to value6 by hand; if the row entered is a date row, its
        // keyboard is closed and its click handler runs so the picker opens at once. For example
        // with Firearm, Next in value4 focuses value5 and opens the date picker through
        // onVal5clicked.
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            switch (view.getId()) {
                case R.id.value2:
                    value3.requestFocus();
                    if (value3DateEnabled) {
                        hideKeyboard(value3);
                        value3.callOnClick();
                    }
                    break;
                case R.id.value3:
                    value4.requestFocus();
                    if (value4DateEnabled) {
                        hideKeyboard(value4);
                        value4.callOnClick();
                    }
                    break;
                case R.id.value4:
                    value5.requestFocus();
                    if (value5DateEnabled) {
                        hideKeyboard(value5);
                        value5.callOnClick();
                    }
                    break;
                case R.id.value5:
                    value6.requestFocus();
                    if (value6DateEnabled) {
                        hideKeyboard(value6);
                        value6.callOnClick();
                    }
                    break;

            }
        }

        // Returning false, for Next and any other action, lets the framework run its default
        // handling as well; fields outside the switch rely on that alone.
        return false;
    }

    @Override
    public void loadData() {
    }

    /**
     * Refreshes the two tip lines from metadata each time the screen comes to the front, so values
     * changed on the alert screens show on return. The sync receiver is registered here and
     * released in onPause, so image sync broadcasts are handled only while the screen is in front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerSyncReceiver();
        if (isConnected()) {
            if (!TextUtils.isEmpty(AppSettings.currentContainerId)) {
                JSONObject json = new JSONObject();
                for (Container container : SystemManager.shared().getContainerManager().getContainers()) {
                    if (AppSettings.currentContainerId.equals(container.getIdentifier())) {
                        json = container.getMetadata();
                        break;
                    }
                }
                // BTV falls back to 15 when the key is missing or not a number, when no container
                // matched, or when the metadata is null, since each of these throws inside the
                // try; e.g. empty metadata shows the tip with 15.
                int batteryWarning;
                try {
                    batteryWarning = json.getInt("BTV");
                } catch (Exception e) {
                    e.printStackTrace();
                    batteryWarning = 15;
                }
                tv_set_low_battery_level_tips.setText(getString(R.string.set_low_battery_tips, batteryWarning));

                // A GFM of 0, or a missing GFM, shows disabled and any other value shows enabled.
                // saveAccelerometerMode stores the mode's ordinal here, so ordinal 0 reads as
                // disabled.
                int accFlag = 0;
                try {
                    accFlag = json.getInt("GFM");
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                if (accFlag == 0) {
                    tv_impact_alert_settings_tips.setText(getString(R.string.disabled));
                } else {
                    tv_impact_alert_settings_tips.setText(getString(R.string.enabled));
                }
            } else {
                showError(R.string.something_wrong);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterSyncReceiver();
    }

    /**
     * value4 always has this click listener, but it opens the picker only when applyContainerType
     * made value4 a date row, which it does for RV and Other.
     */
    @OnClick(R.id.value4)
    protected void onVal4clicked(View view) {
        if (value4DateEnabled) {
            onDateClick(view);
        }
    }

    /**
     * Only Firearm makes value5 a date row, for its Last Cleaned field.
     */
    @OnClick(R.id.value5)
    protected void onVal5clicked(View view) {
        if (value5DateEnabled) {
            onDateClick(view);
        }
    }

    /**
     * Only Wine makes value6 a date row, for its Last Service field.
     */
    @OnClick(R.id.value6)
    protected void onVal6Clicked(View view) {
        if (value6DateEnabled) {
            onDateClick(view);
        }
    }

    /**
     * Opens the type wheel; showTypePicker returns without a popup when typeOptions was never
     * filled.
     */
    @OnClick(R.id.value1)
    protected void onVal1Clicked(View view) {
        showTypePicker(view);
    }

    /**
     * Acts only on EditText rows. The picker starts on today, or on the date already in the field
     * when it holds something other than the add_date placeholder.
     */
    public void onDateClick(View v) {
        if (v instanceof EditText) {
            final EditText dateField = (EditText) v;

            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            if (!TextUtils.isEmpty(dateField.getText().toString()) && !getString(R.string.add_date).equals(dateField.getText().toString())) {
                String dateString = dateField.getText().toString();
                // Dates are held as day, month and year joined by a slash, as the OK handler
                // writes them; the month part is lowered by one because Calendar and DatePicker
                // count months from 0.
                String[] dateParsed = dateString.split("/");

                day = Integer.parseInt(dateParsed[0]);
                month = Integer.parseInt(dateParsed[1]) - 1;
                year = Integer.parseInt(dateParsed[2]);
            }

            // No date-set listener is passed; the positive button is replaced instead, so the
            // result is read straight from the picker when OK is pressed.
            final DatePickerDialog dateDialog = new DatePickerDialog(this, null, year, month, day);
            dateDialog.setCancelable(true);
            dateDialog.setCanceledOnTouchOutside(true);
            dateDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DatePicker datePicker = dateDialog.getDatePicker();
                            int year = datePicker.getYear();
                            // getMonth counts from 0, so one is added back, e.g. month index 0 is
                            // written as 1; the parts are joined without zero padding.
                            int month = datePicker.getMonth() + 1;
                            int day = datePicker.getDayOfMonth();
                            String dateString = day + "/" + month + "/" + year;
                            // setText comes before clearFocus: clearing focus fires onFocusChange,
                            // which for a field that had focus also stores this text under its
                            // METADATA key.
                            dateField.setText(dateString);
                            dateField.clearFocus();
                            for (Container container : SystemManager.shared().getContainerManager().getContainers()) {
                                if (AppSettings.currentContainerId.equals(container.getIdentifier())) {
                                    JSONObject json = container.getMetadata();
                                    try {
                                        if (json == null) {
                                            json = new JSONObject();
                                        }
                                        // Whichever of value4 to value6 opened the picker, this
                                        // handler stores the date under the one PURCHASE key; a
                                        // null metadata object is first replaced with a new one.
                                        json.put("PURCHASE", dateString);
                                        container.setMetadata(json);
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }
                                    break;
                                }
                            }
                        }
                    });
            // Cancel needs no work, since pressing a dialog button dismisses the dialog by itself.
            dateDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            dateDialog.show();
        }
    }


    /**
     * Runs for every focus change; views other than EditText, such as value1, are ignored.
     * super.onFocusChange runs first for BaseActivity's own handling.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (view instanceof EditText) {
            super.onFocusChange(view, hasFocus);
            // The current container is looked up on each focus change; with no match nothing is
            // saved.
            for (Container container : SystemManager.shared().getContainerManager().getContainers()) {
                if (AppSettings.currentContainerId.equals(container.getIdentifier())) {
                    JSONObject json = container.getMetadata();
                    try {
                        if (json == null) {
                            json = new JSONObject();
                        }

                        switch (view.getId()) {
                            // The name is saved through setName, not in metadata, when its field
                            // loses focus.
                            case R.id.et_sensor_name:
                                if (!hasFocus) {
                                    container.setName(et_sensor_name.getText().toString());
                                }
                                break;
                            // Values are stored only when a field loses focus (hasFocus is
                            // false); text still being edited when the activity leaves without a
                            // focus change is not stored.
                            case R.id.value2:

                                if (!hasFocus) {
                                    // Row numbers shift by one: value2 goes to METADATA1 plus the
                                    // type label and value6 to METADATA5, e.g. type Cigars with 20
                                    // typed into value4 stores METADATA3Cigars as the text 20.
                                    json.put(String.format("%s%s", "METADATA1", value1.getText().toString()), value2.getText().toString());
                                }

                                break;
                            case R.id.value3:
                                if (!hasFocus) {
                                    json.put(String.format("%s%s", "METADATA2", value1.getText().toString()), value3.getText().toString());
                                }
                                break;
                            case R.id.value4:
                                if (!hasFocus) {
                                    json.put(String.format("%s%s", "METADATA3", value1.getText().toString()), value4.getText().toString());
                                }
                                break;
                            case R.id.value5:
                                if (!hasFocus) {
                                    json.put(String.format("%s%s", "METADATA4", value1.getText().toString()), value5.getText().toString());
                                }
                                break;
                            case R.id.value6:
                                if (!hasFocus) {
                                    json.put(String.format("%s%s", "METADATA5", value1.getText().toString()), value6.getText().toString());
                                }
                                break;

                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                    // setMetadata runs on each EditText focus change for the current container,
                    // gaining or losing, and also after a failed put, writing back the object read
                    // above, which is a new empty one when the container had none.
                    container.setMetadata(json);

                    break;
                }
            }
        }
    }

    @OnClick(R.id.iv_toolbar_back)
    protected void onBack(View view) {
        finishActivity();
    }

    @OnClick(R.id.ctm_cirle_image_view_avatar)
    protected void onAvatar(View view) {
        showAvatarPicker(view);
    }

    // shared by the avatar, type and notice popups
    private PopupWindow popupWindow;

    /**
     * Builds the full-screen avatar popup only when the shared field is empty, then shows it
     * centred over the given view.
     */
    private void showAvatarPicker(View parent) {
        if (popupWindow == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.layout_avatar, null);
            popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup
                    .LayoutParams.MATCH_PARENT, true);

            initAvatarPicker(view);
        }

        popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    private void initAvatarPicker(View parent) {
        // An outside-touchable PopupWindow needs a background drawable for an outside touch to
        // dismiss it on older platform versions; the empty BitmapDrawable supplies one.
        popupWindow.setAnimationStyle(android.R.style.Animation_InputMethod);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setOnDismissListener(() -> popupWindow = null);

        // Grid order of the preset icons; the clicked position maps back to its resource id
        // through the adapter's items.
        Integer[] iconArray = new Integer[]{R.mipmap.house_white, R.mipmap.rv_white, R.mipmap
                .humidor_white, R.mipmap.herbal_white, R.mipmap.wine_white, R.mipmap.safe_white};

        LinearLayout ll_container = (LinearLayout) parent.findViewById(R.id.ll_container);
        GridView gv_avatar = (GridView) parent.findViewById(R.id.gv_avatar);
        Button btn_take_photo = (Button) parent.findViewById(R.id.btn_take_photo);
        Button btn_choose_photo = (Button) parent.findViewById(R.id.btn_choose_photo);

        // Tapping ll_container closes the popup without changing the avatar.
        ll_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });

        btn_take_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takePhoto();
            }
        });

        btn_choose_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                choosePhoto();
            }
        });

        AvatarAdapter adapter = new AvatarAdapter(this);
        adapter.setItems(Arrays.asList(iconArray));
        gv_avatar.setAdapter(adapter);
        gv_avatar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The chosen preset icon is turned into a bitmap, shown at once and saved as the
                // container image. With no current container id the popup stays open and a retry
                // message shows; when the id matches no container the avatar still changes on
                // screen but nothing is saved.
                int iconResId = (Integer) adapterView.getItemAtPosition(position);
                Drawable drawable = getResources().getDrawable(iconResId);
                Bitmap avatarBitmap = ImageTools.drawableToBitmap(drawable);
                ctm_cirle_image_view_avatar.setImageBitmap(avatarBitmap);
                if (!TextUtils.isEmpty(AppSettings.currentContainerId)) {
                    for (Container container : SystemManager.shared().getContainerManager().getContainers()) {
                        if (AppSettings.currentContainerId.equals(container.getIdentifier())) {
                            container.setImage(avatarBitmap);
                            break;
                        }
                    }
                    popupWindow.dismiss();
                    popupWindow = null;
                } else {
                    showError(R.string.please_retry);
                }
            }
        });
    }

    // permission request codes: 1 = camera, 4 = read storage
    protected void takePhoto() {
        // The camera permission is checked first; when it is missing the flow resumes in
        // onRequestPermissionsResult case 1, which then checks storage.
        if (!permissions.checkPermission(1)) {
            permissions.requestPermission(1);
            return;
        }
        if (!permissions.checkPermission(4)) {
            // Recorded before the storage request so the result handler knows to start the camera
            // once it is answered.
            pendingPhotoSource = cameraRequestCode;
            permissions.requestPermission(4);
            return;
        }

        // No output Uri is given, so the camera app returns a small bitmap in the result's data
        // extra, which onActivityResult forwards to the crop screen.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, cameraRequestCode);
    }

    /**
     * A gallery pick needs only the storage permission; 2 is the pending marker for this path in
     * onRequestPermissionsResult.
     */
    protected void choosePhoto() {
        if (!permissions.checkPermission(4)) {
            pendingPhotoSource = 2;
            permissions.requestPermission(4);
            return;
        }

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, galleryRequestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results end here, before super, with no message.
        if (resultCode != Activity.RESULT_OK)
            return;

        Bitmap bitmap = null;
        switch (requestCode) {
            // Camera and gallery results share one path: the gallery's Uri, or else the camera's
            // data bitmap, goes to CropImageActivity, and the method returns to wait for the crop
            // result.
            case cameraRequestCode:
            case galleryRequestCode:
                if (data != null) {
                    cropIntent = new Intent(this, CropImageActivity.class);
                    Uri uri = data.getData();
                    if (uri != null) {
                        cropIntent.putExtra("data", uri);
                    } else {
                        Bundle extras = data.getExtras();
                        Bitmap capturedBitmap = (Bitmap) extras.get("data");
                        cropIntent.putExtra("data", capturedBitmap);
                    }

                    startActivityForResult(cropIntent, cropRequestCode);
                } else {
                    // A null result Intent only shows an alert; no crop screen starts.
                    Common.showAlertDialog(DetailsActivity.this, "Error", "No Image detected...");
                }
                return;
            // The crop screen returns a file name in its data extra, read from this app's private
            // files with openFileInput. A null result or a missing file leaves bitmap null, which
            // ends in the retry message below.
            case cropRequestCode:
                if (data != null) {
                    final String filename = data.getStringExtra("data");
                    try {
                        bitmap = BitmapFactory.decodeStream(openFileInput(filename));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }

        // Reached after a crop result or an unknown request code; both end with the retry message
        // unless a bitmap was decoded.
        if (TextUtils.isEmpty(AppSettings.currentContainerId)) {
            showError(R.string.please_retry);
        } else {
            if (bitmap != null) {
                // The downscaled copy is both shown and stored, so the saved image matches the one
                // on screen.
                Bitmap downscaledBitmap = ImageTools.downscaleBitmap(bitmap);
                ctm_cirle_image_view_avatar.setImageBitmap(downscaledBitmap);
                for (Container container : SystemManager.shared().getContainerManager().getContainers()) {
                    if (AppSettings.currentContainerId.equals(container.getIdentifier())) {
                        container.setImage(downscaledBitmap);
                        break;
                    }
                }
                // Dismissing the avatar popup clears the field, so the next popup builds its own.
                // After the activity is recreated while the camera or picker runs, it is not set.
                if (popupWindow != null) { popupWindow.dismiss(); }
            } else {
                showError(R.string.please_retry);
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onLoadingCancelled() {
    }

    /**
     * Tapping the scroll area hides the keyboard and moves focus to rl_container, taking it off
     * the field being edited so onFocusChange saves it. requestFocusFromTouch is also called
     * because in touch mode requestFocus alone does not move focus to a view that is not focusable
     * in touch mode.
     */
    @OnClick(R.id.ll_scroll)
    protected void onScroll(View view) {
        KeyBoardUtil.hideKeyboardFromWindow(this, view.getWindowToken());
        rl_container.requestFocus();
        rl_container.requestFocusFromTouch();
    }

    /**
     * Same focus hand-off as onScroll, for taps on the toolbar.
     */
    @OnClick(R.id.rl_toolbar)
    protected void onToolbar(View view) {
        KeyBoardUtil.hideKeyboardFromWindow(this, view.getWindowToken());
        rl_container.requestFocus();
        rl_container.requestFocusFromTouch();
    }

    /**
     * Reloads the current container's image into the avatar, falling back to humidor_white; runs
     * when an image sync broadcast arrives.
     */
    private void refreshAvatar() {
        for (Container container : SystemManager.shared().getContainerManager().getContainers()) {
            if (AppSettings.currentContainerId.equals(container.getIdentifier())) {
                if (container.getImage() != null) {
                    ctm_cirle_image_view_avatar.setImageBitmap(container.getImage());
                } else {
                    ctm_cirle_image_view_avatar.setImageResource(R.drawable.humidor_white);
                }
                break;
            }
        }
    }

    /**
     * Acts only on CONTAINER_IMAGE_SYNCED_ACTION; the filter in registerSyncReceiver uses the same
     * string, so the two must stay equal.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("CONTAINER_IMAGE_SYNCED_ACTION".equals(action)) {
                refreshAvatar();
            }
        }
    };


    private void registerSyncReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("CONTAINER_IMAGE_SYNCED_ACTION");
        // LocalBroadcastManager delivers only broadcasts sent inside this app's process.
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, intentFilter);
    }

    private void unregisterSyncReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
    }


    /**
     * The permissions parameter shadows the base field, so the field is reached as
     * this.permissions below.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Camera granted: storage is requested next if missing, with the camera marked as
                // pending; otherwise the camera starts at once. Denied: a message shows and the
                // avatar popup is closed.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!this.permissions.checkPermission(4)) {
                        pendingPhotoSource = cameraRequestCode;
                        this.permissions.requestPermission(4);

                        break;
                    }

                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(intent, cameraRequestCode);
                } else {
                    this.permissions.showMessageDialog("Camera Permission Denied", "Can't take a picture");
                    popupWindow.dismiss();
                }
                break;
            case 4:
                // A storage denial only shows a warning; the pending camera or gallery request
                // still starts. pendingPhotoSource is not cleared afterwards, and being static it
                // is shared by every instance of this activity.
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.permissions.showMessageDialog("Read Storage Permission Denied", "Image orientations may not be correct!");
                }

                // Any other pending value, such as the initial 0, starts nothing.
                switch (pendingPhotoSource) {
                    case cameraRequestCode:
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        startActivityForResult(intent, cameraRequestCode);
                        break;
                    case 2:
                        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        galleryIntent.setType("image/*");
                        startActivityForResult(galleryIntent, galleryRequestCode);
                        break;
                }
                break;
        }
    }

    /**
     * Sets labels and input kinds of the five detail rows for a type, then refills the avatar,
     * name and row values of the current container. Row values are read under METADATA1 to
     * METADATA5 plus value1's text, so callers must set value1 to the new type label before
     * calling.
     */
    private void applyContainerType(ContainerType containerType) {
        switch (containerType) {
            case BSContainerTypeCigars:
                title2.setText("Brand");
                title3.setText("Model");
                title4.setText("Quantity");
                title5.setText("Capacity");
                title6.setText("Notes");

                // Cigars: no date rows; Quantity and Capacity take numbers and Notes takes text.
                value2DateEnabled = false;
                value3DateEnabled = false;
                value4DateEnabled = false;
                value4.setEnabled(true);
                value5DateEnabled = false;
                value5.setEnabled(true);
                value6DateEnabled = false;
                value6.setEnabled(true);

                value3Numeric = false;
                value1Numeric = false;
                value4Numeric = true;
                value4.setRawInputType(InputType.TYPE_CLASS_NUMBER);
                value5Numeric = true;
                value5.setRawInputType(InputType.TYPE_CLASS_NUMBER);
                value6Numeric = false;
                value6.setRawInputType(InputType.TYPE_CLASS_TEXT);

                break;
            case BSContainerTypeFirearm:
                title2.setText("Brand");
                title3.setText("Model");
                title4.setText("Serial Number");
                title5.setText("Last Cleaned");
                title6.setText("Rounds Fired");



                // Firearm: Last Cleaned in value5 is the date row and gets TYPE_NULL, so the soft
                // keyboard offers no text input and the value comes from the picker; Rounds Fired
                // takes numbers.
                value2DateEnabled = false;
                value3DateEnabled = false;
                value4DateEnabled = false;
                value5DateEnabled = true;
                value5.setEnabled(true);
                value6DateEnabled = false;
                value6.setEnabled(true);

                value3Numeric = false;
                value1Numeric = false;
                value4Numeric = false;
                value4.setRawInputType(InputType.TYPE_CLASS_TEXT);
                value5Numeric = false;
                value5.setRawInputType(InputType.TYPE_NULL);
                value6Numeric = true;
                value6.setRawInputType(InputType.TYPE_CLASS_NUMBER);

                break;
            case BSContainerTypeHerbal:
                title2.setText("Brand");
                title3.setText("Model");
                title4.setText("Quantity (oz)");
                title5.setText("Capacity (oz)");
                title6.setText("Notes");

                // Herbal: same setup as Cigars, with ounce labels on the quantity rows.
                value2DateEnabled = false;
                value3DateEnabled = false;
                value4DateEnabled = false;
                value4.setEnabled(true);
                value5DateEnabled = false;
                value5.setEnabled(true);
                value6DateEnabled = false;
                value6.setEnabled(true);

                value3Numeric = false;
                value1Numeric = false;
                value4Numeric = true;
                value4.setRawInputType(InputType.TYPE_CLASS_NUMBER);
                value5Numeric = true;
                value5.setRawInputType(InputType.TYPE_CLASS_NUMBER);
                value6Numeric = false;
                value6.setRawInputType(InputType.TYPE_CLASS_TEXT);

                break;
            case BSContainerTypeWine:
                title2.setText("Brand");
                title3.setText("Model");
                title4.setText("Capacity");
                title5.setText("Zones");
                title6.setText("Last Service");

                // Wine: Last Service in value6 is the date row; Capacity and Zones take numbers.
                value2DateEnabled = false;
                value3DateEnabled = false;
                value4DateEnabled = false;
                value4.setEnabled(true);
                value5DateEnabled = false;
                value5.setEnabled(true);
                value6DateEnabled = true;
                value6.setEnabled(true);

                value3Numeric = false;
                value1Numeric = false;
                value4Numeric = true;
                value4.setRawInputType(InputType.TYPE_CLASS_NUMBER);
                value5Numeric = true;
                value5.setRawInputType(InputType.TYPE_CLASS_NUMBER);
                value6Numeric = false;
                value6.setRawInputType(InputType.TYPE_NULL);

                break;
            case BSContainerTypeRV:
                title2.setText("Year and Brand");
                title3.setText("Model");
                title4.setText("Purchase Date");
                title5.setText("Value");
                title6.setText("Notes");


                // RV: Purchase Date in value4 is the date row; Value takes numbers.
                value2DateEnabled = false;
                value3DateEnabled = false;
                value4DateEnabled = true;
                value4.setEnabled(true);
                value5DateEnabled = false;
                value5.setEnabled(true);
                value6DateEnabled = false;
                value6.setEnabled(true);

                value3Numeric = false;
                value1Numeric = false;
                value4Numeric = false;
                value4.setRawInputType(InputType.TYPE_NULL);
                value5Numeric = true;
                value5.setRawInputType(InputType.TYPE_CLASS_NUMBER);
                value6Numeric = false;
                value6.setRawInputType(InputType.TYPE_CLASS_TEXT);

                break;
            case BSContainerTypeOther:
                title2.setText("Brand");
                title3.setText("Model");
                title4.setText("Purchase Date");
                title5.setText("Estimated Value");
                title6.setText("Notes");

                // Other: same rows as RV, with Estimated Value in value5; the default branch below
                // repeats this.
                value2DateEnabled = false;
                value3DateEnabled = false;
                value4DateEnabled = true;
                value4.setEnabled(true);
                value5DateEnabled = false;
                value5.setEnabled(true);
                value6DateEnabled = false;
                value6.setEnabled(true);

                value3Numeric = false;
                value1Numeric = false;
                value4Numeric = false;
                value4.setRawInputType(InputType.TYPE_NULL);
                value5Numeric = true;
                value5.setRawInputType(InputType.TYPE_CLASS_NUMBER);
                value6Numeric = false;
                value6.setRawInputType(InputType.TYPE_CLASS_TEXT);

                break;
            default:
                title2.setText("Brand");
                title3.setText("Model");
                title4.setText("Purchase Date");
                title5.setText("Estimated Value");
                title6.setText("Notes");

                value2DateEnabled = false;
                value3DateEnabled = false;
                value4DateEnabled = true;
                value4.setEnabled(true);
                value5DateEnabled = false;
                value5.setEnabled(true);
                value6DateEnabled = false;
                value6.setEnabled(true);

                value3Numeric = false;
                value1Numeric = false;
                value4Numeric = false;
                value4.setRawInputType(InputType.TYPE_NULL);
                value5Numeric = true;
                value5.setRawInputType(InputType.TYPE_CLASS_NUMBER);
                value6Numeric = false;
                value6.setRawInputType(InputType.TYPE_CLASS_TEXT);
                break;

        }

        // Starts as an empty object so that, when no container matches, every row is cleared to an
        // empty string.
        JSONObject json = new JSONObject();
        for (Container container : SystemManager.shared().getContainerManager().getContainers()) {
            if (AppSettings.currentContainerId.equals(container.getIdentifier())) {
                json = container.getMetadata();
                if (container.getImage() != null) {
                    ctm_cirle_image_view_avatar.setImageBitmap(container.getImage());
                } else {
                    ctm_cirle_image_view_avatar.setImageResource(R.drawable.humidor_white);
                }

                if (!TextUtils.isEmpty(container.getName())) {
                    et_sensor_name.setText(container.getName());
                }
                break;
            }
        }
        try {
            // Each row shows the stored string only when the key exists, is not JSON null and is
            // not empty; otherwise it is cleared. With null metadata every row is cleared.
            String key2 = String.format("%s%s", "METADATA1", value1.getText().toString());
            String valueStr2 = "";
            if (json != null) {
                if (json.has(key2)) {
                    if (!json.isNull(key2)) {
                        if (!TextUtils.isEmpty(json.getString(key2))) {
                            valueStr2 = json.getString(key2);
                        }

                    }
                }
            }
            value2.setText(valueStr2);

            String key3 = String.format("%s%s", "METADATA2", value1.getText().toString());
            String valueStr3 = "";
            if (json != null) {
                if (json.has(key3)) {
                    if (!json.isNull(key3)) {
                        if (!TextUtils.isEmpty(json.getString(key3))) {
                        valueStr3 =  json.getString(key3);
                        }
                    }
                }
            }
            value3.setText(valueStr3);

            String key4 = String.format("%s%s", "METADATA3", value1.getText().toString());
            String valueStr4 = "";
            if (json != null) {
                if (json.has(key4)) {
                    if (!json.isNull(key4)) {
                        if (!TextUtils.isEmpty(json.getString(key4))) {
                            valueStr4 = json.getString(key4);
                        }
                    }
                }
            }
            value4.setText(valueStr4);

            String key5 = String.format("%s%s", "METADATA4", value1.getText().toString());
            String valueStr5 = "";
            if (json != null) {
                if (json.has(key5)) {
                    if (!json.isNull(key5)) {
                        if (!TextUtils.isEmpty(json.getString(key5))) {
                            valueStr5 = json.getString(key5);
                        }
                    }
                }
            }
            value5.setText(valueStr5);

            String key6 = String.format("%s%s", "METADATA5", value1.getText().toString());
            String valueStr6 = "";
            if (json != null) {
                if (json.has(key6)) {
                    if (!json.isNull(key6)) {
                        if (!TextUtils.isEmpty(json.getString(key6))) {
                            valueStr6 = json.getString(key6);
                        }
                    }
                }
            }
            value6.setText(valueStr6);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Resets the current container's limits to recommended values for its type. Returns quietly
     * when no container matches.
     */
    private void restoreDefaults() {
        Container container = null;
        for (Container candidate : SystemManager.shared().getContainerManager().getContainers()) {
            if (AppSettings.currentContainerId.equals(candidate.getIdentifier())) {
                container = candidate;
                break;
            }
        }

        if (container == null) {
            return;
        }

        ContainerType type;
        // A null metadata object, a missing TYPE or a null label all throw here and end the
        // restore with a failure message.
        try {
            type = parseContainerType(container.getMetadata().get("TYPE").toString());
        } catch (Exception e1) {
            showMessage("Failed to restore device defaults");
            e1.printStackTrace();
            return;
        }

        // Humidity limits are fractions between 0 and 1, e.g. 0.64 to 0.72 for Cigars;
        // temperatures are passed as written. Each case, the default included, sets all four, so
        // the zero starting values are never sent.
        float humidityHigh = 0;
        float humidityLow = 0;
        float temperatureHigh = 0;
        float temperatureLow = 0;


        switch (type) {
            case BSContainerTypeCigars:
                humidityHigh = (float) 0.72;
                humidityLow = (float) 0.64;
                temperatureHigh = (float) 21;
                temperatureLow = (float) 18;
                break;

            case BSContainerTypeFirearm:
                humidityHigh = (float) 0.6;
                humidityLow = (float) 0.4;
                temperatureHigh = (float) 30;
                temperatureLow = (float) 2;
                break;

            case BSContainerTypeHerbal:
                humidityHigh = (float) 0.7;
                humidityLow = (float) 0.48;
                temperatureHigh = (float) 26.66;
                temperatureLow = (float) 4.44;
                break;

            case BSContainerTypeWine:
                humidityHigh = (float) 0.75;
                humidityLow = (float) 0.55;
                temperatureHigh = (float) 19;
                temperatureLow = (float) 7;
                break;

            case BSContainerTypeRV:
                humidityHigh = (float) 0.6;
                humidityLow = (float) 0.4;
                temperatureHigh = (float) 25.56;
                temperatureLow = (float) 12.78;
                break;
            case BSContainerTypeOther:
                humidityHigh = (float) 0.6;
                humidityLow = (float) 0.4;
                temperatureHigh = (float) 30;
                temperatureLow = (float) 4;
                break;

            default:
                humidityHigh = (float) 0.6;
                humidityLow = (float) 0.4;
                temperatureHigh = (float) 30;
                temperatureLow = (float) 4;
                break;
        }


        // The confirm handler has already called showLoading before this method.
        showLoading();

        JSONObject json;
        json = container.getMetadata();

        try {
            if (json == null) {
                json = new JSONObject();
            }

            // Both device writes start here and finish later through callbacks; the threshold
            // write chains into the mode write only on success. The metadata puts below run
            // straight away, whether or not the device accepts the values.
            writeEnvironmentalLimits(container, humidityLow, humidityHigh, temperatureLow, temperatureHigh);
            writeAccelerometerThreshold2(container);

            // BTV is reset to 15 in metadata only; nothing in this method sends it to the device.
            json.put("BTV", 15);
            json.put("HHMD", humidityHigh);
            json.put("LHMD", humidityLow);
            json.put("HTEMP", temperatureHigh);
            json.put("LTEMP", temperatureLow);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        container.setMetadata(json);

        // hideLoading runs once the writes have started, not when they finish; a write that fails
        // later shows its own error.
        hideLoading();
    }

    /**
     * Sends an accelerometer threshold of 9.0; on success it records GFV and then sends the mode,
     * so the mode is never sent after a failed threshold write.
     */
    private void writeAccelerometerThreshold2(final Container container) {
        container.getDevice().getWriteController().writeAccelerometerThreshold(9.0F, new Callback() {
            @Override
            public void onSuccess() {
                saveAccelerometerThreshold(container);
                writeAccelerometerMode(container);
            }

            @Override
            public void onFailure(Throwable throwable) {
                onDeviceWriteFailed();
                AppLog.logException(throwable);
            }
        });
    }

    /**
     * Stores the threshold as the integer 9, matching the 9.0 sent to the device; null metadata is
     * replaced with a new object.
     */
    private void saveAccelerometerThreshold(Container container) {
        JSONObject json = container.getMetadata();
        if (json == null) {
            json = new JSONObject();
        }
        try {
            json.put("GFV", 9);
            container.setMetadata(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the shared SettingMeta.accelerometerMode; on success its ordinal is saved as GFM,
     * which onResume reads for the impact tip.
     */
    private void writeAccelerometerMode(final Container container) {
        container.getDevice().getWriteController().writeAcceleromterMode(SettingMeta.accelerometerMode, new Callback() {
            @Override
            public void onSuccess() {
                saveAccelerometerMode(container);
            }

            @Override
            public void onFailure(Throwable throwable) {
                onDeviceWriteFailed();
                AppLog.logException(throwable);
            }
        });
    }

    private void saveAccelerometerMode(Container container) {
        JSONObject json = container.getMetadata();
        if (json == null) {
            json = new JSONObject();
        }
        try {
            json.put("GFM", SettingMeta.accelerometerMode.ordinal());
            container.setMetadata(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends high then low humidity, then high then low temperature. On success the values are
     * saved to metadata and DatabaseUtil.deleteAlerts is called for this container's id; on
     * failure nothing is saved.
     */
    private void writeEnvironmentalLimits(final Container container, final float humidityLowF, final float humidityHighF, final float temperatureLowF, final float temperatureHighF) {
        // Temperatures are rounded to whole degrees before sending, e.g. 26.66 becomes 27.0;
        // humidity is sent in percent, as the sensor takes it, e.g. 0.48 as 48. The unrounded
        // values are what get saved to metadata.
        container.getDevice().getWriteController().writeEnvironmentalAlarmLimits(
                Common.toPercent(humidityHighF),
                Common.toPercent(humidityLowF),
                Common.roundToHundredths(Math.round(temperatureHighF)),
                Common.roundToHundredths(Math.round(temperatureLowF)),
                new Callback() {
                    @Override
                    public void onSuccess() {
                        saveEnvironmentalLimits(container, humidityLowF, humidityHighF, temperatureLowF, temperatureHighF);
                        DatabaseUtil.getInstance(DetailsActivity.this.getApplicationContext()).deleteAlerts(container.getIdentifier(), -1);
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        onDeviceWriteFailed();
                        AppLog.logException(throwable);
                    }
                }
        );
    }

    /**
     * Writes the four limits under HTEMP, LTEMP, HHMD and LHMD, the same keys restoreDefaults
     * fills directly.
     */
    private void saveEnvironmentalLimits(Container container, float humidityLowF, float humidityHighF, float temperatureLowF, float temperatureHighF) {
        JSONObject json = container.getMetadata();
        if (json == null) {
            json = new JSONObject();
        }

        try {
            json.put("HTEMP", temperatureHighF);
            json.put("LTEMP", temperatureLowF);
            json.put("HHMD", humidityHighF);
            json.put("LHMD", humidityLowF);
            container.setMetadata(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Each failing device write calls this, so a restore where both chains fail shows the error
     * twice.
     */
    private void onDeviceWriteFailed() {
        hideLoading();
        showError(R.string.device_write_was_unsuccessful);
    }

    /**
     * Returns true once a matching container is found and removal has been requested, not when
     * removal succeeds; the outcome arrives in removeContainerFromManager's callback. With no
     * match it hides the loading state and shows delete_failed.
     */
    private boolean deleteSelectedContainer() {
        boolean deleted = false;
        for (final Container container : SystemManager.shared().getContainerManager().getContainers()) {
            if (AppSettings.currentContainerId.equals(container.getIdentifier())) {
                deleted = true;
                removeContainerFromManager(container);
                break;
            }
        }
        if (!deleted) {
            AppLog.log("delete failed");
            hideLoading();
            showError(R.string.delete_failed);
        }

        return deleted;
    }

    /**
     * On success the device record is deleted through DatabaseUtil and every activity on
     * ActivityStack is finished whether or not that delete worked; its result is only logged.
     */
    private void removeContainerFromManager(final Container container) {
        SystemManager.shared().getContainerManager().removeContainer(container, new Callback() {
            @Override
            public void onSuccess() {
                AppLog.log("delete success");

                boolean success = DatabaseUtil.getInstance(DetailsActivity.this.getApplicationContext()).deleteDevice(container.getIdentifier());
                ActivityStack.getInstance().finishAll();

                if (success) {
                    AppLog.log("clear success");
                } else {
                    AppLog.log("clear failed");
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                showError(R.string.delete_failed);
                AppLog.logException(throwable);
            }
        });

    }

    private void reconnectDevice() {

        for (Container container : SystemManager.shared().getContainerManager().getContainers()) {
            if (AppSettings.currentContainerId.equals(container.getIdentifier())) {
                if (container.getDevice() != null) {
                    showError(R.string.you_are_linked);
                } else {
                    // With no device on this container, reconnectMode is set and all activities
                    // close, this one too (it is not on the stack), starting a reconnect from the
                    // start of the app.
                    AppSettings.reconnectMode = true;
                    ActivityStack.getInstance().finishAll();
                    finishActivity();
                }
                break;
            }
        }
    }

    /**
     * Exact, case-sensitive match on the stored label; anything else, such as Other or a
     * lower-case wine, gives the Other type. A null string throws, which the callers' try blocks
     * catch.
     */
    private ContainerType parseContainerType(String typeStr) {
        return typeStr.equals("Cigars") ? ContainerType.BSContainerTypeCigars : typeStr.equals("Firearm") ? ContainerType.BSContainerTypeFirearm : typeStr.equals("Herbal") ? ContainerType.BSContainerTypeHerbal : typeStr.equals("Wine") ? ContainerType.BSContainerTypeWine : typeStr.equals("RV") ? ContainerType.BSContainerTypeRV : ContainerType.BSContainerTypeOther;
    }

    /**
     * Returns at once until initData has filled typeOptions.
     */
    private void showTypePicker(View parent) {
        if (typeOptions == null) {
            return;
        }
        // One PopupWindow field is shared by the avatar, type and notice popups. Whichever popup
        // is non-null gets reused, so each one sets the field back to null when it is dismissed,
        // whatever closes it. Otherwise a later call would show the wrong layout.
        if (popupWindow == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.layout_wheelview, null);
            popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup
                    .LayoutParams.WRAP_CONTENT, true);

            initTypePicker(view);
        }

        // Preselects the row of the current label; indexOf gives -1 when value1's text is not one
        // of the six labels.
        int toSelect = typeOptions.indexOf(value1.getText().toString());
        typeWheel.setCurrentItem(toSelect);
        popupWindow.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Views of the type popup, reassigned each time initTypePicker builds a new one.
     */
    protected TextView cancelText;
    protected TextView doneText;
    protected WheelView typeWheel;

    private void initTypePicker(View parent) {
        popupWindow.setAnimationStyle(android.R.style.Animation_InputMethod);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setOnDismissListener(() -> popupWindow = null);

        cancelText = (TextView) parent.findViewById(R.id.tv_cancel);
        doneText = (TextView) parent.findViewById(R.id.tv_done);
        typeWheel = (WheelView) parent.findViewById(R.id.ctm_wv_data);

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        });

        doneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmTypeSelection();
            }
        });

        // Seven rows are shown although only six labels exist; the adapter reads typeOptions on
        // every call, so its size is the item count.
        typeWheel.setVisibleItems(7);
        typeAdapter = new AbstractWheelTextAdapter(this) {
            @Override
            public int getItemsCount() {
                return typeOptions.size();
            }

            @Override
            protected CharSequence getItemText(int index) {
                return typeOptions.get(index);
            }
        };
        typeWheel.setViewAdapter(typeAdapter);
    }

    AbstractWheelTextAdapter typeAdapter;

    /**
     * Reads the label at the wheel's current index and applies it as the new type before closing
     * the popup.
     */
    private void confirmTypeSelection() {
        String newSelection = typeOptions.get(typeWheel.getCurrentItem());
        setContainerType(newSelection);
        popupWindow.dismiss();
        popupWindow = null;
    }

    /**
     * TYPE is stored first and value1 set before applyContainerType, which builds the row keys
     * from value1's text, so the rows then show the values saved for the new type. With null
     * metadata the put throws, the exception is caught, and neither TYPE nor the screen changes.
     */
    public void setContainerType(String typeStr) {
        try {
            JSONObject json = new JSONObject();
            for (Container container : SystemManager.shared().getContainerManager().getContainers()) {
                if (AppSettings.currentContainerId.equals(container.getIdentifier())) {
                    json = container.getMetadata();
                    json.put("TYPE", typeStr);
                    container.setMetadata(json);
                    value1.setText(typeStr);
                    value1.clearFocus();
                    ContainerType containerType = parseContainerType((String) json.get("TYPE"));
                    applyContainerType(containerType);
                    break;
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * The four alert screens open only when connected and the current container has a device;
     * otherwise device_not_link is shown.
     */
    @OnClick(R.id.rl_set_temperature)
    protected void onSetTemperature(View view) {
        if (isConnected()) {
            startActivityIfLinked(SetTemperatureAlertActivity.class);
        }
    }

    @OnClick(R.id.rl_set_humidity)
    protected void onSetHumidity(View view) {
        if (isConnected()) {
            startActivityIfLinked(SetHumidityAlertActivity.class);
        }
    }

    @OnClick(R.id.rl_set_low_battery_level)
    protected void onSetLowBatteryLevel(View view) {
        if (isConnected()) {
            startActivityIfLinked(SetLowBatteryAlertLevelActivity.class);
        }
    }

    @OnClick(R.id.rl_impact_alert_settings)
    protected void onImpactAlertSettings(View view) {
        if (isConnected()) {
            startActivityIfLinked(ImpactAlertSettingsActivity.class);
        }
    }

    // 0 = restore defaults, 1 = delete, run when the notice is confirmed
    int pendingAction;


    /**
     * Restore needs a linked device, checked before the notice appears; pendingAction 0 makes the
     * confirm button run restoreDefaults.
     */
    @OnClick(R.id.rl_restore_recommended_defaults)
    protected void onRestoreRecommendedDefaults(View view) {
        if (isConnected()) {
            for (Container container : SystemManager.shared().getContainerManager().getContainers()) {
                if (AppSettings.currentContainerId.equals(container.getIdentifier())) {
                    if (container.getDevice() != null) {
                        pendingAction = 0;
                        showNotice(view, getString(R.string.restore_notice));
                    } else {
                        showError(R.string.device_not_link);
                    }

                    break;
                }
            }
        }
    }

    /**
     * Delete needs no linked device; pendingAction 1 makes the confirm button remove the
     * container.
     */
    @OnClick(R.id.rl_delete)
    protected void onDelete(View view) {
        if (isConnected()) {
            pendingAction = 1;
            showNotice(view, getString(R.string.delete_notice));
        }
    }

    @OnClick(R.id.rl_reconnect)
    protected void onReconnect(View view) {
        if (isConnected()) {
            reconnectDevice();
        }
    }

    /**
     * With no matching container nothing happens.
     */
    private void startActivityIfLinked(Class<?> cls) {
        for (Container container : SystemManager.shared().getContainerManager().getContainers()) {
            if (AppSettings.currentContainerId.equals(container.getIdentifier())) {

                if (container.getDevice() != null) {
                    openActivity(cls);
                } else {
                    showError(R.string.device_not_link);
                }

                break;

            }
        }
    }

    private void showNotice(View parent, String message) {
        showNoticePopup(parent, message);
    }

    /**
     * The message is set on every show, since the notice view may already exist.
     */
    private void showNoticePopup(View parent, String message) {
        if (popupWindow == null) {
            createNoticePopup(message);
        }

        noticeText.setText(message);
        popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    private TextView noticeText;

    /**
     * Builds the notice popup: tapping ll_container, the close icon or Cancel only dismisses, and
     * the dismiss listener empties the shared field. Confirm alone acts, using the pendingAction
     * recorded by the button that opened the notice.
     */
    private void createNoticePopup(String msg) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_notice, null);
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);

        popupWindow.setAnimationStyle(android.R.style.Animation_InputMethod);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setOnDismissListener(() -> popupWindow = null);


        LinearLayout ll_container = (LinearLayout) view.findViewById(R.id.ll_container);
        ImageView iv_close = (ImageView) view.findViewById(R.id.iv_close);
        noticeText = (TextView) view.findViewById(R.id.tv_notice);
        Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
        Button btn_confirm = (Button) view.findViewById(R.id.btn_confirm);

        ll_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });

        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });

        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                popupWindow = null;
                // Restore shows loading and runs on this screen; delete starts the removal and
                // finishes this activity straight away, before the removal callback reports.
                switch (pendingAction) {
                    case 0:

                        showLoading();
                        restoreDefaults();
                        break;
                    case 1:
                        deleteSelectedContainer();
                        finishActivity();
                        break;
                }
            }
        });
    }


}
