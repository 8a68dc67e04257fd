/*
 * Lookup helpers over the reflection API that search a class and its superclasses, either by name
 * and parameter count or by parameter simple names, and make each result accessible before
 * returning it. invoke and staticInvoke pair the count-based method lookup with a call.
 * enumConstant resolves an enum constant whose type is only known at runtime.
 */
package me.ixderix.fakepopulation;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

final class Reflect {
    private Reflect() {
    }

    static Class<?> cls(String name) throws ClassNotFoundException {
        return Class.forName(name);
    }

    /**
     * Walks from type up through each superclass and returns the first declared field with this
     * name, made accessible.
     */
    static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(type.getName() + "." + name);
    }

    /**
     * Turns any failure, not only a missing field, into null.
     */
    static Field fieldOrNull(Class<?> type, String name) {
        try {
            return field(type, name);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * First checks the declared methods of each class from type upward, so private and inherited
     * non-public methods are found. It then falls back to public methods, which adds methods
     * declared only on interfaces. Matching uses name and count only, so among overloads of equal
     * arity it returns whichever reflection lists first, and that order is not guaranteed.
     */
    static Method method(Class<?> type, String name, int params) throws NoSuchMethodException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == params) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == params) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new NoSuchMethodException(type.getName() + "#" + name + "/" + params);
    }

    static Method methodByParamSimpleNames(Class<?> type, String name, String... paramSimpleNames)
            throws NoSuchMethodException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                // Simple names ignore packages, so callers can match types they cannot name
                // directly, but two types with the same simple name cannot be told apart.
                if (!method.getName().equals(name) || method.getParameterCount() != paramSimpleNames.length) {
                    continue;
                }
                Class<?>[] types = method.getParameterTypes();
                boolean ok = true;
                for (int i = 0; i < types.length; i++) {
                    if (!types[i].getSimpleName().equals(paramSimpleNames[i])) {
                        ok = false;
                        break;
                    }
                }
                if (ok) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        throw new NoSuchMethodException(type.getName() + "#" + name + Arrays.toString(paramSimpleNames));
    }

    /**
     * Searches only constructors declared on type itself; the first one with the given count wins.
     */
    static Constructor<?> ctor(Class<?> type, int params) throws NoSuchMethodException {
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            if (constructor.getParameterCount() == params) {
                constructor.setAccessible(true);
                return constructor;
            }
        }
        throw new NoSuchMethodException(type.getName() + " constructor /" + params);
    }

    /**
     * Works like methodByParamSimpleNames but over type's own declared constructors, with no
     * superclass walk.
     */
    static Constructor<?> ctorByParamSimpleNames(Class<?> type, String... paramSimpleNames)
            throws NoSuchMethodException {
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();
            if (types.length != paramSimpleNames.length) {
                continue;
            }

            boolean ok = true;
            for (int i = 0; i < types.length; i++) {
                if (!types[i].getSimpleName().equals(paramSimpleNames[i])) {
                    ok = false;
                    break;
                }
            }

            if (ok) {
                constructor.setAccessible(true);
                return constructor;
            }
        }
        throw new NoSuchMethodException(type.getName() + " constructor " + Arrays.toString(paramSimpleNames));
    }

    static Object invoke(Object target, String name, int params, Object... args) throws ReflectiveOperationException {
        // The method is looked up on the target's runtime class; args must match its parameters in
        // count and type, or invoke throws.
        return method(target.getClass(), name, params).invoke(target, args);
    }

    static Object staticInvoke(Class<?> type, String name, int params, Object... args) throws ReflectiveOperationException {
        return method(type, name, params).invoke(null, args);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    static Object enumConstant(Class<?> enumType, String constant) {
        // asSubclass throws ClassCastException if the type is not an enum, and an unknown constant
        // throws IllegalArgumentException.
        return Enum.valueOf((Class) enumType.asSubclass(Enum.class), constant);
    }
}
