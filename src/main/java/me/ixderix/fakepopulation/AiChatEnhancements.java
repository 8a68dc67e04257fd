/*
 * Turns AI provider HTTP reply bodies into a short chat line and logs provider problems without
 * repeating them. extract parses the JSON with JsonMini, tries the shape for the named provider,
 * then a shared "choices" shape. failure and missingText share one set of reported keys, so each
 * error category warns once. check reads the plugin config and logs whether AI chat is switched on
 * and which enabled providers lack a key.
 */
package me.ixderix.fakepopulation;

import java.net.http.HttpResponse;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Provider response extraction and error dedupe for AI chat. */
public final class AiChatEnhancements {
    /**
     * Never cleared, so a key already added suppresses its warning for the life of the class; the
     * concurrent set lets several reply callbacks add at once.
     */
    private static final Set<String> reported = ConcurrentHashMap.newKeySet();

    /**
     * Returns null for null JSON, unparseable JSON, a missing layout or only blank text; a null
     * provider throws inside the try and also yields null.
     */
    public static String extract(String provider, String json) {
        if (json == null) return null;
        try {
            Object root = JsonMini.parse(json);
            // The provider name is matched case-insensitively, so "Gemini" selects the gemini
            // branch.
            String text = switch (provider.toLowerCase(Locale.ROOT)) {
                case "gemini" -> {
                    for (Object c : JsonMini.list(JsonMini.field(root, "candidates"))) {
                        for (Object p : JsonMini.list(JsonMini.field(JsonMini.field(c, "content"), "parts"))) {
                            // The first non-blank part ends the whole switch, even from inside
                            // both loops.
                            String t = clean(JsonMini.field(p, "text")); if (t != null) yield t;
                        }
                    }
                    yield null;
                }
                case "openai" -> {
                    String direct = clean(JsonMini.field(root, "output_text")); if (direct != null) yield direct;
                    StringBuilder sb = new StringBuilder();
                    for (Object item : JsonMini.list(JsonMini.field(root, "output"))) {
                        for (Object content : JsonMini.list(JsonMini.field(item, "content"))) {
                            if ("output_text".equals(JsonMini.string(JsonMini.field(content, "type")))) {
                                String t = clean(JsonMini.field(content, "text"));
                                // Each piece is clipped by clean before joining, so the joined
                                // text can exceed 300 characters; pieces "Hi" and "there" give "Hi
                                // there".
                                if (t != null) { if (!sb.isEmpty()) sb.append(' '); sb.append(t); }
                            }
                        }
                    }
                    yield sb.isEmpty() ? null : sb.toString();
                }
                case "claude" -> {
                    for (Object c : JsonMini.list(JsonMini.field(root, "content"))) {
                        String t = clean(JsonMini.field(c, "text")); if (t != null) yield t;
                    }
                    yield null;
                }
                case "ollama" -> {
                    // message.content is preferred; the top-level response field is used only when
                    // it is absent or blank.
                    String chat = clean(JsonMini.field(JsonMini.field(root, "message"), "content")); if (chat != null) yield chat;
                    yield clean(JsonMini.field(root, "response"));
                }
                default -> null;
            };
            if (text != null) return text;
            // Every provider falls back to the "choices" response format.
            for (Object choice : JsonMini.list(JsonMini.field(root, "choices"))) {
                // Within each choice, message.content is tried before text, and the first choice
                // with either wins.
                String chat = clean(JsonMini.field(JsonMini.field(choice, "message"), "content")); if (chat != null) return chat;
                String completion = clean(JsonMini.field(choice, "text")); if (completion != null) return completion;
            }
            return null;
        } catch (RuntimeException parseFailure) {
            return null;
        }
    }

    /**
     * Strips whitespace and caps length: a 350-character reply becomes its first 300 characters,
     * and blank or non-string values become null.
     */
    private static String clean(Object o) {
        String s = JsonMini.string(o); if (s == null || s.isBlank()) return null;
        String out = s.strip(); return out.length() > 300 ? out.substring(0, 300) : out;
    }

    public static void failure(Object plugin, String provider, Object response, Throwable error) {
        // Anything that is not an HttpResponse, including null, gives status -1, which is never in
        // the 2xx range.
        int status = response instanceof HttpResponse<?> r ? r.statusCode() : -1;
        boolean success = error == null && status >= 200 && status < 300;
        if (success) return;

        // An exception's class name takes precedence over the status; statuses not listed read as
        // "HTTP <status>", for example "HTTP -1".
        String reason = error != null ? error.getClass().getSimpleName() :
                switch (status) {
                    case 400 -> "Bad request/model or endpoint";
                    case 401 -> "Invalid API key";
                    case 402 -> "Billing/credits required";
                    case 403 -> "Permission denied";
                    case 404 -> "Invalid endpoint or model";
                    case 429 -> "Rate limit or quota exceeded";
                    default -> "HTTP " + status;
                };

        // For example "openai:429:Rate limit or quota exceeded"; a different status or reason for
        // the same provider is a new key and warns again.
        String key = provider + ":" + status + ":" + reason;
        if (reported.add(key)) {
            AddonReflection.log(plugin).warning("AI provider '" + provider + "' failed (" + reason + "). Check API key, provider settings and billing. This warning appears once per error category; no secret is logged.");
        }
    }

    public static void missingText(Object plugin, String provider, String text) {
        // Non-blank text returns silently; each provider gets only one parse warning, whatever the
        // cause.
        if (text != null && !text.isBlank()) return;
        String key = "parse:" + provider;
        if (reported.add(key)) {
            AddonReflection.log(plugin).warning("AI provider '" + provider + "' returned HTTP success but no usable text was extracted. Verify the configured model and response format. (No response data logged.)");
        }
    }

    /**
     * Any failure while reading config is logged by exception class name only, and the diagnostic
     * stops there.
     */
    public static void check(Object plugin) {
        try {
            Object cfg = AddonReflection.conf(plugin);
            if (!AddonReflection.bool(cfg, "chat.sub_modules.ai_messages.enabled", false)) {
                AddonReflection.log(plugin).info("AI chat is disabled. Set chat.sub_modules.ai_messages.enabled: true (and interactions.enabled: true) to use API replies.");
                return;
            }
            if (!AddonReflection.bool(cfg, "chat.sub_modules.ai_messages.interactions.enabled", false))
                AddonReflection.log(plugin).warning("AI chat replies to public messages are disabled: set chat.sub_modules.ai_messages.interactions.enabled: true.");
            // This setting defaults to true, so the info line also appears when the key is unset.
            if (AddonReflection.bool(cfg, "chat.sub_modules.basic_conversation.enabled", true))
                AddonReflection.log(plugin).info("Basic conversation takes priority over AI for matching greetings. Set chat.sub_modules.basic_conversation.enabled: false to prefer AI answers.");

            boolean usable = false;
            // Only providers named in provider_priority are checked, and the list is empty when
            // the path is missing or unreadable.
            for (String provider : AddonReflection.list(cfg, "chat.sub_modules.ai_messages.provider_priority")) {
                String base = "chat.sub_modules.ai_messages.providers." + provider;
                if (!AddonReflection.bool(cfg, base + ".enabled", false)) continue;
                String key = AddonReflection.string(cfg, base + ".secret_key", "");
                // ollama needs no key; for others a blank key or one starting with "your_" or
                // "replace_" counts as unset.
                if (!provider.equals("ollama") && (key.isBlank() || key.startsWith("your_") || key.startsWith("replace_"))) {
                    AddonReflection.log(plugin).warning("AI provider '" + provider + "' is enabled but has no usable secret_key. API keys are never printed.");
                    continue;
                }
                usable = true;
            }
            // One enabled provider with a key anywhere in the list is enough to skip this warning.
            if (!usable) AddonReflection.log(plugin).warning("No AI provider is both enabled and configured with a key; AI chat will use cached replies (if available).");
        } catch (Throwable t) {
            AddonReflection.log(plugin).warning("AI configuration diagnostic failed: " + t.getClass().getSimpleName());
        }
    }
}
