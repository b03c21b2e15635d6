/*
 * Plays the engine for the module outside a device. It reads a widget folder and a JSON array of
 * calls, each a method name with optional args, with both paths taken from system properties that
 * default to files under example/. The OssServer is started on the port of the widget's endPoint
 * feature with its ak and sk, so the module's signed requests are accepted. Each call is invoked
 * reflectively as jsmethod_<method>, and every callback is printed. All calls except init are
 * awaited for up to 60 seconds. The server is stopped in finally, even when a call throws.
 */
package com.dorrobex.aliCloudOss;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import oss.OssServer;

/**
 * Does the APICloud engine's part for the module: starts the OSS replacement with the port and
 * key pair of the widget's config.xml, then makes each call of the calls file in turn and prints
 * every callback. Run: mvn -q test -Dtest=Example [-Dwidget=DIR] [-Dcalls=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        File widget = new File(System.getProperty("widget", "example/widget"));
        JSONArray calls = new JSONArray(new String(Files.readAllBytes(new File(System.getProperty("calls", "example/calls.json")).toPath()), "UTF-8"));
        aliCloudOss module = new aliCloudOss(new UZWebView(RuntimeEnvironment.getApplication(), widget));
        // The endPoint must carry an explicit port, since URI.getPort gives -1 when there is none.
        OssServer server = new OssServer(URI.create(module.getFeatureValue("aliCloudOss", "endPoint")).getPort(),
                module.getFeatureValue("aliCloudOss", "ak"), module.getFeatureValue("aliCloudOss", "sk"));
        server.start();
        try {
            for (int i = 0; i < calls.length(); i++) {
                String method = calls.getJSONObject(i).getString("method");
                JSONObject args = calls.getJSONObject(i).optJSONObject("args");
                CountDownLatch closed = new CountDownLatch(1);
                aliCloudOss.class.getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module,
                        new UZModuleContext(args == null ? new JSONObject() : args, (ret, last) -> {
                            System.out.println(method + " " + ret);
                            if (last) closed.countDown();
                        }));
                if (!method.equals("init") && !closed.await(60, TimeUnit.SECONDS)) {
                    System.out.println(method + " had no closing callback within 60 seconds");
                }
            }
        } finally {
            server.stop();
        }
    }
}
