// Stand-in for the server's ClientInformation: a client's settings.
package net.minecraft.server.level;

public record ClientInformation(String language, int viewDistance, byte modelCustomisation) {
    public static ClientInformation createDefault() { return new ClientInformation("en_us", 2, (byte) 0); }
}
