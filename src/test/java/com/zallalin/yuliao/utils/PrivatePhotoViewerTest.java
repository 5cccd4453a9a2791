/*
 * Follows a private photo from its uploader to a paying viewer. herPhotoThenLoginAsMan leaves one
 * photo on her account and logs in a second user with a chosen gold balance, against the unlock
 * price of 500 the viewer shows. The first test opens the photo from her page with enough gold and
 * checks both balances and the unlock request. The second opens it from her private album with too
 * little gold and checks the recharge offer.
 */
package com.zallalin.yuliao.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.zallalin.yuliao.AppTestBase;
import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.info.MyPrivatePhotosActivity;
import com.zallalin.yuliao.activity.info.UserPageActivity;
import com.zallalin.yuliao.activity.leftmenu.MyMoneyActivity;
import com.zallalin.yuliao.config.ApiUrls;
import com.zallalin.yuliao.model.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import backend.BackendServer;

public class PrivatePhotoViewerTest extends AppTestBase {

    private static final String PHOTO = "http://server.example/files/p1.jpg";

    /** A woman with one private photo, sent through the app's own upload call; then a man with this gold logs in. */
    private static UserInfo herPhotoThenLoginAsMan(String gold) {
        // The upload is sent while she is still logged in, so the backend takes it under her
        // session cookie.
        UserInfo her = login("13800000045", "阿花", "0");
        Map<String, Object> pic = new HashMap<>();
        pic.put("pic", PHOTO);
        CommonUtil.postEncrypted(ApiUrls.uploadPicUrl, pic);
        UserInfo me = login("13800000046", "阿明", "1");
        // His balance is set on the backend after login; the tests use 800 and 100, either side of
        // the 500 price.
        BackendServer.setUser(me.userId, Collections.singletonMap("goldcoin", gold));
        return her;
    }

    private static Dialog openViewer(GridView grid) throws Exception {
        waitUntil(() -> grid.getVisibility() == View.VISIBLE && grid.getAdapter().getCount() == 1);
        // Robolectric lays out no grid children by itself, so populating them lets the click reach
        // item 0.
        shadowOf(grid).populateItems();
        shadowOf(grid).performItemClick(0);
        Dialog viewer = ShadowDialog.getLatestDialog();
        // The viewer's contents may appear after the dialog shows, so wait for the unlock text
        // before reading it.
        waitUntil(() -> viewer.findViewById(R.id.jiesuo_text) != null);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.jiesuo_layout).getVisibility());
        assertEquals("500", ((TextView) viewer.findViewById(R.id.jiesuo_text)).getText().toString());
        return viewer;
    }

    @Test
    public void visitorPaysToUnlockALockedPhotoOnHerPage() throws Exception {
        UserInfo her = herPhotoThenLoginAsMan("800");
        UserPageActivity page = Robolectric.buildActivity(UserPageActivity.class,
                new Intent().putExtra("extra_user_id", her.userId)).setup().get();
        Dialog viewer = openViewer(page.findViewById(R.id.Photo_Grid));
        assertEquals(View.GONE, viewer.findViewById(R.id.more_img).getVisibility());

        viewer.findViewById(R.id.jiesuo_text).performClick();
        waitUntil(() -> viewer.findViewById(R.id.jiesuo_layout).getVisibility() == View.GONE);
        // Unlocking with 800 gold leaves 800 - 500 = 300 for him, and her ycoin then reads 500.
        assertEquals("300", UserInfoHelper.currentUser.goldCoin);
        // The first lookPic request names the photo by its URL and the owner by her id.
        Map<String, String> unlock = BackendServer.requests("/photo!lookPic.htm").get(0);
        assertEquals(PHOTO, unlock.get("picid"));
        assertEquals(her.userId, unlock.get("owneruserid"));
        assertEquals("500", BackendServer.user(her.userId).get("ycoin"));
    }

    @Test
    public void withTooLittleGoldTheAlbumOffersARecharge() throws Exception {
        UserInfo her = herPhotoThenLoginAsMan("100");
        UserPageActivity page = Robolectric.buildActivity(UserPageActivity.class,
                new Intent().putExtra("extra_user_id", her.userId)).setup().get();
        // The count text turns to 1 once her page has loaded her photo.
        waitUntil(() -> "1".contentEquals(((TextView) page.findViewById(R.id.Photo_Count_Text)).getText()));
        page.findViewById(R.id.Private_View).performClick();
        MyPrivatePhotosActivity album = Robolectric.buildActivity(MyPrivatePhotosActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        GridView photos = album.findViewById(R.id.photos_view);
        waitUntil(() -> photos.getAdapter().getCount() == 1);
        shadowOf(photos).populateItems();
        // In the album, the viewer opens from the cell's private_img view rather than from an item
        // click.
        photos.getChildAt(0).findViewById(R.id.private_img).performClick();
        Dialog viewer = ShadowDialog.getLatestDialog();
        waitUntil(() -> viewer.findViewById(R.id.jiesuo_text) != null);

        viewer.findViewById(R.id.jiesuo_text).performClick();
        // With 100 gold, below the 500 price, unlocking opens a second dialog instead of charging.
        waitUntil(() -> ShadowDialog.getLatestDialog() != viewer);
        Dialog recharge = ShadowDialog.getLatestDialog();
        assertEquals("金币余额不足，查看私照失败，请充值后再试",
                ((TextView) recharge.findViewById(R.id.content_text)).getText().toString());
        // The right button opens the money screen tagged with its source. His server balance stays
        // 100 and the viewer stays open.
        recharge.findViewById(R.id.right_btn).performClick();
        Intent money = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MyMoneyActivity.class.getName(), money.getComponent().getClassName());
        assertEquals("GoldPageFromPrivatePhoto", money.getStringExtra("extra_from_type"));
        assertEquals("100", BackendServer.user(UserInfoHelper.currentUser.userId).get("goldcoin"));
        assertTrue(viewer.isShowing());
    }
}
