// Stand-in for the server's registry access; the stand-in protocol encodes nothing that needs it.
package net.minecraft.core;

public final class RegistryAccess {
}
