/*
 * Walks ShangjiaActivity's shop application from an empty form to an accepted submit. Each submit
 * shows the next check that fails, in the order city, address, ID number, login. The city comes
 * from the region picker through TestSupport.pickCity, and the address comes from
 * ChooseAreaActivity, built from the intent the address row started. The token is written to
 * preferences only after the not-logged-in toast, which shows that the login check runs after all
 * the form checks.
 */
package com.fenrimex.team.runingman;

import static com.fenrimex.team.runingman.TestSupport.awaitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrimex.team.runingman.activity.ChooseAreaActivity;
import com.fenrimex.team.runingman.activity.ShangjiaActivity;
import com.fenrimex.team.runingman.dbutils.CityDataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ShangjiaActivityTest {

    private ShangjiaActivity activity;

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String submit() {
        activity.findViewById(R.id.btn_check).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void theCityTheChosenAddressAndTheFormAreSubmittedForReview() throws Exception {
        BackendServer backend = BackendServer.start();
        backend.addAccount("13600000004", "shop-token", "", "赵六");
        synchronized (CityDataHelper.class) { // holds the region loading back
            activity = Robolectric.buildActivity(ShangjiaActivity.class).setup().get();
            // a device gives the first field focus at start (targetSdk below 28); Robolectric's is set by hand
            shadowOf(activity).setCurrentFocus(activity.findViewById(R.id.edit_stroe));
            activity.findViewById(R.id.ly_city).performClick();
            // Awaited while the lock is held, so the tap lands while regions are still loading, as
            // in the rider test.
            awaitToast("稍等...地址加载中...");
        }
        assertEquals("城市不能为空", submit());

        // Indices 1, 1, 1 give 浙江省宁波市江北区, which the backend later receives split into province,
        // city and district.
        TestSupport.pickCity(activity.findViewById(R.id.ly_city), 1, 1, 1);
        assertEquals("浙江省宁波市江北区", text(R.id.tv_city));
        assertEquals("地址不能为空", submit());

        activity.findViewById(R.id.ly_address).performClick();
        // The address row must have started ChooseAreaActivity with type 1; the test builds that
        // screen from the same intent, so it sees the app's extras.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(1, chooser.getIntExtra("type", 0));
        ChooseAreaActivity choose = Robolectric.buildActivity(ChooseAreaActivity.class, chooser).setup().get();
        ((EditText) choose.findViewById(R.id.et_address)).setText("中山东路8号");
        choose.findViewById(R.id.btn_ensure).performClick();
        // The typed address shows in tv_address right after the ensure tap, without the test
        // passing any result back.
        assertEquals("中山东路8号", text(R.id.tv_address));

        type(R.id.edit_stroe, "六六便利店");
        type(R.id.edit_name, "赵六");
        type(R.id.edit_sosname, "赵七");
        type(R.id.edit_sosmobile, "13600000005");
        type(R.id.edit_id, "33020519900101123");
        // A 17-digit number is rejected at once; the 18-digit one typed next passes this check.
        assertEquals("请输入正确的身份证号", submit());
        type(R.id.edit_id, "330205199001011234");
        submit();
        // With every field valid but no token in preferences, the submit stops at the login toast,
        // which is awaited rather than read at once.
        awaitToast("请先登录");

        // Once the token is saved, the same form goes through, and the backend ties it to mobile
        // 13600000004.
        TestSupport.prefs().edit().putString("token", "shop-token").commit();
        submit();
        awaitToast("提交成功,请等待审核");
        assertTrue(activity.isFinishing());
        Map<String, Object> application = backend.applications().get(0);
        assertEquals("13600000004", application.get("mobile"));
        assertEquals("浙江省", application.get("province"));
        assertEquals("宁波市", application.get("city"));
        assertEquals("江北区", application.get("district"));
        assertEquals("中山东路8号", application.get("address"));
        assertEquals("六六便利店", application.get("store_name"));
    }
}
