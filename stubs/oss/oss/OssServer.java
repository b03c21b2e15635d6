// A small working replacement for the Alibaba Cloud OSS service, for tests and the example: it
// listens on 127.0.0.1, knows one access key pair, keeps objects in memory by bucket and key,
// and answers the object PUT, copy, GET (with x-oss-process image/resize) and DELETE requests
// that the module's calls send, signed as OSS signs them.
package oss;

import fi.iki.elonen.NanoHTTPD;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class OssServer extends NanoHTTPD {

    private static final Pattern RESIZE = Pattern.compile("image/resize((?:,[wh]_\\d+)+)");

    private final String accessKeyId;
    private final String accessKeySecret;
    /** Objects by "/bucket/key". */
    public final Map<String, byte[]> objects = new ConcurrentHashMap<>();

    public OssServer(int port, String accessKeyId, String accessKeySecret) {
        super("127.0.0.1", port);
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
    }

    @Override
    public Response serve(IHTTPSession session) {
        String requestId = UUID.randomUUID().toString();
        try {
            Response response = handle(session, requestId);
            response.addHeader("x-oss-request-id", requestId);
            return response;
        } catch (Exception e) {
            return error(Response.Status.INTERNAL_ERROR, "InternalError", String.valueOf(e), requestId);
        }
    }

    private Response handle(IHTTPSession session, String requestId) throws Exception {
        Map<String, String> headers = session.getHeaders();
        String path = session.getUri();
        String process = session.getParms().get("x-oss-process");
        String auth = headers.getOrDefault("authorization", "");
        if (!auth.startsWith("OSS " + accessKeyId + ":")) {
            return error(Response.Status.FORBIDDEN, "InvalidAccessKeyId", "The OSS Access Key Id you provided does not exist in our records.", requestId);
        }
        StringBuilder toSign = new StringBuilder(session.getMethod() + "\n");
        for (String name : new String[]{"content-md5", "content-type", "date"}) {
            toSign.append(headers.getOrDefault(name, "")).append('\n');
        }
        for (Map.Entry<String, String> h : new TreeMap<>(headers).entrySet()) {
            if (h.getKey().startsWith("x-oss-")) toSign.append(h.getKey()).append(':').append(h.getValue()).append('\n');
        }
        toSign.append(path).append(process == null ? "" : "?x-oss-process=" + process);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(accessKeySecret.getBytes("UTF-8"), "HmacSHA1"));
        String signature = Base64.getEncoder().encodeToString(mac.doFinal(toSign.toString().getBytes("UTF-8")));
        // Unlike the real OSS service, which refuses requests whose Date is too far from its clock
        // (RequestTimeTooSkewed), this stub checks only the signature.
        if (!auth.equals("OSS " + accessKeyId + ":" + signature)) {
            return error(Response.Status.FORBIDDEN, "SignatureDoesNotMatch", "The request signature we calculated does not match the signature you provided.", requestId);
        }

        switch (session.getMethod()) {
            case PUT: {
                String source = headers.get("x-oss-copy-source");
                byte[] body;
                if (source != null) {
                    body = objects.get(URLDecoder.decode(source, "UTF-8"));
                    if (body == null) return noSuchKey(requestId);
                } else {
                    // A Content-MD5 header is only signed here; the real service also compares it
                    // with the body and refuses a mismatch.
                    body = session.getInputStream().readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
                }
                // Any bucket is accepted and made implicitly, where the real service answers
                // NoSuchBucket for a bucket that does not exist.
                objects.put(path, body);
                String etag = "\"" + String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(body))) + "\"";
                Response response = source == null ? newFixedLengthResponse(Response.Status.OK, "text/plain", "")
                        : xml(Response.Status.OK, "<CopyObjectResult><ETag>" + etag + "</ETag><LastModified>"
                        + Instant.now() + "</LastModified></CopyObjectResult>");
                response.addHeader("ETag", etag);
                response.addHeader("x-oss-hash-crc64ecma", crc64(body));
                return response;
            }
            case GET: {
                byte[] body = objects.get(path);
                if (body == null) return noSuchKey(requestId);
                if (process != null) {
                    Matcher m = RESIZE.matcher(process);
                    // Only image/resize with w_ and h_ is understood; other processing that the
                    // real service supports gets InvalidArgument here.
                    if (!m.matches()) {
                        return error(Response.Status.BAD_REQUEST, "InvalidArgument", "Unsupported process: " + process, requestId);
                    }
                    body = resize(body, m.group(1));
                }
                // A Range header is ignored and the whole object is always sent, unlike the real
                // service, which honours ranges.
                Response response = newFixedLengthResponse(Response.Status.OK, "application/octet-stream", new ByteArrayInputStream(body), body.length);
                response.addHeader("x-oss-hash-crc64ecma", crc64(body));
                return response;
            }
            case DELETE:
                objects.remove(path);
                return newFixedLengthResponse(Response.Status.NO_CONTENT, "text/plain", "");
            // HEAD and POST fall here as MethodNotAllowed, though the real service supports them.
            default:
                return error(Response.Status.METHOD_NOT_ALLOWED, "MethodNotAllowed", "The specified method is not allowed.", requestId);
        }
    }

    /** Scales the image to w_N and/or h_N, keeping its proportions when only one is given. */
    private static byte[] resize(byte[] data, String sizes) throws IOException {
        ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
        ImageReader reader = ImageIO.getImageReaders(in).next();
        reader.setInput(in);
        BufferedImage source = reader.read(0);
        int w = 0, h = 0;
        for (String size : sizes.substring(1).split(",")) {
            if (size.startsWith("w_")) w = Integer.parseInt(size.substring(2));
            else h = Integer.parseInt(size.substring(2));
        }
        if (w == 0) w = Math.max(1, source.getWidth() * h / source.getHeight());
        if (h == 0) h = Math.max(1, source.getHeight() * w / source.getWidth());
        BufferedImage scaled = new BufferedImage(w, h, source.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        scaled.getGraphics().drawImage(source.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, reader.getFormatName(), out);
        return out.toByteArray();
    }

    /** CRC-64/XZ (ECMA-182, reflected) as an unsigned decimal. */
    static String crc64(byte[] data) {
        long crc = -1;
        for (byte b : data) {
            crc ^= b & 0xff;
            for (int k = 0; k < 8; k++) crc = (crc >>> 1) ^ ((crc & 1) != 0 ? 0xC96C5795D7870F42L : 0);
        }
        return Long.toUnsignedString(~crc);
    }

    private static Response noSuchKey(String requestId) {
        return error(Response.Status.NOT_FOUND, "NoSuchKey", "The specified key does not exist.", requestId);
    }

    private static Response error(Response.Status status, String code, String message, String requestId) {
        return xml(status, "<Error><Code>" + code + "</Code><Message>" + message + "</Message><RequestId>"
                + requestId + "</RequestId></Error>");
    }

    private static Response xml(Response.Status status, String body) {
        return newFixedLengthResponse(status, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body);
    }
}
