// Stand-in host: the Paper server the plug-in runs in, with a console. It loads the plug-ins,
// runs 20 ticks a second (tests step ticks themselves), and plays real players' clients for the
// host commands (join, say, click, ...), printing what those players are sent.
package standin.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundKeepAlivePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.entity.LivingEntity;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import standin.web.AiProviderStandIn;
import standin.web.MojangStandIn;

public final class StandInServer implements Server {
    /** Start settings; the console reads them from its arguments. */
    public static final class Options {
        public Path dir = Path.of("run");
        public List<Path> plugins = new ArrayList<>();
        public Set<String> standIns = new LinkedHashSet<>();
        public boolean mojang;
        public int aiPort = -1;
        public String aiKey = "standin-key";
        public int maxPlayers = 20;
        public boolean echo = true;
    }

    private static final Map<String, String> STAND_IN_PLUGINS = Map.of(
            "LuckPerms", "standin.luckperms.LuckPermsStandIn", "TAB", "standin.tab.TabStandIn", "CMI", "standin.cmi.CmiStandIn");
    private static volatile StandInServer current;

    private final Options options;
    private final MinecraftServer nms = new MinecraftServer();
    private final HostPluginManager pluginManager = new HostPluginManager(this);
    private final HostScheduler scheduler = new HostScheduler();
    private final Map<String, Command> commands = new LinkedHashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final List<String> output = new ArrayList<>();
    private final ExecutorService chatThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "Async Chat Thread"));
    private final Thread mainThread = Thread.currentThread();
    private final Console console = new Console();
    private final Handler logHandler = new LogHandler();
    private final PrintStream out = System.out;
    private AiProviderStandIn ai;
    private MojangStandIn mojangStandIn;
    private volatile boolean running = true;
    private int waitTicks;

    private StandInServer(Options options) { this.options = options; }

    public static StandInServer get() { return current; }

    /** Starts in this thread, which becomes the main thread: stand-ins, plug-ins, then enable. */
    public static StandInServer start(Options options) throws Exception {
        StandInServer server = new StandInServer(options);
        current = server;
        Bukkit.setServer(server);
        LogManager.getLogManager().reset();
        Logger root = Logger.getLogger("");
        root.addHandler(server.logHandler);
        root.setLevel(Level.INFO);
        Files.createDirectories(server.pluginsFolder());
        if (System.getProperty("javax.net.ssl.trustStore") != null) MojangStandIn.keyStore();
        if (options.mojang) server.mojangStandIn = MojangStandIn.start(options.dir);
        if (options.aiPort >= 0) {
            server.ai = AiProviderStandIn.start(options.aiPort, options.aiKey);
            server.getLogger().info("AI provider stand-in on http://127.0.0.1:" + server.ai.port() + "/{gemini,openai,claude,ollama} (key " + options.aiKey + ")");
        }
        List<Plugin> loaded = new ArrayList<>();
        for (String name : options.standIns) {
            String cls = STAND_IN_PLUGINS.get(name);
            if (cls == null) throw new IllegalArgumentException("No stand-in plug-in named " + name);
            JavaPlugin plugin = (JavaPlugin) Class.forName(cls).getDeclaredConstructor().newInstance();
            server.pluginManager.register(plugin, new PluginDescriptionFile(name, "stand-in", cls));
            loaded.add(plugin);
        }
        List<Path> sources = new ArrayList<>(options.plugins);
        sources.addAll(HostPluginManager.jarsIn(server.pluginsFolder()));
        for (Path source : sources) {
            try {
                loaded.add(server.pluginManager.load(source));
            } catch (Exception e) {
                server.getLogger().log(Level.SEVERE, "Could not load plugin " + source, e);
            }
        }
        for (Plugin plugin : loaded) server.pluginManager.enable(plugin);
        server.getLogger().info("Done! Type \"help\" for the host commands.");
        return server;
    }

    public Path pluginsFolder() { return options.dir.resolve("plugins"); }
    public MinecraftServer getServer() { return nms; }
    public AiProviderStandIn ai() { return ai; }

    // ---- Server ----
    @Override public HostPluginManager getPluginManager() { return pluginManager; }
    @Override public HostScheduler getScheduler() { return scheduler; }
    @Override public Logger getLogger() { return Logger.getLogger("Minecraft"); }
    @Override public int getMaxPlayers() { return options.maxPlayers; }
    @Override public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }
    @Override public List<World> getWorlds() { return nms.getAllLevels().stream().map(l -> l.getWorld()).toList(); }
    @Override public World getWorld(String name) { var level = nms.getLevel(name); return level == null ? null : level.getWorld(); }
    @Override public Inventory createInventory(InventoryHolder owner, int size, String title) { return new HostInventory(size, title); }

    @Override public Collection<? extends Player> getOnlinePlayers() {
        return nms.getPlayerList().getPlayers().stream().map(p -> (Player) p.getBukkitEntity()).toList();
    }

    @Override public Player getPlayerExact(String name) {
        ServerPlayer p = nms.getPlayerList().getPlayerByName(name);
        return p == null || !p.getScoreboardName().equalsIgnoreCase(name) ? null : (Player) p.getBukkitEntity();
    }

    @Override public Player getPlayer(UUID id) { ServerPlayer p = nms.getPlayerList().getPlayer(id); return p == null ? null : (Player) p.getBukkitEntity(); }

    @Override public int broadcastMessage(String message) {
        int count = 0;
        for (Player p : getOnlinePlayers()) { p.sendMessage(message); count++; }
        getLogger().info(strip(message));
        return count;
    }

    boolean isOp(String name) { return ops.contains(name.toLowerCase(Locale.ROOT)); }

    boolean permissionFor(String permission, boolean op) {
        return switch (pluginManager.permissionDefault(permission)) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op" -> !op;
            default -> op;
        };
    }

    void registerCommands(JavaPlugin plugin) {
        for (PluginCommand command : plugin.getCommands()) {
            commands.putIfAbsent(command.getName(), command);
            commands.put(plugin.getName().toLowerCase(Locale.ROOT) + ":" + command.getName(), command);
            for (String alias : command.getAliases()) commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
        }
    }

    /** Runs a command line (without "/") as the sender; the server's own msg/tell are built in. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] parts = line.trim().split("\\s+");
        String label = parts[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        if (sender instanceof Player) getLogger().info(sender.getName() + " issued server command: /" + line.trim());
        Command command = commands.get(label);
        if (command != null) {
            try {
                return command.execute(sender, label, args);
            } catch (Throwable e) {
                getLogger().log(Level.SEVERE, "Unhandled exception executing '" + line + "'", e);
                sender.sendMessage("\u00a7cAn internal error occurred while attempting to perform this command");
                return false;
            }
        }
        if ((label.equals("msg") || label.equals("tell") || label.equals("w")) && args.length >= 2) {
            Player target = getPlayerExact(args[0]);
            if (target == null) { sender.sendMessage("\u00a7cNo player was found"); return false; }
            String text = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            target.sendMessage("\u00a77\u00a7o" + sender.getName() + " whispers to you: " + text);
            sender.sendMessage("\u00a77\u00a7oYou whisper to " + target.getName() + ": " + text);
            return true;
        }
        sender.sendMessage("\u00a7cUnknown command. Type \"/help\" for help.");
        return false;
    }

    // ---- ticking ----
    /** One server tick: scheduled tasks, then players (keep-alives) and entities. */
    public void tick() {
        scheduler.tick();
        nms.tickChildren();
    }

    public void tick(int ticks) { for (int i = 0; i < ticks; i++) tick(); }

    /** Ticks until the condition holds; false when maxTicks pass first. */
    public boolean tickUntil(BooleanSupplier condition, int maxTicks) {
        for (int i = 0; i < maxTicks; i++) {
            if (condition.getAsBoolean()) return true;
            tick();
        }
        return condition.getAsBoolean();
    }

    /** Ticks at 20 a second of real time, for what the plug-in times by the clock. */
    public void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) { tick(); Thread.sleep(50); }
    }

    /** Disables the plug-ins (in reverse order) and stops the stand-in services. */
    public void stop() {
        if (!running) return;
        running = false;
        getLogger().info("Stopping server");
        List<Plugin> all = new ArrayList<>(Arrays.asList(pluginManager.getPlugins()));
        java.util.Collections.reverse(all);
        for (Plugin plugin : all) pluginManager.disablePlugin(plugin);
        chatThread.shutdownNow();
        if (ai != null) ai.stop();
        if (mojangStandIn != null) mojangStandIn.stop();
        Logger.getLogger("").removeHandler(logHandler);
        if (current == this) current = null;
    }

    // ---- output ----
    void print(String line) {
        synchronized (output) { output.add(line); }
        if (options.echo) out.println(line);
    }

    /** Everything printed so far: log lines and what real players were sent. */
    public List<String> output() { synchronized (output) { return new ArrayList<>(output); } }

    static String strip(String text) { return text == null ? "" : text.replaceAll("(?i)\u00a7[0-9A-FK-ORX]", ""); }

    private final class LogHandler extends Handler {
        private final DateTimeFormatter time = DateTimeFormatter.ofPattern("HH:mm:ss");

        @Override public void publish(LogRecord record) {
            String name = record.getLoggerName();
            String prefix = name == null || name.isEmpty() || name.equals("Minecraft") ? "" : "[" + name + "] ";
            print("[" + LocalTime.now().format(time) + " " + record.getLevel() + "]: " + prefix + strip(record.getMessage()));
            if (record.getThrown() != null) {
                java.io.StringWriter trace = new java.io.StringWriter();
                record.getThrown().printStackTrace(new java.io.PrintWriter(trace));
                print(trace.toString().stripTrailing());
            }
        }

        @Override public void flush() {}
        @Override public void close() {}
    }

    private final class Console implements ConsoleCommandSender {
        @Override public void sendMessage(String message) { print(strip(message)); }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public String getName() { return "CONSOLE"; }
    }

    public ConsoleCommandSender getConsoleSender() { return console; }

    // ---- host commands ----
    /** Runs one console line on the main thread and returns what it printed. */
    public List<String> console(String line) {
        int start;
        synchronized (output) { start = output.size(); }
        try {
            handle(line.trim());
        } catch (Exception e) {
            print("Error: " + e);
        }
        synchronized (output) { return new ArrayList<>(output.subList(start, output.size())); }
    }

    public HostPlayer player(String name) {
        ServerPlayer p = nms.getPlayerList().getPlayerByName(name);
        return p == null ? null : (HostPlayer) p.getBukkitEntity();
    }

    private HostPlayer needPlayer(String name) {
        HostPlayer p = player(name);
        if (p == null) throw new IllegalArgumentException("No player named " + name + " is online");
        return p;
    }

    private void handle(String line) throws Exception {
        if (line.isEmpty() || line.startsWith("#")) return;
        if (line.startsWith("/")) line = line.substring(1);
        String[] w = line.split("\\s+");
        String rest2 = w.length > 2 ? line.split("\\s+", 3)[2] : "";
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "help" -> print(HELP);
            case "join" -> join(w[1], w.length > 2 && w[2].equalsIgnoreCase("op"));
            case "quit" -> {
                ServerPlayer p = needPlayer(w[1]).getHandle();
                String message = nms.getPlayerList().remove(p);
                p.connection.connectionHandle().disconnect("Quit");
                if (message != null && !message.isEmpty()) broadcastMessage(message);
            }
            case "as" -> {
                HostPlayer p = needPlayer(w[1]);
                PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(p, "/" + rest2);
                pluginManager.callEvent(event);
                if (!event.isCancelled()) dispatch(p, event.getMessage().substring(1));
            }
            case "say" -> {
                HostPlayer p = needPlayer(w[1]);
                chatThread.submit(() -> chat(p, rest2)).get();
            }
            case "click" -> click(needPlayer(w[1]), Integer.parseInt(w[2]), w.length > 3 ? w[3].toLowerCase(Locale.ROOT) : "");
            case "kill" -> needPlayer(w[1]).getHandle().kill();
            case "kick" -> needPlayer(w[1]).kickPlayer(rest2.isEmpty() ? "Kicked by an operator" : rest2);
            case "tp" -> needPlayer(w[1]).teleport(new Location(getWorlds().get(0), num(w[2]), num(w[3]), num(w[4])));
            case "mob" -> {
                EntityType type = EntityType.valueOf(w[1].toUpperCase(Locale.ROOT));
                LivingEntity mob = new LivingEntity(type.name(), nms.overworld(), UUID.randomUUID(), 20f);
                mob.setPos(num(w[2]), num(w[3]), num(w[4]));
                nms.overworld().addEntity(mob);
                print("Spawned " + type + " at " + w[2] + " " + w[3] + " " + w[4]);
            }
            case "setblock" -> {
                nms.overworld().setBlock((int) num(w[1]), (int) num(w[2]), (int) num(w[3]), Material.valueOf(w[4].toUpperCase(Locale.ROOT)));
                print("Set " + w[1] + " " + w[2] + " " + w[3] + " to " + w[4].toUpperCase(Locale.ROOT));
            }
            case "where" -> {
                HostPlayer p = needPlayer(w[1]);
                print(p.getName() + " at " + p.getLocation() + ", health " + p.getHealth() + ", " + p.getGameMode()
                        + (p.isDead() ? ", dead" : "") + (p.isSneaking() ? ", sneaking" : "") + (p.isSprinting() ? ", sprinting" : ""));
            }
            case "wait" -> waitTicks = Integer.parseInt(w[1]);
            case "stop" -> stop();
            default -> dispatch(console, line);
        }
    }

    private static final String HELP = String.join("\n",
            "Host commands (a real player's part):",
            "  join <name> [op]   quit <name>   as <name> <command line>   say <name> <text>",
            "  click <name> <slot> [shift|right]   kill <name>   kick <name> <reason>   tp <name> <x> <y> <z>",
            "  mob <TYPE> <x> <y> <z>   setblock <x> <y> <z> <MATERIAL>   where <name>   wait <ticks>   stop",
            "Anything else runs as a console command, e.g. fp help.");

    private static double num(String value) { return Double.parseDouble(value); }

    /** A real player joins: the host plays its client, which answers keep-alives and prints packets. */
    public HostPlayer join(String name, boolean op) {
        if (op) ops.add(name.toLowerCase(Locale.ROOT));
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        ServerPlayer player = new ServerPlayer(nms, nms.overworld(), profile, ClientInformation.createDefault());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        connection.client = packet -> {
            if (packet instanceof ClientboundKeepAlivePacket keepAlive) player.connection.handleKeepAlive(keepAlive.id());
            else print("[" + name + "] packet " + packet);
        };
        nms.getPlayerList().placeNewPlayer(connection, player, CommonListenerCookie.createInitial(profile, false));
        player.connection.handleAcceptPlayerLoad();
        return (HostPlayer) player.getBukkitEntity();
    }

    /** Chat as Paper runs it: AsyncPlayerChatEvent off the main thread, then the format to the recipients. */
    private void chat(HostPlayer player, String message) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, player, message, new HashSet<>(getOnlinePlayers()));
        pluginManager.callEvent(event);
        if (event.isCancelled()) return;
        String line = String.format(event.getFormat(), player.getDisplayName(), event.getMessage());
        for (Player recipient : event.getRecipients()) recipient.sendMessage(line);
        getLogger().info(strip(line));
    }

    private void click(HostPlayer player, int slot, String how) {
        if (!player.hasMenuOpen()) { print("[" + player.getName() + "] has no menu open"); return; }
        InventoryView view = player.getOpenInventory();
        ClickType type = how.equals("shift") ? ClickType.SHIFT_LEFT : how.equals("right") ? ClickType.RIGHT : ClickType.LEFT;
        InventoryClickEvent event = new InventoryClickEvent(view, slot, type);
        pluginManager.callEvent(event);
        if (event.isCancelled()) return;
        ItemStack item = view.getItem(slot);
        if (item != null) {
            view.setItem(slot, null);
            view.setCursor(item);
            print("[" + player.getName() + "] took " + item);
        }
    }

    // ---- console ----
    /** java -jar fakepopulation-stubs-server.jar [--dir run] [--with LuckPerms,TAB,CMI] [--mojang] [--ai-port N] [--ai-key K] [plugin jars] */
    public static void main(String[] args) throws Exception {
        Options options = new Options();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--dir" -> options.dir = Path.of(args[++i]);
                case "--with" -> options.standIns.addAll(Arrays.asList(args[++i].split(",")));
                case "--mojang" -> options.mojang = true;
                case "--ai-port" -> options.aiPort = Integer.parseInt(args[++i]);
                case "--ai-key" -> options.aiKey = args[++i];
                default -> options.plugins.add(Path.of(args[i]));
            }
        }
        StandInServer server = start(options);
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (Exception ignored) {
            }
            lines.add("\u0000eof");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (server.running) {
            if (server.waitTicks > 0) server.waitTicks--;
            else {
                for (String l; server.waitTicks == 0 && server.running && (l = lines.poll()) != null; ) {
                    if (l.equals("\u0000eof")) server.stop();
                    else server.console(l);
                }
            }
            if (!server.running) break;
            server.tick();
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
            else next = System.nanoTime();
        }
        System.exit(0);
    }
}
