/*
 * Exercises ShowPlayActivity, the pager that plays shows, against BackendServer and EMClient. It
 * covers opening from the show list or from a chat message, view counting, and unlocking private
 * shows with gold. It also covers praise and gifts with their messages to the owner, the share
 * sheet with report or delete, and server answers that arrive late. Helpers open the player on one
 * show id, click through unlock and share, and read page fragments out of the ViewPager adapter.
 * Gold is set by rich on both the backend and the app's current user, so balances can be checked
 * on both sides after a paid action.
 */
package com.zallalin.yuliao.activity.show;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.SurfaceView;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.HomeActivity;
import com.zallalin.yuliao.activity.info.UserPageActivity;
import com.zallalin.yuliao.activity.msg.MsgMoreActivity;
import com.zallalin.yuliao.fragment.home.show.ShowListFragment;
import com.zallalin.yuliao.fragment.home.show.ShowTestBase;
import com.zallalin.yuliao.model.UserProfile;
import com.zallalin.yuliao.utils.ShareHelper;
import com.zallalin.yuliao.utils.UserInfoHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import backend.BackendServer;

/** J12-J15: playing, unlocking, praising, gifting, sharing and deleting shows. */
public class ShowPlayActivityTest extends ShowTestBase {

    @Test
    public void theTappedShowPlaysAndEachShowSwipedToCountsAView() throws Exception {
        String her = user("小红", "0");
        // A private show, last argument 1, created before a public dance show.
        String locked = show(her, "私房", "1", "1");
        String dance = show(her, "跳舞", "2", "0");
        HomeActivity home = home("13800000001", "小明", "1");
        home.findViewById(R.id.Right_Text).performClick();
        GridView grid = (GridView) fragment(home.getSupportFragmentManager(), ShowListFragment.class)
                .getView().findViewById(R.id.shows_view);
        // The list holds both shows; tapping position 1 opens the player at the same index, which
        // is the first show created.
        waitUntil(() -> grid.getChildCount() == 2);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        ShowPlayActivity play = Robolectric.buildActivity(ShowPlayActivity.class, next(ShowPlayActivity.class)).setup().get();

        View page = page(play, 1);
        assertEquals("小红", text(page, R.id.Name_Text));
        assertEquals("秀身材", text(page, R.id.Type_Text));
        assertEquals("私房", text(page, R.id.Title_Text));
        // The locked page shows the unlock button and creates no player even once the surface
        // exists, yet its view is still counted.
        assertEquals(View.VISIBLE, play.findViewById(R.id.Unlock_Text).getVisibility());
        createSurface((SurfaceView) play.findViewById(R.id.surfaceView));
        assertNull(play.player);
        waitUntil(() -> BackendServer.requests("/show!addhotcnt.htm").size() == 1);
        assertEquals(locked, BackendServer.requests("/show!addhotcnt.htm").get(0).get("showid"));

        ((ViewPager) play.findViewById(R.id.View_Pager)).setCurrentItem(0);
        assertEquals(View.GONE, play.findViewById(R.id.Unlock_Text).getVisibility());
        createSurface((SurfaceView) play.findViewById(R.id.surfaceView));
        videoSize(play.player);
        waitUntil(() -> play.player.isPlaying());
        assertEquals(View.GONE, page(play, 0).findViewById(R.id.Cover_Image).getVisibility());
        waitUntil(() -> BackendServer.requests("/show!addhotcnt.htm").size() == 2);
        assertEquals(dance, BackendServer.requests("/show!addhotcnt.htm").get(1).get("showid"));

        // Tapping the avatar queues the owner's page; Close_Image finishes the player.
        page(play, 0).findViewById(R.id.Head_Image).performClick();
        assertEquals(her, next(UserPageActivity.class).getStringExtra("extra_user_id"));
        page(play, 0).findViewById(R.id.Close_Image).performClick();
        assertTrue(play.isFinishing());
    }

    @Test
    public void aShowMessageInChatOpensThePlayerAtThatShow() throws Exception {
        String her = user("小红", "0");
        String dance = show(her, "跳舞", "2", "0");
        home("13800000001", "小明", "1");
        // A show message carries the show's id and cover in its attributes; the chat list renders
        // it with show_img_left.
        EMClient.Server.receive(her, null, "赞了你的秀", "ctype", "show", "item_type", "0", "item_id", dance, "item_url", COVER);
        MsgMoreActivity chat = Robolectric.buildActivity(MsgMoreActivity.class,
                new Intent().putExtra("userid", her).putExtra("username", "小红")).setup().get();
        ListView messages = (ListView) chat.findViewById(R.id.msg_list);
        // Waits until the last row of the list is the show row before clicking it.
        waitUntil(() -> messages.getChildCount() > 0 && messages.getChildAt(messages.getChildCount() - 1)
                .findViewById(R.id.show_img_left) != null);
        messages.getChildAt(messages.getChildCount() - 1).findViewById(R.id.show_img_left).performClick();

        ShowPlayActivity play = Robolectric.buildActivity(ShowPlayActivity.class, next(ShowPlayActivity.class)).setup().get();
        // Opened by id, the player is expected to fetch the show with showdetail before the pager
        // gets its adapter.
        waitUntil(() -> ((ViewPager) play.findViewById(R.id.View_Pager)).getAdapter() != null);
        assertEquals("跳舞", text(page(play, 0), R.id.Title_Text));
        assertEquals(dance, BackendServer.requests("/show!showdetail.htm").get(0).get("showid"));
    }

    @Test
    public void withoutShowsThePlayerSaysSoAndCloses() {
        login("13800000001", "小明", "1");
        // Started with no show extras, the player toasts a data error and finishes.
        ShowPlayActivity play = Robolectric.buildActivity(ShowPlayActivity.class).setup().get();
        assertEquals("数据异常", ShadowToast.getTextOfLatestToast());
        assertTrue(play.isFinishing());
    }

    @Test
    public void unlockingAPrivateShowPays1500CoinsAndPlaysIt() throws Exception {
        String her = user("小红", "0");
        String locked = show(her, "私房", "1", "1");
        // With 2000 gold the 1500 price is taken: 2000 − 1500 = 500 for him and 1500 Y coins for
        // her; the show then plays.
        String me = rich("2000");
        ShowPlayActivity play = play(locked);
        TextView unlock = (TextView) play.findViewById(R.id.Unlock_Text);
        unlock.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("是否支付1500金币解锁该私密秀", text(confirm.findViewById(android.R.id.content), R.id.content_text));
        confirm.findViewById(R.id.right_btn).performClick();
        waitUntil(() -> unlock.getVisibility() == View.GONE);
        assertEquals("500", BackendServer.user(me).get("goldcoin"));
        assertEquals("1500", BackendServer.user(her).get("ycoin"));
        createSurface((SurfaceView) play.findViewById(R.id.surfaceView));
        videoSize(play.player);
        waitUntil(() -> play.player.isPlaying());
    }

    @Test
    public void anUnlockAlreadyPaidPlaysAndOneWithoutCoinsOffersARecharge() throws Exception {
        String her = user("小红", "0");
        String locked = show(her, "私房", "1", "1");
        // Exactly 1500 gold: the first unlock leaves 0, so the stale player's later unlock can
        // only succeed through the server's already-unlocked answer.
        rich("1500");
        ShowPlayActivity stale = play(locked);
        ShowPlayActivity play = play(locked);
        unlock(play);
        waitUntil(() -> play.findViewById(R.id.Unlock_Text).getVisibility() == View.GONE);
        // the first player still shows the lock: the server answers 2004 and it plays too
        unlock(stale);
        waitUntil(() -> stale.findViewById(R.id.Unlock_Text).getVisibility() == View.GONE);
        assertEquals("已经解锁过了", ShadowToast.getTextOfLatestToast());

        // A second locked show cannot be paid from 0 gold: a recharge dialog replaces the confirm
        // dialog and the lock stays.
        String other = show(her, "私房2", "1", "1");
        ShowPlayActivity poor = play(other);
        Dialog confirm = unlock(poor);
        // Waits for a dialog newer than the confirm dialog that unlock returned.
        waitUntil(() -> ShadowDialog.getLatestDialog() != confirm);
        assertEquals("解锁失败，请充值金币后再试",
                text(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), R.id.content_text));
        assertEquals(View.VISIBLE, poor.findViewById(R.id.Unlock_Text).getVisibility());
    }

    @Test
    public void praiseAndGiftsChangeTheCountsAndTellTheOwner() throws Exception {
        String her = user("小红", "0");
        String dance = show(her, "跳舞", "2", "0");
        // 250 gold on a dance show: one praise, two cucumber gifts, then a gift he cannot afford.
        String me = rich("250");
        View page = page(play(dance), 0);
        // Gift sending depends on UserProfile.tags, so the list must have loaded first.
        waitUntil(() -> UserProfile.tags != null);
        // the floating gifts end at once, so the combo banner's 2 s are not run through
        ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale", ClassParameter.from(float.class, 0f));

        page.findViewById(R.id.Praise_View).performClick();
        waitUntil(() -> "1".equals(text(page, R.id.Praise_Count_Text)));
        // A second praise is not sent again: showzan is requested once, the count stays 1, and the
        // owner gets a praise message naming the show.
        page.findViewById(R.id.Praise_View).performClick();
        assertEquals(1, BackendServer.requests("/show!showzan.htm").size());
        EMMessage praise = EMClient.getInstance().chatManager().getConversation(her).getLastMessage();
        assertEquals("赞了你的秀", text(praise));
        assertEquals(dance, praise.getStringAttribute("item_id", ""));

        // The first tap opens the send banner and the second makes a combo of 2: 250 − 2 × 100 =
        // 50 gold on the server and in the app, and each gift message costs 100 gold and earns her
        // 100 Y coins.
        page.findViewById(R.id.huanggua_view).performClick();
        waitUntil(() -> page.findViewById(R.id.Send_View).getVisibility() == View.VISIBLE);
        page.findViewById(R.id.huanggua_view).performClick();
        waitUntil(() -> shadowOf(((ImageView) page.findViewById(R.id.Count2_Image)).getDrawable())
                .getCreatedFromResId() == R.drawable.icon_2);
        assertEquals("大黄瓜要不要?", text(page, R.id.Send_Text));
        assertEquals("50", UserInfoHelper.currentUser.goldCoin);
        assertEquals("50", BackendServer.user(me).get("goldcoin"));
        EMMessage gift = EMClient.getInstance().chatManager().getConversation(her).getLastMessage();
        assertEquals("问你大黄瓜要不要", text(gift));
        assertEquals("100", gift.getStringAttribute("item_cost_gold_coin", ""));
        assertEquals("100", gift.getStringAttribute("item_earin_y_coin", ""));

        // The third gift request, giftid 102, is refused for lack of gold and answered with a
        // recharge dialog.
        page.findViewById(R.id.zouxin_view).performClick();
        waitUntil(() -> BackendServer.requests("/show!sendShowGift.htm").size() == 3 && ShadowDialog.getLatestDialog() != null);
        assertEquals("金币不足，赠送礼物失败，\n请充值后再试",
                text(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), R.id.content_text));
        assertEquals("102", BackendServer.requests("/show!sendShowGift.htm").get(2).get("giftid"));
    }

    @Test
    public void othersShowsShareToWechatAndOwnShowsCanBeDeleted() throws Exception {
        String her = user("小红", "0");
        String hers = show(her, "跳舞", "2", "0");
        HomeActivity home = home("13800000001", "小明", "1");
        String mine = show(UserInfoHelper.currentUser.userId, "我的秀", "3", "0");

        // Someone else's show offers report in the sheet's extra slot, with the report view
        // hidden; the friend share records a share id and closes the sheet.
        Dialog sheet = share(play(hers));
        assertEquals("举报", text(sheet.findViewById(android.R.id.content), R.id.Extra_Text));
        assertEquals(View.INVISIBLE, sheet.findViewById(R.id.Share_Report_View).getVisibility());
        sheet.findViewById(R.id.Share_Friend_View).performClick();
        assertTrue(ShareHelper.showShareId.startsWith("ShareShow"));
        assertFalse(sheet.isShowing());

        // The list is refreshed first so the delete can be seen to drop it from 2 shows to 1.
        home.findViewById(R.id.Right_Text).performClick();
        GridView grid = (GridView) fragment(home.getSupportFragmentManager(), ShowListFragment.class)
                .getView().findViewById(R.id.shows_view);
        ((TwinklingRefreshLayout) grid.getParent()).startRefresh();
        waitUntil(() -> grid.getCount() == 2);
        // On his own show the same slot becomes delete, which sends deleteshow with that id.
        sheet = share(play(mine));
        assertEquals("删除", text(sheet.findViewById(android.R.id.content), R.id.Extra_Text));
        sheet.findViewById(R.id.Share_Report_View).performClick();
        waitUntil(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(mine, BackendServer.requests("/show!deleteshow.htm").get(0).get("showid"));
        waitUntil(() -> grid.getCount() == 1);
    }

    @Test
    public void aGiftMissingFromAShortGiftListIsNotSent() throws Exception {
        String dance = show(user("小红", "0"), "跳舞", "2", "0");
        rich("250");
        View page = page(play(dance), 0);
        waitUntil(() -> UserProfile.tags != null);
        // The gift list is cut to its first entry, gift 101; the cucumber gift is then missing, so
        // only the first tap's request is sent.
        UserProfile.tags = new ArrayList<>(UserProfile.tags.subList(0, 1));
        try {
            page.findViewById(R.id.zoushen_view).performClick();
            page.findViewById(R.id.huanggua_view).performClick();
            waitUntil(() -> BackendServer.requests("/show!sendShowGift.htm").size() == 1);
            assertEquals("101", BackendServer.requests("/show!sendShowGift.htm").get(0).get("giftid"));
        } finally {
            // Resets the shared static list even when the test fails, so the cut copy does not
            // reach later tests.
            UserProfile.tags = null;
        }
    }

    @Test
    public void aPraiseAnsweredAfterThePlayerClosedIsStillAnnounced() throws Exception {
        String dance = show(user("小红", "0"), "跳舞", "2", "0");
        start("13800000001", "小明", "1");
        ActivityController<ShowPlayActivity> player = Robolectric.buildActivity(ShowPlayActivity.class,
                new Intent().putExtra("extra_user_show_id", dance)).setup();
        waitUntil(() -> ((ViewPager) player.get().findViewById(R.id.View_Pager)).getAdapter() != null);
        // the stand-in answers only once the player is closed
        synchronized (ReflectionHelpers.getStaticField(BackendServer.class, "store")) {
            page(player.get(), 0).findViewById(R.id.Praise_View).performClick();
            player.pause().stop().destroy();
        }
        // The praise broadcast must still be sent although the player that asked for it is
        // destroyed.
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(sent -> "action_user_praise_show".equals(sent.getAction())));
    }

    @Test
    public void theShareSheetOpensWhenTheCoverCannotBeLoaded() throws Exception {
        Map<String, String> fields = new HashMap<>();
        fields.put("title", "跳舞");
        fields.put("type", "2");
        // The cover points at a file the server does not have; the share sheet must still open
        // with its report label.
        fields.put("showpic", "http://server.example/files/missing.png");
        fields.put("showvdo", VIDEO);
        String dance = BackendServer.addShow(user("小红", "0"), fields);
        start("13800000001", "小明", "1");
        Dialog sheet = share(play(dance));
        assertEquals("举报", text(sheet.findViewById(android.R.id.content), R.id.Extra_Text));
    }

    /** The man logged in, with this much gold on the stand-in and in the app. */
    private static String rich(String gold) throws Exception {
        start("13800000001", "小明", "1");
        Map<String, String> fields = new HashMap<>();
        fields.put("goldcoin", gold);
        BackendServer.setUser(UserInfoHelper.currentUser.userId, fields);
        UserInfoHelper.currentUser.goldCoin = gold;
        // Returns his id so callers can check his backend balance after payments.
        return UserInfoHelper.currentUser.userId;
    }

    /** The player opened at one show, as a show message in chat opens it. */
    private static ShowPlayActivity play(String show) throws Exception {
        ShowPlayActivity play = Robolectric.buildActivity(ShowPlayActivity.class,
                new Intent().putExtra("extra_user_show_id", show)).setup().get();
        // Waits for the adapter, since the show is fetched by id before the pager is filled.
        waitUntil(() -> ((ViewPager) play.findViewById(R.id.View_Pager)).getAdapter() != null);
        return play;
    }

    private static Dialog unlock(ShowPlayActivity play) {
        // Taps unlock and confirms; the confirm dialog is returned so callers can wait for a newer
        // one.
        play.findViewById(R.id.Unlock_Text).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.right_btn).performClick();
        return confirm;
    }

    private static Dialog share(ShowPlayActivity play) throws Exception {
        // Remembers the latest dialog before the tap, so the wait ends only on a new sheet that is
        // showing.
        Dialog before = ShadowDialog.getLatestDialog();
        page(play, 0).findViewById(R.id.Share_Image).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static View page(ShowPlayActivity play, int index) {
        // Root view of the page fragment at index, taken from the pager's FragmentPagerAdapter.
        ViewPager pager = (ViewPager) play.findViewById(R.id.View_Pager);
        return ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(index).getView();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(EMMessage message) {
        // Text of a text message; any other body type fails the cast.
        return ((com.hyphenate.chat.EMTextMessageBody) message.getBody()).getMessage();
    }
}
