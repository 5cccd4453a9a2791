/*
 * Shows a grid of a user's private photos, loaded page by page from ApiService, and on the
 * signed-in user's own album lets them add photos by camera or album picker and upload them.
 * LoadPhotosTask fetches pages into PhotoAdapter. New local photos are prepended with selected set
 * true, then uploaded on a background thread that rewrites those same Photo objects and signals
 * the handler to redraw or reload. The fields page, uploadFailed, hasChanges and imagePath are
 * shared by the task, the adapter, the upload thread and the result callbacks. When the screen is
 * opened from a private message, the viewer's send action returns a photo's id and path as this
 * activity's result.
 */
package com.zallalin.yuliao.activity.info;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.BaseFragmentActivity;
import com.zallalin.yuliao.api.ApiResponse;
import com.zallalin.yuliao.api.ApiService;
import com.zallalin.yuliao.config.ApiUrls;
import com.zallalin.yuliao.image.UserGraphChooseActivity;
import com.zallalin.yuliao.model.Photo;
import com.zallalin.yuliao.pic.BitmapCache;
import com.zallalin.yuliao.pic.ImageInfo;
import com.zallalin.yuliao.utils.BroadcastUtils;
import com.zallalin.yuliao.utils.CommonUtil;
import com.zallalin.yuliao.utils.ImageLoader;
import com.zallalin.yuliao.utils.PrivatePhotoViewer;
import com.zallalin.yuliao.utils.UserInfoHelper;
import com.zallalin.yuliao.view.PhotoPopupWindow;
import com.zallalin.yuliao.view.TitleLayout;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyPrivatePhotosActivity extends BaseFragmentActivity {

    private TitleLayout titleLayout;
    private TwinklingRefreshLayout refreshLayout;
    private GridView photosView;
    private PhotoAdapter adapter;
    private LoadPhotosTask loadTask;
    private View noDataView;

    private String userId;
    /**
     * True only when viewing the signed-in user's own album; it adds the leading add tile to the
     * grid and enables adding photos.
     */
    private boolean isSelf = false;
    /**
     * Next page to request; a refresh resets it to 1, and it advances after each result of 50 or
     * more photos.
     */
    private int page = 1;
    private boolean hasChanges = false;//是否有修改
    private boolean openImage = false;//是否需要拍照或打开相册，仅对自己相册生效
    /**
     * Path of the jpg the camera is asked to write; it is set just before the camera popup opens
     * and read when request code 9 returns.
     */
    private String imagePath;
    private boolean fromMessage = false;//是否从私信界面进入
    /**
     * Set by the upload thread when any photo failed; while it is true, every pending photo in the
     * grid shows the failure text.
     */
    private boolean uploadFailed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myphotos);

        userId = getIntent().getStringExtra("user_id");
        openImage = getIntent().getBooleanExtra("img_open", false);
        fromMessage = getIntent().getBooleanExtra("extra_from_msg", false);

        // initUser must run before initViews and loadPhotos, because the add tile and the request
        // both depend on isSelf and on the resolved userId.
        initUser();
        initViews();
        loadPhotos(1);
        // Each "broadcast_user_update_privatephotos" broadcast reloads the first page until
        // onDestroy unregisters the receiver.
        BroadcastUtils.register(this, "broadcast_user_update_privatephotos", userUpdateReceiver);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // openImage is cleared right after the request, so a later reattach does not ask again;
        // the outcome arrives in onPermissionResult with code 100.
        if (isSelf && openImage) {
            requestPermissionsIfNeeded(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            openImage = false;
        }
    }

    private void initUser() {
        // The album counts as the user's own when someone is signed in and the extra is missing or
        // equals their id. userId is then replaced by the signed-in id so the photo request always
        // names a concrete user. With no signed-in user, the album is treated as someone else's.
        if (UserInfoHelper.currentUser != null && (UserInfoHelper.currentUser.userId.equals(userId) || TextUtils.isEmpty(userId))) {
            isSelf = true;
            userId = UserInfoHelper.currentUser.userId;
        } else {
            isSelf = false;
        }
    }

    private void initViews() {
        titleLayout = (TitleLayout) findViewById(R.id.title_layout);
        bindTitleLayout(titleLayout);

        noDataView = findViewById(R.id.nodata_text);
        refreshLayout = (TwinklingRefreshLayout) findViewById(R.id.TwinklingRefreshLayout);
        setupRefreshLayout(refreshLayout);
        refreshLayout.setOnRefreshListener(refreshListener);

        photosView = (GridView) findViewById(R.id.photos_view);
        adapter = new PhotoAdapter(this);
        // The adapter's self flag comes from fromMessage, not isSelf, and is only passed through
        // to the photo viewer.
        adapter.setSelf(fromMessage);
        photosView.setAdapter(adapter);

        // Fired by the viewer's send action: the chosen photo's id and path go back to the caller
        // and the screen closes.
        adapter.setClickListener(new PrivatePhotoViewer.OnPhotoSendListener() {
            @Override
            public void onPhotoSend(String id, String path) {
                Intent intent = new Intent();
                intent.putExtra("extra_private_id", id);
                intent.putExtra("extra_private_path", path);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        BroadcastUtils.unregister(this, userUpdateReceiver);
        CommonUtil.clearImageCache(this);
        // Cancelling stops an in-flight page load from reaching onPostExecute and touching views
        // after destroy.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Leaving broadcasts "broadcast_user_update_datas" only after uploads were prepended, and
        // only once per set of changes.
        if (hasChanges) {
            hasChanges = false;
            BroadcastUtils.send(this, "broadcast_user_update_datas");
        }
    }

    BroadcastReceiver userUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadPhotos(1);
        }
    };

    RefreshListenerAdapter refreshListener = new RefreshListenerAdapter() {
        // Pull to refresh reloads page 1; load-more appends the next page.
        @Override
        public void onRefresh(TwinklingRefreshLayout refreshLayout) {
            loadPhotos(1);
        }

        @Override
        public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
            loadPhotos(2);
        }
    };

    private void loadPhotos(int type) {
        // A call is dropped while a load is still running, so a refresh during a load-more is
        // ignored rather than queued. Type 1 resets to page 1; type 2 keeps the page already
        // advanced by the last full result.
        if (loadTask == null || loadTask.getStatus() != AsyncTask.Status.RUNNING) {
            if (type == 1) {
                page = 1;
            }
            loadTask = new LoadPhotosTask(type);
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    class LoadPhotosTask extends AsyncTask<Void, Void, List<Photo>> {

        /**
         * 1 replaces the grid with the first page; any other value appends.
         */
        private int type = 1;

        public LoadPhotosTask(int type) {
            this.type = type;
        }

        @Override
        protected List<Photo> doInBackground(Void... voids) {
            // Reads the shared page field when the task runs, so it requests the page loadPhotos
            // set before starting it.
            return ApiService.getPhotoList(userId, page);
        }

        @Override
        protected void onPostExecute(List<Photo> datas) {
            super.onPostExecute(datas);

            if (type == 1) {
                refreshLayout.finishRefreshing();
            } else {
                refreshLayout.finishLoadmore();
            }

            // The empty view appears only when a refresh returns null or no photos; a load-more
            // never shows it, even if it returns nothing.
            if ((datas != null && datas.size() != 0) || type != 1) {
                noDataView.setVisibility(View.GONE);
            } else {
                noDataView.setVisibility(View.VISIBLE);
            }

            // A result of 50 or more is taken to mean more pages exist. Example: the first load
            // returns 50, so page becomes 2 and load-more is enabled; page 2 then returns 30, so
            // load-more is turned off and page stays 2.
            if (datas != null && datas.size() >= 50) {
                page++;
                refreshLayout.setEnableLoadmore(true);
            } else {
                refreshLayout.setEnableLoadmore(false);
            }

            // A null result on refresh empties the grid; on load-more it leaves the grid
            // unchanged.
            if (type == 1) {
                adapter.setPhotos(datas);
            } else {
                adapter.addPhotos(datas);
            }
        }
    }

    /**
     * In self mode, position 0 is the add tile and photo i sits at position i + 1.
     */
    class PhotoAdapter extends BaseAdapter {

        class ViewHolder {
            ImageView image;
            View container;
            TextView text;
        }

        private Context context;
        private LayoutInflater inflater;
        private List<Photo> photos;
        private int itemSize;
        private int imageSpacing;
        private PrivatePhotoViewer.OnPhotoSendListener clickListener;
        private boolean self;

        public PhotoAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.photos = new ArrayList<>();
            imageSpacing = CommonUtil.dpToPx(context, 5);
            // Four square tiles share the screen width minus five gaps. Example: a 1080 px screen
            // with a 15 px gap gives (1080 - 75) / 4 = 251 px per side.
            itemSize = (CommonUtil.getScreenWidth(context) - 5 * imageSpacing) / 4;
        }

        public void setSelf(boolean self) {
            this.self = self;
        }

        public void setClickListener(PrivatePhotoViewer.OnPhotoSendListener clickListener) {
            this.clickListener = clickListener;
        }

        public void addPhotos(List<Photo> datas) {
            if (datas != null) {
                this.photos.addAll(datas);
                notifyDataSetChanged();
            }
        }

        public void setPhotos(List<Photo> datas) {
            this.photos.clear();
            if (datas != null) {
                this.photos.addAll(datas);
            }
            notifyDataSetChanged();
        }

        /**
         * Puts freshly picked local photos at the top, hides the empty view, marks the album
         * changed and uploads these same Photo instances, so the upload thread's edits appear in
         * the grid on the next redraw.
         */
        public void prependPhotos(List<Photo> datas) {
            if (datas != null) {
                hasChanges = true;
                noDataView.setVisibility(View.GONE);
                this.photos.addAll(0, datas);
                notifyDataSetChanged();

                uploadPhotos(datas);
            }
        }

        /**
         * Keeps only photos whose selected flag is false, that is, those no longer waiting to
         * upload, in grid order.
         */
        private List<Photo> getUploadedPhotos() {
            List<Photo> newPhotos = new ArrayList<>();
            for (int i = 0; i < photos.size(); i++) {
                Photo photo = photos.get(i);
                if (!photo.selected) {
                    newPhotos.add(photo);
                }
            }
            return newPhotos;
        }

        /**
         * Matches on giftName, which holds the image path or URL. It returns 0 when there is no
         * match or the list is empty, so the viewer then opens at the first photo.
         */
        private int indexOfPath(List<Photo> datas, String imgPath) {
            if (datas != null && datas.size() > 0) {
                for (int i = 0; i < datas.size(); i++) {
                    if (datas.get(i).giftName.equals(imgPath)) {
                        return i;
                    }
                }
            }
            return 0;
        }

        @Override
        public int getCount() {
            // One extra slot holds the add tile when viewing your own album.
            return isSelf ? photos.size() + 1 : photos.size();
        }

        @Override
        public Object getItem(int position) {
            return getPhoto(position);
        }

        /**
         * Shifts by one in self mode to skip the add tile; an out-of-range position, such as 0 in
         * self mode, yields null instead of throwing.
         */
        public Photo getPhoto(int position) {
            Photo photo = null;
            try {
                photo = isSelf ? photos.get(position - 1) : photos.get(position);
            } catch (Exception e) {
            }
            return photo;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views without a holder tag are inflated and sized square once; recycled views reuse
            // their holder.
            if (convertView == null || convertView.getTag() == null) {
                ViewHolder holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.activity_myphotos_item, null);
                holder.image = (ImageView) convertView.findViewById(R.id.private_img);
                holder.text = (TextView) convertView.findViewById(R.id.pic_text);
                holder.container = convertView.findViewById(R.id.pic_layout);

                holder.container.getLayoutParams().width = itemSize;
                holder.container.getLayoutParams().height = itemSize;
                convertView.setTag(holder);
            }

            final ViewHolder holder = (ViewHolder) convertView.getTag();
            // The add tile requests camera and storage permission; a grant leads to the camera
            // popup or album chooser in onPermissionResult.
            if (isSelf && position == 0) {
                holder.image.setImageResource(R.drawable.icon_add_photo);
                holder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        requestPermissionsIfNeeded(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                    }
                });
            } else {
                final Photo photo = getPhoto(position);
                // A giftIcon of "0" loads through the rounded placeholder loader; locally added
                // photos carry "1" and load normally.
                if ("0".equals(photo.giftIcon)) {
                    ImageLoader.loadRoundedPlaceholder(context, photo.giftName, holder.image);
                } else {
                    ImageLoader.loadNormalImage(context, photo.giftName, holder.image);
                }

                // Pending photos (selected true) keep their label visible, and its text switches
                // to the failure message once uploadFailed is set.
                if (photo.selected) {
                    holder.text.setVisibility(View.VISIBLE);
                    if (uploadFailed) {
                        holder.text.setVisibility(View.VISIBLE);
                        holder.text.setText("上传失败");
                    }
                } else {
                    holder.text.setVisibility(View.GONE);
                }

                holder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Taps on pending photos do nothing. Uploaded ones open the viewer over
                        // the uploaded photos only, starting at this photo's index among them.
                        if (!photo.selected) {
                            PrivatePhotoViewer viewer = new PrivatePhotoViewer(context);
                            List<Photo> newPhotos = getUploadedPhotos();
                            viewer.showPhotos(newPhotos, indexOfPath(newPhotos, photo.giftName), userId, self, clickListener);
                        }
                    }
                });
            }

            return convertView;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful returns are handled: request 9 is the camera, and any other code is
        // treated as an album pick.
        if (resultCode == RESULT_OK) {
            if (requestCode == 9) {
                //拍照返回的图片
                List<Photo> newPhotos = new ArrayList<>();
                Photo photo = new Photo();
                // imagePath was set in onPermissionResult before the camera opened.
                photo.giftName = imagePath;
                photo.selected = true;
                photo.giftIcon = "1";
                newPhotos.add(photo);
                adapter.prependPhotos(newPhotos);
            } else {
                //相册中选择的图片
                if (BitmapCache.images.size() > 0) {
                    List<Photo> newPhotos = new ArrayList<>();
                    // The picker leaves its choices in the static BitmapCache.images. They are
                    // copied as pending photos and the list is cleared so the next pick does not
                    // repeat them.
                    for (ImageInfo image : BitmapCache.images) {
                        Photo photo = new Photo();
                        photo.giftName = image.path;
                        photo.selected = true;
                        photo.giftIcon = "1";
                        newPhotos.add(photo);
                    }
                    BitmapCache.images.clear();
                    adapter.prependPhotos(newPhotos);
                }
            }
        }
    }

    @Override
    public void onPermissionResult(int requestCode, int[] grantResults) {
        super.onPermissionResult(requestCode, grantResults);

        // Both camera and storage permissions must be granted. openImage goes to the album
        // chooser; otherwise a timestamp-named jpg is prepared for the camera popup.
        if (requestCode == 100 && grantResults.length >= 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            if (isSelf && openImage) {
                // The chooser returns with request code 10, which onActivityResult handles in its
                // album branch.
                Intent intent = new Intent(this, UserGraphChooseActivity.class);
                intent.putExtra("extra_image_type", "6");
                startActivityForResult(intent, 10);
            } else {
                File photo = new File(ApiUrls.photoDir + File.separator + System.currentTimeMillis() + ".jpg");
                // Kept for onActivityResult, which builds the new photo from this path when the
                // camera returns.
                imagePath = photo.getPath();
                new PhotoPopupWindow(this, titleLayout, photo, "6");
            }
        }
    }

    /**
     * Runs off the main thread because each upload and the final post are network calls; a null or
     * empty list returns at once.
     */
    private void uploadPhotos(final List<Photo> photos) {
        if (photos == null || photos.size() == 0) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Files are uploaded one by one. A failed file (no URL back) is skipped but keeps
                // its local path, and the rest go to the server as one comma-joined list.
                String paths = "";
                List<Photo> uploaded = new ArrayList<>();
                for (int i = 0; i < photos.size(); i++) {
                    try {
                        Photo photo = photos.get(i);
                        String imgUrl = CommonUtil.uploadImage(photo.giftName);
                        if (TextUtils.isEmpty(imgUrl)) continue;
                        // Example: two successful uploads give "u1,u2," and the trailing comma is
                        // cut below, leaving "u1,u2".
                        paths += imgUrl + ",";
                        // Writes the remote URL into the same Photo object shown in the grid,
                        // replacing its local path.
                        photo.giftName = imgUrl;
                        uploaded.add(photo);
                    } catch (Exception e) {
                    }
                }
                if (paths.length() > 0) {
                    paths = paths.substring(0, paths.length() - 1);
                    Map<String, Object> params = new HashMap<>();
                    params.put("pic", paths);
                    String json = CommonUtil.postEncrypted(ApiUrls.uploadPicUrl, params);
                    ApiResponse response = ApiResponse.fromJson(json);
                    // Code 1000 means success. The photos uploaded above are marked uploaded; any
                    // skipped one stays pending and shows the failure text.
                    if (response.getCode() == 1000) {
                        // Example: three photos picked, two uploaded and code 1000 returned:
                        // uploadFailed becomes true, the two are cleared and the third stays
                        // pending with the failure text.
                        uploadFailed = uploaded.size() < photos.size();
                        for (int i = 0; i < uploaded.size(); i++) {
                            uploaded.get(i).selected = false;
                        }
                    } else {
                        uploadFailed = true;
                    }
                    // The handler brings the result back to the main thread, where views can be
                    // updated.
                    handler.sendEmptyMessage(1);
                } else {
                    // Every file failed: the grid shows them all as failed.
                    uploadFailed = true;
                    handler.sendEmptyMessage(1);
                }
            }
        }).start();
    }

    /**
     * For message 1, a screen opened from a private message reloads the first page from the
     * server; otherwise the grid just redraws the Photo objects the upload thread changed.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (fromMessage) {
                    loadPhotos(1);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

}
