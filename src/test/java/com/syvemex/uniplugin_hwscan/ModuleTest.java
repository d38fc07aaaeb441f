/*
 * Drives HWScanModule the way a page calls it. Every job goes through page.module, and
 * page::answer collects the callback data. The hwScan helper grants the permission request right
 * after each call. Screen modes are opened with openStarted, fed camera frames or album picks, and
 * their results carried back with returnFrom. The multi-code screen decodes asynchronously, so
 * those tests poll with waitFor. Answers are read from the newest entry, or as sets where several
 * codes come back.
 */
package com.syvemex.uniplugin_hwscan;

import static com.google.zxing.BarcodeFormat.QR_CODE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The module's jobs, started as the page starts them. */
@RunWith(RobolectricTestRunner.class)
public class ModuleTest {
    private Host.PageActivity page;

    @Before
    public void setUp() {
        page = Host.page();
    }

    /**
     * The newest answer; throws when nothing has answered yet.
     */
    private JSONObject last() {
        return page.answers.get(page.answers.size() - 1);
    }

    private void hwScan(String scanOptions) {
        // The module takes the whole object, with the options nested under scanOptions.
        page.module.hwScan(JSON.parseObject("{scanOptions:" + scanOptions + "}"), page::answer);
        page.answerPermissions(true);
    }

    private static String decode(String photo) {
        // Turns a photo answer back into a bitmap and takes the text of the first code the scan
        // kit finds in it.
        return ScanUtil.decodeWithBitmap(null, HWScanUtils.base64ToBitmap(photo), null)[0].getOriginalValue();
    }

    private HashSet<String> lastList() {
        // Compared as a set, since the tests do not rely on the order in which several codes come
        // back.
        return new HashSet<>(last().getJSONArray("result").toJavaList(String.class));
    }

    private static HashSet<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    /** Picks a picture on the screen's album button. */
    private static void pick(Activity screen, int button, String... codes) throws Exception {
        // Clicks the album button and checks it started an ACTION_PICK. It then answers that same
        // intent with a PNG of the codes through receiveResult, which reaches the screen's
        // onActivityResult.
        screen.findViewById(button).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, Host.picked(screen.getCacheDir(), QR_CODE, codes));
    }

    private MulitiprocessorActivity multi(String options) throws Exception {
        // The screen's CameraOperation opens on a SurfaceHolder, so the surface is created by hand
        // before any frame is shown through screen.cameraOperation.
        hwScan("{scanMode:'multiProcessorMode'," + options + "}");
        MulitiprocessorActivity screen = page.openStarted();
        Host.surfaceCreated(screen.findViewById(R.id.surfaceView));
        return screen;
    }

    @Test
    public void generatingCodeMakesCodesThatDecodeBack() {
        // Four formats; the QR row's non-ASCII text checks that such content survives generation
        // and decoding.
        String[][] codes = {{"QR", "hello 你好"}, {"Code128", "ABC-123"}, {"EAN-13", "6901234567892"}, {"DataMatrix", "dm"}};
        for (String[] code : codes) {
            page.module.generatingCode(JSON.parseObject("{width:300,height:300}").fluentPut("codeType", code[0]).fluentPut("content", code[1]), page::answer);
            assertEquals("success", last().getString("msg"));
            String photo = last().getString("photo");
            // photo is a JPEG data URL, the form decode accepts.
            assertTrue(photo.startsWith("data:image/jpeg;base64,"));
            assertEquals(code[1], decode(photo));
        }
    }

    @Test
    public void generatingCodeAnswersWhatIsMissing() {
        // Each call leaves out one input, first the height, then the content (empty), then
        // codeType; the answer's msg is checked and no photo comes back.
        page.module.generatingCode(JSON.parseObject("{content:'a',codeType:'QR',width:9}"), page::answer);
        assertEquals("请传入生成码的宽高", last().getString("msg"));
        page.module.generatingCode(JSON.parseObject("{content:'',codeType:'QR',width:9,height:9}"), page::answer);
        assertEquals("content不能为空", last().getString("msg"));
        page.module.generatingCode(JSON.parseObject("{content:'a',width:9,height:9}"), page::answer);
        assertEquals("codeType不能为空", last().getString("msg"));
        assertNull(last().get("photo"));
    }

    @Test
    public void defaultModeOpensTheKitScreenAndAnswersItsResult() throws Exception {
        // defaultMode opens the kit's own screen; one QR frame makes it finish, and its result
        // intent carries the text back through returnFrom.
        hwScan("{scanMode:'defaultMode',scanType:['QR']}");
        Activity screen = page.openStarted();
        Host.show(Host.field(screen, RemoteView.class), Host.frame(QR_CODE, "default"));
        assertTrue(screen.isFinishing());
        page.returnFrom(screen);
        assertEquals("default", last().getString("result"));
    }

    @Test
    public void base64ModeDecodesThePicture() {
        page.module.generatingCode(JSON.parseObject("{content:'b64',codeType:'QR',width:200,height:200}"), page::answer);
        String photo = last().getString("photo");
        // First with the data-URL header, then with substring(23), which strips the 23-character
        // 'data:image/jpeg;base64,' header; both decode.
        hwScan("{scanMode:'Base64',pictureBase64:'" + photo + "'}");
        assertEquals("b64", last().getString("result"));
        hwScan("{scanMode:'Base64',pictureBase64:'" + photo.substring(23) + "'}");
        assertEquals("b64", last().getString("result"));
        // Three answers: the generated code and the two scans.
        assertEquals(3, page.answers.size());
        // a picture with no code answers nothing
        hwScan("{scanMode:'Base64',pictureBase64:'" + HWScanUtils.bitmapToBase64(android.graphics.Bitmap.createBitmap(60, 60, android.graphics.Bitmap.Config.ARGB_8888)) + "'}");
        assertEquals(3, page.answers.size());
    }

    @Test
    public void customizedModeReturnsTheCodeAndItsPhoto() throws Exception {
        // scanResultImage:true adds the frame as photo, and that photo decodes back to the same
        // code.
        hwScan("{scanMode:'customizedMode',scanResultImage:true}");
        CustomizedActivity screen = page.openStarted();
        Host.show(Host.field(screen, RemoteView.class), Host.frame(QR_CODE, "custom"));
        assertTrue(screen.isFinishing());
        page.returnFrom(screen);
        assertEquals("custom", last().getString("result"));
        assertEquals("custom", decode(last().getString("photo")));

        // the media store cannot take the photo: the code still comes back, without it
        assertTrue(new File(page.getCacheDir(), "media-2").mkdir());
        hwScan("{scanMode:'customizedMode',scanResultImage:true}");
        screen = page.openStarted();
        Host.show(Host.field(screen, RemoteView.class), Host.frame(QR_CODE, "unsaved"));
        page.returnFrom(screen);
        assertEquals("unsaved", last().getString("result"));
        assertNull(last().get("photo"));
    }

    @Test
    public void screensOpenWithoutOptions() throws Exception {
        // Both screens, built directly with no extras, still set a result intent carrying the
        // text.
        CustomizedActivity custom = Robolectric.buildActivity(CustomizedActivity.class).setup().get();
        Host.show(Host.field(custom, RemoteView.class), Host.frame(QR_CODE, "bare"));
        assertEquals("bare", shadowOf(custom).getResultIntent().getStringExtra("result"));
        MulitiprocessorActivity multi = Robolectric.buildActivity(MulitiprocessorActivity.class).setup().get();
        pick(multi, R.id.img_btn, "bare");
        assertEquals("bare", shadowOf(multi).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void customizedContinuousScanBroadcastsEachCodeAndSleeps() throws Exception {
        // scanContinue with sleep 2: the first frame answers and toasts while the screen stays
        // open. A second frame right after it is ignored, leaving one answer. After two idled
        // seconds the third frame makes two.
        hwScan("{scanMode:'customizedMode',scanTypeOptions:{scanContinue:true,sleep:2,showToast:true,toastTitle:'got it'}}");
        CustomizedActivity screen = page.openStarted();
        RemoteView view = Host.field(screen, RemoteView.class);
        byte[] frame = Host.frame(QR_CODE, "again");
        Host.show(view, frame);
        Host.idle();
        assertEquals("again", last().getString("result"));
        assertEquals("got it", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        Host.show(view, frame);
        Host.idle();
        assertEquals(1, page.answers.size());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Host.show(view, frame);
        Host.idle();
        assertEquals(2, page.answers.size());
    }

    @Test
    public void customizedScreenDecodesAnAlbumPhoto() throws Exception {
        hwScan("{scanMode:'customizedMode',scanTypeOptions:{showPhotoAlbum:true}}");
        CustomizedActivity screen = page.openStarted();
        // showPhotoAlbum:true makes the album button visible.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.im_select_potho).getVisibility());
        pick(screen, R.id.im_select_potho, "album");
        page.returnFrom(screen);
        assertEquals("album", last().getString("result"));
    }

    @Test
    public void customizedScreenFollowsItsOptions() throws Exception {
        // scanFrameSize is in dp, the corner radius is expected as 12 as given, and with no line
        // duration set the line animates for 3000 ms.
        hwScan("{scanMode:'customizedMode',scanTypeOptions:{showLight:true,scanTitle:'Title',scanFrameSize:200,"
                + "showScanFrame:true,scanFrameBackgroudColor:'#00FF00',scanFrameRoundedCorner:12,"
                + "showLine:true,scanLineColor:'#0000FF',showScanMessage:true,scanMessage:'Aim'}}");
        CustomizedActivity screen = page.openStarted();
        RemoteView view = Host.field(screen, RemoteView.class);
        ImageView light = screen.findViewById(R.id.im_flashlight);
        assertEquals(View.VISIBLE, light.getVisibility());
        // Here the light starts off, so this is the off colour; each click toggles both the light
        // and the icon.
        int off = Host.iconColour(light);
        light.performClick();
        assertTrue(view.getLightStatus());
        assertTrue(off != Host.iconColour(light));
        light.performClick();
        assertFalse(view.getLightStatus());
        assertEquals(off, Host.iconColour(light));

        int size = (int) (200 * screen.getResources().getDisplayMetrics().density);
        View frame = screen.findViewById(R.id.scan_frame);
        assertEquals(View.VISIBLE, frame.getVisibility());
        assertEquals(size, frame.getLayoutParams().width);
        GradientDrawable background = (GradientDrawable) frame.getBackground();
        assertEquals(0xFF00FF00, background.getColor().getDefaultColor());
        assertEquals(12f, background.getCornerRadius(), 0f);
        View line = screen.findViewById(R.id.view_scan_line);
        assertEquals(View.VISIBLE, line.getVisibility());
        assertEquals(0xFF0000FF, ((ColorDrawable) line.getBackground()).getColor());
        assertEquals(3000, line.getAnimation().getDuration());
        TextView message = screen.findViewById(R.id.tv_scan_message);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals("Aim", message.getText().toString());
        TextView title = screen.findViewById(R.id.tv_title);
        assertEquals("Title", title.getText().toString());
        // Tapping the title finishes the screen.
        title.performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void multiModeReturnsEveryCodeInTheFrame() throws Exception {
        // multicodeReturn answers with every code of the frame; decoding ends on another thread,
        // so waitFor polls up to about ten seconds for the finish.
        MulitiprocessorActivity screen = multi("multiOptions:{multicodeReturn:true}");
        Host.show(screen.cameraOperation, Host.frame(QR_CODE, "one", "two"));
        Host.waitFor(screen::isFinishing, 1000);
        page.returnFrom(screen);
        assertEquals(set("one", "two"), lastList());
    }

    @Test
    public void multiModeMarksEachCodeAndReturnsTheTappedOne() throws Exception {
        // Without a return rule the screen marks each code and waits for a tap; cancel clears the
        // markers, hides itself and lets the next frame mark them again.
        MulitiprocessorActivity screen = multi("multiOptions:{scanCancelBtnTitle:'Again',scanResultTips:'Pick one'}");
        TextView cancel = screen.findViewById(R.id.scan_result_cancel);
        android.view.ViewGroup markers = screen.findViewById(R.id.result_layout);
        byte[] frame = Host.frame(QR_CODE, "left", "right");
        Host.show(screen.cameraOperation, frame);
        Host.waitFor(() -> markers.getChildCount() == 2, 1000);
        for (int i = 0; i < 2; i++) {
            int left = ((android.widget.RelativeLayout.LayoutParams) markers.getChildAt(i).getLayoutParams()).leftMargin;
            // Each marker is 34 dp wide and must lie wholly inside the marker layout.
            assertTrue(left >= 0 && left + screen.dip2px(34) <= markers.getWidth());
        }
        assertEquals(View.VISIBLE, cancel.getVisibility());
        assertEquals("Again", cancel.getText().toString());
        assertEquals("Pick one", ((TextView) screen.findViewById(R.id.tv_scan_tips)).getText().toString());
        cancel.performClick();
        assertEquals(0, markers.getChildCount());
        assertEquals(View.GONE, cancel.getVisibility());
        Host.show(screen.cameraOperation, frame);
        Host.waitFor(() -> markers.getChildCount() == 2, 1000);
        markers.getChildAt(1).performClick();
        page.returnFrom(screen);
        // The screen's first ArrayList field holds the codes behind the markers, so the second
        // marker's text is at index 1.
        List<HmsScan> found = Host.field(screen, ArrayList.class);
        assertEquals(found.get(1).getOriginalValue(), last().getString("result"));
    }

    @Test
    public void multiModeCountRules() throws Exception {
        // oneCodeReturn answers one code as a single result string, not a list.
        MulitiprocessorActivity screen = multi("multiOptions:{oneCodeReturn:true}");
        Host.show(screen.cameraOperation, Host.frame(QR_CODE, "solo"));
        Host.waitFor(screen::isFinishing, 1000);
        page.returnFrom(screen);
        assertEquals("solo", last().getString("result"));

        // two codes of three are passed over and scanning goes on
        screen = multi("multiOptions:{multicodeReturn:true,identificationNumberReturn:true,identificationNumber:3}");
        Host.show(screen.cameraOperation, Host.frame(QR_CODE, "a", "b"));
        // The condition never holds, so this just runs 50 tries, about half a second, to give a
        // wrong finish time to show.
        Host.waitFor(() -> false, 50);
        assertFalse(screen.isFinishing());
        Host.show(screen.cameraOperation, Host.frame(QR_CODE, "a", "b", "c"));
        Host.waitFor(screen::isFinishing, 1000);
        page.returnFrom(screen);
        assertEquals(set("a", "b", "c"), lastList());

        // more than the number only with identificationMoreMax
        screen = multi("multiOptions:{multicodeReturn:true,identificationNumberReturn:true,identificationNumber:2}");
        // identificationNumber:2 with three codes in the frame leaves the screen open.
        Host.show(screen.cameraOperation, Host.frame(QR_CODE, "a", "b", "c"));
        Host.waitFor(() -> false, 50);
        assertFalse(screen.isFinishing());
        // identificationMoreMax:true lets the same three codes meet a number of two, and the
        // screen finishes.
        screen = multi("multiOptions:{multicodeReturn:true,identificationNumberReturn:true,identificationNumber:2,identificationMoreMax:true}");
        Host.show(screen.cameraOperation, Host.frame(QR_CODE, "a", "b", "c"));
        Host.waitFor(screen::isFinishing, 1000);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void multiScreenDecodesEveryCodeOfAnAlbumPhoto() throws Exception {
        // An album pick on the multi screen opened by hwScan returns every code of the picture
        // after an asynchronous decode, hence waitFor.
        MulitiprocessorActivity screen = multi("scanTypeOptions:{showPhotoAlbum:true}");
        pick(screen, R.id.img_btn, "p1", "p2");
        Host.waitFor(screen::isFinishing, 1000);
        page.returnFrom(screen);
        assertEquals(set("p1", "p2"), lastList());

        // mode 2 decodes at once, with the same answer
        hwScan("{scanMode:'multiProcessorMode',scanTypeOptions:{showPhotoAlbum:true}}");
        // Mode 2 is forced by rewriting the started intent's mode extra and building the screen
        // from it; its result is read without waiting.
        Intent started = shadowOf(page).getNextStartedActivityForResult().intent.putExtra("mode", 2);
        screen = Robolectric.buildActivity(MulitiprocessorActivity.class, started).setup().get();
        pick(screen, R.id.img_btn, "s1", "s2");
        page.returnFrom(screen);
        assertEquals(set("s1", "s2"), lastList());
    }

    @Test
    public void bitmapModeDecodesAPickedPicture() throws Exception {
        // The module starts ACTION_PICK itself; the picture comes back with request code 4375
        // straight through page.onActivityResult.
        hwScan("{scanMode:'BitmapMode'}");
        Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        page.onActivityResult(4375, Activity.RESULT_OK, Host.picked(page.getCacheDir(), QR_CODE, "picked"));
        assertEquals("picked", last().getString("result"));
    }

    @Test
    public void clearCacheDeletesOnlyAnExistingFile() throws Exception {
        // Deleting an existing file answers true; the same path again, now gone, answers false,
        // and so does an empty path.
        File file = new File(page.getCacheDir(), "cached.jpg");
        assertTrue(file.createNewFile());
        page.module.clearCacheWithFilePath(file.getPath(), page::answer);
        assertEquals(true, last().get("result"));
        assertFalse(file.exists());
        page.module.clearCacheWithFilePath(file.getPath(), page::answer);
        assertEquals(false, last().get("result"));
        page.module.clearCacheWithFilePath("", page::answer);
        assertEquals(false, last().get("result"));
    }

    @Test
    public void refusedPermissionOpensNothing() throws Exception {
        page.module.hwScan(JSON.parseObject("{scanOptions:{scanMode:'defaultMode'}}"), page::answer);
        page.answerPermissions(false);
        // With the permissions refused, the only started activity is the permission request; once
        // it is consumed nothing else was started and no answer came.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(page).getNextStartedActivityForResult().intent.getAction());
        assertNull(page.openStarted());
        assertTrue(page.answers.isEmpty());
    }
}
