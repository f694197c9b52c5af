// Stand-in for the payment API server (which can't be had here); start: mvn -q compile exec:java -Dexec.mainClass=apiserver.ApiServer -Dexec.classpathScope=compile -Dexec.args=PORT (listens on 127.0.0.1 only).
package apiserver;

import com.nimbusds.srp6.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import eu.syvodex.api.crypto.*;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.*;
import java.security.spec.X509EncodedKeySpec;
import java.util.*;
import java.util.concurrent.*;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

/** Activation, rollcall, login and change-passphrase with real DH, RSA and SRP; state in memory, one lock. */
public class ApiServer {
    private static final String BASE = "/appapi/v1/";
    private static final BigInteger P = DiffieHellmanUtility.ACTTIVATION_DH_PRIME;
    private static final BigInteger G = DiffieHellmanUtility.ACTIVATION_DH_G;
    private static final SRP6CryptoParams SRP = new SRP6CryptoParams(SRPUtils.N_2048, SRPUtils.G_2048, "SHA1");

    /** A 4xx answer with its error_description. */
    private static class Fail extends Exception {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    private static class User {
        final String username;
        BigInteger s, v;
        User(String username) { this.username = username; }
    }

    private record Device(String id, User user) { }

    /** Server half of one SRP run; s and v are the ones current when the challenge was made. */
    private static class Srp {
        final User user;
        final BigInteger s, v, A;
        BigInteger b, B;
        Device device;
        String next;
        Srp(User u, BigInteger A) { user = u; s = u.s; v = u.v; this.A = A; }
    }

    private static class Activation {
        BigInteger clientPub, serverPub;
        SecretKeySpec key;
        String msisdn, smsCode, username;
        boolean verified, confirmNew;
        Srp srp;
    }

    private final SecureRandom rnd = new SecureRandom();
    private final KeyPair rsa;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "api-server"); t.setDaemon(true); return t; });
    private final Set<String> nonces = new HashSet<>(), anonUris = new HashSet<>();
    private final Map<String, Activation> activations = new HashMap<>();
    private final Map<String, User> usersByMsisdn = new HashMap<>(), userUris = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>(); // by the device's next_session
    private final Map<String, Srp> logins = new HashMap<>(); // pending, by the session sent to login/challenge
    private final Map<String, String> sms = new ConcurrentHashMap<>();

    private ApiServer(int port) throws IOException, GeneralSecurityException {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048, rnd);
        rsa = gen.generateKeyPair();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public static void main(String[] args) {
        ApiServer server = start(Integer.parseInt(args[0]));
        System.out.println("API server listening on http://127.0.0.1:" + server.port());
        try {
            new CountDownLatch(1).await(); // until the process is killed
        } catch (InterruptedException e) {
            server.stop();
        }
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free one. */
    public static ApiServer start(int port) {
        try {
            return new ApiServer(port);
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("API server failed to start on port " + port, e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    /** The last SMS code sent to this number, or null. */
    public String smsCode(String msisdn) { return sms.get(msisdn); }

    private void handle(HttpExchange ex) {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        int status = 200;
        JSONObject out;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            JSONObject in = body.isBlank() ? new JSONObject() : new JSONObject(body);
            synchronized (this) {
                out = route(method, path.replaceAll("/+", "/"), in);
            }
        } catch (Fail f) {
            status = f.status;
            out = obj("error_description", f.getMessage());
        } catch (Exception e) { // anything else is bad input
            status = 400;
            out = obj("error_description", e.getMessage() != null ? e.getMessage() : e.toString());
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        System.out.println(method + " " + path + " " + status + " "
                + (auth == null || auth.isBlank() ? "-" : auth.trim().split("\\s+")[0]));
        try {
            byte[] bytes = out.toString().getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(status, bytes.length);
            ex.getResponseBody().write(bytes);
        } catch (IOException e) {
            System.out.println("could not answer " + path + ": " + e);
        } finally {
            ex.close();
        }
    }

    private JSONObject route(String method, String path, JSONObject in) throws Exception {
        need(path.startsWith(BASE) && path.endsWith("/"), 404, "no such path: " + path);
        String rest = path.substring(BASE.length()), call = method + " " + rest;
        if (call.equals("POST rollcall/")) {
            String uri = BASE + "session/" + randomId() + "/";
            anonUris.add(uri);
            return obj("session_uri", uri);
        }
        if (rest.startsWith("activation/")) {
            String[] p = rest.split("/"); // activation, step, session id (or nonce)
            if (p.length == 3 && call.startsWith("POST activation/request/")) {
                return request(p[2], in);
            }
            Activation a = p.length == 3 ? activations.get(p[2]) : null;
            need(a != null, 404, "unknown activation session: " + path);
            need(a.verified || p[1].equals("device_info") || p[1].equals("verify_msisdn"), 400, "msisdn not verified");
            switch (method + " " + p[1]) {
                case "POST device_info": return deviceInfo(a, in);
                case "POST verify_msisdn": return verifyMsisdn(a, in);
                case "GET confirm_new":
                    return obj("warning", usersByMsisdn.containsKey(a.msisdn)
                            ? "A new activation replaces the existing account for " + a.msisdn + "."
                            : "No account exists for " + a.msisdn + "; a new one will be made.");
                case "POST confirm_new":
                    a.confirmNew = in.optBoolean("confirm_new");
                    return obj("confirm_new", a.confirmNew);
                case "POST verify_new": return verifyNew(p[2], a, in);
                case "POST verify_existing_challenge":
                    User u = usersByMsisdn.get(a.msisdn);
                    need(u != null, 400, "no account to reactivate for " + a.msisdn);
                    a.srp = challenge(u, in.getString("A"));
                    return obj("s", b64(a.srp.s), "B", b64(a.srp.B));
                case "POST verify_existing":
                    Srp srp = a.srp;
                    a.srp = null; // one proof per challenge
                    need(srp != null, 400, "no verify_existing_challenge in this session");
                    BigInteger m2 = proof(srp, in.getString("M"));
                    activations.remove(p[2]);
                    return newDevice(srp.user).put("HAMK", b64(m2));
                default: throw new Fail(404, "no such endpoint: " + method + " " + path);
            }
        }
        // A session_uri is BASE + kind + "/" + id + "/"; what follows it names the call.
        String[] p = rest.split("/", 3);
        if (p.length == 3) {
            String uri = BASE + p[0] + "/" + p[1] + "/";
            User user = userUris.get(uri);
            need(user != null || anonUris.contains(uri), 404, "unknown session: " + uri);
            switch (method + " " + p[2]) {
                case "POST login/challenge/": return loginChallenge(in);
                case "POST login/verify/": return loginVerify(in);
                case "POST change_passphrase/":
                    need(user != null, 404, "change_passphrase needs a logged-in session_uri");
                    BigInteger s = b64int(in.getString("s"));
                    user.v = verifier(in.getString("v"));
                    user.s = s;
                    return obj("status", "ok", "username", user.username, "passphrase_type", in.opt("passphrase_type"));
                default: break;
            }
        }
        throw new Fail(404, "no such endpoint: " + method + " " + path);
    }

    /** Signed DH exchange: a new activation session keyed by the shared secret. */
    private JSONObject request(String nonce, JSONObject in) throws Exception {
        need(nonces.add(nonce), 400, "nonce already used");
        Activation a = new Activation();
        a.clientPub = b64int(in.getString("public_key"));
        need(a.clientPub.compareTo(BigInteger.ONE) > 0 && a.clientPub.compareTo(P.subtract(BigInteger.ONE)) < 0,
                400, "bad public_key");
        BigInteger priv = new BigInteger(256, rnd);
        a.serverPub = G.modPow(priv, P);
        byte[] md5 = MessageDigest.getInstance("MD5").digest(a.clientPub.modPow(priv, P).toString().getBytes(UTF_8));
        a.key = new SecretKeySpec(md5, "AES");

        // SHA1withRSA over server + client DH keys, AES-encrypted under a random IV put in front
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initSign(rsa.getPrivate());
        sig.update((a.serverPub.toString() + a.clientPub.toString()).getBytes(UTF_8));
        byte[] iv = bytes(16);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, a.key, new IvParameterSpec(iv));
        byte[] enc = aes.doFinal(sig.sign());
        byte[] signature = Arrays.copyOf(iv, 16 + enc.length);
        System.arraycopy(enc, 0, signature, 16, enc.length);

        String id = randomId();
        activations.put(id, a);
        String pem = "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'})
                .encodeToString(rsa.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----\n";
        return obj("public_key", b64(a.serverPub), "signature", Base64.getEncoder().encodeToString(signature),
                "server_pem", pem, "session_id", id);
    }

    /** Checks the client's signature over client + server DH keys, then "sends" an SMS code. */
    private JSONObject deviceInfo(Activation a, JSONObject in) throws Exception {
        String msisdn = in.getString("msisdn").trim();
        need(!msisdn.isEmpty(), 400, "msisdn is empty");
        PublicKey clientKey;
        try {
            byte[] der = Base64.getMimeDecoder().decode(in.getString("client_pem").replaceAll("-----[A-Z ]+-----", ""));
            clientKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            throw new Fail(400, "bad client_pem");
        }
        byte[] raw = Base64.getDecoder().decode(in.getString("signature"));
        boolean ok;
        try {
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.DECRYPT_MODE, a.key, new IvParameterSpec(raw, 0, 16));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(clientKey);
            sig.update((a.clientPub.toString() + a.serverPub.toString()).getBytes(UTF_8));
            ok = sig.verify(aes.doFinal(raw, 16, raw.length - 16));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            ok = false;
        }
        need(ok, 400, "bad signature");
        a.msisdn = msisdn;
        a.smsCode = String.format("%06d", rnd.nextInt(1_000_000));
        a.verified = a.confirmNew = false;
        // No SMS leaves the process in this stub. The code is only stored in the sms map, which
        // smsCode() reads, and printed to standard output, so a test can read it from either
        // place. In the real activation flow the code reaches the phone by SMS.
        sms.put(msisdn, a.smsCode);
        System.out.println("SMS to " + msisdn + ": " + a.smsCode);
        return obj("msisdn", msisdn, "sms_sent", true);
    }

    private JSONObject verifyMsisdn(Activation a, JSONObject in) throws Exception {
        need(a.smsCode != null, 400, "no msisdn registered in this session");
        need(a.smsCode.equals(in.optString("sms_code").trim()), 400, "wrong sms_code");
        a.verified = true;
        User u = usersByMsisdn.get(a.msisdn);
        a.username = u != null ? u.username : "u" + HexFormat.of().formatHex(bytes(8));
        return obj("username", a.username, "next", u != null ? "reactivate_unidentified" : "activate_new");
    }

    /** Stores salt and verifier for this msisdn; an existing account goes only after confirm_new. */
    private JSONObject verifyNew(String id, Activation a, JSONObject in) throws Exception {
        need(in.optBoolean("accepted_eula"), 400, "the EULA must be accepted");
        User old = usersByMsisdn.get(a.msisdn);
        need(old == null || a.confirmNew, 400, "an account exists for " + a.msisdn + ": confirm_new first");
        User u = new User(a.username);
        u.s = b64int(in.getString("s"));
        u.v = verifier(in.getString("v"));
        if (old != null) { // the old account's devices, logins and URIs go with it
            devices.values().removeIf(d -> d.user() == old);
            logins.values().removeIf(s -> s.user == old);
            userUris.values().removeIf(x -> x == old);
        }
        usersByMsisdn.put(a.msisdn, u);
        activations.remove(id);
        return newDevice(u);
    }

    private JSONObject loginChallenge(JSONObject in) throws Exception {
        String session = in.getString("session");
        Device d = devices.get(session);
        need(d != null, 404, "unknown session");
        Srp p = challenge(d.user(), in.getString("A"));
        p.device = d;
        p.next = randomId();
        devices.put(p.next, devices.remove(session)); // the device moves on to the new id
        logins.put(session, p);
        return obj("s", b64(p.s), "B", b64(p.B), "next_session", p.next);
    }

    private JSONObject loginVerify(JSONObject in) throws Exception {
        Srp p = logins.remove(in.getString("session"));
        need(p != null, 404, "no login challenge for this session");
        need(p.next.equals(in.optString("next_session", p.next)), 400, "next_session does not match the challenge");
        BigInteger m2 = proof(p, in.getString("M"));
        String uri = BASE + "user/" + p.user.username + "/";
        userUris.put(uri, p.user);
        return obj("HAMK", b64(m2), "session_uri", uri, "device_id", p.device.id());
    }

    /** SRP on the server, step 1: B = (k*v + g^b) mod N for the client's A. */
    private Srp challenge(User u, String a64) throws Fail {
        BigInteger N = SRP.N, A = b64int(a64);
        need(A.mod(N).signum() != 0, 400, "bad A");
        Srp p = new Srp(u, A);
        BigInteger k = new McashSessionMultiplierRoutine().computeK(SRP.getMessageDigestInstance(), N, SRP.g);
        do {
            p.b = new BigInteger(256, rnd);
            p.B = k.multiply(p.v).add(SRP.g.modPow(p.b, N)).mod(N);
        } while (p.b.signum() == 0 || p.B.signum() == 0);
        return p;
    }

    /** SRP on the server, step 2: checks the client's M and returns the server evidence M2. */
    private BigInteger proof(Srp p, String m64) throws Fail {
        BigInteger N = SRP.N;
        BigInteger u = new McashHashRoutine().computeU(SRP, new URoutineContext(p.A, p.B));
        BigInteger S = p.A.multiply(p.v.modPow(u, N)).mod(N).modPow(p.b, N);
        BigInteger m1 = new McashClientEvidenceRoutine().computeClientEvidence(SRP,
                new SRP6ClientEvidenceContext(p.user.username, p.s, p.A, p.B, S));
        need(m1.equals(b64int(m64)), 400, "wrong passphrase proof");
        return new McashServerEvidenceRoutine().computeServerEvidence(SRP, new SRP6ServerEvidenceContext(p.A, m1, S));
    }

    private JSONObject newDevice(User u) {
        Device d = new Device(randomId(), u);
        String next = randomId();
        devices.put(next, d);
        return obj("device_id", d.id(), "next_session", next, "username", u.username);
    }

    private static void need(boolean ok, int status, String message) throws Fail {
        if (!ok) throw new Fail(status, message);
    }

    private static BigInteger verifier(String v64) throws Fail {
        BigInteger v = b64int(v64);
        need(v.signum() > 0 && v.compareTo(SRP.N) < 0, 400, "bad verifier v");
        return v;
    }

    private byte[] bytes(int n) { byte[] b = new byte[n]; rnd.nextBytes(b); return b; }

    private String randomId() { return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes(16)); }

    private static String b64(BigInteger x) { return Base64.getEncoder().encodeToString(SRPUtils.int2bytes(x)); }

    private static BigInteger b64int(String s) { return SRPUtils.bytes2int(Base64.getDecoder().decode(s.trim())); }

    /** A JSON object from key, value pairs; null values are left out. */
    private static JSONObject obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return new JSONObject(m);
    }
}
