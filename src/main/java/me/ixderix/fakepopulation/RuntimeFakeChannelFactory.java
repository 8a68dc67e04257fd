package me.ixderix.fakepopulation;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.logging.Logger;

/**
 * Creates channels for fake players: an EmbeddedChannel subclass named FakeChannel defined at runtime,
 * or a plain EmbeddedChannel if that class cannot be defined.
 */
final class RuntimeFakeChannelFactory {
    /**
     * Written only under the class lock. It is volatile so the unlocked first read sees a fully
     * published class.
     */
    private static volatile Class<?> generated;
    private static volatile boolean warned;

    private RuntimeFakeChannelFactory() {
    }

    static Object create(Logger log) throws Exception {
        Class<?> cls = generated;
        if (cls == null) {
            synchronized (RuntimeFakeChannelFactory.class) {
                cls = generated;
                if (cls == null) {
                    try {
                        // Lookup.defineClass puts the class in this class's package and loader, so
                        // the generated name must stay in me/ixderix/fakepopulation.
                        cls = MethodHandles.lookup().defineClass(buildClass());
                        generated = cls;
                        log.info("PacketEvents compatibility active: fake players use a marked FakeChannel.");
                    } catch (Throwable t) {
                        // A failure leaves generated null, so every later call takes the lock and
                        // retries the definition. warned limits the log to a single warning.
                        if (!warned) {
                            warned = true;
                            log.warning("Could not create PacketEvents FakeChannel marker; using EmbeddedChannel fallback: " + t.getMessage());
                        }
                    }
                }
            }
        }
        if (cls != null) {
            Constructor<?> ctor = cls.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        }
        // Callers can get a plain EmbeddedChannel here, so they must not rely on the FakeChannel
        // type.
        return Reflect.ctor(Reflect.cls("io.netty.channel.embedded.EmbeddedChannel"), 0).newInstance();
    }

    private static byte[] buildClass() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0xCAFEBABE);
        out.writeShort(0);
        // Major version 61 is the Java 17 class-file format.
        out.writeShort(61);
        // Constant pool: 9 entries.
        out.writeShort(10);
        // #1 Utf8 this class name
        out.writeByte(1);
        out.writeUTF("me/ixderix/fakepopulation/FakeChannel");
        // #2 Class #1
        out.writeByte(7);
        out.writeShort(1);
        // #3 Utf8 super class name
        out.writeByte(1);
        out.writeUTF("io/netty/channel/embedded/EmbeddedChannel");
        // #4 Class #3
        out.writeByte(7);
        out.writeShort(3);
        // #5, #6 constructor name and descriptor
        out.writeByte(1);
        out.writeUTF("<init>");
        out.writeByte(1);
        out.writeUTF("()V");
        // #7 NameAndType #5:#6
        out.writeByte(12);
        out.writeShort(5);
        out.writeShort(6);
        // #8 Methodref #4.#7 (super constructor)
        out.writeByte(10);
        out.writeShort(4);
        out.writeShort(7);
        // #9 Utf8 "Code"
        out.writeByte(1);
        out.writeUTF("Code");
        out.writeShort(49); // ACC_PUBLIC | ACC_FINAL | ACC_SUPER
        // this_class #2 and super_class #4, followed by zero interfaces and zero fields.
        out.writeShort(2);
        out.writeShort(4);
        out.writeShort(0);
        out.writeShort(0);
        // One public no-arg constructor calling super().
        out.writeShort(1);
        out.writeShort(Modifier.PUBLIC);
        out.writeShort(5);
        out.writeShort(6);
        out.writeShort(1);
        out.writeShort(9);
        // Code attribute length 17 = max_stack 2 + max_locals 2 + code_length 4 + 5 code bytes +
        // exception table count 2 + attribute count 2.
        out.writeInt(17);
        out.writeShort(1);
        out.writeShort(1);
        out.writeInt(5);
        // aload_0, invokespecial #8, return. The code is straight-line, so no StackMapTable is
        // needed.
        out.writeByte(42);
        out.writeByte(183);
        out.writeShort(8);
        out.writeByte(177);
        // Empty exception table, no Code attributes and no class attributes.
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
        out.flush();
        return bytes.toByteArray();
    }
}
