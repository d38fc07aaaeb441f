/*
 * Runs the page through generatingCode, then hwScan in Base64 mode on that generated picture, or
 * on the file named by the image property. It then mounts the component, feeds it one camera frame
 * and prints every event gathered.
 */
package com.syvemex.uniplugin_hwscan;

import static com.google.zxing.BarcodeFormat.QR_CODE;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the uni-app page under Robolectric and prints every answer and event.
 * Run with {@code mvn -q test -Dtest=HostExample}, and {@code -Dimage=<file>} to scan that picture.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    private static void print(String what, Object data) {
        String text = JSON.toJSONString(data);
        // JSON longer than 120 characters is cut to its first 120 and an ellipsis, which keeps
        // Base64 photos short in the output.
        System.out.println(what + ": " + (text.length() > 120 ? text.substring(0, 120) + "…" : text));
    }

    @Test
    public void run() throws Exception {
        Host.PageActivity page = Host.page();
        page.module.generatingCode(JSON.parseObject("{content:'Hello from HWScan',codeType:'QR',width:300,height:300}"), data -> {
            print("generatingCode", data);
            page.answer(data);
        });
        String image = System.getProperty("image", "");
        // answers.get(0) is the generatingCode answer, whose photo is a JPEG data URL; a file
        // given instead is read as plain Base64.
        String picture = image.isEmpty() ? page.answers.get(0).getString("photo") : FileUtils.imageToBase64(image);
        JSONObject scanOptions = new JSONObject().fluentPut("scanMode", "Base64").fluentPut("pictureBase64", picture);
        page.module.hwScan(new JSONObject().fluentPut("scanOptions", scanOptions), data -> print("hwScan Base64", data));
        // hwScan waits on its permission request; granting it lets the Base64 scan run and print.
        page.answerPermissions(true);

        page.mount(JSON.parseObject("{scanType:['QR'],continue:true,sleepTime:1}"));
        Host.show(Host.field(page.component, HWSanFragment.class).getRemoteView(), Host.frame(QR_CODE, "Hello from the camera"));
        Host.idle();
        for (Object[] event : page.events) {
            print("event " + event[0], event[1]);
        }
    }
}
