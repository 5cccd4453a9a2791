/*
 * Drives the report flow from a profile. A logged-in man opens a woman's page, opens the more menu
 * from the title bar's right image and picks the report entry. The test then builds the
 * ReportedActivity from the captured intent. Submitting with no reason must send nothing, and
 * choosing one reason row must clear the mark on the row chosen before. Once a reason is picked
 * and text is typed, one report request carrying her id, the type and the text is sent, and the
 * success dialog's button closes the screen.
 */
package com.zallalin.yuliao.activity.info;

import static com.zallalin.yuliao.ProfileFixtures.dialogWith;
import static com.zallalin.yuliao.ProfileFixtures.openPage;
import static com.zallalin.yuliao.ProfileFixtures.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zallalin.yuliao.AppTestBase;
import com.zallalin.yuliao.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

import backend.BackendServer;

public class ReportedActivityTest extends AppTestBase {

    @Test
    public void reportFromTheProfileNeedsAReasonThenConfirms() throws Exception {
        // user registers her on the backend and returns her id, which the report request's userid
        // field must later match.
        String her = user("13900000002", "小红", "0");
        login("13900000001", "小明", "1");
        UserPageActivity page = openPage(her);
        // Right_Image opens the more menu. dialogWith waits for the dialog that holds the given
        // view id.
        page.findViewById(R.id.Right_Image).performClick();
        // not followed: the menu offers only the report
        Dialog more = dialogWith(R.id.TextView_Content1);
        assertEquals(View.GONE, more.findViewById(R.id.TextView_Content2).getVisibility());
        more.findViewById(R.id.TextView_Content1).performClick();
        Intent intent = shadowOf(page).getNextStartedActivity();
        // Only the started intent is captured here. It is then used to build the report screen, so
        // any extras the profile puts on it reach the activity as they would on a device.
        assertEquals(ReportedActivity.class.getName(), intent.getComponent().getClassName());

        ReportedActivity report = Robolectric.buildActivity(ReportedActivity.class, intent).setup().get();
        assertEquals("提交", ((TextView) report.findViewById(R.id.Right_Text)).getText().toString());
        // no reason picked: nothing is sent
        report.findViewById(R.id.Right_Text).performClick();
        // The backend records each request by path. An empty list proves the click without a
        // reason posted nothing.
        assertTrue(BackendServer.requests("/user!addReport.htm").isEmpty());

        report.findViewById(R.id.View2).performClick();
        assertEquals(View.VISIBLE, report.findViewById(R.id.Image2).getVisibility());
        report.findViewById(R.id.View6).performClick();
        // Selecting View6 after View2 hides Image2, so the reason rows act as a single choice.
        assertEquals(View.GONE, report.findViewById(R.id.Image2).getVisibility());
        ((EditText) report.findViewById(R.id.Content_Edit)).setText("发广告");
        report.findViewById(R.id.Right_Text).performClick();
        Dialog done = dialogWith(R.id.center_btn);
        assertEquals("提交成功", ((TextView) done.findViewById(R.id.content_text)).getText().toString());
        Map<String, String> sent = BackendServer.requests("/user!addReport.htm").get(0);
        assertEquals(her, sent.get("userid"));
        // The type "0" is tied to the View6 row chosen above. Changing which row sets which type
        // breaks this check.
        assertEquals("0", sent.get("type"));
        assertEquals("发广告", sent.get("content"));
        done.findViewById(R.id.center_btn).performClick();
        // Only the centre button of the success dialog finishes the report screen.
        assertTrue(report.isFinishing());
    }
}
