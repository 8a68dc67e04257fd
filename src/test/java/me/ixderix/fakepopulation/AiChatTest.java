/*
 * Checks AI chat end to end against StandInServer's HTTP endpoint. startWithAi opens that
 * endpoint, ai points each provider at it and reloads, and await ticks the server so queued
 * replies get run. The tests cover the aichat command, greeting versus AI replies in public and
 * private chat, and falling over to the next provider with a single warning. They also check
 * AiChatEnhancements.extract on each provider's response shape.
 */
package me.ixderix.fakepopulation;

import static me.ixderix.fakepopulation.AiChatEnhancements.extract;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.host.HostPlayer;
import standin.host.StandInServer;

class AiChatTest extends StandInTest {
    static final String AI = "chat.sub_modules.ai_messages.";

    StandInServer startWithAi(Object... settings) throws Exception {
        StandInServer.Options options = new StandInServer.Options();
        // Port 0 leaves the port choice to the server; ai() later reads the actual port through
        // server.ai().port().
        options.aiPort = 0;
        return start(options, settings);
    }

    /** Turns AI chat on with these providers ("name=key", in priority order) at the stand-in, plus settings; then fp reload. */
    void ai(List<String> providers, Object... settings) throws Exception {
        List<Object> values = new ArrayList<>(List.of(AI + "enabled", true));
        List<String> order = new ArrayList<>();
        for (String provider : providers) {
            // Limit -1 keeps an empty key, so "ollama=" gives [ollama, ""] instead of a
            // one-element array that would fail at nameKey[1].
            String[] nameKey = provider.split("=", -1);
            String base = AI + "providers." + nameKey[0] + ".";
            order.add(nameKey[0]);
            values.addAll(List.of(base + "enabled", true, base + "secret_key", nameKey[1],
                    base + "endpoint", "http://127.0.0.1:" + server.ai().port() + "/" + nameKey[0]));
        }
        // Priority follows the order of the providers argument.
        values.addAll(List.of(AI + "provider_priority", order));
        values.addAll(List.of(settings));
        configure(values.toArray());
        run("fp reload");
    }

    /** Ticks at 20 a second (replies come over HTTP) until the player was sent a line holding text. */
    String await(HostPlayer player, String text) throws InterruptedException {
        // Up to 100 rounds of 50 ms, about five seconds, before the test fails.
        for (int i = 0; i < 100; i++) {
            for (String line : player.messages()) if (line.contains(text)) return line;
            server.tick();
            Thread.sleep(50);
        }
        // fail always throws. Returning it just ends the method, with a message listing every line
        // the player got.
        return fail(player.getName() + " got no line with '" + text + "': " + player.messages());
    }

    @Test
    void aiChatCommandSaysAProviderReply() throws Exception {
        // Gemini is enabled without a key, so startup warns twice and the command reports no
        // provider.
        startWithAi(AI + "enabled", true, AI + "providers.gemini.enabled", true);
        assertTrue(has(server.output(), "AI provider 'gemini' is enabled but has no usable secret_key"));
        assertTrue(has(server.output(), "No AI provider is both enabled and configured with a key"));
        HostPlayer alex = server.join("Alex", false);
        run("fp add Steve");
        assertTrue(has(run("fp aichat"), "No AI provider is currently available"));

        // Once a key is set, the request is answered and the bot's line is expected to contain the
        // prompt's word.
        ai(List.of("gemini=standin-key"));
        assertTrue(has(run("fp aichat diamonds"), "AI chat request started."));
        assertTrue(await(alex, "<Steve> ").contains("diamonds"));
    }

    @Test
    void playersChatGetsBotReplies() throws Exception {
        startWithAi();
        HostPlayer alex = server.join("Alex", false), bob = server.join("Bob", false);
        run("fp add Steve");
        ai(List.of("gemini=standin-key"), AI + "interactions.enabled", true);
        // A greeting as the first word is answered from the built-in reply list, e.g. "hey Alex",
        // not by the provider.
        run("say Alex hello");
        assertTrue(await(alex, "<Steve> ").matches("<Steve> (hey|hi|hello|yo) Alex.*"));

        // With basic conversation off, the same kind of message goes to the AI instead.
        ai(List.of("gemini=standin-key"), AI + "interactions.enabled", true, "chat.sub_modules.basic_conversation.enabled", false);
        alex.messages().clear();
        run("say Alex what are you building");
        assertTrue(await(alex, "<Steve> ").contains("building"));

        // A private message is whispered back to Alex alone; Bob must see nothing.
        run("as Alex msg Steve hi there");
        assertTrue(await(alex, "Steve whispers to you: ").startsWith("\u00a77Steve whispers to you: "));
        assertFalse(has(bob.messages(), "whispers"));
    }

    @Test
    void providerFailureWarnsOncePerCategoryAndTheNextProviderAnswers() throws Exception {
        startWithAi();
        HostPlayer alex = server.join("Alex", false);
        run("fp add Steve");
        // Gemini's key is rejected while ollama needs none, so every request falls over to ollama.
        ai(List.of("gemini=wrong-key", "ollama="));
        run("fp aichat diamonds");
        await(alex, "diamonds");
        run("fp aichat emeralds");
        await(alex, "emeralds");
        // Two failed requests, one warning: a failure of the same category is reported only once.
        assertEquals(1, server.output().stream().filter(l -> l.contains("AI provider 'gemini' failed (Invalid API key)")).count());
    }

    @Test
    void repliesAreReadInEachProvidersShape() {
        // gemini: the first non-blank part across candidates, stripped.
        assertEquals("b", extract("gemini", "{\"candidates\":[{\"content\":{\"parts\":[{\"text\":\" \"}]}},{\"content\":{\"parts\":[{\"text\":\" b \"}]}}]}"));
        // openai: top-level output_text wins; else output_text parts joined with spaces.
        assertEquals("top", extract("openai", "{\"output_text\":\"top\",\"output\":[{\"content\":[{\"type\":\"output_text\",\"text\":\"x\"}]}]}"));
        assertEquals("a b", extract("openai", "{\"output\":[{\"content\":[{\"type\":\"output_text\",\"text\":\"a\"},{\"type\":\"refusal\",\"text\":\"no\"}]},"
                + "{\"content\":[{\"type\":\"output_text\",\"text\":\"b\"}]}]}"));
        // Provider names match regardless of case, and the empty first part is skipped.
        assertEquals("c", extract("CLAUDE", "{\"content\":[{\"type\":\"text\",\"text\":\"\"},{\"type\":\"text\",\"text\":\"c\"}]}"));
        // ollama: chat message.content before the generate-style response.
        assertEquals("chat", extract("ollama", "{\"message\":{\"content\":\"chat\"},\"response\":\"gen\"}"));
        assertEquals("gen", extract("ollama", "{\"response\":\"gen\"}"));
        // choices for every provider: the first choice with either, message.content before text.
        assertEquals("m", extract("claude", "{\"choices\":[{\"text\":\" \"},{\"message\":{\"content\":\"m\"},\"text\":\"t\"}]}"));
        assertEquals("t", extract("other", "{\"choices\":[{\"text\":\"t\"}]}"));
        // The leading space is stripped and the text is capped at 300 characters.
        assertEquals("x".repeat(300), extract("ollama", "{\"response\":\" " + "x".repeat(450) + "\"}"));
        // Truncated JSON, a null body, a null provider and a non-string text all give null.
        assertNull(extract("gemini", "{\"candidates\":"));
        assertNull(extract("gemini", null));
        assertNull(extract(null, "{}"));
        assertNull(extract("openai", "{\"output\":[{\"content\":[{\"type\":\"output_text\",\"text\":7}]}]}"));
    }
}
