/*
 * Lets the signed-in user edit nickname, birthday, hometown, signature and profile photos,
 * starting from UserInfoHelper.currentUser. Every edit ends in saveProfile: child-activity
 * results, the address picker, the birthday wheel and photo uploads all call it. saveProfile runs
 * a SaveProfileTask that sends the changed field and passes empty strings for the rest. When the
 * server returns code 1000, the task copies each non-empty field into currentUser, updates that
 * row on screen, and broadcasts "broadcast_user_update_datas". A photo change passes through
 * several steps: permission request 100, a PhotoPopupWindow, a result with request code 9 that
 * opens AvatarEditActivity, a result with request code 10 that starts an upload thread, handler
 * message 2, and finally a save with the joined URL list.
 */
package com.zallalin.yuliao.activity.info;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.BaseFragmentActivity;
import com.zallalin.yuliao.adapter.ImageRecyclerAdapter;
import com.zallalin.yuliao.api.ApiResponse;
import com.zallalin.yuliao.config.ApiUrls;
import com.zallalin.yuliao.model.Photo;
import com.zallalin.yuliao.model.UserInfo;
import com.zallalin.yuliao.pic.AvatarEditActivity;
import com.zallalin.yuliao.time.BirthdayWheel;
import com.zallalin.yuliao.time.WheelView;
import com.zallalin.yuliao.utils.BroadcastUtils;
import com.zallalin.yuliao.utils.CommonUtil;
import com.zallalin.yuliao.utils.DialogUtils;
import com.zallalin.yuliao.utils.UserInfoHelper;
import com.zallalin.yuliao.view.MoreItemWithLineLayout;
import com.zallalin.yuliao.view.PhotoPopupWindow;
import com.zallalin.yuliao.view.TitleLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 个人资料
 */
public class MsgEditActivity extends BaseFragmentActivity implements View.OnClickListener {
    private TitleLayout titleLayout;
    private View emptyView;
    private RecyclerView photoList;
    private TextView countText;
    /**
     * sexItem is displayed but gets no click listener, so it cannot be edited here.
     */
    private MoreItemWithLineLayout nameItem, sexItem, birthdayItem, hometownItem, signItem;

    private ImageRecyclerAdapter photoAdapter;
    /**
     * Holds the birthday shown and last picked. SaveProfileTask has its own field of the same
     * name, and its onPostExecute reads this one explicitly for display.
     */
    private String birthday;
    private String imagePath;
    private AlertDialog hometownDialog;
    private AlertDialog loadingDialog;
    /**
     * photoIndex and appendMode are stored when a photo is tapped and read by the handler after
     * the upload. Together they decide whether the new URL is added at the end or replaces the
     * entry at photoIndex.
     */
    private int photoIndex;
    private boolean appendMode;
    private SaveProfileTask saveTask;
    /**
     * Working list of photos that uploads edit. currentUser.photos is replaced only after a save
     * succeeds.
     */
    private List<Photo> photos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_edit);
        initViews();
    }

    private void initViews() {
        titleLayout = (TitleLayout) findViewById(R.id.Title_Layout);
        bindTitleLayout(titleLayout);
        emptyView = findViewById(R.id.Empty_View);
        photoList = (RecyclerView) findViewById(R.id.Drag_GridView);
        countText = (TextView) findViewById(R.id.Count_Text);
        nameItem = (MoreItemWithLineLayout) findViewById(R.id.Name_Item);
        sexItem = (MoreItemWithLineLayout) findViewById(R.id.Sex_Item);
        birthdayItem = (MoreItemWithLineLayout) findViewById(R.id.Birthday_Item);
        hometownItem = (MoreItemWithLineLayout) findViewById(R.id.Hometown_Item);
        signItem = (MoreItemWithLineLayout) findViewById(R.id.Sign_Item);

        nameItem.setOnClickListener(this);
        birthdayItem.setOnClickListener(this);
        hometownItem.setOnClickListener(this);
        signItem.setOnClickListener(this);

        nameItem.setItemTextColor("#999999");
        sexItem.setItemTextColor("#999999");
        birthdayItem.setItemTextColor("#999999");
        hometownItem.setItemTextColor("#999999");
        signItem.setItemTextColor("#999999");

        photoAdapter = new ImageRecyclerAdapter(this);
        photoList.setLayoutManager(new GridLayoutManager(this, 6));
        photoList.setHasFixedSize(true);
        photoList.setAdapter(photoAdapter);
        // Only "1" shows the male label; any other value, null included, shows the female label.
        String sex = "1".equals(UserInfoHelper.currentUser.sex) ? "男" : "女";
        photoAdapter.setImages(UserInfoHelper.currentUser.photos);
        birthday = UserInfoHelper.currentUser.birthday;
        nameItem.setItemValue(UserInfoHelper.currentUser.nickname, null, true);
        sexItem.setItemValue(sex, null, false);
        birthdayItem.setItemValue(birthday, null, true);
        hometownItem.setItemValue(UserInfoHelper.currentUser.city, null, true);
        signItem.setItemValue(UserInfoHelper.currentUser.signature, null, true);

        // A separate ArrayList, so the add and remove calls in the handler do not change the list
        // currentUser holds before the server accepts the change.
        photos = new ArrayList<>();
        photos.addAll(UserInfoHelper.currentUser.photos);
        photoAdapter.setImages(photos);
        countText.setText("点击照片可更换（" + photos.size() + "/5）");
        photoAdapter.setClickListener(new ImageRecyclerAdapter.OnImageClickListener() {
            @Override
            public void onImageClick(boolean append, int index) {
                appendMode = append;
                photoIndex = index;
                // Request code 100 is matched in onPermissionResult.
                requestPermissionsIfNeeded(new String[]{Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            }
        });

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.Name_Item) {
            Intent intent = new Intent();
            intent.setClass(this, NameEditActivity.class);
            // Request code 3 brings the new nickname back to onActivityResult.
            startActivityForResult(intent, 3);
        } else if(id == R.id.Birthday_Item) {
            showBirthdayPicker(this);
        } else if(id == R.id.Hometown_Item) {
            // The address dialog is built on the first tap and shown again on later taps.
            if(hometownDialog == null) {
                hometownDialog = DialogUtils.showAddressPicker(this, WheelView.provinces, WheelView.cities,
                        hometownCallback);
            } else {
                hometownDialog.show();
            }
        } else if(id == R.id.Sign_Item) {
            Intent intent = new Intent();
            intent.setClass(this, SignEditActivity.class);
            // Request code 1 brings the new signature back to onActivityResult.
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public void onPermissionResult(int requestCode, int[] grantResults) {
        super.onPermissionResult(requestCode, grantResults);
        // Both permissions must be granted, in the order they were requested. If either is denied,
        // nothing happens.
        if(requestCode == 100 && grantResults.length >= 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            // The file name is the current time in milliseconds, under ApiUrls.photoDir. The path
            // is kept in imagePath so the request-code-9 result can hand it to AvatarEditActivity.
            File f = new File(ApiUrls.photoDir + File.separator + String.valueOf(System.currentTimeMillis())
                    + ".jpg");
            imagePath = f.getPath();
            new PhotoPopupWindow(this, photoList, f);
        }
    }

    DialogUtils.AddressPickListener hometownCallback = new DialogUtils.AddressPickListener() {
        @Override
        public void onPick(String province,String address) {
            // Only province and city are filled. The task's onPostExecute applies only non-empty
            // fields locally, so the other rows stay unchanged.
            saveProfile("", province, address, "", "", "");
        }
    };

    private void saveProfile(String name, String province, String address, String birthday, String sign, String imageName) {
        // Each call starts a new task. The previous reference is overwritten, not cancelled.
        saveTask = new SaveProfileTask(name, province, address, birthday, sign, imageName);
        saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String name;
        if(requestCode == 1 && resultCode == RESULT_OK) {
            name = data.getStringExtra("extra_content");
            // An unchanged value sends no request. For example, confirming the same signature
            // returns here.
            if(name.equals(UserInfoHelper.currentUser.signature)) return;
            saveProfile("", "", "", "", name, "");
        } else if(requestCode == 3 && resultCode == RESULT_OK) {
            name = data.getStringExtra("extra_name");
            if(name.equals(UserInfoHelper.currentUser.nickname)) return;
            saveProfile(name, "", "", "", "", "");
        }
        // Codes 9 and 10 form a separate chain from codes 1 and 3. Only one request code matches
        // per call.
        if(requestCode == 9 && resultCode == RESULT_OK) {
            Intent intent = new Intent();
            intent.setClass(this, AvatarEditActivity.class);
            intent.putExtra("extra_image_path", imagePath);
            startActivityForResult(intent, 10);
        } else if(requestCode == 10 && resultCode == RESULT_OK && data != null) {
            // AvatarEditActivity returns the edited image's path under "extra_image_name". It
            // replaces imagePath and is what gets uploaded.
            imagePath = data.getStringExtra("extra_image_name");
            uploadAvatar();
        }
    }

    /**
     * Uploads on a plain thread and posts message 2 with the URL. If the upload fails, message 4
     * is posted with no response, which closes the dialog shown here and reports the failure.
     */
    private void uploadAvatar() {
        if(loadingDialog == null) {
            loadingDialog = DialogUtils.showTextDialog(this, "请稍候...");
        } else {
            loadingDialog.show();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(!TextUtils.isEmpty(imagePath)) {
                    String imageUrl = CommonUtil.uploadImage(imagePath);
                    if(!TextUtils.isEmpty(imageUrl)) {
                        // Message 2 carries the uploaded URL in obj.
                        handler.sendMessage(handler.obtainMessage(2, imageUrl));
                    } else {
                        handler.sendEmptyMessage(4);
                    }
                }
            }
        }).start();
    }

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs on the
     * UI thread and may update views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 4) {
                if(loadingDialog != null) loadingDialog.dismiss();
                if(msg.obj != null) {
                    ApiResponse response = (ApiResponse) msg.obj;
                    // 1000 is the success code used throughout this class, so nothing is shown on
                    // success.
                    if(response.getCode() != 1000) {
                        showToast(response.getMessage());
                    }
                } else {
                    showToast("连接服务器失败");
                }
            } else if(msg.what == 2) {
                CommonUtil.clearImageCache(MsgEditActivity.this);
                String url = "";
                if(msg.obj != null) url = (String) msg.obj;
                if(!TextUtils.isEmpty(url)) {
                    Photo photo = new Photo();
                    photo.giftName = url;
                    // Example: photos [a, b, c] with photoIndex 1 and a new URL d becomes [a, d,
                    // c]; in append mode it becomes [a, b, c, d].
                    if(appendMode) {
                        photos.add(photo);
                    } else {
                        photos.remove(photoIndex);
                        photos.add(photoIndex, photo);
                    }
                    // The loading dialog opened for the upload stays up. SaveProfileTask reuses
                    // that same dialog and dismisses it when the save finishes.
                    saveProfile("", "", "", "", "", joinPhotoUrls());
                }
            }
        }
    };

    /**
     * Builds a comma-separated URL list and skips empty entries. For example, ["a", "", "c"] gives
     * "a,c", and ["", "b"] gives "b".
     */
    private String joinPhotoUrls() {
        if(photos == UserInfoHelper.currentUser.photos) return null;
        String value = "";
        for(int i=0; i<photos.size(); i++) {
            Photo photo = photos.get(i);
            String url = photo.giftName;
            if(TextUtils.isEmpty(url)) continue;
            if(value.length() == 0) {
                value += url;
            } else {
                value += ("," + url);
            }
        }
        return value;
    }

    private void showBirthdayPicker(final Context context) {
        // Layout params and content are set after show(), because AlertDialog sets up its own
        // content when it is first shown.
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM;
        params.x = 0;
        window.setAttributes(params);
        window.setContentView(R.layout.birthdaypicker);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        Calendar ca = Calendar.getInstance();
        final int currentYear = ca.get(Calendar.YEAR);
        final BirthdayWheel birthdayWheel = new BirthdayWheel(context, window.getDecorView(), false);
        // With current year Y, the wheel offers years Y-100 through Y-15.
        birthdayWheel.setStartYear(currentYear - 100);
        birthdayWheel.setEndYear(currentYear - 15);

        birthday = UserInfoHelper.currentUser.birthday;
        // The defaults are used when no birthday is stored: year Y-20, month index 0, day 25.
        int year = currentYear - 20;
        int month = 0;
        int day = 25;
        if(!TextUtils.isEmpty(birthday)) {
            try {
                // Expects dash-separated year, month and day. The month is 1-based in the string,
                // so "07" becomes index 6 for the wheel.
                String[] arr = birthday.split("-");
                if(arr != null && arr.length > 2) {
                    year = Integer.parseInt(arr[0]);
                    month = Integer.parseInt(arr[1]) - 1;
                    day = Integer.parseInt(arr[2]);
                }
            } catch(Exception e){
                e.printStackTrace();
            }
        }
        birthdayWheel.initWheels(year, month, day, 1, 1);

        TextView noText = (TextView) window.findViewById(R.id.no_text);
        TextView yesText = (TextView) window.findViewById(R.id.yes_text);

        noText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        yesText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                // The picked value is saved only when it is non-empty and differs from
                // currentUser's birthday.
                birthday = birthdayWheel.getTime();
                if(TextUtils.isEmpty(birthday)) return;
                if(UserInfoHelper.currentUser != null && !birthday.equals(UserInfoHelper.currentUser.birthday)) {
                    saveProfile("", "", "", birthday, "", "");
                }
            }
        });
    }

    class SaveProfileTask extends AsyncTask<Void, Void, ApiResponse> {
        /**
         * These fields hide the activity's birthday and photos. Here photos is the comma-joined
         * URL string, not the list.
         */
        private String name, province, hometown, birthday, sign, photos;

        public SaveProfileTask(String name, String province, String hometown, String birthday, String sign, String photos) {
            this.name = name;
            this.province = province;
            this.hometown = hometown;
            this.birthday = birthday;
            this.sign = sign;
            this.photos = photos;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(loadingDialog == null) {
                loadingDialog = DialogUtils.showTextDialog(MsgEditActivity.this, "请稍候...");
            } else {
                loadingDialog.show();
            }
        }

        @Override
        protected ApiResponse doInBackground(Void... params) {
            return UserInfoHelper.updateUserProfile(name, province, hometown, birthday, sign, photos, "");
        }

        @Override
        protected void onPostExecute(ApiResponse response) {
            super.onPostExecute(response);
            // The dialog is dismissed before the result is checked, so it closes on both success
            // and error.
            loadingDialog.dismiss();
            if(response.getCode() == 1000) {
                UserInfo userInfo = UserInfoHelper.currentUser;

                if(!TextUtils.isEmpty(name)) {
                    userInfo.nickname = name;
                    nameItem.setItemValue(name, null, true);
                }
                if(!TextUtils.isEmpty(province)){
                    userInfo.province = province;
                }
                if(!TextUtils.isEmpty(hometown)) {
                    userInfo.city = hometown;
                    hometownItem.setItemValue(hometown, null, true);
                }
                if(!TextUtils.isEmpty(birthday)) {
                    userInfo.birthday = birthday;
                    // Age is recomputed from the new birthday so the two stay consistent.
                    userInfo.age = CommonUtil.getYearsSince(birthday);
                    // Shows the activity's birthday field, which the picker set to the same value
                    // just before saving.
                    birthdayItem.setItemValue(MsgEditActivity.this.birthday, null, true);
                }
                if(!TextUtils.isEmpty(sign)) {
                    userInfo.signature = sign;
                    signItem.setItemValue(sign, null, true);
                }
                if(!TextUtils.isEmpty(photos)) {
                    List<Photo> photoList = new ArrayList<>();
                    // The list is rebuilt from the joined string, and its first URL becomes the
                    // avatar. For example, "a,c" sets avatar a and photos [a, c]. joinPhotoUrls
                    // drops empty entries, so get(0) has at least one element to return.
                    String[] arr = photos.split(",");
                    for(String url : arr) {
                        Photo photo = new Photo();
                        photo.giftName = url;
                        photoList.add(photo);
                    }
                    userInfo.avatar = photoList.get(0).giftName;
                    userInfo.photos = photoList;
                    // The grid shows the working list, which already holds the new photo.
                    photoAdapter.setImages(MsgEditActivity.this.photos);
                    countText.setText("点击照片可更换（" + MsgEditActivity.this.photos.size() + "/5）");
                }

                // Other screens can listen for this broadcast to reload the user's data.
                BroadcastUtils.sendBroadcast(MsgEditActivity.this, "broadcast_user_update_datas");
            } else {
                showToast(response.getMessage());
            }
        }
    }
}
