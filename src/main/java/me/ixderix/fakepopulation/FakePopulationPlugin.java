/*
 * Plugin entry point that prepares the config, wires the bot manager, AI chat, menus, listeners
 * and command together, and starts the repeating tasks that drive them. Each object is created
 * before anything that uses it is registered, and saved bots are restored once, 20 ticks after
 * enabling.
 */
package me.ixderix.fakepopulation;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class FakePopulationPlugin extends JavaPlugin {
  private FakeBotManager manager;
  private AiChatManager aiChat;
  private PopulationFeatures features;
  @Override public void onEnable() {
    saveDefaultConfig();
    // Defaults from the bundled config are merged in and the version key is raised to at least 7;
    // any failure here is ignored so startup continues.
    try { FileConfiguration config=getConfig(); config.options().copyDefaults(true); if(config.getInt("config-version",0)<7) config.set("config-version",7); saveConfig(); } catch(Throwable ignored) {}
    // Returning here leaves manager and features null, which is why onDisable checks them.
    if(Runtime.version().feature()<21) { getLogger().severe("FakePopulation 1.9 requires Java 21+."); getServer().getPluginManager().disablePlugin(this); return; }
    manager=new FakeBotManager(this);
    aiChat=new AiChatManager(this,manager);
    features=new PopulationFeatures(this);
    PluginManager pm=getServer().getPluginManager();
    pm.registerEvents(new FakePopulationGui(this,manager,aiChat),this);
    pm.registerEvents(new ChatInteractionListener(this,manager,aiChat),this);
    pm.registerEvents(new BotLifecycleListener(manager),this);
    pm.registerEvents(new BehaviorAwarenessListener(),this);
    PluginCommand cmd=getCommand("fakepopulation"); if(cmd!=null) cmd.setExecutor(new FakePopulationCommandWrapper(this,manager,aiChat));
    // Values below 1 become 1, so a tick-rate of 0 still runs every tick; the default is every 2
    // ticks.
    long tick=Math.max(1L,getConfig().getInt("behavior.tick-rate",2));
    // Each run keeps this order: the engine's pre-step, the manager's behavior tick, then the
    // engine's post-step.
    Bukkit.getScheduler().runTaskTimer(this,()->{ BehaviorEngine.beforeManagerTick(manager); manager.tickBehavior(); BehaviorEngine.afterManagerTick(manager,this); },tick,tick);
    // Clamped to at least 20 ticks, so a configured 5 becomes 20; the default is 100.
    long maintenance=Math.max(20L,getConfig().getInt("connection.keepalive-maintenance-ticks",100));
    Bukkit.getScheduler().runTaskTimer(this,manager::tickMaintenance,maintenance,maintenance);
    Bukkit.getScheduler().runTaskTimer(this,aiChat::tick,20L,20L);
    Bukkit.getScheduler().runTaskLater(this,manager::restoreAll,20L);
    getLogger().info("FakePopulation v2.1.2 (random name pool fix) starting.");
    SkinEnhancements.start(this);
    AdvancementEnhancements.start(this);
    AiChatEnhancements.check(this);
    NaturalBotEngine.start(this, manager);
    Bukkit.getScheduler().runTaskTimer(this, NaturalBotEngine::tick, 10L, 2L);
  }
  /**
   * Features and manager are stopped only if onEnable got far enough to create them.
   */
  @Override public void onDisable() { if(features!=null) features.stop(); NaturalBotEngine.stop(); if(manager!=null) manager.shutdown(); SkinEnhancements.stop(); }
  FakeBotManager manager() { return manager; }
  AiChatManager aiChat() { return aiChat; }
}
