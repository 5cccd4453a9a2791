/*
 * Builds a full-screen popup that offers taking a photo, picking one from the gallery, or
 * cancelling. It shows itself from inside its constructor, so creating an instance is what
 * displays it. Both constructors run the same setup and differ only in the gallery intent's
 * extra_image_type: the first sends a caller-supplied type, the second a fixed "5". The camera
 * button hands the given file to ImageUtils.openCamera. The gallery button starts
 * UserGraphChooseActivity for result with request code 10, so the calling activity's
 * onActivityResult has to handle that code.
 */
package com.zallalin.yuliao.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.image.UserGraphChooseActivity;
import com.zallalin.yuliao.utils.ImageUtils;

import java.io.File;

public class PhotoPopupWindow extends PopupWindow {
    public PhotoPopupWindow(final Activity activity, final View view, final File file, final String type) {

        View menuView = View.inflate(activity, R.layout.more_myinfo_photo_pop, null);

        /**
         * 设置弹出窗体的View
         */
        this.setContentView(menuView);
        /**
         * 设置弹出窗体的宽
         */
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        /**
         * 设置弹出窗体的高
         */
        this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

        // A background is set so that the outside-touch and back-key dismissal enabled below also
        // work on older platform versions, where PopupWindow ignores them without one.
        this.setBackgroundDrawable(new BitmapDrawable());

        this.setFocusable(true);
        this.setOutsideTouchable(true);

        // The anchor view only supplies the window to attach to; with MATCH_PARENT size and zero
        // offsets, the popup fills that window.
        showAtLocation(view, Gravity.BOTTOM, 0, 0);
        // Re-applies the flags above to the window that is already showing.
        update();
        // Taps on the other_text view close the popup without choosing anything.
        menuView.findViewById(R.id.other_text).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });

        Button btn_camera = (Button) menuView.
                findViewById(R.id.item_popupwindows_camera);
        Button btn_photo = (Button) menuView
                .findViewById(R.id.item_popupwindows_photo);

        Button btn_cancel = (Button) menuView
                .findViewById(R.id.item_popupwindows_cancel);

        // Each button dismisses first, so the popup is no longer showing when the launched
        // activity returns.
        btn_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 拍照
                dismiss();
                ImageUtils.openCamera(activity, file);
            }
        });
        btn_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 本地图库
                dismiss();
                Intent intent = new Intent(activity, UserGraphChooseActivity.class);
                // The type given to this constructor travels to the picker as extra_image_type,
                // and request code 10 identifies the result.
                intent.putExtra("extra_image_type", type);
                activity.startActivityForResult(intent, 10);
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 取消
                dismiss();
            }
        });
    }

    /**
     * Same setup as the constructor above, except that the gallery intent always carries "5" as
     * its image type.
     */
    public PhotoPopupWindow(final Activity activity, final View view, final File file) {
        View menuView = View.inflate(activity, R.layout.more_myinfo_photo_pop, null);

        /**
         * 设置弹出窗体的View
         */
        this.setContentView(menuView);
        /**
         * 设置弹出窗体的宽
         */
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        /**
         * 设置弹出窗体的高
         */
        this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

        this.setBackgroundDrawable(new BitmapDrawable());

        this.setFocusable(true);
        this.setOutsideTouchable(true);

        showAtLocation(view, Gravity.BOTTOM, 0, 0);
        update();
        menuView.findViewById(R.id.other_text).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });

        Button btn_camera = (Button) menuView.
                findViewById(R.id.item_popupwindows_camera);
        Button btn_photo = (Button) menuView
                .findViewById(R.id.item_popupwindows_photo);

        Button btn_cancel = (Button) menuView
                .findViewById(R.id.item_popupwindows_cancel);

        btn_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 拍照
                dismiss();
                ImageUtils.openCamera(activity, file);
            }
        });
        btn_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 本地图库
                dismiss();
                Intent intent = new Intent(activity, UserGraphChooseActivity.class);
                intent.putExtra("extra_image_type", "5");
                activity.startActivityForResult(intent, 10);
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 取消
                dismiss();
            }
        });
    }
}
