/*
 * Lets the user name the current container, choose its type on a wheel and choose its avatar, then
 * saves these onto the matching Container. Each step finds the container by comparing
 * AppSettings.currentContainerId with each container's identifier. The avatar popup and the wheel
 * popup share one popupWindow field, and setting it to null makes the next show build a new popup.
 * The done button is enabled only while the name is non-empty, and text, focus and editor-action
 * events recheck this. Pressing done stores the type, then the name, then limits for that type.
 * Photos pass through permission requests and a crop screen before the image reaches the
 * container.
 */
package com.almero.humiditrak.ui.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ralrovo.Container;
import ralrovo.SystemManager;

import butterknife.Bind;
import butterknife.OnClick;

import com.ralrovo.app.R;
import com.almero.humiditrak.app.AppSettings;
import com.almero.humiditrak.ui.adapter.AvatarAdapter;
import com.almero.humiditrak.ui.base.BaseActivity;
import com.almero.humiditrak.utils.Common;
import com.almero.humiditrak.utils.ImageTools;
import com.almero.humiditrak.utils.KeyBoardUtil;
import com.almero.humiditrak.utils.SpCache;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

import org.json.JSONObject;

/**
 * The activity is its own text watcher and editor-action listener for the name field, so name
 * edits run through the callbacks below.
 */
public class AddNewInstrumentActivity extends BaseActivity
       implements TextWatcher, TextView.OnEditorActionListener {

    // View Injection

    @Bind(R.id.rl_container) protected LinearLayout rl_container;

    @Bind(R.id.tv_toolbar_title) protected TextView tv_toolbar_title;

    @Bind(R.id.ctm_cirle_image_view_avatar) protected CircleImageView ctm_cirle_image_view_avatar;

    @Bind(R.id.et_instrument_name) protected EditText et_instrument_name;

    @Bind(R.id.value1) protected TextView value1;

    @Bind(R.id.btn_done) protected Button btn_done;

    // Class Variables

    List<String> typeOptions;

    /**
     * Set only in setupWheelPopup. showWheelPopup and confirmWheelSelection read it, so it is
     * valid only after a wheel popup has been built.
     */
    protected WheelView wheelView;

    AbstractWheelTextAdapter wheelAdapter;

    /**
     * Records which action is waiting for permission 4: 0 means none, 1 means capture and 2 means
     * pick. The field is static, so every instance of this activity shares it.
     */
    private static int pendingPhotoAction = 0;

    protected TextView cancelView;

    protected TextView doneView;

    /**
     * Shared by the avatar popup and the wheel popup. Null means the next show inflates and
     * configures a new window.
     */
    private PopupWindow popupWindow;

    /**
     * Holds the intent for the crop screen, filled in with the picked Uri or the captured Bitmap
     * before it is launched with request code 2.
     */
    private Intent cropIntent;

    // BaseActivity Inherited Methods

    @Override
    public void initViews() { setContentView(R.layout.activity_add_new_instrument); }

    /**
     * Order matters here. The padding and title need the bound views, and typeOptions must be
     * filled before the wheel popup indexes it or toContainerType's names can line up with it.
     */
    @Override
    public void initData() {

        setupStatusBar();

        applyStatusBarPadding(rl_container);

        setTitleFromLabel(tv_toolbar_title);

        tv_toolbar_title.setFocusable(true);

        tv_toolbar_title.setFocusableInTouchMode(true);

        typeOptions = new ArrayList<>();

        addDefaultTypes(typeOptions);

        // The type starts at Other, the last default option, so the first wheel popup opens at
        // index 5.
        value1.setText("Other");

        // The hint mask and the first done-button refresh only happen when the device is connected
        // and a container id is set.
        if (isConnected()) {

            if (TextUtils.isEmpty(AppSettings.currentContainerId)) {

                showError(R.string.something_wrong);

            } else {

                // The mask appears until it is dismissed once, because its dismiss listener stores
                // false under this key.
                if (SpCache.getBoolean("ADD_INSTRUMENT_MASK", true)) {

                    // The call is posted so the popup is shown only once the container is attached
                    // to a window, which showAtLocation needs.
                    rl_container.post(new Runnable() {

                        @Override
                        public void run() {

                            showMaskOverlay(rl_container);

                        }

                    });

                }

                updateDoneButton();

            }

        }

    }

    /**
     * The order of this list sets the wheel positions, from 0 for Cigars to 5 for Other. The
     * strings must match the ones toContainerType compares exactly.
     */
    private void addDefaultTypes(List<String> typeOptions) {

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
     * The name field sends focus changes, editor actions and text edits back to this activity, and
     * each of them ends in updateDoneButton.
     */
    @Override
    public void initListeners() {

        // Instrument Name

        et_instrument_name.setOnFocusChangeListener(this); et_instrument_name.setOnEditorActionListener(this);

        et_instrument_name.addTextChangedListener(this);

        // Container Type

        // Implemented in Wheel Popup Layout

    }

    /**
     * Focus changes from views other than EditText are ignored, so neither the base handling nor
     * the refresh runs for them.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {

        // Only the name field refreshes the done button state
        if (view instanceof EditText) {

            super.onFocusChange(view, hasFocus);

            updateDoneButton();

        }

    }

    @Override
    public void onLoadingCancelled() {}

    @Override
    public void onLoadingTimeout() {}

    // View Injection Methods

    @OnClick(R.id.iv_toolbar_back) protected void onBack(View view) {

        finishActivity();

    }

    /**
     * Clearing popupWindow first makes showAvatarPopup inflate a new avatar popup, even when the
     * wheel popup was the last one built.
     */
    @OnClick(R.id.ctm_cirle_image_view_avatar) protected void onAvatar(View view) {

        if (popupWindow != null)
            { popupWindow = null; }

        showAvatarPopup(view);

    }

    /**
     * Nothing is saved, and the screen stays open, unless the device is connected, a container id
     * is set and a matching container exists. saveContainerType must run before applyTypeDefaults,
     * because that method reads the TYPE key it writes.
     */
    @OnClick(R.id.btn_done) protected void onDone(View view) {

        // Save container CFG

        if (isConnected() && !TextUtils.isEmpty(AppSettings.currentContainerId)) {

            boolean containerFound = false;

            Container container = null;

            for (Container c : SystemManager.shared().getContainerManager().getContainers()) {

                if (AppSettings.currentContainerId.equals(c.getIdentifier())) {

                    containerFound = true;

                    container = c;

                    break;

                }

            }

            if (containerFound) {

                // Null metadata is replaced with an empty object so the put below has somewhere to
                // write.
                JSONObject metadata = container.getMetadata();

                if (metadata == null) {

                    metadata = new JSONObject();

                }

                try {

                    // value1 holds the chosen type, so METADATA1 and TYPE both receive the same
                    // string, for example Wine.
                    if (!TextUtils.isEmpty(value1.getText().toString())) {

                        metadata.put("METADATA1", value1.getText().toString());

                    }

                } catch (Exception e) {

                    e.printStackTrace();

                }

                container.setMetadata(metadata);

                // An empty name leaves the container's current name as it is.
                if (!TextUtils.isEmpty(et_instrument_name.getText().toString())) {

                    container.setName(et_instrument_name.getText().toString());

                }

                saveContainerType(value1.getText().toString());

                applyTypeDefaults();

                finishActivity();

            }

        }

    }

    /**
     * Clearing the field makes showWheelPopup build a new wheel popup instead of reusing the
     * avatar one.
     */
    @OnClick(R.id.value1) protected void onVal1Clicked(View view) {

        if (popupWindow != null)
            { popupWindow = null; }

        showWheelPopup(view);

    }

    @Override
    public void afterTextChanged(Editable s) { updateDoneButton(); }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    /**
     * Returning false lets TextView's default handling of the action still run after the refresh.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        // event may be null when the action comes from the soft keyboard, so it is checked before
        // getKeyCode is called.
        if (actionId == EditorInfo.IME_ACTION_DONE ||
                event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

            updateDoneButton();

        }

        return false;

    }


    /**
     * Taps on the scroll area and the toolbar both hide the keyboard and move focus toward the
     * container, away from the name field.
     */
    @OnClick(R.id.ll_scroll) protected void onScroll(View view) {

        KeyBoardUtil.hideKeyboardFromWindow(this, view.getWindowToken());

        rl_container.requestFocus();

        rl_container.requestFocusFromTouch();

    }
    @OnClick(R.id.rl_toolbar) protected void onToolbar(View view) {

        KeyBoardUtil.hideKeyboardFromWindow(this, view.getWindowToken());

        rl_container.requestFocus();

        rl_container.requestFocusFromTouch();

    }

    // Class Private Interface Methods

    private void updateDoneButton() {

        // The content is valid only when the name is non-empty. For example, the name Den makes
        // done white and enables it along with the back icon, while an empty name greys done and
        // disables both.
        boolean validContent = true;

        btn_done.setTextColor(
                ContextCompat.getColor(this, R.color.white)
        );

        if (et_instrument_name.getText().toString().isEmpty() || et_instrument_name.getText().toString().equals("")) {

            validContent = false;

            btn_done.setTextColor(
                    ContextCompat.getColor(this, R.color.default_text_color_disabled)
            );

        }

        // The back icon follows the same flag, so it only responds while a name is entered.
        findViewById(R.id.iv_toolbar_back).setEnabled(validContent);

        btn_done.setEnabled(validContent);

    }

    /**
     * Shows a full-screen hint image once. Tapping it dismisses it, and every dismissal stores
     * false under ADD_INSTRUMENT_MASK so initData skips the hint next time.
     */
    private void showMaskOverlay(View view) {

        LayoutInflater inflator = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);

        View popupLayout = inflator.inflate(R.layout.layout_mask, null);

        final PopupWindow maskPopup = new PopupWindow(
                popupLayout,
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT, true
        );

        maskPopup.setAnimationStyle(android.R.style.Animation_InputMethod);

        maskPopup.setFocusable(true);

        maskPopup.setOutsideTouchable(true);

        // A background drawable is set because, on older Android versions, PopupWindow only
        // handles outside touches and the back key when it has a background.
        maskPopup.setBackgroundDrawable(new BitmapDrawable());

        maskPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // This local variable shadows the bound field of the same name and refers to the mask
        // layout's own container.
        RelativeLayout rl_container = (RelativeLayout) popupLayout.findViewById(R.id.rl_container);

        rl_container.setBackgroundResource(R.mipmap.add_instrument_mask); rl_container.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                maskPopup.dismiss();

            }

        });

        maskPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {

                SpCache.putBoolean("ADD_INSTRUMENT_MASK", false);

            }

        });

         maskPopup.showAtLocation(view, Gravity.CENTER, 0, 0);

    }

    /**
     * Reuses popupWindow when it is set. Otherwise it inflates the avatar layout, assigns the new
     * window to the field and only then configures it.
     */
    private void showAvatarPopup(View view) {

        if (popupWindow == null) {

            LayoutInflater inflator = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);

            View popupLayout = inflator.inflate(R.layout.layout_avatar, null);

            popupWindow = new PopupWindow(
                    popupLayout, ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.MATCH_PARENT, true
            );

            setupAvatarPopup(popupLayout);

        }

        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);

    }

    /**
     * Requires popupWindow to already hold the new window, because every setting and listener here
     * works through that field.
     */
    private void setupAvatarPopup(View layout) {

        popupWindow.setAnimationStyle(android.R.style.Animation_InputMethod);

        popupWindow.setFocusable(true);

        popupWindow.setOutsideTouchable(true);

        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Icon resource ids in the order the grid shows them. The adapter receives them as
        // Integers, and getItemAtPosition returns them to the click handler.
        Integer[] avatarIcons = new Integer[] {

                R.mipmap.house_white,

                R.mipmap.rv_white,

                R.mipmap.humidor_white,

                R.mipmap.herbal_white,

                R.mipmap.wine_white,

                R.mipmap.safe_white

        };

        LinearLayout ll_popup = (LinearLayout) layout.findViewById(R.id.ll_container);

        GridView gv_avatars = (GridView) layout.findViewById(R.id.gv_avatar);

        Button btn_takePhoto = (Button) layout.findViewById(R.id.btn_take_photo);

        Button btn_choosePhoto = (Button) layout.findViewById(R.id.btn_choose_photo);

        // A tap on the popup's container dismisses it and clears the field, so the next tap on the
        // avatar rebuilds the popup.
        ll_popup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                //Dismiss if user touches overlay

                popupWindow.dismiss();

                popupWindow = null;

            }

        });

        btn_takePhoto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                takePhoto();

            }

        });

        btn_choosePhoto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                pickPhoto();

            }

        });

        AvatarAdapter avatarAdapter = new AvatarAdapter(this);

        avatarAdapter.setItems(Arrays.asList(avatarIcons));

        gv_avatars.setAdapter(avatarAdapter);

        gv_avatars.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The item is one of the mipmap ids from avatarIcons, unboxed from Integer to int.
                Drawable drawable = getResources().getDrawable(
                        (int) parent.getItemAtPosition(position)
                );

                // Converted to a Bitmap because the circle view and Container.setImage both
                // receive this same Bitmap.
                Bitmap bitmap = ImageTools.drawableToBitmap(drawable);

                ctm_cirle_image_view_avatar.setImageBitmap(bitmap);

                // Without a container id the avatar view still changes, but nothing is stored and
                // the popup stays open.
                if (!TextUtils.isEmpty(AppSettings.currentContainerId)) {

                    for (Container container : SystemManager.shared().getContainerManager().getContainers()) {

                        if (AppSettings.currentContainerId.equals(container.getIdentifier())) {

                            container.setImage(bitmap);

                            break;

                        }

                    }

                    popupWindow.dismiss();

                    popupWindow = null;

                } else { showError(R.string.please_retry); }

            }

        });

    }

    /**
     * Checks permission 1 and then permission 4, and launches the camera with request code 1 only
     * when both are held. When 1 is missing, its result handler carries on from there.
     */
    protected void takePhoto() {

        if (!permissions.checkPermission(1)) {

            permissions.requestPermission(1);

        } else if (!permissions.checkPermission(4)) {

            // Recorded so that the handler for permission 4's result knows to start capture.
            pendingPhotoAction = 1;                                             // capture

            permissions.requestPermission(4);

        } else {

            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1);

        }

    }

    /**
     * Needs only permission 4. It opens a content chooser for any image type with request code 0.
     */
    protected void pickPhoto() {

        if (!permissions.checkPermission(4)) {

            pendingPhotoAction = 2;                                             // pick existing

            permissions.requestPermission(4);

        } else {

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

            intent.setType("image/*");

            startActivityForResult(intent, 0);

        }

    }

    /**
     * Request code 0 is a pick, 1 is a capture and 2 is a crop. Codes 0 and 1 send the image to
     * CropImageActivity and return, and code 2 reads the cropped file and stores it. Results other
     * than RESULT_OK are ignored entirely, including the super call.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == RESULT_OK) {

            if (resultCode == RESULT_OK) {

                Bitmap bitmap = null;

                switch (requestCode) {

                    case 0:
                    case 1:

                        if (data != null) {

                            cropIntent = new Intent(this, CropImageActivity.class);

                            Uri imageUri = data.getData();

                            // A picked image arrives as a Uri, while a camera capture launched
                            // without an output Uri returns a small Bitmap in the extras under
                            // data.
                            if (imageUri != null) {

                                cropIntent.putExtra("data", imageUri);

                            } else {

                                Bitmap imageBitmap = (Bitmap) data.getExtras().get("data");

                                cropIntent.putExtra("data", imageBitmap);

                            }

                            // Returning here skips the bitmap handling below, which runs later
                            // when the crop screen answers with code 2.
                            startActivityForResult(cropIntent, 2);

                            return;

                        } else {

                            Common.showAlertDialog(this, "Error", "No Image detected..."); return;

                        }

                    case 2:

                        if (data != null) {

                            // The crop screen returns a file name, which openFileInput opens from
                            // the app's private files.
                            String returnedFileName = data.getStringExtra("data");

                            FileInputStream is;

                            try {

                                is = openFileInput(returnedFileName);

                                // If the file is missing, or decoding fails, bitmap stays null and
                                // the retry error below is shown.
                                bitmap = BitmapFactory.decodeStream(is);

                            } catch (FileNotFoundException e) {

                                e.printStackTrace();

                            }

                        }

                        break;

                }

                // Only code 2 or an unknown code gets this far. An unknown code leaves bitmap
                // null, so it also ends in the retry error.
                if (TextUtils.isEmpty(AppSettings.currentContainerId)) {

                    showError(R.string.please_retry);

                } else {

                    if (bitmap != null) {

                        // The image is downscaled before it is shown and stored, so the view and
                        // the container hold the same smaller Bitmap.
                        bitmap = ImageTools.downscaleBitmap(bitmap);

                        ctm_cirle_image_view_avatar.setImageBitmap(bitmap);

                        for (Container container : SystemManager.shared().getContainerManager().getContainers()) {

                            if (AppSettings.currentContainerId.equals(container.getIdentifier())) {

                                container.setImage(bitmap);

                                break;

                            }

                        }

                        // Dismisses the avatar popup that started the photo flow, if it is
                        // still set.
                        if (popupWindow != null) { popupWindow.dismiss(); }

                        popupWindow = null;

                    } else {

                        showError(R.string.please_retry);

                    }

                    // super is called only when a container id is set.
                    super.onActivityResult(requestCode, resultCode, data);

                }

            }

        }

    }

    /**
     * For code 1, a grant moves on to permission 4 or starts capture, and a denial shows a dialog
     * and closes the popup. For code 4, the pending action runs whether or not permission was
     * granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch(requestCode) {

            case 1: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (!this.permissions.checkPermission(4)) {

                        pendingPhotoAction = 1;                                 // capture

                        this.permissions.requestPermission(4);

                    } else {

                        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1);

                    }

                } else {

                    this.permissions.showMessageDialog("Camera Permission Denied", "Can't take a picture");

                    popupWindow.dismiss();

                }

                break;

            }

            case 4: {

                // A denial only shows a warning, and the pending action below still starts.
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    { this.permissions.showMessageDialog("Read Storage Permission Denied", "Image orientations may not be correct!"); }

                // 0 means no action was requested, so nothing starts.
                switch (pendingPhotoAction) {

                    case 0:

                        break;

                    case 1:

                        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1);

                        break;

                    case 2:

                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

                        intent.setType("image/*");

                        startActivityForResult(intent, 0);

                }

            }

        }

    }

    /**
     * Builds the popup if needed, then moves the wheel to the current type's position before
     * showing it at the bottom. For example, with value1 showing Other, indexOf returns 5.
     */
    private void showWheelPopup(View view) {

        if (popupWindow == null) {

            LayoutInflater inflator = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);

            View wheelString = inflator.inflate(R.layout.layout_wheelview, null);

            popupWindow = new PopupWindow(
                    wheelString, ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.WRAP_CONTENT, true
            );

            setupWheelPopup(wheelString);

        }

        int index = typeOptions.indexOf(value1.getText().toString());

        wheelView.setCurrentItem(index);

        popupWindow.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

    }

    /**
     * Must run after popupWindow holds the new window and before showWheelPopup uses wheelView.
     */
    private void setupWheelPopup(View layout) {

        popupWindow.setAnimationStyle(android.R.style.Animation_InputMethod);

        popupWindow.setFocusable(true);

        popupWindow.setOutsideTouchable(true);

        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        cancelView = (TextView) layout.findViewById(R.id.tv_cancel);

        doneView = (TextView) layout.findViewById(R.id.tv_done);

        wheelView = (WheelView) layout.findViewById(R.id.ctm_wv_data);

        cancelView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                popupWindow.dismiss();

                popupWindow = null;

            }

        });

        doneView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                confirmWheelSelection();

            }

        });

        wheelView.setVisibleItems(7);

        // The adapter reads typeOptions each time, so its item count and texts always follow the
        // list.
        wheelAdapter = new AbstractWheelTextAdapter(this) {

            @Override
            public int getItemsCount() {

                return typeOptions.size();

            }

            @Override
            protected CharSequence getItemText(int index) {

                return typeOptions.get(index);

            }

        };

        wheelView.setViewAdapter(wheelAdapter);

    }

    /**
     * Copies the selected option into value1 only. The container itself is updated when done is
     * pressed, through saveContainerType.
     */
    private void confirmWheelSelection() {

        String option = typeOptions.get(wheelView.getCurrentItem());

        value1.setText(option);

        popupWindow.dismiss();

        popupWindow = null;

    }

    /**
     * Writes TYPE into the matching container's metadata and shows it again in value1. Any
     * exception is caught and printed, which leaves TYPE unset, and applyTypeDefaults then reports
     * its failure message.
     */
    public void saveContainerType(String type) {

        try {

            new JSONObject();

            for (Container container : SystemManager.shared().getContainerManager().getContainers()) {

                if (AppSettings.currentContainerId.equals(container.getIdentifier())) {

                    JSONObject metadata = container.getMetadata();

                    metadata.put("TYPE", type);

                    container.setMetadata(metadata);

                    value1.setText(type);

                    value1.clearFocus();

                    break;

                }

            }

        } catch (Exception e) { e.printStackTrace(); }

    }

    /**
     * Matches the default names exactly, including case. Any other string, such as wine or Other,
     * maps to BSContainerTypeOther.
     */
    private DetailsActivity.ContainerType toContainerType(String string) {

        return string.equals("Cigars")          ? DetailsActivity.ContainerType.BSContainerTypeCigars

                : string.equals("Firearm")      ? DetailsActivity.ContainerType.BSContainerTypeFirearm

                : string.equals("Herbal")       ? DetailsActivity.ContainerType.BSContainerTypeHerbal

                : string.equals("Wine")         ? DetailsActivity.ContainerType.BSContainerTypeWine

                : string.equals("RV")           ? DetailsActivity.ContainerType.BSContainerTypeRV

                :                                 DetailsActivity.ContainerType.BSContainerTypeOther;

    }

    /**
     * Finds the container again, maps its TYPE to a ContainerType and writes fixed limits for that
     * type, together with BTV, into its metadata.
     */
    private void applyTypeDefaults() {

        boolean containerFound = false;

        Container container = null;

        for (Container c : SystemManager.shared().getContainerManager().getContainers()) {

            if (AppSettings.currentContainerId.equals(c.getIdentifier())) {

                containerFound = true;

                container = c;

                break;

            }

        }

        if (containerFound) {
            // The try below either sets type or returns, so the switch never receives null.
            DetailsActivity.ContainerType type = null;
            try {
                // Throws if TYPE is missing. In that case no defaults are written and the method
                // returns before hideLoading.
                String typeStr = container.getMetadata().get("TYPE").toString();

                type = toContainerType(typeStr);
            } catch (Exception e) {

                showMessage("Failed to restore device defaults");

                e.printStackTrace();

                return;

            }

            // Humidity limits are fractions, for example 0.64 to 0.72 for Cigars. Every branch,
            // default included, assigns all four values, so they are definitely assigned after the
            // switch.
            float humd_hi, humd_lo, temp_hi, temp_lo;

            switch (type) {

                case BSContainerTypeCigars:

                    temp_hi = (float) 21;

                    temp_lo = (float) 18;

                    humd_hi = (float) .72;

                    humd_lo = (float) .64;

                    break;

                case BSContainerTypeFirearm:

                    temp_hi = (float) 30;

                    temp_lo = (float) 2;

                    humd_hi = (float) .60;

                    humd_lo = (float) .40;

                    break;

                case BSContainerTypeHerbal:

                    temp_hi = (float) 26.66; // 80F

                    temp_lo = (float) 4.44;  // 40F

                    humd_hi = (float) .70;

                    humd_lo = (float) .48;

                    break;

                case BSContainerTypeWine:

                    temp_hi = (float) 19;

                    temp_lo = (float) 7;

                    humd_hi = (float) .75;

                    humd_lo = (float) .55;

                    break;

                case BSContainerTypeRV:

                    temp_hi = (float) 25.56; // 78F

                    temp_lo = (float) 12.78;   // 55F

                    humd_hi = (float) .60;

                    humd_lo = (float) .40;

                    break;

                case BSContainerTypeOther:

                default:

                    temp_hi = (float) 30;

                    temp_lo = (float) 4;

                    humd_hi = (float) .60;

                    humd_lo = (float) .40;

            }

            // Loading stays visible until setMetadata has run. If a put fails, onWriteFailed hides
            // it early and shows an error, and the remaining steps still run.
            showLoading();

            // Save container CFG

            JSONObject metadata = container.getMetadata();

            if (metadata == null) {
                metadata = new JSONObject();
            }
            try {
                // The float limits are widened to double, so 0.72f is stored as about
                // 0.7200000286.
                metadata.put("BTV", 15);

                metadata.put("HHMD", humd_hi);

                metadata.put("LHMD", humd_lo);

                metadata.put("HTEMP", temp_hi);

                metadata.put("LTEMP", temp_lo);

            } catch (Exception e) {

                e.printStackTrace();

                onWriteFailed();
            }

            container.setMetadata(metadata);

            hideLoading();

        }

    }

    /**
     * Hides the loading indicator before showing the write error. Only applyTypeDefaults calls it.
     */
    private void onWriteFailed() { hideLoading(); showError(R.string.device_write_was_unsuccessful); }

}
