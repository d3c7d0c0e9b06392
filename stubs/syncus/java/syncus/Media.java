// Stands in for the native sync library `syncus` and the storage service behind it: downloads, thumbnails and uploads.
package syncus;

import com.dalvetec.mobileapp.interfaces.NativeCallback;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The file transfers: the cache and download paths of a file, the "decryption" (a copy: the stand-in keeps plain
 * bytes), thumbnails made from stored images, and uploads. Its loopback server serves /download, /thumbs and /upload.
 * The upload endpoint and its payload files are Upload's.
 */
final class Media {
    static final int THUMB1 = 4, THUMB2 = 8, FOOTER = 4096;

    private Media() {
    }

    static JSONObject handle(String action, Tree t, JSONObject req, NativeCallback cb) throws Exception {
        JSONObject ok = new JSONObject().put("errcode", 0);
        switch (action) {
            case "fetchThumbGetInput": {
                int size = req.getInt("thumb1") == 1 ? 1 : 2;
                JSONArray ids = new JSONArray(), list = new JSONArray(), want = req.getJSONArray("listofsyncid");
                for (int i = 0; i < want.length(); i++) {
                    long id = want.getJSONObject(i).getLong("syncid");
                    File f, thumb;
                    try {
                        f = t.file(id);
                    } catch (Engine.Fail gone) {
                        continue;
                    }
                    if (!isImage(f) || (thumb = new File(thumbPath(t, f, size))).exists()) continue;
                    ids.put(id);
                    list.put(new JSONObject().put("syncid", id).put("thumbpath", thumb.getPath()));
                }
                return ok.put("url", Server.base() + "/thumbs").put("downloadinglist", list)
                        .put("fetchthumbinput", new JSONObject().put("size", size).put("syncids", ids).toString());
            }
            case "getCachedPath": {
                File f = t.file(req.getLong("syncid")), dl = new File(t.st.cachedir, "dl");
                dl.mkdirs();
                t.st.saveddir().mkdirs();
                return ok.put("cachedpath", new File(dl, t.id(f) + "-" + f.lastModified() + "-" + f.getName()).getPath())
                        .put("savedpath", new File(t.st.saveddir(), f.getName()).getPath());
            }
            case "fileproviderDownloadURL":
                return ok.put("downloadurl", Server.base() + "/download?syncid=" + t.id(t.file(req.getLong("syncid"))));
            case "fileproviderdecryptfile": case "fileproviderdecryptfilewithcb": {
                File in = new File(req.getString("cryptedpath")), out = new File(req.getString("outpath"));
                out.getParentFile().mkdirs();
                Files.copy(in.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                if (cb != null) cb.progress(new JSONObject().put("status", "inprog").put("completed", in.length()).toString());
                return ok;
            }
            case "getofflinefile": { // where the app wrote the copy: createOfflinePath's path less a leading dot
                File f = t.file(req.getLong("syncid"));
                File p = Offline.copyPath(t, f);
                return ok.put("offlinepath", new File(p.getParentFile(), p.getName().replaceFirst("^\\.", "")).getPath());
            }
            case "filecandownload":
                return ok.put("candownload", t.file(req.getLong("syncid")).isFile() ? 1 : 0);
            case "multichunkUploadinfo":
                return Upload.payloads(req);
            default: // multichunkUploadPutUrl
                return ok.put("puturl", Server.base() + "/upload");
        }
    }

    static boolean isImage(File f) {
        String n = f.getName().toLowerCase(Locale.ROOT);
        return f.isFile() && (n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png") || n.endsWith(".gif") || n.endsWith(".bmp"));
    }

    /** Where the app keeps a thumbnail (size 1 small, 2 large) of this version of the file. */
    static String thumbPath(Tree t, File f, int size) throws IOException, JSONException {
        return new File(t.st.cachedir, "thumbs/" + t.id(f) + "-" + f.lastModified() + "-" + size + ".jpg").getPath();
    }

    /** The JPEG thumbnail of an image, scaled to fit a square of the given side. */
    static byte[] thumbnail(File f, int side) throws IOException {
        BufferedImage src = ImageIO.read(f);
        double k = Math.min(1.0, (double) side / Math.max(src.getWidth(), src.getHeight()));
        int w = Math.max(1, (int) (src.getWidth() * k)), h = Math.max(1, (int) (src.getHeight() * k));
        BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = dst.createGraphics();
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(dst, "jpg", out);
        return out.toByteArray();
    }

    static void serve(HttpExchange ex) throws IOException {
        try {
            Tree t = new Tree(Engine.state());
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.equals("/download")) {
                reply(ex, 200, Files.readAllBytes(t.file(Long.parseLong(Server.form(ex.getRequestURI().getRawQuery()).get("syncid"))).toPath()));
            } else if (path.equals("/thumbs")) {
                JSONObject in = new JSONObject(new String(body, StandardCharsets.UTF_8));
                JSONArray ids = in.getJSONArray("syncids"), footer = new JSONArray();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (int i = 0; i < ids.length(); i++) {
                    byte[] b = thumbnail(t.file(ids.getLong(i)), in.getInt("size") == 1 ? 180 : 1024);
                    footer.put(new JSONArray().put(out.size()).put(b.length));
                    out.write(b);
                }
                out.write(java.util.Arrays.copyOf(footer.toString().getBytes(StandardCharsets.UTF_8), FOOTER));
                reply(ex, 200, out.toByteArray());
            } else if (path.equals("/upload")) {
                reply(ex, 200, Upload.receive(ex, t, body));
            } else {
                reply(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            reply(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int code, byte[] b) throws IOException {
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }
}
