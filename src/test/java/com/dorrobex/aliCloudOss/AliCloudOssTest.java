/*
 * Runs the aliCloudOss module under Robolectric against an in-process OssServer, using a temporary
 * widget folder whose config.xml gives the server's endpoint and the key pair it accepts. Before
 * each test, setUp starts the server, writes the config, builds the module and calls init with
 * empty arguments; tearDown stops the server. Each test drives one jsmethod through call, which
 * collects every callback JSON and waits for the one flagged last. The test then checks event
 * types and messages, and inspects either the server's in-memory objects map or the written file.
 */
package com.dorrobex.aliCloudOss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import oss.OssServer;

@RunWith(RobolectricTestRunner.class)
public class AliCloudOssTest {

    /**
     * Payload for every upload and stored object; its MD5 is also the etag that putObject is
     * expected to report.
     */
    private static final byte[] HELLO = "hello oss".getBytes(StandardCharsets.UTF_8);

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private OssServer server;
    private aliCloudOss module;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port, and getListeningPort then gives that port for
        // the endpoint written into config.xml; the key pair matches the ak and sk params below,
        // so the module's signed requests pass.
        server = new OssServer(0, "testAk", "testSk");
        server.start();
        File widget = tmp.newFolder("widget");
        // UZModule.getFeatureValue reads these params from config.xml in the widget folder:
        // feature aliCloudOss with params ak, sk and endPoint.
        Files.write(new File(widget, "config.xml").toPath(), ("<widget><feature name=\"aliCloudOss\">"
                + "<param name=\"ak\" value=\"testAk\"/><param name=\"sk\" value=\"testSk\"/>"
                + "<param name=\"endPoint\" value=\"http://127.0.0.1:" + server.getListeningPort() + "\"/>"
                + "</feature></widget>").getBytes(StandardCharsets.UTF_8));
        module = new aliCloudOss(new UZWebView(RuntimeEnvironment.getApplication(), widget));
        // With empty arguments, init works from the feature values. waitForClose is false, so
        // setUp never blocks on a closing callback that init may not send.
        call(module::jsmethod_init, "{}", false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Calls a jsmethod as the engine does and gives the events it answers, up to the closing one. */
    private List<JSONObject> call(Consumer<UZModuleContext> method, String args, boolean waitForClose) throws Exception {
        // The callbacks may run on another thread than the test's, so the list must be safe for
        // concurrent adds and reads.
        List<JSONObject> events = new CopyOnWriteArrayList<>();
        CountDownLatch closed = new CountDownLatch(1);
        // Every result is recorded, but the latch opens only on the one whose deleteCallback flag
        // is true.
        method.accept(new UZModuleContext(new JSONObject(args), (ret, last) -> {
            events.add(ret);
            if (last) closed.countDown();
        }));
        // Waits at most 30 seconds. When waitForClose is false the list is returned at once and
        // may still grow afterwards.
        if (waitForClose) assertTrue("no closing callback", closed.await(30, TimeUnit.SECONDS));
        return events;
    }

    private static JSONObject last(List<JSONObject> events) {
        // Needs at least one event, since an empty list makes get(-1) throw. Callers use it only
        // after waiting for the closing event.
        return events.get(events.size() - 1);
    }

    @Test
    public void initWithIncompleteArgumentsAnswersOnError() throws Exception {
        // Keys are given here but no endpoint, and init answers with exactly one event, an onError
        // carrying this fixed message, which also closes the call.
        List<JSONObject> events = call(module::jsmethod_init, "{\"accessKey\":\"ak\",\"secretKey\":\"sk\"}", true);
        assertEquals(1, events.size());
        assertEquals("onError", events.get(0).getString("eventType"));
        assertEquals("请确认传递参数填写完整!", events.get(0).getString("msg"));
    }

    @Test
    public void putObjectUploadsLocalFile() throws Exception {
        File file = tmp.newFile("hello.txt");
        Files.write(file.toPath(), HELLO);
        List<JSONObject> events = call(module::jsmethod_putObject,
                "{\"bucket\":\"photos\",\"objectKey\":\"a/hello.txt\",\"filePath\":\"" + file + "\"}", true);
        // An upload answers at least one onProgress before its closing onComplete.
        assertEquals("onProgress", events.get(0).getString("eventType"));
        JSONObject done = last(events);
        assertEquals("onComplete", done.getString("eventType"));
        // %032X gives the MD5 as 32 uppercase hex digits, zero-padded so that a digest with
        // leading zero bytes still has 32 characters. The server sends the ETag in quotes, so this
        // equality shows the etag in onComplete is without them.
        String md5 = String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(HELLO)));
        assertEquals(md5, done.getString("etag"));
        assertFalse(done.getString("requestID").isEmpty());
        // The server stores objects under "/bucket/key", so bucket photos and key a/hello.txt
        // become "/photos/a/hello.txt".
        assertArrayEquals(HELLO, server.objects.get("/photos/a/hello.txt"));
    }

    @Test
    public void putObjectUploadsWidgetFileThroughCacheCopy() throws Exception {
        File res = new File(tmp.getRoot(), "widget/res/hello.txt");
        res.getParentFile().mkdirs();
        Files.write(res.toPath(), HELLO);
        List<JSONObject> events = call(module::jsmethod_putObject,
                "{\"bucket\":\"photos\",\"objectKey\":\"w.txt\",\"filePath\":\"widget://res/hello.txt\"}", true);
        assertEquals("onComplete", last(events).getString("eventType"));
        assertArrayEquals(HELLO, server.objects.get("/photos/w.txt"));
    }

    @Test
    public void downloadObjectWritesFileMakingFolders() throws Exception {
        server.objects.put("/photos/a/hello.txt", HELLO);
        File target = new File(tmp.getRoot(), "down/deep/hello.txt");
        JSONObject done = last(call(module::jsmethod_downloadObject,
                "{\"bucket\":\"photos\",\"objectKey\":\"a/hello.txt\",\"filePath\":\"" + target + "\"}", true));
        assertEquals("onComplete", done.getString("eventType"));
        // localPath comes back as the filePath argument unchanged, even though folders down/deep
        // had to be made first.
        assertEquals(target.getPath(), done.getString("localPath"));
        assertArrayEquals(HELLO, Files.readAllBytes(target.toPath()));
        // The file is closed by the time onComplete is answered.
        String targetPath = target.getCanonicalPath();
        // On Linux, each entry of /proc/self/fd links to a file this JVM holds open, so no entry
        // matching the target means its output stream is closed. The check relies on /proc being
        // present.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(targetPath, fd.getCanonicalPath());
        }
    }

    @Test
    public void downloadObjectAppliesXOssProcess() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 200x100 PNG. Resizing it with w_50 alone keeps the proportions: 100 * 50 / 200 =
        // 25, hence 50x25.
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", png);
        server.objects.put("/photos/pic.png", png.toByteArray());
        File target = new File(tmp.getRoot(), "pic.png");
        assertEquals("onComplete", last(call(module::jsmethod_downloadObject, "{\"bucket\":\"photos\",\"objectKey\":\"pic.png\","
                + "\"filePath\":\"" + target + "\",\"xOssProcess\":\"image/resize,w_50\"}", true)).getString("eventType"));
        BufferedImage image = ImageIO.read(target);
        assertEquals(50, image.getWidth());
        assertEquals(25, image.getHeight());
    }

    @Test
    public void deleteObjectRemovesIt() throws Exception {
        server.objects.put("/photos/a.txt", HELLO);
        assertEquals("onComplete", last(call(module::jsmethod_deleteObject,
                "{\"bucket\":\"photos\",\"objectKey\":\"a.txt\"}", true)).getString("eventType"));
        // A DELETE removes the "/bucket/key" entry from the server's map.
        assertFalse(server.objects.containsKey("/photos/a.txt"));
    }

    @Test
    public void copyObjectCopiesToAnotherBucket() throws Exception {
        server.objects.put("/photos/a.txt", HELLO);
        assertEquals("onComplete", last(call(module::jsmethod_copyObject, "{\"srcBucket\":\"photos\",\"srcObjectKey\":\"a.txt\","
                + "\"dstBucket\":\"backup\",\"dstObjectKey\":\"b.txt\"}", true)).getString("eventType"));
        // The server serves a copy from the x-oss-copy-source header, storing the source bytes
        // under the destination path "/backup/b.txt".
        assertArrayEquals(HELLO, server.objects.get("/backup/b.txt"));
    }

    @Test
    public void failuresAnswerOnErrorWithTheirMessage() throws Exception {
        // nothing.txt is never created, so the upload cannot read it; only the onError type is
        // checked, not the message.
        JSONObject missingFile = last(call(module::jsmethod_putObject, "{\"bucket\":\"photos\",\"objectKey\":\"x\",\"filePath\":\""
                + new File(tmp.getRoot(), "nothing.txt") + "\"}", true));
        assertEquals("onError", missingFile.getString("eventType"));
        for (List<JSONObject> events : List.of(
                call(module::jsmethod_downloadObject, "{\"bucket\":\"photos\",\"objectKey\":\"none\",\"filePath\":\""
                        + new File(tmp.getRoot(), "none") + "\"}", true),
                call(module::jsmethod_copyObject, "{\"srcBucket\":\"photos\",\"srcObjectKey\":\"none\","
                        + "\"dstBucket\":\"backup\",\"dstObjectKey\":\"b.txt\"}", true))) {
            assertEquals("onError", last(events).getString("eventType"));
            // The msg is the Message of the server's NoSuchKey XML error body, for both the
            // download and the copy source.
            assertEquals("The specified key does not exist.", last(events).getString("msg"));
        }
        // JS arguments win over the feature values: a wrong secret is refused by the service.
        call(module::jsmethod_init, "{\"accessKey\":\"testAk\",\"secretKey\":\"wrong\",\"endpoint\":\"http://127.0.0.1:"
                + server.getListeningPort() + "\"}", false);
        // a.txt does not exist, but the server checks the signature before the method, so the
        // refusal message comes from SignatureDoesNotMatch.
        JSONObject refused = last(call(module::jsmethod_deleteObject, "{\"bucket\":\"photos\",\"objectKey\":\"a.txt\"}", true));
        assertEquals("The request signature we calculated does not match the signature you provided.", refused.getString("msg"));
    }
}
