/*
 * Shared base activity that reports each resume and pause to MobclickAgent and gives its
 * subclasses common helpers. A bound TitleLayout sends its left button to goBack and its right
 * button to the overridable onRightClick hook. Permission requests end in onPermissionResult on
 * both paths: at once when everything is already held, or later through
 * onRequestPermissionsResult. The base onPermissionResult creates the app directories on every
 * result, so overrides call super to keep that. setupRefreshLayout gives a TwinklingRefreshLayout
 * its standard header and footer.
 */
package com.zallalin.yuliao.activity;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.zallalin.yuliao.R;
import com.zallalin.yuliao.config.ApiUrls;
import com.zallalin.yuliao.utils.CommonUtil;
import com.zallalin.yuliao.view.TitleLayout;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.footer.LoadingView;
import com.lcodecore.tkrefreshlayout.header.SinaRefreshView;

import java.io.File;

public class BaseFragmentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // MobclickAgent is told of this activity on every resume, and its paired call is in onPause,
        // so subclasses that override these must keep calling super.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * A null layout is ignored. Otherwise left clicks go to goBack and right clicks to
     * onRightClick, so subclasses change behaviour by overriding those two methods instead of
     * rebinding.
     */
    public void bindTitleLayout(TitleLayout titleLayout) {
        if (titleLayout != null) {
            titleLayout.setOnLeftClickListener(new TitleLayout.OnLeftClickListener() {
                @Override
                public void onClick() {
                    goBack();
                }
            });

            titleLayout.setOnRightClickListener(new TitleLayout.OnRightClickListener() {
                @Override
                public void onClick() {
                    onRightClick();
                }
            });
        }
    }

    public void goBack() {
        this.onBackPressed();
    }

    /**
     * Empty by default. Subclasses that bind a TitleLayout with a right button override this.
     */
    public void onRightClick() {

    }


    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void openPage(Class<?> clazz) {
        CommonUtil.openActivity(this, clazz);
    }

    public void openPageForResult(Class<?> clazz, int requestCode) {
        CommonUtil.openActivityForResult(this, clazz, requestCode);
    }

    /**
     * When the permission is already held, no system dialog is shown and onPermissionResult runs
     * at once with a single GRANTED entry, so callers handle both outcomes in one place.
     */
    public void requestPermission(String permission, int requestCode) {
        //检查权限
        int checkResult = ContextCompat.checkSelfPermission(BaseFragmentActivity.this, permission);
        if (checkResult != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(BaseFragmentActivity.this, new String[]{permission}, requestCode);
        } else {
            onPermissionResult(requestCode, new int[]{PackageManager.PERMISSION_GRANTED});
        }
    }

    /**
     * Null or empty input returns without any callback. The loop stops at the first permission not
     * held; with three permissions where the second is missing, it breaks at index 1 and the
     * system is asked for all three.
     */
    public void requestPermissionsIfNeeded(String[] permissions, int requestCode) {
        if (permissions == null || permissions.length == 0) {
            return;
        }

        int len = permissions.length;
        boolean allowed = true;
        for (int i = 0; i < len; i++) {
            allowed = ContextCompat.checkSelfPermission(BaseFragmentActivity.this, permissions[i]) == PackageManager.PERMISSION_GRANTED;
            if (!allowed) {
                break;
            }
        }

        //检查权限
        if (!allowed) {
            ActivityCompat.requestPermissions(BaseFragmentActivity.this, permissions, requestCode);
        } else {
            // When all are held, a results array of the same length filled with GRANTED mirrors
            // what the system callback would deliver.
            int[] results = new int[len];
            for (int i = 0; i < len; i++) {
                results[i] = PackageManager.PERMISSION_GRANTED;
            }
            onPermissionResult(requestCode, results);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        onPermissionResult(requestCode, grantResults);
    }

    /**
     * Runs for every request code, whether or not anything was granted, so the app directories are
     * attempted after each result.
     */
    public void onPermissionResult(int requestCode, int[] grantResults) {
        createAppDirs();
    }

    /**
     * Sets the app's arrow icon and light grey text on the pull-down header, and a LoadingView as
     * the load-more footer.
     */
    public void setupRefreshLayout(TwinklingRefreshLayout refreshLayout) {
        SinaRefreshView headerView = new SinaRefreshView(this);
        headerView.setArrowResource(R.drawable.icon_load);
        headerView.setTextColor(Color.parseColor("#CCCCCC"));
        refreshLayout.setHeaderView(headerView);
        refreshLayout.setBottomView(new LoadingView(this));
    }

    public void createAppDirs() {
        // Each directory is made only if it is missing, and mkdir creates a single path level.
        File appDir = new File(ApiUrls.appDir);
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        File formatDir = new File(ApiUrls.formatsDir);
        if (!formatDir.exists()) {
            formatDir.mkdir();
        }

        File photoDir = new File(ApiUrls.photoDir);
        if (!photoDir.exists()) {
            photoDir.mkdir();
        }
    }
}
