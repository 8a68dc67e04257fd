/*
 * Builds three chest-style menus for managing fake players and sends clicks on them to the bot
 * manager, the behavior engine and AI chat. The menus are told apart only by inventory title: the
 * main menu, the player list, and a per-bot screen whose title is the bot prefix followed by the
 * bot's name. onClick cancels every click in those views so no item can be taken, then acts by raw
 * slot. Most handlers reopen a menu afterwards so its text shows the new state. Bot names are read
 * back from the title, or from a head's display name, with colour codes stripped.
 */
package me.ixderix.fakepopulation;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

final class FakePopulationGui implements Listener {
  /**
   * onClick matches the main menu and the player list by exact title, so changing either string
   * also changes which views it handles.
   */
  static final String MAIN_TITLE = "§8FakePopulation §71.9.0";

  /**
   * onClick treats any view whose title starts with this as a bot screen and takes the rest of the
   * title, without colour codes, as the bot name.
   */
  static final String BOT_PREFIX = "§8FP §7• ";
  static final String OVERVIEW_TITLE = "§8FakePopulation §7• Players";
  private final FakePopulationPlugin plugin;
  private final FakeBotManager manager;
  private final AiChatManager ai;
  FakePopulationGui(FakePopulationPlugin plugin, FakeBotManager manager, AiChatManager ai) { this.plugin = plugin; this.manager = manager; this.ai = ai; }
  /**
   * Fills all 45 slots with glass first, then places the buttons. Counts and paused state are read
   * when the menu is built, which is why click handlers reopen it after a change. Slot 28 has no
   * click case and only shows information.
   */
  void openMain(Player p) {
    Inventory inv = Bukkit.createInventory(null,45,MAIN_TITLE); fill(inv);
    inv.setItem(10,item(Material.LIME_DYE,"§aAdd Random Player",List.of("§7Spawn one physical fake player","§7at your current location.")));
    inv.setItem(11,item(Material.LIME_CONCRETE,"§aAdd 5 Players",List.of("§7Quickly add five random bots","§7around your current location.")));
    inv.setItem(13,item(Material.PLAYER_HEAD,"§ePopulation Manager",List.of("§7Online: §f"+manager.liveCount(),"§7Saved: §f"+manager.savedCount(),"§7Target: §f"+manager.target(),"","§eClick to manage players.")));
    inv.setItem(15,item(manager.isPaused()?Material.RED_CONCRETE:Material.LIME_CONCRETE,manager.isPaused()?"§cBehavior Engine Paused":"§aBehavior Engine Running",List.of("§7Controls roaming, following","§7and natural bot behavior.","","§eClick to toggle.")));
    inv.setItem(16,item(Material.PAPER,"§bSend Random Chat",List.of("§7Makes one fake player send","§7a natural chat message now.")));
    inv.setItem(28,item(Material.COMPASS,"§dBehavior Engine",List.of("§7Smart wandering + stuck recovery","§7Natural player awareness","§7Follow-player mode","§7Locator Bar integration","","§8No duplicated controls.")));
    inv.setItem(30,item(Material.REPEATER,"§dReload Configuration",List.of("§7Reload config.yml and refresh","§7runtime settings.")));
    inv.setItem(32,item(Material.BARRIER,"§cRemove All Players",List.of("§7Disconnect and forget every","§7FakePopulation player.","","§cShift-click to confirm.")));
    inv.setItem(34,item(Material.BOOK,"§fCommand Help",List.of("§7Canonical commands only.","§7Old aliases still work.","","§eClick to print help.")));
    p.openInventory(inv);
  }
  void openOverview(Player p) {
    // Unlike the other menus this one is not filled, so empty slots hold no item and clicking them
    // finds no head name.
    Inventory inv = Bukkit.createInventory(null,54,OVERVIEW_TITLE); int i=0;
    // Only the first 45 live bots get a head, in slots 0 to 44, leaving slots 45 to 53 free for
    // the back arrow at 49.
    for(LiveBot bot : manager.liveBots()) { if(i>=45) break; List<String> lore=new ArrayList<>(); lore.add("§7State: §f"+BehaviorEngine.state(manager,bot)); lore.add("§7Movement: "+yesNo(bot.record.movement)); lore.add("§7Combat: "+yesNo(bot.record.combat)); String follow=BehaviorEngine.followedPlayerName(bot.record.name); if(follow!=null) lore.add("§7Following: §b"+follow); lore.add(""); lore.add("§eLeft-click: §7Teleport to bot"); lore.add("§eRight-click: §7Open bot controls"); inv.setItem(i++,item(Material.PLAYER_HEAD,"§b"+bot.record.name,lore)); }
    inv.setItem(49,item(Material.ARROW,"§eBack",List.of("§7Return to the main menu."))); p.openInventory(inv);
  }
  void openBot(Player p,String name) {
    // A bot that went offline between opening the list and clicking is reported, and the player
    // falls back to the list.
    LiveBot bot=manager.get(name); if(bot==null) { p.sendMessage("§cThat fake player is no longer online."); openOverview(p); return; }
    Inventory inv=Bukkit.createInventory(null,36,BOT_PREFIX+bot.record.name); fill(inv);
    inv.setItem(4,item(Material.PLAYER_HEAD,"§b"+bot.record.name,List.of("§7State: §f"+BehaviorEngine.state(manager,bot),"§7UUID: §8"+bot.handle.bukkitPlayer.getUniqueId())));
    inv.setItem(10,item(bot.record.movement?Material.LIME_CONCRETE:Material.RED_CONCRETE,"§fMovement: "+yesNo(bot.record.movement),List.of("§eClick to toggle roaming."))); 
    inv.setItem(12,item(bot.record.combat?Material.REDSTONE_TORCH:Material.LEVER,"§fCombat: "+yesNo(bot.record.combat),List.of("§eClick to toggle combat for this bot."))); 
    String follow=BehaviorEngine.followedPlayerName(bot.record.name);
    // The button switches between follow and stop depending on whether the behavior engine
    // currently reports a followed player for this bot.
    inv.setItem(14,item(Material.COMPASS,follow==null?"§aFollow Me":"§eStop Following",follow==null?List.of("§7Make this bot follow you","§7using the 1.8 behavior engine."):List.of("§7Currently following: §b"+follow,"§eClick to stop."))); 
    inv.setItem(16,item(Material.ENDER_PEARL,"§dTeleport To Bot",List.of("§7Teleport yourself to this bot."))); 
    inv.setItem(20,item(Material.PAPER,"§bBot Chat",List.of("§7Use: §f/fp chat "+bot.record.name+" <message>"))); 
    inv.setItem(22,item(Material.BARRIER,"§cRemove Bot",List.of("§cShift-click to remove and forget."))); 
    inv.setItem(31,item(Material.ARROW,"§eBack",List.of("§7Return to player list."))); 
    p.openInventory(inv);
  }
  @EventHandler public void onClick(InventoryClickEvent e) {
    // Views with any other title are left untouched.
    String title=e.getView().getTitle(); if(!MAIN_TITLE.equals(title)&&!OVERVIEW_TITLE.equals(title)&&!title.startsWith(BOT_PREFIX)) return;
    // The click is cancelled before the clicker check, so items cannot be moved out of a menu even
    // by a non-player. Raw slots number the top inventory from 0, so in the main and bot menus a
    // click in the player's own inventory gets a slot past every case and does nothing.
    e.setCancelled(true); if(!(e.getWhoClicked() instanceof Player p)) return; int slot=e.getRawSlot();
    if(MAIN_TITLE.equals(title)) {
      switch(slot) {
        case 10 -> { SpawnMessageBridge.sendAddResult(p, manager.addRandom(1,p.getLocation())>0?"§aAdded a physical fake player.":"§cCould not add a fake player."); openMain(p); }
        // addRandom returns how many bots were actually added, and the result text comes from
        // comparing that count with the five requested.
        case 11 -> { SpawnMessageBridge.sendAddResult(p, Compatibility21.randomAddResult(manager.addRandom(5,p.getLocation()),5)); openMain(p); }
        case 13 -> openOverview(p);
        case 15 -> { manager.setPaused(!manager.isPaused()); p.sendMessage(manager.isPaused()?"§cBehavior engine paused.":"§aBehavior engine resumed."); openMain(p); }
        // If requestAiMessage returns false, one live bot says a fixed line instead; with no bots
        // online nothing is sent.
        case 16 -> { if(!ai.requestAiMessage("Write one short casual Minecraft survival chat message. Output only the message.")) { LiveBot bot=manager.liveBots().stream().findAny().orElse(null); if(bot!=null) manager.botChat(bot.record.name,"gg"); } p.closeInventory(); }
        // The plugin config is reloaded before the manager rereads its settings, so the manager
        // picks up the new values.
        case 30 -> { plugin.reloadConfig(); manager.reloadSettings(); p.sendMessage("§aFakePopulation configuration reloaded."); openMain(p); }
        // A plain click only warns and returns without reopening the menu; removeAll returns the
        // count shown in the message.
        case 32 -> { if(!e.isShiftClick()) { p.sendMessage("§cShift-click Remove All to confirm."); return; } p.sendMessage("§cRemoved §f"+manager.removeAll(true)+"§c fake players."); openMain(p); }
        case 34 -> { p.closeInventory(); FakePopulationCommand.sendHelp(p); }
      }
      return;
    }
    if(OVERVIEW_TITLE.equals(title)) {
      if(slot==49) { openMain(p); return; }
      // The bot is looked up by the head's name, so a head whose bot has gone offline since the
      // list was built is ignored.
      String name=headName(e.getCurrentItem()); if(name==null) return; LiveBot bot=manager.get(name); if(bot==null) return;
      // Right-click opens the bot screen; every other click type, shift-clicks included, teleports
      // to the bot.
      if(e.isRightClick()) openBot(p,bot.record.name); else { p.closeInventory(); p.teleport(bot.handle.bukkitPlayer.getLocation()); p.sendMessage("§aTeleported to §f"+bot.record.name+"§a."); }
      return;
    }
    // If the named bot is gone, the player is sent back to the list instead of acting on stale
    // buttons.
    String name=stripColor(title.substring(BOT_PREFIX.length())); LiveBot bot=manager.get(name); if(bot==null) { openOverview(p); return; }
    switch(slot) {
      case 10 -> { manager.setMovement(bot.record.name,!bot.record.movement); openBot(p,bot.record.name); }
      case 12 -> { manager.setCombat(bot.record.name,!bot.record.combat); openBot(p,bot.record.name); }
      // The follow target is always the player who clicked.
      case 14 -> { if(BehaviorEngine.followedPlayerName(bot.record.name)!=null) { BehaviorEngine.unfollow(manager,bot.record.name); p.sendMessage("§e"+bot.record.name+" stopped following."); } else { BehaviorEngine.follow(manager,bot.record.name,p); p.sendMessage("§a"+bot.record.name+" is now following you."); } openBot(p,bot.record.name); }
      case 16 -> { p.closeInventory(); p.teleport(bot.handle.bukkitPlayer.getLocation()); }
      // The behavior engine forgets the bot before the manager removes it; a plain click only
      // warns.
      case 22 -> { if(!e.isShiftClick()) { p.sendMessage("§cShift-click Remove Bot to confirm."); return; } BehaviorEngine.forget(bot.record.name); manager.remove(bot.record.name,true); p.sendMessage("§cRemoved §f"+bot.record.name+"§c."); openOverview(p); }
      case 31 -> openOverview(p);
    }
  }
  /**
   * Returns null for anything but a player head with a display name, which covers empty overview
   * slots and filler panes.
   */
  private static String headName(ItemStack item) { if(item==null||item.getType()!=Material.PLAYER_HEAD||!item.hasItemMeta()) return null; ItemMeta meta=item.getItemMeta(); return meta!=null&&meta.hasDisplayName()?stripColor(meta.getDisplayName()):null; }
  /**
   * The same filler stack goes into every slot, and buttons set afterwards replace it.
   */
  private static void fill(Inventory inv){ ItemStack filler=item(Material.GRAY_STAINED_GLASS_PANE," ",List.of()); for(int i=0;i<inv.getSize();i++) inv.setItem(i,filler); }
  /**
   * If the item type has no meta, the stack is returned without a name or lore.
   */
  private static ItemStack item(Material m,String name,List<String> lore){ ItemStack item=new ItemStack(m); ItemMeta meta=item.getItemMeta(); if(meta!=null){ meta.setDisplayName(name); meta.setLore(lore); item.setItemMeta(meta); } return item; }
  private static String yesNo(boolean v){ return v?"§aON":"§cOFF"; }
  /**
   * Removes each section sign followed by one colour or format code; for example "§bBot1" becomes
   * "Bot1" before the lookup.
   */
  private static String stripColor(String s){ return s==null?null:s.replaceAll("§[0-9A-FK-ORa-fk-or]",""); }
}
