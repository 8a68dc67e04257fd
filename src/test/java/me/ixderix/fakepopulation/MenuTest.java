/*
 * Opens the plugin's inventory menus as Alex and clicks them through the "click Alex <slot>
 * [right|shift]" console command. Each test checks the open title, item names and lore, and then
 * the effect through fp debug, fp list or Alex's position. There are three menus: the main menu,
 * the Players overview with one head per bot and Back in slot 49, and one menu per bot that is
 * reached by right-clicking its head.
 */
package me.ixderix.fakepopulation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.host.HostPlayer;

class MenuTest extends StandInTest {
    static final String MAIN = "§8FakePopulation §71.9.0", OVERVIEW = "§8FakePopulation §7• Players";
    /**
     * The player whose open inventory is read by title, item and name; open() sets it.
     */
    HostPlayer alex;

    @Test
    void mainMenuButtons() throws Exception {
        open();
        run("click Alex 10");
        assertTrue(has(run("fp debug"), "live=1 "));
        // Slot 11 adds five random bots at once, while slot 10 adds one.
        assertTrue(has(run("click Alex 11"), "Added 5/5 fake players."));
        assertTrue(has(run("fp debug"), "live=6 "));
        run("click Alex 13");
        assertEquals(OVERVIEW, title());
        run("click Alex 49");
        assertEquals(MAIN, title());
        run("click Alex 15");
        assertTrue(has(run("fp debug"), "paused=true"));
        // The pause button's name changes to show the engine is paused.
        assertEquals("§cBehavior Engine Paused", name(15));
        run("click Alex 15");
        assertTrue(has(run("fp debug"), "paused=false"));
        // With no AI provider configured, slot 16 makes a bot say gg and then closes the menu.
        assertTrue(run("click Alex 16").stream().anyMatch(l -> l.matches("\\[Alex\\] <\\w+> gg")), "no AI provider: a bot says gg");
        assertFalse(alex.hasMenuOpen());
        run("as Alex fp");
        assertFalse(has(run("click Alex 0"), "took"));
        // A plain click on a decoration slot does not take the item, which is still in the menu
        // afterwards.
        assertNotNull(alex.getOpenInventory().getItem(0));
        run("as Alex fp");
        assertTrue(has(run("click Alex 32"), "Shift-click Remove All to confirm."));
        // A plain click on Remove All only asks for confirmation, and nothing is removed until the
        // shift-click.
        assertTrue(has(run("fp debug"), "live=6 saved=6"));
        assertTrue(has(run("click Alex 32 shift"), "Removed 6 fake players."));
        assertTrue(has(run("fp debug"), "live=0 saved=0"));
        configure("population.target", 7);
        // Slot 30 reloads the config, so the target of 7 written just before takes effect.
        assertTrue(has(run("click Alex 30"), "configuration reloaded"));
        assertTrue(has(run("fp debug"), "target=7"));
        // Slot 34 prints the command help and closes the menu.
        assertTrue(has(run("click Alex 34"), "/fp add <name> - Add a named fake player"));
        assertFalse(alex.hasMenuOpen());
    }

    @Test
    void overviewShowsEachBotWithStateAndTeleportsOrOpensItsMenu() throws Exception {
        open();
        run("fp add Steve");
        run("fp add Bob");
        run("fp follow Bob Alex");
        run("tp Steve 10.5 -60 4.5");
        run("click Alex 13");
        // Heads follow the order bots were added: Steve in slot 0, Bob in slot 1.
        assertEquals("§bSteve", name(0));
        assertTrue(item(0).getItemMeta().getLore().contains("§7State: §fWANDER"));
        // A bot that is following gets the target in its state and an extra Following line.
        assertTrue(item(1).getItemMeta().getLore().containsAll(List.of("§7State: §fFOLLOW → Alex", "§7Following: §bAlex")));
        assertEquals(Material.PLAYER_HEAD, item(1).getType());
        // A left-click on a head teleports Alex to that bot.
        assertTrue(has(run("click Alex 0"), "Teleported to Steve."));
        assertEquals(10.5, alex.getLocation().getX(), 1e-9);
        assertEquals(4.5, alex.getLocation().getZ(), 1e-9);
        run("as Alex fp");
        run("click Alex 13");
        // A right-click on a head opens that bot's own menu.
        run("click Alex 1 right");
        assertEquals("§8FP §7• Bob", title());
        // In a bot menu slot 31 goes back to the overview, and from there slot 49 goes back to the
        // main menu.
        run("click Alex 31");
        run("click Alex 49");
        assertEquals(MAIN, title());
    }

    @Test
    void botMenuTogglesFollowsTeleportsAndRemovesOnShiftClick() throws Exception {
        open();
        run("fp add Steve");
        run("tp Steve 6.5 -60 6.5");
        run("click Alex 13");
        run("click Alex 0 right");
        run("click Alex 10");
        // Slot 10 turns movement off and slot 12 turns combat on, since new bots start with combat
        // off.
        run("click Alex 12");
        assertEquals("§fMovement: §cOFF", name(10));
        assertTrue(has(run("fp list"), "Steve [IDLE] move=false combat=true"));
        assertTrue(has(run("click Alex 14"), "Steve is now following you."));
        assertEquals("§eStop Following", name(14));
        assertTrue(has(run("fp list"), "Steve [FOLLOW → Alex]"));
        assertTrue(has(run("click Alex 14"), "Steve stopped following."));
        // Slot 14 switches between follow and stop, and its label changes to match.
        assertEquals("§aFollow Me", name(14));
        run("click Alex 16");
        // Slot 16 teleports Alex to the bot.
        assertEquals(6.5, alex.getLocation().getX(), 1e-9);
        run("as Alex fp");
        run("click Alex 13");
        run("click Alex 0 right");
        run("click Alex 31");
        assertEquals(OVERVIEW, title());
        run("click Alex 0 right");
        // Remove Bot in slot 22 also needs a shift-click, and a plain click leaves the bot live
        // and saved.
        assertTrue(has(run("click Alex 22"), "Shift-click Remove Bot to confirm."));
        assertTrue(has(run("fp debug"), "live=1 saved=1"));
        assertTrue(has(run("click Alex 22 shift"), "Removed Steve."));
        assertTrue(has(run("fp debug"), "live=0 saved=0"));
        // After the removal the menu returns to the overview and does not close.
        assertEquals(OVERVIEW, title());
    }

    /**
     * Every test calls this first: it starts a new server, joins Alex with true, and checks the
     * main menu is open.
     */
    private void open() throws Exception {
        start();
        alex = server.join("Alex", true);
        run("as Alex fp");
        assertEquals(MAIN, title());
    }

    private String title() { return alex.getOpenInventory().getTitle(); }
    private ItemStack item(int slot) { return alex.getOpenInventory().getItem(slot); }
    private String name(int slot) { return item(slot).getItemMeta().getDisplayName(); }
}
