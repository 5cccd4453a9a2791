/*
 * Tests the user profile page across the sexes of the viewer and the viewed user and the page's
 * entry points. Each test first sets up the users, photos, shows, gifts, gold and guardians
 * through the backend and the app's APIs, logging in as whoever must act. It then logs in as the
 * viewer, opens the page and reads the views' text and visibility. The actions covered are follow
 * and unfollow, the WeChat exchange, giving gifts with a count, a woman's greeting, and guarding a
 * woman. Each action is checked both in the backend's recorded requests and user fields and in the
 * chat messages sent through EMClient.
 */
package com.zallalin.yuliao.activity.info;

import static com.zallalin.yuliao.ChatTests.dialogTexts;
import static com.zallalin.yuliao.ProfileFixtures.dialogWith;
import static com.zallalin.yuliao.ProfileFixtures.lastMessageTo;
import static com.zallalin.yuliao.ProfileFixtures.loginAs;
import static com.zallalin.yuliao.ProfileFixtures.next;
import static com.zallalin.yuliao.ProfileFixtures.openPage;
import static com.zallalin.yuliao.ProfileFixtures.showPage;
import static com.zallalin.yuliao.ProfileFixtures.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.zallalin.yuliao.AppTestBase;
import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.leftmenu.MyMoneyActivity;
import com.zallalin.yuliao.api.ApiService;
import com.zallalin.yuliao.api.GiftApi;
import com.zallalin.yuliao.config.ApiUrls;
import com.zallalin.yuliao.config.GreetingPicker;
import com.zallalin.yuliao.utils.CommonUtil;
import com.zallalin.yuliao.utils.GiftDialogs;
import com.zallalin.yuliao.utils.UserInfoHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import backend.BackendServer;

public class UserPageActivityTest extends AppTestBase {

    private static String text(View root, int id) {
        // The view must be a TextView. Reading a missing id fails the test with an exception
        // rather than an assertion.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static boolean shown(View root, int id) {
        // INVISIBLE and GONE both count as not shown here.
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void goddessPageShowsPhotosSignatureShowsPrivatePhotosGiftsAndGuard() throws Exception {
        // user takes the phone, name and sex, then pairs of extra server fields. Here two
        // comma-separated URLs in imgs should give two pager dots.
        String her = user("13900000002", "小红", "0", "sign", "你好呀",
                "imgs", "http://server.example/files/a.jpg,http://server.example/files/b.jpg");
        BackendServer.addShow(her, Collections.singletonMap("title", "跳舞"));
        user("13900000003", "大款", "1", "goldcoin", "100000");
        loginAs("13900000002");
        // Logged in as her, one private photo is uploaded through the encrypted post. This is why
        // the photo grid later counts 1.
        CommonUtil.postEncrypted(ApiUrls.uploadPicUrl, Collections.<String, Object>singletonMap("pic", "http://server.example/files/p.jpg"));
        loginAs("13900000003");
        // The rich man sends 10 of gift 1 and transfers 30000 gold to her. The page's gift count
        // of 10 and its guardian images rest on these two calls.
        GiftApi.sendGift(RuntimeEnvironment.getApplication(), her, "1", "10");
        ApiService.transferGoldCoin(her, "30000");
        // The viewer logs in last, so the page is seen by a man with no part in the setup.
        login("13900000001", "小明", "1");

        UserPageActivity page = openPage(her);
        View root = page.getWindow().getDecorView();
        assertEquals("小红", text(root, R.id.Title_Text));
        assertEquals("你好呀", text(root, R.id.Sign_Text));
        assertEquals(2, ((ViewGroup) page.findViewById(R.id.Point_Layout)).getChildCount());
        assertTrue(shown(root, R.id.Show_Layout));
        assertEquals("1", text(root, R.id.Show_Count_Text));
        assertEquals("跳舞", text(root, R.id.Show1_Title_Text));
        // With one show, the second show slot is INVISIBLE rather than GONE, so it still takes its
        // space.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.Show2_Layout).getVisibility());
        assertEquals(1, ((GridView) page.findViewById(R.id.Photo_Grid)).getAdapter().getCount());
        assertEquals("1", text(root, R.id.Photo_Count_Text));
        assertEquals("收到的礼物", text(root, R.id.Gift_Text));
        assertEquals("10", text(root, R.id.Gift_Count_Text));
        assertTrue(shown(root, R.id.Guard_Image) && shown(root, R.id.Guard_User_Image));
        // A man viewing a woman gets the bottom bar but not the guarded-women row.
        assertTrue(shown(root, R.id.Bottom_View) && !shown(root, R.id.Girls_Count_View));
        assertEquals("给她送礼物，搭讪成功率更高哦!", text(root, R.id.Get_Gift_Text));
        assertEquals("关注", text(root, R.id.Auth_Focus_Text));

        page.findViewById(R.id.Gift_View).performClick();
        Intent gifts = shadowOf(page).getNextStartedActivity();
        assertEquals(her, gifts.getStringExtra("extra_user_id"));
        // The gift list screen gets both her id and her sex in its extras.
        assertEquals("0", gifts.getStringExtra("extra_user_sex"));
    }

    @Test
    public void pageFollowsTheSexesOfBothUsers() throws Exception {
        String him = user("13900000003", "大款", "1", "goldcoin", "100000");
        String girl = user("13900000004", "小美", "0");
        loginAs("13900000003");
        // His transfer to the other woman is what gives him one guarded woman, so one avatar shows
        // and the second stays hidden.
        ApiService.transferGoldCoin(girl, "30000");

        // a woman sees a man's name, the goddesses he guards and the greeting bar
        loginAs("13900000004");
        View root = openPage(him).getWindow().getDecorView();
        // When a woman views a man, the title is empty and his name moves to Name_Text.
        assertEquals("", text(root, R.id.Title_Text));
        assertEquals("大款", text(root, R.id.Name_Text));
        assertEquals("送出的礼物", text(root, R.id.Gift_Text));
        assertTrue(shown(root, R.id.Girls_Count_View) && shown(root, R.id.Girl_Imag1) && !shown(root, R.id.Girl_Imag2));
        assertEquals("1", text(root, R.id.Girls_Count_Text));
        assertEquals("和他打招呼，求个礼物吧", text(root, R.id.Get_Gift_Text));
        // The guard button is for women's pages only, and the WeChat row shows here for a woman
        // viewer.
        assertTrue(shown(root, R.id.Wechat_View) && !shown(root, R.id.Guard_Image));

        // another man, come from their chat's title, sees no WeChat row; the chat button goes back to the chat
        login("13900000001", "小明", "1");
        // showPage is given a full intent, so the chat flag can be set, which openPage by id alone
        // does not do.
        UserPageActivity fromChat = showPage(new Intent(RuntimeEnvironment.getApplication(), UserPageActivity.class)
                .putExtra("extra_user_id", him).putExtra("extra_from_chat", true));
        root = fromChat.getWindow().getDecorView();
        assertTrue(!shown(root, R.id.Wechat_View) && shown(root, R.id.Bottom_View));
        fromChat.findViewById(R.id.Chat_Image).performClick();
        // With extra_from_chat set, the chat button closes the page and returns to the open chat
        // rather than starting a new one.
        assertTrue(fromChat.isFinishing());

        // one's own page (the left menu passes no source): no bottom bar, the edit button
        UserPageActivity own = showPage(new Intent(RuntimeEnvironment.getApplication(), UserPageActivity.class)
                .putExtra("extra_user_id", UserInfoHelper.currentUser.userId).putExtra("extra_from_type", ""));
        // Opened on one's own id with an empty extra_from_type, the page hides the bottom bar and
        // shows Empty_View2 in its place.
        assertTrue(!shown(own.getWindow().getDecorView(), R.id.Bottom_View) && shown(own.getWindow().getDecorView(), R.id.Empty_View2));
        own.findViewById(R.id.Right_Image).performClick();
        // next gives the class name of the activity the page started last. On one's own page the
        // right image leads to MsgEditActivity.
        assertEquals(MsgEditActivity.class.getName(), next(own));
    }

    @Test
    public void followThenUnfollowFromTheMoreMenu() throws Exception {
        String her = user("13900000002", "小红", "0");
        login("13900000001", "小明", "1");
        UserPageActivity page = openPage(her);

        page.findViewById(R.id.Auth_Focus_Text).performClick();
        waitUntil(() -> "关注成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(her, BackendServer.requests("/focus!addfocus.htm").get(0).get("userid"));
        // After a successful follow the follow button is hidden, not relabelled.
        assertEquals(View.GONE, page.findViewById(R.id.Auth_Focus_Text).getVisibility());

        // opened again while following, the page has no follow button until the more menu's unfollow
        UserPageActivity again = openPage(her);
        assertEquals(View.GONE, again.findViewById(R.id.Auth_Focus_Text).getVisibility());
        again.findViewById(R.id.Right_Image).performClick();
        // Waiting on TextView_Content2 works because the unfollow entry exists only while
        // following, unlike the report test's menu where it is GONE.
        Dialog more = dialogWith(R.id.TextView_Content2);
        assertEquals("举报", text(more.getWindow().getDecorView(), R.id.TextView_Content1));
        assertEquals("取消关注", text(more.getWindow().getDecorView(), R.id.TextView_Content2));
        more.findViewById(R.id.TextView_Content2).performClick();
        waitUntil(() -> "取消关注成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, again.findViewById(R.id.Auth_Focus_Text).getVisibility());
        assertEquals("关注", text(again.getWindow().getDecorView(), R.id.Auth_Focus_Text));
        // ApiService.setFollow takes the cancel URL only for a blank flag (a string the code hid), so the
        // unfollow goes out on the follow URL too
        assertEquals(2, BackendServer.requests("/focus!addfocus.htm").size());
    }

    @Test
    public void herSavedWechatIsShownAndGivenAtOnceToAManWhoseGiftsReachThePrice() throws Exception {
        // wxcode stores her WeChat code on the server, which makes the page say her WeChat is
        // complete.
        String her = user("13900000002", "小红", "0", "wxcode", "hong_wx");
        user("13900000003", "大款", "1", "goldcoin", "100000");
        login("13900000001", "小明", "1");
        UserPageActivity page = openPage(her);
        assertEquals("已完善", text(page.getWindow().getDecorView(), R.id.WeChat_Text));
        assertEquals("互换微信", text(page.getWindow().getDecorView(), R.id.WeChat_Edit_Text));
        page.findViewById(R.id.WeChat_Edit_Text).performClick();
        // A man who has given nothing gets a dialog asking whether to send an exchange request.
        assertTrue(dialogTexts().contains("是否发送与她互换微信号的请求"));

        loginAs("13900000003");
        // 500 of gift 1 from this man is enough for the progress to reach 100%, so his tap shows
        // her code at once.
        GiftApi.sendGift(RuntimeEnvironment.getApplication(), her, "1", "500");
        UserPageActivity paid = openPage(her);
        paid.findViewById(R.id.WeChat_Edit_Text).performClick();
        waitUntil(() -> dialogTexts().contains("当前进度100%"));
        assertTrue(dialogTexts().contains("hong_wx"));
    }

    @Test
    public void giftToAGoddessChargesHimAndSendsTheGiftMessage() throws Exception {
        String her = user("13900000002", "小红", "0");
        user("13900000001", "小明", "1", "goldcoin", "1000");
        loginAs("13900000001");
        // The static gift list is cleared so the sheet loads it again rather than reusing a list
        // left by another test.
        GiftDialogs.gifts = null;
        UserPageActivity page = openPage(her);

        page.findViewById(R.id.Get_Gift_View).performClick();
        Dialog sheet = dialogWith(R.id.Give_Text);
        // The balance is read inside the row around Chongzhi_Text because each gift item also has
        // a Gold_Coin_Text view.
        View balanceRow = (View) sheet.findViewById(R.id.Chongzhi_Text).getParent();
        assertEquals("1000", text(balanceRow, R.id.Gold_Coin_Text));
        // The pager's first child is the first page of gifts, a grid holding six items.
        GridView grid = (GridView) ((ViewPager) sheet.findViewById(R.id.View_Pager)).getChildAt(0);
        assertEquals(6, grid.getAdapter().getCount());
        View second = grid.getAdapter().getView(1, null, grid);
        assertEquals("棒棒糖", text(second, R.id.Name_Text));
        assertEquals("50", text(second, R.id.Gold_Coin_Text));
        grid.performItemClick(second, 1, 1);
        sheet.findViewById(R.id.Count_View).performClick();
        // The count picker opens as a popup window, and View10 sets the count to 10.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.View10).performClick();
        assertEquals("10", text(sheet.getWindow().getDecorView(), R.id.Count_Text));
        sheet.findViewById(R.id.Give_Text).performClick();

        Dialog success = dialogWith(R.id.price_text);
        // The lollipop's price of 50 times a count of 10 gives 500: she gains 500 ycoin and his
        // 1000 drops to 500.
        assertEquals("-500金币", text(success.getWindow().getDecorView(), R.id.price_text));
        assertEquals("棒棒糖", text(success.getWindow().getDecorView(), R.id.Name_Text));
        Map<String, String> sent = BackendServer.requests("/gift!sendGift.htm").get(0);
        // The second grid item, at position 1, is sent as giftid "2" with amount "10".
        assertEquals(Arrays.asList(her, "2", "10"), Arrays.asList(sent.get("tuserid"), sent.get("giftid"), sent.get("amount")));
        assertEquals("500", BackendServer.user(her).get("ycoin"));
        assertEquals("500", UserInfoHelper.currentUser.goldCoin);
        EMMessage message = lastMessageTo(her);
        assertEquals("gift", message.getStringAttribute("ctype", ""));
        assertEquals("http://server.example/files/gift2.png", message.getStringAttribute("item_url", ""));
        assertEquals("10", message.getStringAttribute("item_count", ""));
        // The chat message sent to her carries the gift's image URL, the count and the total cost
        // as attributes.
        assertEquals("500", message.getStringAttribute("item_cost_gold_coin", ""));
    }

    @Test
    public void giftBeyondTheBalanceOffersRecharge() throws Exception {
        String her = user("13900000002", "小红", "0");
        login("13900000001", "小明", "1");
        GiftDialogs.gifts = null;
        UserPageActivity page = openPage(her);

        page.findViewById(R.id.Get_Gift_View).performClick();
        Dialog sheet = dialogWith(R.id.Give_Text);
        GridView grid = (GridView) ((ViewPager) sheet.findViewById(R.id.View_Pager)).getChildAt(0);
        // The viewer here was created by login with no goldcoin field, so even the first gift
        // fails and her ycoin stays "0".
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        sheet.findViewById(R.id.Give_Text).performClick();

        Dialog recharge = dialogWith(R.id.right_btn);
        assertEquals("金币余额不足，赠送礼物失败，请充值后再试", text(recharge.getWindow().getDecorView(), R.id.content_text));
        assertEquals("0", BackendServer.user(her).get("ycoin"));
        recharge.findViewById(R.id.right_btn).performClick();
        // The recharge dialog's right button opens MyMoneyActivity.
        assertEquals(MyMoneyActivity.class.getName(), next(page));
    }

    @Test
    public void aWomanGreetsAManWithAGreetingLine() throws Exception {
        String him = user("13900000003", "大款", "1");
        user("13900000002", "小红", "0");
        loginAs("13900000002");
        UserPageActivity page = openPage(him);

        page.findViewById(R.id.Get_Gift_View).performClick();
        // For a woman viewing a man, Get_Gift_View sends a greeting line instead of opening the
        // gift sheet.
        waitUntil(() -> "消息发送成功".equals(ShadowToast.getTextOfLatestToast()));
        String line = BackendServer.requests("/chat!textChat.htm").get(0).get("content");
        // The line is picked from GreetingPicker.greetings, so the test checks membership rather
        // than a fixed string.
        assertTrue(Arrays.asList(GreetingPicker.greetings).contains(line));
        assertEquals(him, BackendServer.requests("/chat!textChat.htm").get(0).get("tuserid"));
        // The same line goes to the backend chat request and to the EMClient message to him.
        assertEquals(line, ((EMTextMessageBody) lastMessageTo(him).getBody()).getMessage());
    }

    @Test
    public void guardingAGoddessPaysTheAskedPriceAndSendsTheGuardMessage() throws Exception {
        String her = user("13900000002", "小红", "0");
        user("13900000001", "小明", "1", "goldcoin", "40000");
        String me = loginAs("13900000001").userId;
        UserPageActivity page = openPage(her);

        page.findViewById(R.id.Guard_Image).performClick();
        Dialog ask = dialogWith(R.id.Coin_Text);
        // With no guardian yet, the price asked is 30000, so his 40000 leaves 10000 after paying.
        assertEquals("支付30000金币\n就能成为她的守护天使", text(ask.getWindow().getDecorView(), R.id.Coin_Text));
        ask.findViewById(R.id.Submit_Text).performClick();

        // The dialog with Close_Image is the one shown after a successful guard. Closing it lets
        // the test read the results.
        dialogWith(R.id.Close_Image).findViewById(R.id.Close_Image).performClick();
        assertEquals("30000", BackendServer.requests("/guard!guardGirl.htm").get(0).get("goldcoin"));
        assertEquals("10000", BackendServer.user(me).get("goldcoin"));
        assertEquals("guard", lastMessageTo(her).getStringAttribute("ctype", ""));
        // the page reloads with him as her guardian: a second tap only shows the angel dialog
        ImageView guard = page.findViewById(R.id.Guard_Image);
        // The guard image switching to the guardian-angel drawable shows the page has reloaded
        // with him as her guardian.
        waitUntil(() -> shadowOf(guard.getDrawable()).getCreatedFromResId() == R.drawable.icon_is_guard_angel);
        page.findViewById(R.id.Guard_User_Image).performClick();
        dialogWith(R.id.Close_Image);
        // Only one price request in total proves the second tap showed the angel dialog without
        // asking the price again.
        assertEquals(1, BackendServer.requests("/guard!getGuardPrice.htm").size());
    }

    @Test
    public void guardingWithoutEnoughGoldOffersRechargeAndNamesTheGuardianToPushOut() throws Exception {
        String her = user("13900000002", "小红", "0");
        user("13900000003", "大款", "1", "goldcoin", "100000");
        loginAs("13900000003");
        ApiService.transferGoldCoin(her, "30000");
        login("13900000001", "小明", "1");
        UserPageActivity page = openPage(her);

        page.findViewById(R.id.Guard_Image).performClick();
        Dialog ask = dialogWith(R.id.Coin_Text);
        // When she already has a guardian, the wording offers to push him out and his avatar is
        // shown in User_Image2.
        assertEquals("支付30000金币\n就能把他挤走成为她的守护天使", text(ask.getWindow().getDecorView(), R.id.Coin_Text));
        assertEquals(View.VISIBLE, ask.findViewById(R.id.User_Image2).getVisibility());
        ask.findViewById(R.id.Submit_Text).performClick();
        Dialog recharge = dialogWith(R.id.right_btn);
        assertEquals("金币余额不足，守护女神失败，请充值后再试", text(recharge.getWindow().getDecorView(), R.id.content_text));
        // No conversation with her exists, so the failed guard sent her no chat message.
        assertNull(EMClient.getInstance().chatManager().getConversation(her));
    }

    @Test
    public void aSinglePhotoPagerTakesAPageSelection() throws Exception {
        String her = user("13900000002", "小红", "0", "imgs", "http://server.example/files/a.jpg");
        login("13900000001", "小明", "1");
        UserPageActivity page = openPage(her);
        // Calling onPageSelected(0) directly with a single photo must not fail, and it leaves the
        // dot row hidden.
        page.onPageSelected(0);
        assertEquals(View.GONE, page.findViewById(R.id.Point_Layout).getVisibility());
    }
}
