// Stand-in for Mojang's profile and session web API (api.mojang.com, api.minecraftservices.com, sessionserver.mojang.com) over HTTPS on 127.0.0.1:443.
package standin.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves the three lookups SkinEnhancements makes. Every host name resolves to this one server
 * (via -Djdk.net.hosts.file=stubs/hosts), so the Host header is not looked at. The account list
 * dir/mojang-accounts.txt is re-read on every request, so a test can change it while running.
 */
public final class MojangStandIn {
    private static final List<String> DEFAULT_ACCOUNTS = List.of("Notch", "jeb_", "Dinnerbone", "Grian",
            "CaptainSparklez", "Technoblade", "Dream", "Stampylonghead");
    private static final String SAN = "dns:api.mojang.com,dns:api.minecraftservices.com,dns:sessionserver.mojang.com,dns:localhost,ip:127.0.0.1";
    private final HttpsServer server;
    private final ExecutorService executor;
    private final Path accountsFile;
    private final KeyPair signer;

    private MojangStandIn(HttpsServer server, ExecutorService executor, Path accountsFile, KeyPair signer) {
        this.server = server; this.executor = executor; this.accountsFile = accountsFile; this.signer = signer;
    }

    public static MojangStandIn start(Path dir) throws Exception {
        Files.createDirectories(dir);
        Path accounts = dir.resolve("mojang-accounts.txt");
        if (!Files.exists(accounts)) Files.writeString(accounts,
                "# Accounts known to the Mojang stand-in, one name per line.\n" + String.join("\n", DEFAULT_ACCOUNTS) + "\n");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        Path store = keyStore();
        KeyStore keys = KeyStore.getInstance(store.toFile(), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 32);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        ExecutorService executor = Executors.newCachedThreadPool(Thread.ofPlatform().name("MojangStandIn").daemon().factory());
        server.setExecutor(executor);
        // The signing key pair is new at every start, so texture signatures match neither Mojang's
        // public key nor those of an earlier run.
        MojangStandIn standIn = new MojangStandIn(server, executor, accounts, generator.generateKeyPair());
        server.createContext("/", standIn::handle);
        server.start();
        return standIn;
    }

    /**
     * The JVM's trust store (-Djavax.net.ssl.trustStore), which is also this stand-in's key store,
     * created if missing. The JVM reads it once, for its first TLS client (any HttpClient), so the
     * host calls this at every start, before plug-ins make clients.
     */
    public static Path keyStore() throws Exception {
        String storeName = System.getProperty("javax.net.ssl.trustStore");
        if (storeName == null || storeName.isBlank())
            throw new IllegalStateException("-Djavax.net.ssl.trustStore=<file> must be set (it is also the stand-in's key store)");
        Path store = Path.of(storeName).toAbsolutePath();
        if (!Files.exists(store)) generateKeyStore(store, System.getProperty("javax.net.ssl.trustStorePassword", "changeit"));
        return store;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Runs the JDK's keytool into a temporary sibling, then moves it in place, so a half-written store is never seen. */
    private static void generateKeyStore(Path store, String password) throws Exception {
        if (store.getParent() != null) Files.createDirectories(store.getParent());
        Path temporary = store.resolveSibling(store.getFileName() + ".tmp" + ProcessHandle.current().pid());
        Files.deleteIfExists(temporary);
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
                "-genkeypair", "-alias", "mojang-standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "36500",
                "-storetype", "PKCS12", "-keystore", temporary.toString(), "-storepass", password, "-keypass", password,
                "-dname", "CN=sessionserver.mojang.com, O=Mojang stand-in", "-ext", "SAN=" + SAN)
                .redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) throw new IOException("keytool failed: " + output.trim());
        Files.move(temporary, store, StandardCopyOption.ATOMIC_MOVE);
    }

    private Map<String, String> accounts() throws IOException {
        Map<String, String> known = new LinkedHashMap<>();
        if (Files.exists(accountsFile))
            for (String line : Files.readAllLines(accountsFile)) {
                String name = line.trim();
                if (!name.isEmpty() && !name.startsWith("#")) known.putIfAbsent(name.toLowerCase(Locale.ROOT), name);
            }
        return known;
    }

    private static String idOf(String name) {
        // Ids are a version 3 UUID of the lower-cased name, so they stay the same across runs,
        // while real account ids are random version 4 UUIDs unrelated to the name.
        return UUID.nameUUIDFromBytes(name.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            // Only GET is answered, so POST lookups such as the bulk name-to-id endpoint get 405,
            // and no request is ever refused with 429 as the real services rate-limit.
            if (!"GET".equals(exchange.getRequestMethod())) { send(exchange, 405, error(path, "Method not allowed")); return; }
            // Each path answers on whichever host was asked, since every host name reaches this
            // one server, whereas the real services serve each path on its own host.
            for (String prefix : List.of("/users/profiles/minecraft/", "/minecraft/profile/lookup/name/")) {
                if (!path.startsWith(prefix)) continue;
                // Only names listed in the accounts file exist here, and any other name gets 404.
                String name = accounts().get(path.substring(prefix.length()).toLowerCase(Locale.ROOT));
                if (name == null) { send(exchange, 404, error(path, "Couldn't find any profile with name " + path.substring(prefix.length()))); return; }
                send(exchange, 200, account(name).toString());
                return;
            }
            String prefix = "/session/minecraft/profile/";
            if (!path.startsWith(prefix)) { send(exchange, 404, error(path, "Not found")); return; }
            String id = path.substring(prefix.length()).replace("-", "").toLowerCase(Locale.ROOT);
            String name = accounts().values().stream().filter(n -> idOf(n).equals(id)).findFirst().orElse(null);
            if (name == null) { send(exchange, 204, null); return; }
            send(exchange, 200, profile(name, query != null && List.of(query.split("&")).contains("unsigned=false")).toString());
        } catch (Exception failure) {
            System.err.println("MojangStandIn: " + exchange.getRequestURI() + " failed: " + failure);
            throw failure instanceof IOException io ? io : new IOException(failure);
        }
    }

    private JsonObject profile(String name, boolean signed) throws Exception {
        JsonObject skin = new JsonObject(), textures = new JsonObject();
        // The texture hash is taken from the lower-cased name alone, not from any skin image.
        skin.addProperty("url", "http://textures.minecraft.net/texture/" + HexFormat.of().formatHex(MessageDigest
                .getInstance("SHA-256").digest(name.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8))));
        textures.add("SKIN", skin);
        JsonObject payload = new JsonObject();
        payload.addProperty("timestamp", System.currentTimeMillis());
        payload.addProperty("profileId", idOf(name));
        payload.addProperty("profileName", name);
        payload.addProperty("signatureRequired", true);
        payload.add("textures", textures);
        String value = Base64.getEncoder().encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
        JsonObject property = new JsonObject();
        property.addProperty("name", "textures");
        property.addProperty("value", value);
        if (signed) {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(signer.getPrivate());
            signature.update(value.getBytes(StandardCharsets.UTF_8));
            property.addProperty("signature", Base64.getEncoder().encodeToString(signature.sign()));
        }
        JsonArray properties = new JsonArray();
        properties.add(property);
        JsonObject body = account(name);
        body.add("properties", properties);
        return body;
    }

    private static JsonObject account(String name) {
        JsonObject body = new JsonObject();
        body.addProperty("id", idOf(name));
        body.addProperty("name", name);
        return body;
    }

    private static String error(String path, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("path", path);
        body.addProperty("errorMessage", message);
        return body.toString();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        if (body == null) { exchange.sendResponseHeaders(status, -1); return; }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }
}
