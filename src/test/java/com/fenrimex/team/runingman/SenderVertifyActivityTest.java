/*
 * Drives SenderVertifyActivity through a rider verification from an empty form to an accepted
 * upload. It submits too early to see the city check and then the photo check, picks a region,
 * fills the text fields and attaches three generated pictures through the photo picker. It then
 * submits twice, once with HTTPS broken and once normally. The helpers share the one activity
 * field, so it must be built before type, submit or pick run. The upload is judged by what the
 * backend recorded: the request path, the form fields and the exact bytes of each picture.
 */
package com.fenrimex.team.runingman;

import static com.fenrimex.team.runingman.TestSupport.await;
import static com.fenrimex.team.runingman.TestSupport.awaitToast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrimex.team.runingman.activity.SenderVertifyActivity;
import com.fenrimex.team.runingman.dbutils.CityDataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;

import backend.BackendServer;
import me.iwf.photopicker.PhotoPickerActivity;

@RunWith(RobolectricTestRunner.class)
public class SenderVertifyActivityTest {

    private SenderVertifyActivity activity;

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Reads the latest toast straight after the click, so it only sees toasts the activity shows
     * synchronously; submits that end in network work are followed by awaitToast instead.
     */
    private String submit() {
        activity.findViewById(R.id.submit).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Writes an 8×8 picture of one colour into the public pictures folder, which is the folder
     * PhotoPickerActivity lists, and returns the file. The bytes are always PNG whatever the
     * extension, so the name only decides whether the picker lists the file.
     */
    private static File photo(String name, int color) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The folder may not exist in a fresh Robolectric environment; mkdirs leaves an existing
        // folder as it is.
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Taps a photo slot, picks the file in the picker and waits until the slot shows it. */
    private void pick(int slot, File file) throws Exception {
        final ImageView image = (ImageView) activity.findViewById(slot);
        final Drawable before = image.getDrawable();
        image.performClick();
        // The slot's tap must have started an activity for result; its intent is reused to build
        // the picker, so the picker sees the same extras the app sent.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class, request.intent).setup().get();
        // The picker's content is a bare ListView of absolute paths, so the file is found by
        // comparing each row with its absolute path.
        ListView list = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).equals(file.getAbsolutePath())) {
                // The click makes the picker set RESULT_OK with that path and finish; the loop
                // goes on, but paths are unique, so no later row matches.
                list.performItemClick(null, i, i);
            }
        }
        // Robolectric does not deliver the result by itself; handing back the picker's result code
        // and intent passes them to the activity's onActivityResult for this request.
        shadowOf(activity).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The slot counts as updated once it holds a different Drawable object than it held before
        // the tap, which may need later looper work, hence the wait.
        await(() -> image.getDrawable() != before);
    }

    @Test
    public void cityFormAndPhotosAreUploadedForReview() throws Exception {
        BackendServer backend = BackendServer.start();
        // The account's token is then saved as the app's "token" preference, so the activity
        // starts as this rider; the recorded mobile 13500000006 later shows that the server
        // matched the token to this account.
        backend.addAccount("13500000006", "rider-token", "", "孙八");
        TestSupport.prefs().edit().putString("token", "rider-token").commit();
        synchronized (CityDataHelper.class) { // holds the region loading back
            activity = Robolectric.buildActivity(SenderVertifyActivity.class).setup().get();
            activity.findViewById(R.id.choose_city).performClick();
            // Awaited inside the block, while loading is held back; once the lock is released, a
            // later tap can open the picker, and pickCity keeps tapping until it does.
            awaitToast("稍等...地址加载中...");
        }
        // No city is chosen yet, so the city check is the first to stop the submit.
        assertEquals("请选择城市！", submit());
        // Indices 2, 1, 2 on the province, city and district wheels give 广东省深圳市南山区, and only the
        // district part reaches the backend's record.
        TestSupport.pickCity(activity.findViewById(R.id.choose_city), 2, 1, 2);
        assertEquals("广东省深圳市南山区", ((TextView) activity.findViewById(R.id.city_tv)).getText().toString());
        type(R.id.real_name_et, "孙八");
        type(R.id.id_card_et, "44030519900101123X");
        type(R.id.emergency_contact_et, "孙九");
        type(R.id.emergency_mobile_et, "13500000007");
        // Every text field is now filled, so the missing hand-held photo is what stops the submit,
        // which shows that photos are checked after the fields.
        assertEquals("请上传手持身份证照片！", submit());

        // The a_ to d_ prefixes fix the order of the picker's sorted rows; the GIF is listed only
        // when the app asks the picker to show GIFs, and pick never chooses it.
        File handHeld = photo("a_hand.png", Color.RED);
        File idCard = photo("b_id.jpg", Color.GREEN);
        File licence = photo("c_licence.png", Color.BLUE);
        photo("d_moving.gif", Color.BLACK);
        pick(R.id.my_handle_id_img, handHeld);
        pick(R.id.my_id_img, idCard);
        pick(R.id.my_drive_img, licence);

        // Keeps the current port to put back later; System.setProperty rejects a null value, so
        // this test needs the property set before it runs.
        String port = System.getProperty("https.proxyPort");
        // With the HTTPS proxy port at 1 the upload is expected to fail, so the first submit must
        // end in the network error toast.
        System.setProperty("https.proxyPort", "1");
        submit();
        awaitToast("提交失败，网络错误");
        // The port is restored before the second submit, which then reaches the backend.
        System.setProperty("https.proxyPort", port);
        submit();
        awaitToast("提交成功，请等待审核");
        assertTrue(activity.isFinishing());
        Map<String, Object> application = backend.applications().get(0);
        assertEquals("/server.php/knight/verify", application.get("path"));
        assertEquals("13500000006", application.get("mobile"));
        assertEquals("南山区", application.get("district"));
        assertEquals("44030519900101123X", application.get("id_card"));
        // Byte-for-byte equality means each picture is sent exactly as the file the picker
        // returned; the hand-held photo goes to handler_img, the ID card to positive_img and the
        // licence to reverse_img.
        assertArrayEquals(Files.readAllBytes(handHeld.toPath()), (byte[]) application.get("handler_img"));
        assertArrayEquals(Files.readAllBytes(idCard.toPath()), (byte[]) application.get("positive_img"));
        assertArrayEquals(Files.readAllBytes(licence.toPath()), (byte[]) application.get("reverse_img"));
    }
}
