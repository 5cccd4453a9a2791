/*
 * Checks the member and charm centre screen against the balances, levels and verification written
 * into the backend user record before it opens. Each test logs in, calls openCentre, and reads
 * labels, progress and visibility. A man with gold level 1 sees the VIP centre and a button to the
 * recharge screen. A man at level 0 is asked to become VIP. A verified woman sees the charm
 * centre, with Y-coin figures, a level explanation and a tips dialog.
 */
package com.zallalin.yuliao.activity.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zallalin.yuliao.AppTestBase;
import com.zallalin.yuliao.R;
import com.zallalin.yuliao.activity.leftmenu.MyMoneyActivity;
import com.zallalin.yuliao.utils.UserInfoHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import backend.BackendServer;

public class VipCenterActivityTest extends AppTestBase {

    /**
     * Reads the text of the TextView with the given id in the centre.
     */
    private static String text(VipCenterActivity centre, int id) {
        return ((TextView) centre.findViewById(id)).getText().toString();
    }

    /** The centre with the caller's balances, levels and verification set on the stand-in (the left menu's vip_text opens it as is). */
    private static VipCenterActivity openCentre(String gold, String level, String ycoin, String ylevel, String isauth)
            throws Exception {
        // Values go in as strings, as the record holds them. All five fields are set on every
        // call, so each test states its full starting state.
        Map<String, String> fields = new HashMap<>();
        fields.put("goldcoin", gold);
        fields.put("goldlevel", level);
        fields.put("ycoin", ycoin);
        fields.put("ylevel", ylevel);
        fields.put("isauth", isauth);
        // The record must hold these values before the activity is built, because the centre loads
        // the user when it is set up.
        BackendServer.setUser(UserInfoHelper.currentUser.userId, fields);
        VipCenterActivity centre = Robolectric.buildActivity(VipCenterActivity.class).setup().get();
        // The distance text stays empty until the user data has arrived, so a non-empty value
        // means every field below has been filled.
        waitUntil(() -> !text(centre, R.id.Distance_Text).isEmpty());
        return centre;
    }

    @Test
    public void memberCentreShowsTheLevelAndProgressAndLeadsToGold() throws Exception {
        login("13800000052", "阿明", "1");
        // 3000 gold at level 1 is 2000 short, which puts the next level at 5000. Progress is then
        // 3000 / 5000 = 60 percent.
        VipCenterActivity centre = openCentre("3000", "1", "0", "0", "0");
        assertEquals("会员中心", text(centre, R.id.Center_Text));
        assertEquals("VIP等级:", text(centre, R.id.Vip_Text));
        assertEquals("距离下一级还差2000金币", text(centre, R.id.Distance_Text));
        assertEquals(60, ((ProgressBar) centre.findViewById(R.id.Progress_Bar)).getProgress());
        assertEquals(View.VISIBLE, centre.findViewById(R.id.Vip_View1).getVisibility());
        assertEquals("快速成长", text(centre, R.id.Update_Text));
        // The loaded gold balance is also copied into the logged-in user held by UserInfoHelper.
        assertEquals("3000", UserInfoHelper.currentUser.goldCoin);

        centre.findViewById(R.id.Update_Text).performClick();
        assertEquals(MyMoneyActivity.class.getName(), shadowOf(centre).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aMemberWithoutLevelIsAskedToBecomeVip() throws Exception {
        login("13800000053", "阿明", "1");
        // At gold level 0 the level image is hidden, and the progress bar stays at 0 even though
        // the distance text is filled.
        VipCenterActivity centre = openCentre("0", "0", "0", "0", "0");
        assertEquals("您还不是VIP，无法享受VIP特权", text(centre, R.id.Vip_Text));
        assertEquals(View.INVISIBLE, centre.findViewById(R.id.Vip_Image).getVisibility());
        assertEquals("成为VIP", text(centre, R.id.Update_Text));
        assertEquals(0, ((ProgressBar) centre.findViewById(R.id.Progress_Bar)).getProgress());
    }

    @Test
    public void aVerifiedWomansCharmCentreExplainsLevelsAndShowsTips() throws Exception {
        login("13800000054", "阿花", "0");
        // With the third login argument "0" and isauth "1", the centre shows Y-coin values instead
        // of gold.
        VipCenterActivity centre = openCentre("0", "0", "2500", "1", "1");
        assertEquals("魅力中心", text(centre, R.id.Center_Text));
        // 2500 Y coins at level 1 is 2500 short of a 5000 mark, so the progress below is 2500 /
        // 5000 = 50 percent.
        assertEquals("距离下一级还差2500Y币", text(centre, R.id.Distance_Text));
        assertEquals(50, ((ProgressBar) centre.findViewById(R.id.Progress_Bar)).getProgress());
        // The upgrade button is hidden here, and the explanation text takes its place.
        assertEquals(View.INVISIBLE, centre.findViewById(R.id.Update_Text).getVisibility());
        assertEquals("充值金币提升会员等级，收到礼物提升魅力等级", text(centre, R.id.Explian_Text));
        assertEquals(View.VISIBLE, centre.findViewById(R.id.Explian_Text).getVisibility());

        centre.findViewById(R.id.Tips_Text).performClick();
        // The tap opens a dialog, and the cancel view inside it must close it again.
        Dialog tips = ShadowDialog.getLatestDialog();
        assertTrue(tips.isShowing());
        tips.findViewById(R.id.Cancel_View).performClick();
        assertFalse(tips.isShowing());
    }
}
