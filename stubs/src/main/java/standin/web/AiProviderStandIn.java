// Stand-in for the AI providers' HTTP APIs (Gemini, OpenAI, Claude, Ollama shapes) on loopback.
package standin.web;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * One server answers all four providers, each under its own path prefix, so a config sets a
 * provider's endpoint to http://127.0.0.1:PORT/PROVIDER:
 *   POST /gemini/models/MODEL:generateContent  key in x-goog-api-key
 *   POST /openai/responses                     key in Authorization: Bearer KEY
 *   POST /claude/messages                      key in x-api-key, anthropic-version required
 *   POST /ollama/api/chat                      no key
 * A wrong or missing key gets 401, another path 404, another method 405, and a body without the
 * request shape's fields 400. Replies are composed from the words of the prompt.
 */
public final class AiProviderStandIn {
    private static final Gson GSON = new Gson();
    private static final Pattern QUOTED = Pattern.compile("\"(.+)\"", Pattern.DOTALL);
    private static final Set<String> STOP = Set.of("write", "short", "casual", "chat", "message", "output", "only",
            "reply", "with", "that", "this", "what", "your", "from", "have", "just", "about", "player", "server",
            "wrote", "public", "sent", "private", "there", "they", "them", "then", "when", "would", "could");
    private final HttpServer server;
    private final String key;

    private AiProviderStandIn(HttpServer server, String key) { this.server = server; this.key = key; }

    public static AiProviderStandIn start(int port, String key) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        AiProviderStandIn standIn = new AiProviderStandIn(server, key);
        server.createContext("/", standIn::handle);
        server.start();
        return standIn;
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange x) throws IOException {
        try (x) {
            String path = x.getRequestURI().getPath(), provider, given;
            Headers h = x.getRequestHeaders();
            if (path.matches("/gemini/models/[^/]+:generateContent")) { provider = "gemini"; given = h.getFirst("x-goog-api-key"); }
            else if (path.equals("/openai/responses")) {
                provider = "openai"; String auth = h.getFirst("Authorization");
                given = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
            }
            else if (path.equals("/claude/messages")) { provider = "claude"; given = h.getFirst("x-api-key"); }
            else if (path.equals("/ollama/api/chat")) { provider = "ollama"; given = key; }
            else { send(x, 404, error("not found")); return; }
            if (!"POST".equals(x.getRequestMethod())) { send(x, 405, error("method not allowed")); return; }
            if (!key.equals(given)) { send(x, 401, error("invalid api key")); return; }
            if (provider.equals("claude") && h.getFirst("anthropic-version") == null) { send(x, 400, error("anthropic-version header required")); return; }
            String prompt;
            try { prompt = prompt(provider, JsonParser.parseString(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject()); }
            catch (RuntimeException e) { prompt = null; }
            if (prompt == null || prompt.isBlank()) { send(x, 400, error("bad request")); return; }
            // No model runs here: the reply is a template line from compose, fixed for a given
            // prompt by its hash, whereas the real services generate fresh text.
            String text = GSON.toJson(compose(prompt));
            send(x, 200, switch (provider) {
                case "gemini" -> "{\"candidates\":[{\"content\":{\"role\":\"model\",\"parts\":[{\"text\":" + text + "}]}}]}";
                case "openai" -> "{\"output\":[{\"type\":\"message\",\"role\":\"assistant\",\"content\":[{\"type\":\"output_text\",\"text\":" + text + "}]}]}";
                case "claude" -> "{\"type\":\"message\",\"role\":\"assistant\",\"content\":[{\"type\":\"text\",\"text\":" + text + "}]}";
                // Ollama gets one finished object marked done even when the request leaves out
                // "stream": false, while real Ollama streams chat replies by default.
                default -> "{\"message\":{\"role\":\"assistant\",\"content\":" + text + "},\"done\":true}";
            });
        }
    }

    /** The prompt from each request shape; a missing field throws. Model fields are required too. */
    private static String prompt(String provider, JsonObject body) {
        // Only the first part of the first content is taken as the prompt, whereas the real Gemini
        // API reads every content of the conversation.
        if (provider.equals("gemini"))
            return body.getAsJsonArray("contents").get(0).getAsJsonObject().getAsJsonArray("parts").get(0).getAsJsonObject().get("text").getAsString();
        body.get("model").getAsString();
        // input is read only as a string, while the real Responses API also accepts an array of
        // input items.
        if (provider.equals("openai")) return body.get("input").getAsString();
        if (provider.equals("claude")) body.get("max_tokens").getAsInt();
        JsonArray messages = body.getAsJsonArray("messages");
        return messages.get(messages.size() - 1).getAsJsonObject().get("content").getAsString();
    }

    /** A short chat line built from the prompt's words (those from its first to last quote, if any). */
    static String compose(String prompt) {
        Matcher quoted = QUOTED.matcher(prompt);
        String source = quoted.find() ? quoted.group(1) : prompt;
        List<String> words = new ArrayList<>();
        for (String w : source.toLowerCase(Locale.ROOT).split("[^a-z0-9']+"))
            if (w.length() > 3 && !STOP.contains(w) && !words.contains(w)) words.add(w);
        if (words.isEmpty()) for (String w : source.toLowerCase(Locale.ROOT).split("[^a-z0-9']+")) if (!w.isEmpty()) words.add(w);
        if (words.isEmpty()) words.add("that");
        int n = Math.floorMod(prompt.hashCode(), 5);
        String a = words.get(Math.floorMod(prompt.hashCode() / 5, words.size())), b = words.get(Math.floorMod(prompt.hashCode() / 5 + 1, words.size()));
        return switch (n) {
            case 0 -> "ngl " + a + " is kinda fun";
            case 1 -> a.equals(b) ? a + "? same lol" : a + " and " + b + "? same lol";
            case 2 -> "anyone up for some " + a + " rn?";
            case 3 -> "lol " + a + " again, classic";
            default -> a.equals(b) ? "wait, " + a + "? nice" : "wait, " + a + "? " + b + " is better tbh";
        };
    }

    /**
     * Every provider gets this one error shape here, whereas the real services differ, Ollama for
     * one sending error as a plain string.
     */
    private static String error(String message) { return "{\"error\":{\"message\":" + GSON.toJson(message) + "}}"; }

    private static void send(HttpExchange x, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(status, bytes.length);
        x.getResponseBody().write(bytes);
    }
}
