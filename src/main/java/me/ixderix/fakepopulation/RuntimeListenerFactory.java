/*
 * Builds a class file for a subclass of ServerGamePacketListenerImpl in memory, defines it once in
 * this package through a Lookup, and then builds one instance per call. buildClass fills a
 * ConstantPool first, collecting each index it hands back, and then writes the header and each
 * method's Code attribute using those indices. create caches the defined class in generated, or
 * records a permanent failure in failed. On failure it returns null and the caller must fall back.
 * The generated methods either do nothing, always report that the client has loaded, or forward a
 * teleport to the player.
 */
package me.ixderix.fakepopulation;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Defines FakePacketListener26Runtime at runtime as a subclass of the server's ServerGamePacketListenerImpl,
 * so no compile-time dependency on server internals is needed.
 */
final class RuntimeListenerFactory {
    /**
     * Written once, inside the lock, after defineClass succeeds; it is volatile so the unlocked
     * first read in create sees a fully defined class.
     */
    private static volatile Class<?> generated;
    /**
     * Once set, no later call tries to define the class again, so create returns null from then
     * on.
     */
    private static volatile boolean failed;

    private RuntimeListenerFactory() {
    }

    /**
     * Uses double-checked locking: the first check runs without the lock, and the lock is taken
     * only while nothing has been defined and nothing has failed.
     */
    static Object create(Logger log, Object server, Object connection, Object player, Object cookie) throws Exception {
        Class<?> cls = generated;
        if (cls == null && !failed) {
            synchronized (RuntimeListenerFactory.class) {
                cls = generated;
                if (cls == null && !failed) {
                    try {
                        // Lookup.defineClass puts the class in this class's package and loader, so
                        // the generated name must stay in me/ixderix/fakepopulation.
                        cls = MethodHandles.lookup().defineClass(buildClass());
                        generated = cls;
                        log.info("Installed FakePopulation packet-listener shim (no keepalive kick / no fake-client packet queue).");
                    } catch (Throwable t) {
                        // Catching Throwable also catches verify and linkage errors from a bad
                        // class file or a changed superclass; those are logged once and become
                        // permanent.
                        failed = true;
                        log.warning("Could not install packet-listener shim; using vanilla listener fallback: " + t.getMessage());
                    }
                }
            }
        }
        // Null tells the caller to use its own listener; it is returned on every call after a
        // failure.
        if (cls == null) return null;
        // The four arguments must be in this order to match the constructor's parameter names.
        return Reflect.ctorByParamSimpleNames(cls, "MinecraftServer", "Connection", "ServerPlayer", "CommonListenerCookie")
                .newInstance(server, connection, player, cookie);
    }

    private static byte[] buildClass() throws Exception {
        ConstantPool cp = new ConstantPool();
        // ConstantPool hands out indices as it appends, so these numbers are fixed before anything
        // is written.
        int thisClass = cp.clazz("me/ixderix/fakepopulation/FakePacketListener26Runtime");
        int superClass = cp.clazz("net/minecraft/server/network/ServerGamePacketListenerImpl");
        int code = cp.utf("Code");
        int superInit = cp.methodRef(
                "net/minecraft/server/network/ServerGamePacketListenerImpl", "<init>",
                "(Lnet/minecraft/server/MinecraftServer;Lnet/minecraft/network/Connection;Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/server/network/CommonListenerCookie;)V");
        int playerField = cp.fieldRef(
                "net/minecraft/server/network/ServerGamePacketListenerImpl", "player",
                "Lnet/minecraft/server/level/ServerPlayer;");
        int selfTeleport = cp.methodRef(
                "net/minecraft/server/level/ServerPlayer", "teleportSetPosition",
                "(Lnet/minecraft/world/entity/PositionMoveRotation;Ljava/util/Set;)V");
        int resetPos = cp.methodRef(
                "net/minecraft/server/network/ServerGamePacketListenerImpl", "resetPosition", "()V");

        List<MethodInfo> methods = new ArrayList<>();
        // <init>: (MinecraftServer p0, Connection p1, ServerPlayer p2, CommonListenerCookie p3)
        methods.add(new MethodInfo(Modifier.PUBLIC, cp.utf("<init>"),
                cp.utf("(Lnet/minecraft/server/MinecraftServer;Lnet/minecraft/network/Connection;Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/server/network/CommonListenerCookie;)V"),
                5, 5, bytes(
                42, 43, 44, 45, 25, 4,
                183, hi(superInit), lo(superInit),
                177)));
        // keepConnectionAlive() { }
        methods.add(new MethodInfo(Modifier.PROTECTED, cp.utf("keepConnectionAlive"), cp.utf("()V"),
                0, 1, bytes(177)));
        // hasClientLoaded() { return true; }
        methods.add(new MethodInfo(Modifier.PUBLIC, cp.utf("hasClientLoaded"), cp.utf("()Z"),
                1, 1, bytes(4, 172)));
        // send(Packet) { }
        methods.add(new MethodInfo(Modifier.PUBLIC, cp.utf("send"),
                cp.utf("(Lnet/minecraft/network/protocol/Packet;)V"),
                0, 2, bytes(177)));
        // send(Packet, ChannelFutureListener) { }
        methods.add(new MethodInfo(Modifier.PUBLIC, cp.utf("send"),
                cp.utf("(Lnet/minecraft/network/protocol/Packet;Lio/netty/channel/ChannelFutureListener;)V"),
                0, 3, bytes(177)));
        // resumeFlushing() { }
        methods.add(new MethodInfo(Modifier.PUBLIC, cp.utf("resumeFlushing"), cp.utf("()V"),
                0, 1, bytes(177)));
        // internalTeleport(PositionMoveRotation pos, Set rel) {
        //   this.player.teleportSetPosition(pos, rel);
        //   this.resetPosition();
        // }
        methods.add(new MethodInfo(Modifier.PUBLIC, cp.utf("internalTeleport"),
                cp.utf("(Lnet/minecraft/world/entity/PositionMoveRotation;Ljava/util/Set;)V"),
                3, 3, bytes(
                42, 180, hi(playerField), lo(playerField),
                43, 44, 182, hi(selfTeleport), lo(selfTeleport),
                42, 182, hi(resetPos), lo(resetPos),
                177)));

        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeInt(0xCAFEBABE);
        out.writeShort(0);
        // Only one method attribute is written per method: the Code attribute.
        out.writeShort(65); // Java 21
        cp.write(out);
        out.writeShort(0x0021); // ACC_PUBLIC | ACC_SUPER
        out.writeShort(thisClass);
        out.writeShort(superClass);
        // There are no interfaces and no fields.
        out.writeShort(0);
        out.writeShort(0);
        // Written as a count, so the list above can grow without changing this code.
        out.writeShort(methods.size());
        for (MethodInfo m : methods) {
            out.writeShort(m.access);
            out.writeShort(m.name);
            out.writeShort(m.desc);
            // Exactly one attribute (Code) follows each method header.
            out.writeShort(1);
            out.writeShort(code);
            // The length covers max_stack, max_locals, code_length, the code, the exception table
            // count and the attribute count. For keepConnectionAlive, with one code byte, it comes
            // to 2+2+4+1+2+2 = 13.
            int len = 2 + 2 + 4 + m.code.length + 2 + 2;
            out.writeInt(len);
            out.writeShort(m.maxStack);
            out.writeShort(m.maxLocals);
            out.writeInt(m.code.length);
            out.write(m.code);
            // The exception table is empty and the Code attribute has no attributes of its own.
            out.writeShort(0);
            out.writeShort(0);
        }
        // The class has no attributes of its own.
        out.writeShort(0);
        out.flush();
        return buf.toByteArray();
    }

    private static byte[] bytes(int... v) {
        byte[] r = new byte[v.length];
        // Each int keeps only its low 8 bits, so 183 is stored as the signed byte -73 with the
        // same bit pattern.
        for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
        return r;
    }

    /**
     * Splits a pool index into two big-endian operand bytes. For example, 300 gives hi 1 and lo
     * 44.
     */
    private static int hi(int v) {
        return (v >>> 8) & 0xff;
    }

    private static int lo(int v) {
        return v & 0xff;
    }

    private record MethodInfo(int access, int name, int desc, int maxStack, int maxLocals, byte[] code) {
    }

    /**
     * The constant pool is 1-based: after each append, entries.size() is the new entry's index.
     * Entries are never deduplicated, which the format allows. Each entry fills one slot; long or
     * double entries would take two and break this numbering.
     */
    private static final class ConstantPool {
        /**
         * Entry order is the pool order. The writer relies on this, and the indices returned
         * earlier depend on it too.
         */
        private final List<Entry> entries = new ArrayList<>();

        int utf(String v) {
            entries.add(new Utf(v));
            return entries.size();
        }

        /**
         * Adds the name's Utf entry first and then the Class entry that points to it, so each call
         * uses two slots.
         */
        int clazz(String name) {
            int n = utf(name);
            entries.add(new Cls(n));
            return entries.size();
        }

        int nameType(String name, String type) {
            int n = utf(name), t = utf(type);
            entries.add(new NameAndType(n, t));
            return entries.size();
        }

        /**
         * Adds five entries: owner Utf, Class, name Utf, type Utf, NameAndType, and then the ref
         * itself. Calling this twice with the same arguments makes duplicates.
         */
        int methodRef(String owner, String name, String type) {
            int c = clazz(owner), nt = nameType(name, type);
            entries.add(new Ref(10, c, nt));
            return entries.size();
        }

        int fieldRef(String owner, String name, String type) {
            int c = clazz(owner), nt = nameType(name, type);
            entries.add(new Ref(9, c, nt));
            return entries.size();
        }

        void write(DataOutputStream out) throws Exception {
            // The count is one more than the number of entries, because the pool starts at index
            // 1.
            out.writeShort(entries.size() + 1);
            for (Entry x : entries) x.write(out);
        }

        private interface Entry {
            void write(DataOutputStream out) throws Exception;
        }

        private record Utf(String v) implements Entry {
            @Override
            public void write(DataOutputStream out) throws Exception {
                out.writeByte(1);
                out.writeUTF(v);
            }
        }

        private record Cls(int n) implements Entry {
            @Override
            public void write(DataOutputStream out) throws Exception {
                out.writeByte(7);
                out.writeShort(n);
            }
        }

        private record NameAndType(int n, int d) implements Entry {
            @Override
            public void write(DataOutputStream out) throws Exception {
                out.writeByte(12);
                out.writeShort(n);
                out.writeShort(d);
            }
        }

        /**
         * The tag is 10 for a method reference and 9 for a field reference, as set by methodRef
         * and fieldRef.
         */
        private record Ref(int tag, int c, int nt) implements Entry {
            @Override
            public void write(DataOutputStream out) throws Exception {
                out.writeByte(tag);
                out.writeShort(c);
                out.writeShort(nt);
            }
        }
    }
}
