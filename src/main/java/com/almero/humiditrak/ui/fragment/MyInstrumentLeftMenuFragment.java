/*
 * Drives a side menu that shows the signed-in user's name, avatar, temperature unit and app
 * version, and links to help, support, licenses and logout. When connected, onResume loads name,
 * units and avatar from the cloud user and registers for sync broadcasts, which repeat those
 * refreshes; onPause unregisters. Flipping the unit switch updates the label colours,
 * AppSettings.useCelsius, the SpCache flag and the user's metadata, then broadcasts the change.
 * Changing the avatar runs popup, then camera and storage permission checks, then camera or
 * gallery, then CropImageActivity. The cropped file is read back, shown and set on the user.
 * pendingImageSource carries the chosen source across the asynchronous storage permission request.
 */
package com.almero.humiditrak.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import ralrovo.Callback;
import ralrovo.SystemManager;
import ralrovo.User;

import butterknife.Bind;
import butterknife.OnClick;

import com.ralrovo.app.R;
import com.almero.humiditrak.app.AppSettings;
import com.almero.humiditrak.ui.activity.CropImageActivity;
import com.almero.humiditrak.ui.activity.LoginActivity;
import com.almero.humiditrak.ui.activity.TextViewActivity;
import com.almero.humiditrak.ui.base.BaseFragment;
import com.almero.humiditrak.utils.Common;
import com.almero.humiditrak.utils.Constant;
import com.almero.humiditrak.utils.DensityUtil;
import com.almero.humiditrak.utils.Permissions;
import com.almero.humiditrak.utils.SpCache;
import com.freshdesk.hotline.FaqOptions;
import com.freshdesk.hotline.Hotline;
import com.kyleduo.switchbutton.SwitchButton;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.json.JSONObject;

public class MyInstrumentLeftMenuFragment extends BaseFragment
        implements CompoundButton.OnCheckedChangeListener {

    @Bind(R.id.ll_menu_content)
    protected LinearLayout ll_menu_content;
    @Bind(R.id.ctm_cirle_image_view_avatar)
    protected CircleImageView ctm_cirle_image_view_avatar;
    @Bind(R.id.tv_user_name)
    protected TextView tv_user_name;
    @Bind(R.id.ctm_sb_units)
    protected SwitchButton ctm_sb_units;
    @Bind(R.id.tv_units_f)
    protected TextView tv_units_f;
    @Bind(R.id.tv_units_c)
    protected TextView tv_units_c;
    @Bind(R.id.tv_version)
    protected TextView tv_version;
    @Bind(R.id.sv_menu)
    protected ScrollView sv_menu;

    /**
     * Mirrors the metadata "UNITS" value: 0 means Celsius (switch checked), 1 means Fahrenheit.
     */
    int units;
    private Intent cropIntent;
    /**
     * Built on first use by showAvatarPopup and reused after that, so later code that dismisses it
     * relies on the popup having been shown once.
     */
    private PopupWindow avatarPopup;
    // 1 = take photo, 2 = choose photo, pending until storage permission is answered
    private static int pendingImageSource;
    /**
     * Wraps the permission checks; code 1 is camera and code 4 is storage, matching the cases in
     * onRequestPermissionsResult.
     */
    private Permissions permissions = new Permissions(this);

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_left_menu, container, false);
    }

    @Override
    public void initViews() {
        applyStatusBarPadding();

        // Starts on Celsius; refreshUserInfo replaces this with the stored preference when the
        // fragment resumes while connected.
        ctm_sb_units.setCheckedImmediately(true);
        tv_units_f.setTextColor(getResources().getColor(R.color.units_nor));
        tv_units_c.setTextColor(getResources().getColor(R.color.white));
        AppSettings.useCelsius = true;

        tv_version.setText(getString(R.string.version, Common.getAppVersionName(getActivity())));

        if (!isConnected()) {
        }
    }

    @Override
    public void initData() {
    }

    @Override
    public void initListeners() {
        ctm_sb_units.setOnCheckedChangeListener(this);
    }

    private void applyStatusBarPadding() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Top padding equal to the stored status bar height keeps menu content below the
            // status bar on KitKat and later.
            ll_menu_content.setPadding(0, Constant.statusBarHeight, 0, 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // All three refreshes need the cloud user, so nothing loads while disconnected and the
        // receiver is not registered either.
        if (isConnected()) {
            refreshUserInfo();
            refreshAvatar();
            registerReceiver();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Called even when onResume skipped registration; LocalBroadcastManager ignores
        // unregistering a receiver it doesn't hold.
        unregisterReceiver();
    }

    @Override
    public void onLoadingCancelled() {
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isConnected()) {
            final JSONObject newData = new JSONObject();

            if (isChecked) {
                tv_units_f.setTextColor(getResources().getColor(R.color.units_nor));
                tv_units_c.setTextColor(getResources().getColor(R.color.white));
                units = 0;
                AppSettings.useCelsius = true;
            } else {
                tv_units_f.setTextColor(getResources().getColor(R.color.white));
                tv_units_c.setTextColor(getResources().getColor(R.color.units_nor));
                units = 1;
                AppSettings.useCelsius = false;
            }

            // JSONObject.put throws a checked exception, so the local cache write shares this try
            // block.
            try {
                newData.put("UNITS", units);
                SpCache.putBoolean("UNITS", AppSettings.useCelsius);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Sends a metadata object holding only the UNITS key to the cloud user.
            SystemManager.shared().getCloud().getUser().setMetadata(newData);

            // Other screens listening for TEMPERATURE_UNIT_ACTION can redraw their readings in the
            // new unit.
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("TEMPERATURE_UNIT_ACTION"));
        }
    }

    @OnClick(R.id.ctm_cirle_image_view_avatar)
    protected void onAvatar(View view) {
        showAvatarPopup(view);
    }

    @OnClick(R.id.tv_help)
    protected void onHelp(View view) {
        try {
            // Shows the FAQ screens with every contact-us entry point hidden; any exception from
            // the Hotline call is only logged.
            FaqOptions faqOptions = new FaqOptions()
                    .showFaqCategoriesAsGrid(true)
                    .showContactUsOnAppBar(false)
                    .showContactUsOnFaqScreens(false)
                    .showContactUsOnFaqNotHelpful(false);
            Hotline.showFAQs(getActivity().getBaseContext(), faqOptions);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @OnClick(R.id.tv_logout)
    protected void onLogout(View view) {
        // Logout goes through the cloud session, and the fragment switches to LoginActivity only
        // in the success callback.
        if (SystemManager.shared() == null) {
            showError(R.string.something_wrong);
        } else {
            SystemManager.shared().getCloud().logout(new Callback() {
                @Override
                public void onSuccess() {
                    finishAndOpen(LoginActivity.class);
                }
            });
        }
    }

    @OnClick(R.id.tv_contact_support)
    protected void onContactSupport(View view) {
        try {
            Hotline.showConversations(getActivity().getBaseContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @OnClick(R.id.tv_version)
    protected void onVersion(View view) {
        Bundle bundle = new Bundle();
        // TextViewActivity gets the file name to show and the screen title as extras.
        bundle.putString("file", "OpenSourceLicenses.txt");
        bundle.putString("title", getString(R.string.open_source_libraries));
        openActivityWithExtras(TextViewActivity.class, bundle);
    }

    // avatar popup
    private void showAvatarPopup(View view) {
        // Popup height comes from a dimension resource converted to pixels, and the width fills
        // the parent. The popup is created as focusable.
        if (avatarPopup == null) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.pop_menu_avatar, null);

            int height = DensityUtil.dimenToPx(getActivity(), R.dimen.y320);
            avatarPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, height, true);
            setupPopup(popupView);
        }

        avatarPopup.setAnimationStyle(android.R.style.Animation_InputMethod);
        avatarPopup.setFocusable(true);
        avatarPopup.setOutsideTouchable(true);
        // A non-null background lets touches outside the popup dismiss it.
        avatarPopup.setBackgroundDrawable(new BitmapDrawable());
        avatarPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Anchored to the window that holds the clicked view, at its bottom centre, with no
        // offset.
        avatarPopup.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    public void setupPopup(View view) {
        // The popup layout must contain these three ids; the take and choose buttons start the
        // permission flows in takePhoto and choosePhoto.
        TextView tv_take_photo = (TextView) view.findViewById(R.id.tv_take_photo);
        TextView tv_choose_photo = (TextView) view.findViewById(R.id.tv_choose_photo);
        TextView tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);

        tv_take_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });

        tv_choose_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choosePhoto();
            }
        });

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                avatarPopup.dismiss();
            }
        });
    }

    // permission codes: 1 = camera, 4 = storage; request codes: 0 = gallery, 1 = camera, 2 = crop
    protected void takePhoto() {
        // Camera permission is checked first; if it is missing, only that request is made and
        // onRequestPermissionsResult case 1 goes on to the storage step. Request code 1 marks a
        // camera result.
        boolean cameraAllowed = permissions.checkPermission(1);
        if (!cameraAllowed)
            permissions.requestPermission(1);
        else {
            boolean storageAllowed = permissions.checkPermission(4);
            if (!storageAllowed) {
                // Records the camera as the source, so the storage permission answer in case 4 can
                // still launch capture.
                pendingImageSource = 1;
                permissions.requestPermission(4);
            } else {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(intent, 1);
            }
        }
    }

    protected void choosePhoto() {
        // Only storage permission is needed. Source 2 is recorded for case 4, and request code 0
        // marks a gallery result.
        boolean storageAllowed = permissions.checkPermission(4);
        if (!storageAllowed) {
            pendingImageSource = 2;
            permissions.requestPermission(4);
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored, which leaves the popup open.
        if (resultCode == Activity.RESULT_OK) {
            Bitmap bitmap = null;

            // Codes 0 and 1 hand the image to the cropper and return early. Code 2 is the crop
            // result and falls through to the avatar update.
            switch (requestCode) {
                case 0:
                case 1:
                    if (data != null) {
                        cropIntent = new Intent(getActivity(), CropImageActivity.class);

                        // A gallery pick returns a content Uri. A camera capture with no output
                        // target returns only a small bitmap in the "data" extra, so either one is
                        // passed to the cropper under the same key.
                        Uri uri = data.getData();
                        if (uri != null) {
                            cropIntent.putExtra("data", uri);
                        } else {
                            Bitmap resizedImage = (Bitmap) data.getExtras().get("data");
                            cropIntent.putExtra("data", resizedImage);
                        }
                        startActivityForResult(cropIntent, 2);
                    } else {
                        Common.showAlertDialog(getActivity(), "Error", "No Image detected...");
                    }
                    // Returning here defers showing the avatar and dismissing the popup until the
                    // crop result (code 2) arrives.
                    return;

                case 2:
                    if (data != null) {
                        // The cropper returns a file name in the app's private storage, which
                        // openFileInput resolves; a missing file leaves bitmap null.
                        String filename = data.getStringExtra("data");
                        try {
                            FileInputStream fis = getActivity().openFileInput(filename);
                            bitmap = BitmapFactory.decodeStream(fis);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    break;

                default:
                    break;
            }

            // A decoded bitmap is shown and set on the cloud user; a null one (missing data,
            // missing file or undecodable image) only shows a retry message.
            if (bitmap != null) {
                ctm_cirle_image_view_avatar.setImageBitmap(bitmap);
                SystemManager.shared().getCloud().getUser().setImage(bitmap);
            } else {
                showError(R.string.please_retry);
            }
            avatarPopup.dismiss();

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Name is first and last joined by one space. Both empty gives exactly " ", which shows the
     * no-name string. First "Ann" with an empty last name gives "Ann ".
     */
    private void refreshUserInfo() {
        if (isConnected()) {
            User user = SystemManager.shared().getCloud().getUser();

            StringBuilder displayName = new StringBuilder();
            if (!TextUtils.isEmpty(user.getFirstName()))
                displayName.append(user.getFirstName());
            displayName.append(" ");
            if (!TextUtils.isEmpty(user.getLastName()))
                displayName.append(user.getLastName());

            final String name = displayName.toString();
            tv_user_name.setText(" ".equals(name) ? getString(R.string.no_name) : name);

            try {
                // A missing or unreadable UNITS entry falls back to 0, Celsius.
                units = user.getMetadata().getInt("UNITS");
            } catch (Exception e) {
                e.printStackTrace();
                units = 0;
            }
            // The listener is detached so setting the switch here cannot run onCheckedChanged,
            // which would write metadata back to the cloud and broadcast a unit change.
            ctm_sb_units.setOnCheckedChangeListener(null);
            if (units == 0) {
                ctm_sb_units.setCheckedImmediately(true);
                tv_units_f.setTextColor(getResources().getColor(R.color.units_nor));
                tv_units_c.setTextColor(getResources().getColor(R.color.white));
                AppSettings.useCelsius = true;
            } else {
                ctm_sb_units.setCheckedImmediately(false);
                tv_units_f.setTextColor(getResources().getColor(R.color.white));
                tv_units_c.setTextColor(getResources().getColor(R.color.units_nor));
                AppSettings.useCelsius = false;
            }

            // Keeps the local cache in line with the cloud value, even when the cloud value was
            // the fallback.
            SpCache.putBoolean("UNITS", AppSettings.useCelsius);

            ctm_sb_units.setOnCheckedChangeListener(this);
        }
    }

    private void refreshAvatar() {
        if (isConnected()) {
            User user = SystemManager.shared().getCloud().getUser();

            Bitmap bm = user.getImage();
            // Falls back to the bundled default avatar when the user has no image.
            if (bm != null)
                ctm_cirle_image_view_avatar.setImageBitmap(bm);
            else
                ctm_cirle_image_view_avatar.setImageResource(R.mipmap.my_instrument_menu_default_avatar);
        }
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("USER_SYNCED_ACTION");
        filter.addAction("USER_IMAGE_SYNCED_ACTION");
        // Registered through LocalBroadcastManager, so only broadcasts sent inside the app reach
        // syncReceiver.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncReceiver, filter);
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);
    }

    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The two actions are checked separately, so each broadcast refreshes only the
            // matching part.
            if ("USER_SYNCED_ACTION".equals(intent.getAction())) {
                refreshUserInfo();
            }
            if ("USER_IMAGE_SYNCED_ACTION".equals(intent.getAction())) {
                refreshAvatar();
            }
        }
    };


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The permissions parameter hides the field, so the helper is reached as this.permissions.
        switch (requestCode) {
            case 1: {
                // A granted camera permission continues the same storage step as takePhoto. A
                // denial shows a dialog and closes the popup.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    boolean storageAllowed = this.permissions.checkPermission(4);
                    if (!storageAllowed) {
                        pendingImageSource = 1;
                        this.permissions.requestPermission(4);
                    } else {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        startActivityForResult(intent, 1);
                    }
                } else {
                    this.permissions.showMessageDialog("Camera Permission Denied", "Can't take a picture");
                    avatarPopup.dismiss();
                }
                break;
            }
            case 4: {
                // A storage denial only warns about image orientation; the pending source is still
                // launched below.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    this.permissions.showMessageDialog("Read Storage Permission Denied", "Image orientations may not be correct!");
                }
                // Source 1 opens the camera (code 1) and 2 opens the gallery (code 0); any other
                // value launches nothing. The value is not reset afterwards.
                switch (pendingImageSource) {
                    case 1: {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        startActivityForResult(intent, 1);
                        break;
                    }
                    case 2: {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        startActivityForResult(intent, 0);
                        break;
                    }
                }
            }
        }
    }
}
