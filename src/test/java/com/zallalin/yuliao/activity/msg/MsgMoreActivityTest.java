/*
 * Robolectric tests of the one-to-one chat screen, MsgMoreActivity, run against BackendServer and
 * the EMClient test server. Each test logs in, sets balances with set, connects the chat client
 * with chatLogin, and opens the screen with open. Outgoing messages go through the chat!textChat
 * request, which charges the sender and credits the receiver. They then appear as list rows, read
 * with row and texts. The tests cover text, camera and gallery pictures, sending and unlocking
 * private photos, and the WeChat id exchange in both directions.
 */
package com.zallalin.yuliao.activity.msg;

import static com.zallalin.yuliao.ChatTests.dialogTexts;
import static com.zallalin.yuliao.ChatTests.row;
import static com.zallalin.yuliao.ChatTests.set;
import static com.zallalin.yuliao.ChatTests.texts;
import static com.zallalin.yuliao.ChatTests.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.zallalin.yuliao.AppTestBase;
import com.zallalin.yuliao.ChatTests;
import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.info.MyPrivatePhotosActivity;
import com.zallalin.yuliao.api.GiftApi;
import com.zallalin.yuliao.image.ChooseSinglePic4SendMsgActivity;
import com.zallalin.yuliao.image.UserGraphChooseActivity;
import com.zallalin.yuliao.config.ApiUrls;
import com.zallalin.yuliao.utils.CommonUtil;
import com.zallalin.yuliao.utils.GiftDialogs;
import com.zallalin.yuliao.model.UserInfo;
import com.zallalin.yuliao.view.MyTwinklingRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import backend.BackendServer;

public class MsgMoreActivityTest extends AppTestBase {

    /**
     * The screen is opened with the user's id and name and an empty userpic. The Right_Image2
     * exchange button becomes visible only after the screen's startup work, so returning after it
     * lets callers use the screen at once.
     */
    static ActivityController<MsgMoreActivity> open(String userId, String name) throws Exception {
        Intent intent = new Intent().putExtra("userid", userId).putExtra("username", name).putExtra("userpic", "");
        ActivityController<MsgMoreActivity> controller = Robolectric.buildActivity(MsgMoreActivity.class, intent).setup();
        View exchange = controller.get().findViewById(R.id.Right_Image2);
        waitUntil(() -> exchange.getVisibility() == View.VISIBLE);
        return controller;
    }

    /**
     * The text is typed first because the more_btn click sends whatever the edit box holds.
     */
    static void send(MsgMoreActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.msg_edit)).setText(text);
        chat.findViewById(R.id.more_btn).performClick();
    }

    @Test
    public void textIsChargedSentAndShownWithItsCost() throws Exception {
        UserInfo me = login("13800000001", "小明", "1");
        set(me.userId, "goldcoin", "1000");
        String her = user("小红", "0", 0);
        chatLogin(me.userId);

        MsgMoreActivity chat = open(her, "小红").get();
        TextView goldText = (TextView) chat.findViewById(R.id.goldcount_text);
        TextView hint = (TextView) chat.findViewById(R.id.gift_video_guide);
        // The balance loads asynchronously; 1000 is the value just set on the backend.
        waitUntil(() -> "1000".equals(goldText.getText().toString()));
        assertEquals("小红", ((TextView) chat.findViewById(R.id.Center_Text)).getText().toString());
        assertEquals("送个礼物，表达你的心意 >", hint.getText().toString());
        assertTrue(hint.isShown());

        // A text costs 100 gold. The label drops from 1000 to 900, she gains 100 ycoin, the box is
        // cleared, and the row shows the text followed by -100金币.
        send(chat, "你好");
        ListView list = (ListView) chat.findViewById(R.id.msg_list);
        waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("你好", BackendServer.requests("/chat!textChat.htm").get(0).get("content"));
        assertEquals(her, BackendServer.requests("/chat!textChat.htm").get(0).get("tuserid"));
        assertEquals("900", goldText.getText().toString());
        assertEquals("100", BackendServer.user(her).get("ycoin"));
        assertEquals("", ((EditText) chat.findViewById(R.id.msg_edit)).getText().toString());
        // texts joins a row's text fields with "|". The joined row text is also the assertion
        // message, so a failure shows what the row held.
        assertTrue(texts(row(list, 0)), texts(row(list, 0)).contains("你好|-100金币|"));
        // The sent chat message carries the receiver's display name in username_to.
        assertEquals("小红", EMClient.getInstance().chatManager().getConversation(her).getLastMessage()
                .getStringAttribute("username_to", ""));
    }

    @Test
    public void shortOfGoldAsksToRechargeAndBadWordsLeaveAnIllegalNotice() throws Exception {
        UserInfo me = login("13800000001", "小明", "1");
        set(me.userId, "goldcoin", "50");
        String her = user("小红", "0", 0);
        chatLogin(me.userId);
        MsgMoreActivity chat = open(her, "小红").get();
        ListView list = (ListView) chat.findViewById(R.id.msg_list);

        // 50 gold is less than the 100 a text costs. The send therefore fails with the recharge
        // dialog, no row is added, and the typed text stays in the box.
        send(chat, "你好");
        waitUntil(() -> dialogTexts().contains("金币余额不足，消息发送失败，请充值后再试"));
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("你好", ((EditText) chat.findViewById(R.id.msg_edit)).getText().toString());

        set(me.userId, "goldcoin", "1000");
        // With the gold restored, a text the backend flags is still listed, with the illegal icon.
        // The box is cleared and no gold is taken, so the balance stays at 1000.
        send(chat, "这是违禁的话");
        waitUntil(() -> list.getAdapter().getCount() == 1);
        View bubble = row(list, 0);
        assertTrue(texts(bubble).contains("这是违禁的话|"));
        View icon = bubble.findViewById(R.id.Illegal_Image);
        assertEquals(View.VISIBLE, icon.getVisibility());
        icon.performClick();
        assertEquals("消息含有违规内容", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) chat.findViewById(R.id.msg_edit)).getText().toString());
        assertEquals("1000", BackendServer.user(me.userId).get("goldcoin"));
    }

    @Test
    public void incomingMessagesPullOlderOnesAndAreReadOnLeaving() throws Exception {
        UserInfo me = login("13900000002", "小红", "0");
        String him = user("小明", "1", 0);
        chatLogin(me.userId);
        // Twenty-five incoming messages, m0 to m24, arrive before the screen opens, each carrying
        // his name in username_from.
        for (int i = 0; i < 25; i++) {
            EMClient.Server.receive(him, null, "m" + i, "username_from", "小明");
        }
        ActivityController<MsgMoreActivity> controller = open(him, "小明");
        MsgMoreActivity chat = controller.get();
        ListView list = (ListView) chat.findViewById(R.id.msg_list);
        // Only 21 of the 25 are loaded at first, oldest first, so the newest, m24, is row 20.
        // Neither the gold bar nor the gift hint shows in this chat.
        assertEquals(21, list.getAdapter().getCount());
        assertTrue(texts(row(list, 20)).contains("m24|"));
        assertEquals(View.GONE, chat.findViewById(R.id.mygold_layout).getVisibility());
        assertEquals(View.GONE, chat.findViewById(R.id.gift_video_guide).getVisibility());

        ((MyTwinklingRefreshLayout) chat.findViewById(R.id.TwinklingRefreshLayout)).startRefresh();
        // Pull-to-refresh loads the 4 older messages, which makes m0 row 0.
        waitUntil(() -> list.getAdapter().getCount() == 25);
        assertTrue(texts(row(list, 0)).contains("m0|"));

        EMClient.Server.receive(him, null, "还在吗", "username_from", "小明");
        // A message that arrives while the screen is open is appended live. All 26 stay unread
        // until the screen pauses, and the pause marks the conversation read.
        waitUntil(() -> list.getAdapter().getCount() == 26);
        assertEquals(26, EMClient.getInstance().chatManager().getUnreadMessageCount());
        controller.pause();
        assertEquals(0, EMClient.getInstance().chatManager().getUnreadMessageCount());
    }

    @Test
    public void cameraPhotoIsUploadedAndSentAsAnImageBubble() throws Exception {
        UserInfo me = login("13800000001", "小明", "1");
        set(me.userId, "goldcoin", "1000");
        String her = user("小红", "0", 0);
        chatLogin(me.userId);
        // Mounted storage and the granted permissions are set up before the camera option is used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MsgMoreActivity chat = open(her, "小红").get();
        ListView list = (ListView) chat.findViewById(R.id.msg_list);

        // ImageView4 opens a popup whose camera and photo items start the two picture sources.
        chat.findViewById(R.id.ImageView4).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.item_popupwindows_camera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // the camera writes its picture where it was asked to
        File picture = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // Writes an 8 by 8 PNG to the path the capture intent named, so the screen has a readable
        // picture to send.
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // RESULT_OK with no data makes the screen read the file at its own output path. It shows a
        // sending dialog while the upload runs.
        shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertTrue(dialogTexts().contains("图片发送中"));
        waitUntil(() -> list.getAdapter().getCount() == 1);
        // The message content is the uploaded file's URL, which the chat message also stores in
        // item_url. An image costs 100 gold, like a text.
        String url = BackendServer.requests("/chat!textChat.htm").get(0).get("content");
        assertTrue(url, url.startsWith("http://server.example/files/"));
        assertEquals(url, EMClient.getInstance().chatManager().getConversation(her).getLastMessage()
                .getStringAttribute("item_url", ""));
        View bubble = row(list, 0);
        assertNotNull(bubble.findViewById(R.id.msg_img_right));
        assertTrue(texts(bubble).contains("-100金币|"));

        // from the gallery: the album screens hand the picked path back under request 10
        chat.findViewById(R.id.ImageView4).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.item_popupwindows_photo).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(chat).getNextStartedActivityForResult();
        // The gallery route starts UserGraphChooseActivity with image type "4", the same type the
        // preview screen is given.
        assertEquals(UserGraphChooseActivity.class.getName(), gallery.intent.getComponent().getClassName());
        assertEquals("4", gallery.intent.getStringExtra("extra_image_type"));
        Intent preview = new Intent().putExtra("imgpath", picture.getPath()).putExtra("type", "4");
        // The preview screen is built directly with the picked path. Its result intent is then
        // delivered to the chat as the gallery result.
        ChooseSinglePic4SendMsgActivity send = Robolectric.buildActivity(ChooseSinglePic4SendMsgActivity.class, preview).setup().get();
        TextView sendButton = (TextView) send.findViewById(R.id.send_text);
        assertEquals("发送", sendButton.getText().toString());
        sendButton.performClick();
        shadowOf(chat).receiveResult(gallery.intent, Activity.RESULT_OK, shadowOf(send).getResultIntent());
        waitUntil(() -> list.getAdapter().getCount() == 2);

        // a picture that cannot be read is not sent
        chat.findViewById(R.id.ImageView4).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.item_popupwindows_camera).performClick();
        Intent shot = shadowOf(chat).getNextStartedActivityForResult().intent;
        // Deleting the file at the new output path leaves nothing to read. The send fails with a
        // toast, and the request count stays at 2.
        new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).delete();
        shadowOf(chat).receiveResult(shot, Activity.RESULT_OK, null);
        waitUntil(() -> "图片发送失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, BackendServer.requests("/chat!textChat.htm").size());
    }

    @Test
    public void privatePhotoIsPickedFromTheAlbumAndSent() throws Exception {
        UserInfo me = login("13900000002", "小红", "0");
        String him = user("小明", "1", 0);
        Map<String, Object> pic = new HashMap<>();
        pic.put("pic", "http://server.example/files/p1.jpg");
        // Uploads one private photo for her before the chat is opened.
        CommonUtil.postEncrypted(ApiUrls.uploadPicUrl, pic);
        chatLogin(me.userId);
        MsgMoreActivity chat = open(him, "小明").get();

        chat.findViewById(R.id.ImageView3).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        // The private photo button starts the album for a result, with request code 5.
        assertEquals(5, pick.requestCode);
        MyPrivatePhotosActivity album = Robolectric.buildActivity(MyPrivatePhotosActivity.class, pick.intent).setup().get();
        GridView grid = (GridView) album.findViewById(R.id.photos_view);
        // The album loads asynchronously. The uploaded photo is picked at index 1 of the two grid
        // items.
        waitUntil(() -> grid.getAdapter().getCount() == 2);
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.private_img).performClick();
        ChatTests.clickInDialog(R.id.Send_Text);
        // Confirming in the dialog finishes the album with a result, which is then delivered to
        // the chat.
        assertTrue(album.isFinishing());

        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(album).getResultIntent());
        ListView list = (ListView) chat.findViewById(R.id.msg_list);
        waitUntil(() -> list.getAdapter().getCount() == 1);
        // The request content is the URL twice, joined by a comma. The chat message has ctype
        // private_img and carries the URL as item_id.
        assertEquals("http://server.example/files/p1.jpg,http://server.example/files/p1.jpg",
                BackendServer.requests("/chat!textChat.htm").get(0).get("content"));
        EMMessage sent = EMClient.getInstance().chatManager().getConversation(him).getLastMessage();
        assertEquals("private_img", sent.getStringAttribute("ctype", ""));
        assertEquals("http://server.example/files/p1.jpg", sent.getStringAttribute("item_id", ""));
        assertNotNull(row(list, 0).findViewById(R.id.msg_img_right));
    }

    @Test
    public void receivedPrivatePhotoIsLockedUntilPaidFor() throws Exception {
        UserInfo owner = login("13900000002", "小红", "0");
        Map<String, Object> pic = new HashMap<>();
        pic.put("pic", "http://server.example/files/p1.jpg");
        // She uploads the photo, then the test logs in as him with 300 gold.
        CommonUtil.postEncrypted(ApiUrls.uploadPicUrl, pic);
        UserInfo me = login("13800000001", "小明", "1");
        set(me.userId, "goldcoin", "300");
        chatLogin(me.userId);
        // The private photo arrives from her, and on his side it shows locked.
        EMClient.Server.receive(owner.userId, null, "[私照]", "ctype", "private_img", "username_from", "小红",
                "item_url", "http://server.example/files/p1.jpg", "item_id", "http://server.example/files/p1.jpg");
        MsgMoreActivity chat = open(owner.userId, "小红").get();
        ListView list = (ListView) chat.findViewById(R.id.msg_list);
        row(list, 0).findViewById(R.id.msg_img_left).performClick();
        // Tapping the photo sends a photo!islook request and opens a viewer with a 500-gold unlock
        // price.
        waitUntil(() -> BackendServer.requests("/photo!islook.htm").size() > 0);
        View viewer = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        TextView unlock = (TextView) viewer.findViewById(R.id.jiesuo_text);
        assertEquals("500", unlock.getText().toString());

        // 300 is short of 500, so the first unlock fails with the recharge dialog.
        unlock.performClick();
        waitUntil(() -> dialogTexts().contains("金币余额不足，查看私照失败，请充值后再试"));
        set(me.userId, "goldcoin", "1000");
        // With 1000 gold the unlock succeeds, and she receives 500 ycoin.
        unlock.performClick();
        waitUntil(() -> "500".equals(BackendServer.user(owner.userId).get("ycoin")));
        // The lock layout may be removed or only hidden, so either case is accepted.
        waitUntil(() -> viewer.findViewById(R.id.jiesuo_layout) == null
                || viewer.findViewById(R.id.jiesuo_layout).getVisibility() == View.GONE);
        // 1000 minus the 500 price leaves 500, on the logged-in UserInfo as well as on the
        // backend.
        assertEquals("500", me.goldCoin);
        assertEquals("500", BackendServer.user(me.userId).get("goldcoin"));
    }

    @Test
    public void womanSavesHerWechatIdThenAsksToExchange() throws Exception {
        UserInfo me = login("13900000002", "小红", "0");
        String him = user("小明", "1", 0);
        chatLogin(me.userId);
        // The request comes from him while she has no WeChat id saved, so her row offers to
        // complete hers first.
        EMClient.Server.receive(him, null, "[互换微信]", "ctype", "exhangeweixin", "username_from", "小明");
        MsgMoreActivity chat = open(him, "小明").get();
        ListView list = (ListView) chat.findViewById(R.id.msg_list);
        assertTrue(texts(row(list, 0)).contains("对方请求与你互换微信|立即完善|"));

        // Tapping the row asks her to add her id; confirming opens the input dialog.
        row(list, 0).findViewById(R.id.Content_Text2).performClick();
        assertTrue(dialogTexts().contains("必须先完善自己的微信才能与对方互换微信哦~"));
        ChatTests.clickInDialog(R.id.right_btn);
        View input = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) input.findViewById(R.id.Wechat_Num_Edit)).setText("hong_wx");
        input.findViewById(R.id.Submit_Text).performClick();
        waitUntil(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("hong_wx", BackendServer.user(me.userId).get("wxcode"));
        // the saved id is kept after the toast's message, on the main thread
        waitUntil(() -> texts(row(list, 0)).contains("对方请求与你互换微信|立即查看|"));

        // Right_Image2 sends her own exchange request once she confirms, and adds a second row.
        chat.findViewById(R.id.Right_Image2).performClick();
        assertTrue(dialogTexts().contains("是否发送与她互换微信号的请求"));
        ChatTests.clickInDialog(R.id.right_btn);
        waitUntil(() -> list.getAdapter().getCount() == 2);
        // Strips the first "|"-separated field that contains a digit, leaving only the row's fixed
        // text to compare.
        assertEquals("互换微信请求发送成功|", texts(row(list, 1)).replaceFirst("^[^|]*\\d[^|]*\\|", ""));
    }

    @Test
    public void receivedExchangeRequestShowsProgressThenCopiesTheUnlockedId() throws Exception {
        String him = user("小明", "1", 0, "wxcode", "ming_wx");
        UserInfo me = login("13900000002", "小红", "0");
        set(me.userId, "wxcode", "hong_wx");
        set(me.userId, "goldcoin", "5000");
        // Logs in again after the backend edits and uses the returned user from then on.
        me = relogin("13900000002");
        chatLogin(me.userId);
        // Fills the gift cache ahead of time, unlike the last test, which clears it.
        GiftDialogs.refreshGiftCache(null, 0);
        waitUntil(() -> GiftDialogs.gifts != null);
        EMClient.Server.receive(him, null, "[互换微信]", "ctype", "exhangeweixin", "username_from", "小明");
        MsgMoreActivity chat = open(him, "小明").get();
        ListView list = (ListView) chat.findViewById(R.id.msg_list);
        View request = row(list, 0);
        assertTrue(texts(request).contains("对方请求与你互换微信|立即查看|"));

        request.findViewById(R.id.Content_Text2).performClick();
        // With no gifts sent, progress is 0% and 5000 gold worth of gifts is still needed. Submit
        // opens the gift sheet.
        waitUntil(() -> dialogTexts().contains("当前进度0%"));
        assertTrue(dialogTexts().contains("还需赠送价值5000金币\n的礼物才可解锁查看|"));
        ChatTests.clickInDialog(R.id.Submit_Text);
        assertNotNull(ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(R.id.Give_Text));

        // After this gift is sent through GiftApi, progress reads 100% and his id ming_wx is
        // shown. Submit then copies the id to the clipboard.
        GiftApi.sendGift(chat, him, "1", "500");
        request.findViewById(R.id.Content_Text2).performClick();
        waitUntil(() -> dialogTexts().contains("当前进度100%"));
        assertTrue(dialogTexts().contains("ming_wx"));
        ChatTests.clickInDialog(R.id.Submit_Text);
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ming_wx", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void exchangeProgressLoadsTheGiftsWhenNoneAreKeptThenOpensThem() throws Exception {
        String him = user("小明", "1", 0, "wxcode", "ming_wx");
        UserInfo me = login("13900000002", "小红", "0");
        set(me.userId, "wxcode", "hong_wx");
        chatLogin(relogin("13900000002").userId);
        // With the cache cleared, Submit must load the gift list before the sheet can open, hence
        // the wait.
        GiftDialogs.gifts = null;
        EMClient.Server.receive(him, null, "[互换微信]", "ctype", "exhangeweixin", "username_from", "小明");
        MsgMoreActivity chat = open(him, "小明").get();
        row((ListView) chat.findViewById(R.id.msg_list), 0).findViewById(R.id.Content_Text2).performClick();
        waitUntil(() -> dialogTexts().contains("当前进度0%"));
        ChatTests.clickInDialog(R.id.Submit_Text);
        waitUntil(() -> ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(R.id.Give_Text) != null);
    }
}
