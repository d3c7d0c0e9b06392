// Stands in for the native sync library `syncus` and the storage service behind it: the state kept under the homedir.
package syncus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Stream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * On disk, in homedir/syncus: state.json (accounts by e-mail, the provisioned e-mail and device id, pending
 * sign-in requests, the id counter), log.txt, and per account cloud/&lt;userid&gt;/ with the folders Files and
 * Vault (the user's cloud files) and ids.json (sync id to path relative to cloud/&lt;userid&gt;).
 */
final class State {
    static final SecureRandom RANDOM = new SecureRandom();

    final File dir, docdir, offlinecache, cachedir;
    final String version;
    private final JSONObject json;
    private final Map<String, JSONObject> ids = new HashMap<>();
    private final OutputStream log;

    State(JSONObject init) throws IOException, JSONException {
        dir = new File(init.getString("homedir"), "syncus");
        docdir = new File(init.getString("docdir"));
        offlinecache = new File(init.getString("offlinecache"));
        cachedir = new File(init.getString("cachedir"));
        version = init.optString("overrideversion", "");
        for (File d : new File[] {dir, cachedir, saveddir(), restoreddir()}) {
            if (!d.isDirectory() && !d.mkdirs()) throw new IOException("mkdir " + d + " failed");
        }
        File f = new File(dir, "state.json");
        json = f.exists() ? new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8))
                : new JSONObject().put("nextid", 1000).put("accounts", new JSONObject()).put("pending", new JSONObject());
        log = new FileOutputStream(new File(dir, "log.txt"), true);
    }

    File saveddir() { return new File(docdir, "saved"); }

    File restoreddir() { return new File(docdir, "restored"); }

    void log(String message) {
        byte[] line = (System.currentTimeMillis() + " " + message + "\n").getBytes(StandardCharsets.UTF_8);
        synchronized (log) {
            try { log.write(line); log.flush(); } catch (IOException e) { /* a log line is not worth failing a call */ }
        }
    }

    synchronized void save() throws IOException {
        write(new File(dir, "state.json"), json);
    }

    static void write(File f, JSONObject o) throws IOException {
        Path tmp = new File(f.getPath() + ".tmp").toPath();
        Files.write(tmp, o.toString().getBytes(StandardCharsets.UTF_8));
        Files.move(tmp, f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    synchronized long newId() throws JSONException {
        long id = json.getLong("nextid");
        json.put("nextid", id + 1);
        return id;
    }

    JSONObject accounts() throws JSONException { return json.getJSONObject("accounts"); }

    JSONObject pending() throws JSONException { return json.getJSONObject("pending"); }

    /** Shared folders by share id (Shares). */
    synchronized JSONObject shares() throws JSONException {
        if (!json.has("shares")) json.put("shares", new JSONObject());
        return json.getJSONObject("shares");
    }

    /** The provisioned account, or null. */
    synchronized JSONObject account() throws JSONException {
        return json.has("provisioned") ? accounts().getJSONObject(json.getString("provisioned")) : null;
    }

    synchronized long deviceid() { return json.optLong("deviceid"); }

    synchronized void provision(String email, long deviceid) throws IOException, JSONException {
        json.put("provisioned", email).put("deviceid", deviceid);
        save();
    }

    synchronized void unprovision() throws IOException {
        json.remove("provisioned");
        json.remove("deviceid");
        save();
    }

    synchronized JSONObject byUserid(long uid) throws JSONException {
        for (Iterator<String> it = accounts().keys(); it.hasNext(); ) {
            JSONObject a = accounts().getJSONObject(it.next());
            if (a.getLong("userid") == uid) return a;
        }
        return null;
    }

    /** A new account with its Files and Vault roots. */
    synchronized JSONObject create(String email, String password) throws IOException, JSONException {
        String salt = random(16);
        JSONObject a = new JSONObject().put("email", email).put("userid", newId()).put("salt", salt)
                .put("pwhash", hash(salt, password)).put("status", 1).put("enc_key", random(32))
                .put("rootsyncid", newId()).put("websyncid", newId()).put("tokens", new JSONObject());
        accounts().put(email, a);
        JSONObject map = ids(a).put(a.getString("rootsyncid"), "Files").put(a.getString("websyncid"), "Vault");
        for (String root : new String[] {"Files", "Vault"}) new File(tree(a), root).mkdirs();
        write(new File(tree(a), "ids.json"), map);
        save();
        return a;
    }

    static boolean passwordOk(JSONObject a, String password) throws JSONException {
        return MessageDigest.isEqual(a.getString("pwhash").getBytes(StandardCharsets.UTF_8),
                hash(a.getString("salt"), password).getBytes(StandardCharsets.UTF_8));
    }

    File tree(JSONObject a) throws JSONException { return new File(dir, "cloud/" + a.getLong("userid")); }

    /** The account's id map (sync id to path relative to its tree), read once. */
    synchronized JSONObject ids(JSONObject a) throws IOException, JSONException {
        String key = a.getString("userid");
        if (!ids.containsKey(key)) {
            File f = new File(tree(a), "ids.json");
            ids.put(key, f.exists() ? new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)) : new JSONObject());
        }
        return ids.get(key);
    }

    /** Bytes stored under the account's file tree. */
    long usage(JSONObject a) throws IOException, JSONException {
        long sum = 0;
        for (String root : new String[] {"Files", "Vault"}) {
            File d = new File(tree(a), root);
            if (!d.isDirectory()) continue;
            try (Stream<Path> s = Files.walk(d.toPath())) {
                sum += s.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
            }
        }
        return sum;
    }

    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    static String random(int n) { return Base64.getEncoder().encodeToString(bytes(n)); }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static String hash(String salt, String password) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
