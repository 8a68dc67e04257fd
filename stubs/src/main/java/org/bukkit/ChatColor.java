// Stand-in for Bukkit's ChatColor: only the colour-code translation the plug-in calls.
package org.bukkit;

public enum ChatColor {
    /**
     * No colour constants are declared, unlike Bukkit's enum.
     */
    ;
    public static final char COLOR_CHAR = '\u00A7';

    /** Turns altColorChar followed by a known code (0-9, a-f, k-o, r, x) into a section-sign code. */
    public static String translateAlternateColorCodes(char altColorChar, String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == altColorChar && "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx".indexOf(chars[i + 1]) > -1) {
                chars[i] = COLOR_CHAR;
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }

    /** Removes section-sign codes. */
    public static String stripColor(String text) {
        return text == null ? null : text.replaceAll("(?i)\u00A7[0-9A-FK-ORX]", "");
    }
}
