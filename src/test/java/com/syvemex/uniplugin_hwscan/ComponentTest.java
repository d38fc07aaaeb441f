/*
 * Drives the HWScan component the way a page mounts it. Each test mounts the component with JSON
 * props through Host.PageActivity.mount, then feeds generated camera frames to the Camera inside
 * the RemoteView of its HWSanFragment. It then reads back the events the page recorded from
 * fireEvent. The helpers find the fragment's view by field type, and they count or fetch recorded
 * events by type. setUp builds a fresh page and resets the ScanSizeConfig look values before every
 * test.
 */
package com.syvemex.uniplugin_hwscan;

import static com.google.zxing.BarcodeFormat.CODE_128;
import static com.google.zxing.BarcodeFormat.EAN_13;
import static com.google.zxing.BarcodeFormat.PDF_417;
import static com.google.zxing.BarcodeFormat.QR_CODE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.hmsscankit.ScanUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileInputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The component's jobs, shown in a page as uni-app shows it. */
@RunWith(RobolectricTestRunner.class)
public class ComponentTest {
    /**
     * A new page per test; propsSetBeforeTheFirstLayoutReachTheScanner swaps in further pages
     * mid-test so each mount starts with an empty event list.
     */
    private Host.PageActivity page;

    @Before
    public void setUp() {
        page = Host.page();
        // the look is kept in statics that outlive a page
        ScanSizeConfig.scanWidth = ScanSizeConfig.scanHeight = 0;
        ScanSizeConfig.scanResultImage = ScanSizeConfig.showScanFrame = ScanSizeConfig.showScanLine = false;
    }

    private void mount(String props) throws Exception {
        page.mount(JSON.parseObject(props));
    }

    /**
     * Reaches the component's HWSanFragment by field type and then its RemoteView, whose Camera
     * field is what Host.show drives.
     */
    private RemoteView view() throws IllegalAccessException {
        return Host.field(page.component, HWSanFragment.class).getRemoteView();
    }

    /**
     * events holds [type, detail] pairs in firing order, so counting by type tells how many
     * results a run fired.
     */
    private int count(String type) {
        return (int) page.events.stream().filter(e -> e[0].equals(type)).count();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> last(String type) {
        // Walks from the end so the newest event of that type wins; null when none of that type
        // was fired.
        for (int i = page.events.size() - 1; i >= 0; i--) {
            if (page.events.get(i)[0].equals(type)) {
                return (Map<String, Object>) page.events.get(i)[1];
            }
        }
        return null;
    }

    private void show(BarcodeFormat format, String content) throws Exception {
        // After the frame, the main looper runs for 20 ms so posted result handling can fire its
        // event before the test looks.
        Host.show(view(), Host.frame(format, content));
        Host.idle();
    }

    @Test
    public void embeddedScanFiresScanResult() throws Exception {
        // Mounted with no props; the rim view's first child must be the RemoteView, and a plain QR
        // text comes back typed text with an empty path.
        mount("{}");
        assertTrue(((ViewGroup) page.findViewById(R.id.rim)).getChildAt(0) instanceof RemoteView);
        show(QR_CODE, "live");
        assertEquals("live", last("scanResult").get("result"));
        assertEquals("", last("scanResult").get("path"));
        assertEquals("text", ((JSONObject) last("scanResult").get("data")).getString("scanType"));
    }

    @Test
    public void propsSetBeforeTheFirstLayoutReachTheScanner() throws Exception {
        // Only QR and no continue: the Code 128 frame fires nothing, the first QR fires once, and
        // even after four idled seconds a second QR still fires nothing, so one result ends
        // scanning.
        mount("{scanType:['QR'],continue:false}");
        show(CODE_128, "bar");
        assertEquals(0, count("scanResult"));
        show(QR_CODE, "qr");
        assertEquals(1, count("scanResult"));
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        show(QR_CODE, "qr");
        assertEquals(1, count("scanResult"));

        // sleepTime:1 on a new page: the QR frame shown right after the first is ignored (count
        // 1), and after one idled second a Code 128 frame is taken (count 2), since no scanType
        // was set.
        page = Host.page();
        mount("{sleepTime:1}");
        show(QR_CODE, "qr");
        show(QR_CODE, "qr");
        assertEquals(1, count("scanResult"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        show(CODE_128, "bar");
        assertEquals(2, count("scanResult"));

        // no known type: every type is scanned
        page = Host.page();
        mount("{scanType:['Nope']}");
        show(CODE_128, "bar");
        assertEquals(1, count("scanResult"));
    }

    @Test
    public void scanResultDataFollowsTheCodesForm() throws Exception {
        mount("{sleepTime:0}");
        // Each row is format, content, expected scanType, a data key and the value under it; the
        // location row expects the number 1.5, not a string. sleepTime:0 lets the rows be shown
        // back to back.
        Object[][] codes = {
                {QR_CODE, "SMSTO:12345:hi", "sms", "msgContent", "hi"},
                {QR_CODE, "WIFI:S:home;T:WPA;P:secret;;", "wifi", "password", "secret"},
                {QR_CODE, "mailto:a@b.cn?subject=Hi", "email", "SubjectInfo", "Hi"},
                {QR_CODE, "https://example.com", "url", "LinkValue", "https://example.com"},
                {QR_CODE, "tel:+86123", "tel_phone", "TelPhoneNumber", "+86123"},
                {QR_CODE, "geo:1.5,2.5", "location", "Latitude", 1.5},
                {QR_CODE, "MECARD:N:Doe,John;ORG:Acme;;", "contact_detail", "Company", "Acme"},
                {QR_CODE, "BEGIN:VEVENT\r\nSUMMARY:Party\r\nDTSTART:20261224T180000\r\nEND:VEVENT", "event_info", "Theme", "Party"},
                {PDF_417, "@\n\u001e\rANSI 636000090002DL00410278ZV03190008DLDAQT64235789\nDCSSAMPLE\nDACMICHAEL\n", "driver", "FamilyName", "SAMPLE"},
                {EAN_13, "9780306406157", "isbn", "message", "9780306406157"},
                {EAN_13, "6901234567892", "article", "message", "6901234567892"},
                {QR_CODE, "plain", "text", "message", "plain"}};
        for (Object[] code : codes) {
            show((BarcodeFormat) code[0], (String) code[1]);
            // last reads the newest scanResult, which is the one the row just produced.
            JSONObject data = (JSONObject) last("scanResult").get("data");
            assertEquals(code[2], data.getString("scanType"));
            assertEquals(code[4], data.get(code[3]));
        }
    }

    @Test
    public void scanResultImageSavesTheFrameAsJpeg() throws Exception {
        // scanResultImage:true makes the result carry a saved file path, given both as path and as
        // data.imgUrl.
        mount("{scanResultImage:true}");
        show(QR_CODE, "saved");
        String path = (String) last("scanResult").get("path");
        assertEquals(path, ((JSONObject) last("scanResult").get("data")).getString("imgUrl"));
        try (FileInputStream in = new FileInputStream(path)) {
            // 0xFFD8 is the JPEG start-of-image marker; the two reads combine the first two bytes
            // big-endian.
            assertEquals(0xFFD8, in.read() << 8 | in.read());
        }
        // Decoding the saved file back shows it holds the code itself, not only a JPEG header.
        assertEquals("saved", ScanUtil.decodeWithBitmap(page, BitmapFactory.decodeFile(path), null)[0].getOriginalValue());
    }

    @Test
    public void torchFollowsSwitchLightAndTheButton() throws Exception {
        mount("{}");
        // Mounting alone fires lightVisible with result true.
        assertEquals(true, last("lightVisible").get("result"));
        page.component.switchLight();
        assertEquals(true, last("lightType").get("lightType"));
        assertTrue(view().getLightStatus());
        ImageView button = page.findViewById(R.id.flush_btn);
        // This colour is read after switchLight has turned the light on, yet it matches the colour
        // after the button turns the light off, so only the button's clicks change the icon.
        int offIcon = Host.iconColour(button);
        button.performClick();
        assertFalse(view().getLightStatus());
        assertEquals(offIcon, Host.iconColour(button));
        button.performClick();
        assertTrue(view().getLightStatus());
        assertTrue(offIcon != Host.iconColour(button));
    }

    @Test
    public void pictureScanDecodesAnAlbumPhoto() throws Exception {
        mount("{}");
        // pictureScan starts an ACTION_PICK for a result; the PNG is handed back with that request
        // code through the page, which forwards it to the component.
        page.component.pictureScan();
        ShadowActivity.IntentForResult pick = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        page.onActivityResult(pick.requestCode, Activity.RESULT_OK, Host.picked(page.getCacheDir(), QR_CODE, "photo"));
        assertEquals("photo", last("scanResult").get("result"));
    }

    @Test
    public void pauseResumeAndLifecycleStopAndStartScanning() throws Exception {
        mount("{sleepTime:0}");
        RemoteView view = view();
        // While paused a frame fires nothing; after resumeScan the same frame fires once.
        page.component.pauseScan();
        show(QR_CODE, "code");
        assertEquals(0, count("scanResult"));
        page.component.resumeScan();
        show(QR_CODE, "code");
        assertEquals(1, count("scanResult"));
        // remotePause, remoteStop and releaseAssets each leave the RemoteView with no Camera;
        // remoteStart followed by remoteResume brings one back, so the frame after them fires the
        // second result.
        page.component.remotePause();
        assertNull(Host.field(view, Camera.class));
        page.component.remoteStart();
        page.component.remoteResume();
        show(QR_CODE, "code");
        assertEquals(2, count("scanResult"));
        page.component.remoteStop();
        assertNull(Host.field(view, Camera.class));
        page.component.remoteResume();
        page.component.releaseAssets();
        assertNull(Host.field(view, Camera.class));
    }

    @Test
    public void scanFrameAndLineFollowTheProps() throws Exception {
        // scanSize is in dp and lineAnimationDuration in seconds as a string: at density 2, width
        // 200 becomes 400 px, height 100 becomes 200 px, and '2' becomes 2000 ms.
        mount("{showScanFrame:true,scanSize:{width:200,height:100},showScanLine:true,scanLineColor:'#FF0000',lineAnimationDuration:'2'}");
        int width = (int) (200 * page.getResources().getDisplayMetrics().density);
        View area = page.findViewById(R.id.scan_area);
        assertEquals(View.VISIBLE, area.getVisibility());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) area.getLayoutParams();
        assertEquals(width, params.width);
        assertEquals(width / 2, params.height);
        // topMargin centres the area vertically: host height minus the area's height, halved.
        assertEquals((page.component.getHostView().getHeight() - width / 2) / 2, params.topMargin);
        View line = page.findViewById(R.id.view_scan_line);
        assertEquals(View.VISIBLE, line.getVisibility());
        // '#FF0000' parses to the opaque colour 0xFFFF0000.
        assertEquals(0xFFFF0000, ((ColorDrawable) line.getBackground()).getColor());
        assertEquals(2000, line.getAnimation().getDuration());
    }
}
