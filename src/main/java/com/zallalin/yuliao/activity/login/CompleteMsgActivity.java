/*
 * Collects a nickname, a gender and an edited avatar image, then sends them to the server as the
 * user's profile. The text watcher, the radio group and the activity-result path each set one
 * field and call updateSubmitButton, which makes the submit view clickable only once all three are
 * set. Tapping the head image asks for camera and storage permission. On grant, a popup opens with
 * a timestamped file, whose result goes through AvatarEditActivity and becomes imagePath.
 * submitProfile uploads and saves on a worker thread and posts message 1 to the handler, which
 * updates UserInfoHelper.currentUser and finishes on code 1000. If the activity is destroyed
 * before that, saveCurrentUser is called with an empty string.
 */
package com.zallalin.yuliao.activity.login;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.BaseFragmentActivity;
import com.zallalin.yuliao.api.AccountApi;
import com.zallalin.yuliao.api.ApiResponse;
import com.zallalin.yuliao.config.ApiUrls;
import com.zallalin.yuliao.model.Photo;
import com.zallalin.yuliao.pic.AvatarEditActivity;
import com.zallalin.yuliao.utils.BroadcastUtils;
import com.zallalin.yuliao.utils.CommonUtil;
import com.zallalin.yuliao.utils.DialogUtils;
import com.zallalin.yuliao.utils.ImageLoader;
import com.zallalin.yuliao.utils.UserInfoHelper;
import com.zallalin.yuliao.view.PhotoPopupWindow;
import com.zallalin.yuliao.view.TitleLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CompleteMsgActivity extends BaseFragmentActivity implements TextWatcher,View.OnClickListener,RadioGroup.OnCheckedChangeListener {

    private View parentView;
    private ImageView headImage;
    private EditText nickNameEdit;
    private TextView submitText;
    private RadioGroup genderGroup;
    private InputMethodManager inputMethodManager;

    /**
     * Path returned by AvatarEditActivity with request code 10; while empty, submit stays disabled
     * and nothing is uploaded.
     */
    private String imagePath;
    /**
     * File path chosen just before the photo popup opens, read back when request code 9 returns.
     */
    private String cameraPath;
    /**
     * Written on the worker thread by the upload and read by the handler only after message 1
     * arrives.
     */
    private String avatarUrl;
    private String nickName;
    /**
     * Stays -1 until a radio button is checked, then 1 for male or 0 for female; it is sent to the
     * server as a string.
     */
    private int gender=-1;
    private AlertDialog genderDialog,loadingDialog;
    /**
     * Set only by the handler on response code 1000; onDestroy reads it to decide whether to
     * overwrite the saved user.
     */
    private boolean profileSaved;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complete_msg);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Leaving without a successful save overwrites the stored current user, so an unfinished
        // profile is not kept.
        if(!profileSaved)
        {
            UserInfoHelper.saveCurrentUser(this,"");
        }
        super.onDestroy();
    }

    private void initViews(){
        parentView=findViewById(R.id.View_Parent);
        TitleLayout titleLayout=findViewById(R.id.Title_Layout);
        bindTitleLayout(titleLayout);
        headImage=findViewById(R.id.Head_Image);
        nickNameEdit=findViewById(R.id.Nick_Name_Edit);
        genderGroup=findViewById(R.id.Radio_Group);
        submitText=findViewById(R.id.Submit_Text);
        parentView.setOnClickListener(this);
        headImage.setOnClickListener(this);
        submitText.setOnClickListener(this);
        // Starts unclickable; updateSubmitButton is the only place that enables it.
        submitText.setClickable(false);
        genderGroup.setOnCheckedChangeListener(this);
        nickNameEdit.addTextChangedListener(this);
    }

    /**
     * All three of a non-empty nickname, gender >= 0 and a non-empty imagePath are required. For
     * example, nickname "a" and gender 0 with no avatar yet gives the pink2 background and an
     * unclickable view.
     */
    private void updateSubmitButton(){
        if(!TextUtils.isEmpty(nickName)
                && gender>=0
                && !TextUtils.isEmpty(imagePath)){

            submitText.setBackgroundResource(R.drawable.bg_pink_44);
            submitText.setClickable(true);
        }else{
            submitText.setBackgroundResource(R.drawable.bg_pink2_44);
            submitText.setClickable(false);
        }

    }

    /**
     * The loading dialog shown here is dismissed only in handler case 1, which every run posts. On
     * code 1000 the thread logs in again with the stored user name and encrypted password before
     * posting, and that login's result is not checked.
     */
    private void submitProfile(){
        loadingDialog= DialogUtils.showTextDialog(this,"请稍候...");

        new Thread(new Runnable() {
            @Override
            public void run() {
                if(!TextUtils.isEmpty(imagePath)){
                    avatarUrl=CommonUtil.uploadImage(imagePath);
                }
                // With no avatar URL no profile is sent; the empty message makes the handler
                // dismiss the loading dialog and report the failure.
                if(!TextUtils.isEmpty(avatarUrl)){
                    // Only nickname, avatar URL and gender carry values; the other profile strings
                    // are empty, and gender goes as "1" or "0".
                    ApiResponse response= UserInfoHelper.updateUserProfile(nickName,"","","","",avatarUrl,""+gender);
                    if(response!=null&&response.getCode()==1000){
                        AccountApi.loginWithPassword(getApplicationContext(), UserInfoHelper.currentUser.userName,UserInfoHelper.currentUser.encryptedPassword);
                    }
                    handler.sendMessage(handler.obtainMessage(1,response));
                }else{
                    handler.sendEmptyMessage(1);
                }
            }
        }).start();
    }

    /**
     * Built without a Looper argument, so it runs on the thread that creates the activity, where
     * touching dialogs and views is allowed.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 1:
                    loadingDialog.dismiss();
                    // A null obj covers both a failed upload (empty message) and a missing server
                    // response, and both show the connection-failure toast.
                    ApiResponse response= (ApiResponse) msg.obj;
                    if(response!=null){
                        if(response.getCode()==1000){
                            // Setting this before finish keeps onDestroy from overwriting the
                            // saved user.
                            profileSaved=true;
                            UserInfoHelper.currentUser.nickname=nickName;
                            UserInfoHelper.currentUser.avatar=avatarUrl;
                            UserInfoHelper.currentUser.sex=""+gender;
                            // The avatar URL is also stored as the name of a single Photo,
                            // replacing any existing photo list.
                            List<Photo> photos=new ArrayList<>();
                            Photo photo=new Photo();
                            photo.giftName=avatarUrl;
                            photos.add(photo);
                            UserInfoHelper.currentUser.photos=photos;
                            // The image cache is cleared and the login-success broadcast sent
                            // before finishing, so listeners see the updated currentUser.
                            CommonUtil.clearImageCache(CompleteMsgActivity.this);
                            BroadcastUtils.sendBroadcast(CompleteMsgActivity.this, "com.yuliao.login_success");
                            finish();
                        }else{
                            showToast(response.getMessage());
                        }
                    }else{
                        showToast("连接服务器失败");
                    }
                    break;
            }
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.Submit_Text:{
                submitProfile();
            }break;
            case R. id.Head_Image:{
                // Request code 100 is matched in onPermissionResult, and the result array is read
                // in the order given here: camera first, storage second.
                requestPermissionsIfNeeded(new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE},100);
            }break;
            case R.id.View_Parent:{
                // Tapping the background moves focus off the nickname field and hides the
                // keyboard.
                parentView.requestFocus();
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }break;
        }
    }

    /**
     * The prompt says the gender cannot be changed once chosen; its button only dismisses the
     * dialog. It is shown on every check change.
     */
    private void showGenderDialog(){
        genderDialog= DialogUtils.showPromptDialog(this, "提示", "选择性别后将不可修改", "确定", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                genderDialog.dismiss();
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 9 is the capture or pick result; the image at cameraPath then goes to the avatar
        // editor as code 10.
        if(requestCode==9&&resultCode== Activity.RESULT_OK){
            Intent intent=new Intent();
            intent.setClass(this,AvatarEditActivity.class);
            intent.putExtra("extra_image_path",cameraPath);
            startActivityForResult(intent,10);
        }else if(requestCode==10&&resultCode==Activity.RESULT_OK&&data!=null){
            // Only the edited image becomes the avatar; a cancelled capture leaves imagePath as it was.
            imagePath=data.getStringExtra("extra_image_name");
            ImageLoader.loadAvatar(this,imagePath,headImage);
            updateSubmitButton();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Any other checked id leaves gender unchanged.
        if(checkedId==R.id.Radio_Male){
            gender=1;
        }else if(checkedId==R.id.Radio_Female){
            gender=0;
        }

        showGenderDialog();
        updateSubmitButton();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Scans backward and removes only the last newline found. For "a\nb", j=3 is 'b', j=2 is
        // '\n', and the text becomes "ab". Because replace triggers this watcher again, any
        // further newline is removed on the nested call.
        if(editable.length()>0){
            for(int j=editable.length();j>0;j--){
                String s=editable.subSequence(j-1,j).toString();
                if(s.equals("\n")){
                    editable.replace(j-1,j,"");
                    break;
                }
            }
        }
        // Taken after the newline removal, so the stored nickname matches the edited text.
        nickName=editable.toString();
        updateSubmitButton();

    }

    @Override
    public void onPermissionResult(int code, int[] result) {
        super.onPermissionResult(code, result);
        if (code == 100) {
            // Fewer than two results, or either one denied, leaves the popup closed and cameraPath
            // unchanged.
            if(result.length>=2){
                if(result[0]==PackageManager.PERMISSION_GRANTED&&result[1]==PackageManager.PERMISSION_GRANTED){
                    // The current millisecond time as the file name gives each capture its own
                    // file under ApiUrls.photoDir.
                    File imageFile=new File(ApiUrls.photoDir+File.separator+System.currentTimeMillis()+".jpg");
                    cameraPath=imageFile.getPath();
                    new PhotoPopupWindow(this,headImage,imageFile);
                }
            }
        }
    }

}
