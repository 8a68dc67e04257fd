// Stand-in for Bukkit's Material: the blocks and items the plug-in and the stand-in world name.
package org.bukkit;

public enum Material {
    AIR(false), STONE(true), GRASS_BLOCK(true), DIRT(true), BEDROCK(true), COBBLESTONE(true), OAK_PLANKS(true),
    SAND(true), GRAVEL(true), GLASS(true), OAK_LEAVES(true), SHORT_GRASS(false), TORCH(false),
    WATER(false), LAVA(false), MAGMA_BLOCK(true), CACTUS(true), FIRE(false), SOUL_FIRE(false),
    CAMPFIRE(true), SOUL_CAMPFIRE(true), POWDER_SNOW(false),
    OAK_LOG(true), BIRCH_LOG(true), SPRUCE_LOG(true), JUNGLE_LOG(true), ACACIA_LOG(true), DARK_OAK_LOG(true),
    MANGROVE_LOG(true), CHERRY_LOG(true), PALE_OAK_LOG(true),
    COAL_ORE(true), DEEPSLATE_COAL_ORE(true), IRON_ORE(true), DEEPSLATE_IRON_ORE(true), COPPER_ORE(true),
    DEEPSLATE_COPPER_ORE(true), DIAMOND_ORE(true), DEEPSLATE_DIAMOND_ORE(true), GOLD_ORE(true), DEEPSLATE_GOLD_ORE(true),
    EMERALD_ORE(true), DEEPSLATE_EMERALD_ORE(true), LAPIS_ORE(true), DEEPSLATE_LAPIS_ORE(true), REDSTONE_ORE(true),
    DEEPSLATE_REDSTONE_ORE(true),
    LIME_CONCRETE(true), RED_CONCRETE(true), PLAYER_HEAD(false), REDSTONE_TORCH(false), LEVER(false), REPEATER(false),
    GRAY_STAINED_GLASS_PANE(true),
    LIME_DYE(false), PAPER(false), COMPASS(false), BARRIER(true), BOOK(false), ARROW(false), ENDER_PEARL(false),
    WOODEN_AXE(false), STONE_AXE(false), IRON_AXE(false), GOLDEN_AXE(false), DIAMOND_AXE(false), NETHERITE_AXE(false),
    WOODEN_PICKAXE(false), STONE_PICKAXE(false), IRON_PICKAXE(false), GOLDEN_PICKAXE(false), DIAMOND_PICKAXE(false),
    NETHERITE_PICKAXE(false), WOODEN_SWORD(false), STONE_SWORD(false), IRON_SWORD(false), DIAMOND_SWORD(false);

    private final boolean solid;

    Material(boolean solid) { this.solid = solid; }

    public boolean isSolid() { return solid; }
    /**
     * True only for AIR, as no other air block is declared; Bukkit's also counts CAVE_AIR and
     * VOID_AIR.
     */
    public boolean isAir() { return this == AIR; }
}
