/*
 * Turns chat into bot replies. A greeting is answered straight from config. Otherwise ask tries
 * each usable provider in priority order over HTTP and falls back to a random cached reply.
 * requestAiMessage starts a prompt on demand; onPublicMessage and onPrivateMessage answer players.
 * All three reach ask, and ask builds the JSON for each provider with request and quote.
 * AiChatEnhancements reads the answer and logs failures. The cached list is shared by callbacks on
 * several threads and guarded by its own lock.
 */
package me.ixderix.fakepopulation;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Bot replies from greetings and AI providers. Requests run off the main thread; what they produce
 * waits in a queue that tick() runs on the main thread, so a reply shows within about a second.
 */
final class AiChatManager {
  /**
   * Config path prefixes: every key read below is one of these plus a relative path, e.g.
   * AI+"providers.gemini.model".
   */
  private static final String AI="chat.sub_modules.ai_messages.", BASIC="chat.sub_modules.basic_conversation.";
  /** Endpoint and model used when config.yml sets none. */
  private static final Map<String,String[]> DEFAULTS=Map.of(
      "gemini",new String[]{"https://generativelanguage.googleapis.com/v1beta","gemini-2.5-flash"},
      "openai",new String[]{"https://api.openai.com/v1","gpt-4.1-mini"},
      "claude",new String[]{"https://api.anthropic.com/v1","claude-haiku-4-5"},
      "ollama",new String[]{"http://localhost:11434","llama3.2"});
  private final FakePopulationPlugin plugin;
  private final FakeBotManager manager;
  /**
   * One shared client. The 10-second limit covers only connecting; each request sets its own
   * 30-second overall timeout.
   */
  private final HttpClient http=HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
  /**
   * Filled from HTTP callback threads and chat event threads and drained only by tick; the
   * concurrent queue needs no extra lock.
   */
  private final Queue<Runnable> mainThread=new ConcurrentLinkedQueue<>();
  /** The last 20 replies received, oldest first; one is used when no provider answers. */
  private final List<String> cached=new ArrayList<>();

  AiChatManager(FakePopulationPlugin plugin, FakeBotManager manager) { this.plugin=plugin; this.manager=manager; }

  /**
   * Runs every queued task until poll returns null, including tasks added while draining. It must
   * be called on the main thread, since the tasks send chat.
   */
  void tick() { for(Runnable task; (task=mainThread.poll())!=null;) task.run(); }

  /**
   * Returns false without any request when AI messages are off, no provider passes usable(), or no
   * bot is online. True only means a request started: the reply may never come if every provider
   * fails and the cache is empty.
   */
  boolean requestAiMessage(String prompt) {
    List<String> providers=usable();
    if(!conf().getBoolean(AI+"enabled",false)||providers.isEmpty()||manager.liveBots().isEmpty()) return false;
    ask(providers,0,prompt,this::sayRandom); return true;
  }

  /** Called off the main thread. A greeting wins over the AI when basic conversation is on. */
  void onPublicMessage(Player sender, String message) {
    // Checked before the AI switch, so greetings are answered even with AI messages disabled, as
    // long as basic conversation is on.
    String greeting=greetingReply(sender.getName(),message);
    if(greeting!=null) { mainThread.add(()->sayRandom(greeting)); return; }
    FileConfiguration c=conf();
    // Public chat needs both the AI switch and interactions.enabled. An empty usable() list is not
    // checked here, so ask then goes straight to the cache fallback.
    if(!c.getBoolean(AI+"enabled",false)||!c.getBoolean(AI+"interactions.enabled",false)||manager.liveBots().isEmpty()) return;
    // The player's message is put into the prompt verbatim; quote() escapes it later when the
    // prompt goes into JSON.
    ask(usable(),0,"You are a player on a Minecraft server. "+sender.getName()+" wrote in public chat: \""+message+"\". Write one short casual chat reply. Output only the message.",this::sayRandom);
  }

  /** Only messages to a live bot are answered, and only the sender sees the reply. */
  void onPrivateMessage(Player sender, String target, String message) {
    // The whisper is signed with the record's name, not the target as typed.
    LiveBot bot=manager.get(target); if(bot==null) return; String name=bot.record.name;
    // Sent only to the sender, so no other player sees it. Like the other replies, it runs from
    // mainThread.
    Consumer<String> whisper=reply->sender.sendMessage("§7"+name+" whispers to you: "+reply);
    String greeting=greetingReply(sender.getName(),message);
    // Unlike public chat, a private AI reply needs only the AI switch, not interactions.enabled.
    if(greeting!=null) mainThread.add(()->whisper.accept(greeting));
    else if(conf().getBoolean(AI+"enabled",false))
      ask(usable(),0,"You are "+name+", a player on a Minecraft server. "+sender.getName()+" sent you a private message: \""+message+"\". Write one short casual reply. Output only the message.",whisper);
  }

  private FileConfiguration conf() { return plugin.getConfig(); }

  /** A reply when basic conversation is on and the message's first word is a greeting, else null. */
  private String greetingReply(String player, String message) {
    // Defaults to on when the key is absent, unlike the AI switches, which default to off.
    FileConfiguration c=conf(); if(!c.getBoolean(BASIC+"enabled",true)) return null;
    // Lowercases, then splits on runs of non-letters, so "Hello, world" gives [hello, world].
    // "!hi" gives ["", "hi"], whose empty first word never matches. "!!!" gives no words at all.
    String[] words=message.toLowerCase(Locale.ROOT).strip().split("[^\\p{L}]+");
    List<String> greetings=c.getStringList(BASIC+"greetings"), replies=c.getStringList(BASIC+"replies");
    // A missing or empty list falls back to the built-in words, so an empty config list cannot
    // turn greetings off; only the enabled switch can.
    if(greetings.isEmpty()) greetings=List.of("hi","hello","hey","heya","hiya","yo","sup","howdy");
    if(replies.isEmpty()) replies=List.of("hey %player%","hi %player%!","hello %player% o/","yo %player%");
    if(words.length==0||!greetings.contains(words[0])) return null;
    // Every %player% in the chosen reply becomes the sender's name, e.g. "hey %player%" from Alex
    // gives "hey Alex".
    return replies.get(ThreadLocalRandom.current().nextInt(replies.size())).replace("%player%",player);
  }

  /** Enabled providers in priority order; one other than ollama also needs a secret_key that is set. */
  private List<String> usable() {
    FileConfiguration c=conf(); List<String> out=new ArrayList<>();
    // Follows provider_priority as written; a name listed twice is added twice and tried twice.
    for(String p : c.getStringList(AI+"provider_priority")) {
      String key=c.getString(AI+"providers."+p+".secret_key","");
      // Keys that are blank or start with your_ or replace_ count as unset. ollama is exempt
      // because request() sends it no key header.
      if(c.getBoolean(AI+"providers."+p+".enabled",false)&&(p.equals("ollama")||!(key.isBlank()||key.startsWith("your_")||key.startsWith("replace_")))) out.add(p);
    }
    return out;
  }

  private void sayRandom(String reply) {
    // The live bots are copied into a fixed list for the random pick. If no bot is left by the
    // time this runs on the main thread, the reply is dropped.
    List<LiveBot> bots=new ArrayList<>(manager.liveBots());
    if(!bots.isEmpty()) manager.botChat(bots.get(ThreadLocalRandom.current().nextInt(bots.size())).record.name,reply);
  }

  /** Tries providers from index i on; when none answers, a cached reply (if any) is used. */
  private void ask(List<String> providers, int i, String prompt, Consumer<String> done) {
    // Every provider failed, or the list was empty. A random cached reply is used; with an empty
    // cache the request ends silently.
    if(i>=providers.size()) {
      String reply; synchronized(cached) { reply=cached.isEmpty()?null:cached.get(ThreadLocalRandom.current().nextInt(cached.size())); }
      if(reply!=null) mainThread.add(()->done.accept(reply));
      return;
    }
    String provider=providers.get(i); HttpRequest request;
    // Building the request can throw, for an unknown provider name or an endpoint that is not a
    // valid URI. That provider is logged and skipped at once, before any HTTP call.
    try { request=request(provider,prompt); }
    catch(RuntimeException e) { AiChatEnhancements.failure(plugin,provider,null,e); ask(providers,i+1,prompt,done); return; }
    // The callback runs on an HTTP client thread, so it only logs, moves on to the next provider
    // or queues the result; it never calls done directly.
    http.sendAsync(request,HttpResponse.BodyHandlers.ofString()).whenComplete((response,error)->{
      // Only a 2xx status is read; any other status, or an exception, moves on to the next
      // provider.
      boolean ok=error==null&&response.statusCode()>=200&&response.statusCode()<300;
      String text=ok?AiChatEnhancements.extract(provider,response.body()):null;
      // sendAsync wraps the real failure (a refused connection, a timeout) in a CompletionException.
      if(!ok) AiChatEnhancements.failure(plugin,provider,response,error instanceof CompletionException&&error.getCause()!=null?error.getCause():error); else AiChatEnhancements.missingText(plugin,provider,text);
      // A 2xx body from which extract gets no text also falls through to the next provider.
      if(text==null) { ask(providers,i+1,prompt,done); return; }
      // A chat line is one line.
      String line=text.replaceAll("\\s+"," ");
      // Keeps the newest 20 by dropping index 0 once a 21st is added. The lock is the same one the
      // fallback read uses.
      synchronized(cached) { cached.add(line); if(cached.size()>20) cached.remove(0); }
      mainThread.add(()->done.accept(line));
    });
  }

  private HttpRequest request(String provider, String prompt) {
    FileConfiguration c=conf(); String base=AI+"providers."+provider+".";
    // A provider with no default gets empty strings, so without config its endpoint and model are
    // empty; the switch below still rejects any unknown name.
    String[] d=DEFAULTS.getOrDefault(provider,new String[]{"",""});
    String key=c.getString(base+"secret_key",""), model=c.getString(base+"model",d[1]), endpoint=c.getString(base+"endpoint",d[0]).replaceAll("/+$","");
    // Shared tail for the two providers that take a messages array. It also closes the JSON
    // object, so those bodies end with it.
    String messages=",\"messages\":[{\"role\":\"user\",\"content\":"+quote(prompt)+"}]}", url, body;
    HttpRequest.Builder b=HttpRequest.newBuilder().timeout(Duration.ofSeconds(30)).header("Content-Type","application/json");
    switch(provider) {
      // The model goes into the URL path, not the body, and the key into a header.
      case "gemini" -> { url=endpoint+"/models/"+model+":generateContent"; b.header("x-goog-api-key",key); body="{\"contents\":[{\"parts\":[{\"text\":"+quote(prompt)+"}]}]}"; }
      case "openai" -> { url=endpoint+"/responses"; b.header("Authorization","Bearer "+key); body="{\"model\":"+quote(model)+",\"input\":"+quote(prompt)+"}"; }
      // max_tokens caps the reply length for this provider only.
      case "claude" -> { url=endpoint+"/messages"; b.header("x-api-key",key).header("anthropic-version","2023-06-01"); body="{\"model\":"+quote(model)+",\"max_tokens\":100"+messages; }
      // stream false asks for one complete JSON reply, so ofString gets a single body to read.
      case "ollama" -> { url=endpoint+"/api/chat"; body="{\"model\":"+quote(model)+",\"stream\":false"+messages; }
      default -> throw new IllegalArgumentException("Unknown AI provider");
    }
    return b.uri(URI.create(url)).POST(HttpRequest.BodyPublishers.ofString(body)).build();
  }

  private static String quote(String s) {
    StringBuilder b=new StringBuilder("\"");
    for(char ch : s.toCharArray()) {
      if(ch=='"'||ch=='\\') b.append('\\').append(ch);
      else if(ch<32) b.append(String.format("\\u%04x",(int)ch));
      else b.append(ch);
    }
    return b.append('"').toString();
  }
}
