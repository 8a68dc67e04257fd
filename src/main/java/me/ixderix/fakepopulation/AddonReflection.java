/*
 * Reflection helpers that call methods and read fields by name on objects whose types are not
 * compiled against, such as a plugin and its configuration. The config readers and the data-folder
 * and logger accessors all go through call; the readers and log catch every exception and return a
 * fallback, while call, field, conf and data let failures reach the caller.
 */
package me.ixderix.fakepopulation;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.logging.Logger;

final class AddonReflection {
    static Object call(Object target,String name,Class<?>[] types,Object... args)throws Exception{
        Method method;
        try{method=target.getClass().getMethod(name,types);}
        catch(NoSuchMethodException e){
            method=null;Class<?>type=target.getClass();
            // Public lookup misses non-public methods, so this walks from the runtime class up
            // through superclasses; the nearest declaration with exactly these parameter types
            // wins, and if none exists the first exception is rethrown.
            while(type!=null){try{method=type.getDeclaredMethod(name,types);break;}catch(NoSuchMethodException ignored){}type=type.getSuperclass();}
            if(method==null)throw e;
        }
        method.setAccessible(true);return method.invoke(target,args);
    }
    static Object field(Object target,String name)throws Exception{
        Class<?>type=target.getClass();
        // The nearest class declaring the name wins, so a subclass field hides a superclass field
        // of the same name.
        while(type!=null){try{Field field=type.getDeclaredField(name);field.setAccessible(true);return field.get(target);}catch(NoSuchFieldException ignored){}type=type.getSuperclass();}
        throw new NoSuchFieldException(name);
    }
    static Object conf(Object target)throws Exception{return call(target,"getConfig",new Class<?>[0]);}
    static String string(Object config,String path,String fallback){try{return(String)call(config,"getString",new Class<?>[]{String.class,String.class},path,fallback);}catch(Exception e){return fallback;}}
    /**
     * A failed call, a non-Integer result or a null result that fails to unbox all end in the
     * fallback.
     */
    static int integer(Object config,String path,int fallback){try{return(Integer)call(config,"getInt",new Class<?>[]{String.class,int.class},path,fallback);}catch(Exception e){return fallback;}}
    static boolean bool(Object config,String path,boolean fallback){try{return(Boolean)call(config,"getBoolean",new Class<?>[]{String.class,boolean.class},path,fallback);}catch(Exception e){return fallback;}}
    @SuppressWarnings("unchecked") static List<String>list(Object config,String path){try{return(List<String>)call(config,"getStringList",new Class<?>[]{String.class},path);}catch(Exception e){return List.of();}}
    static File data(Object target)throws Exception{return(File)call(target,"getDataFolder",new Class<?>[0]);}
    static Logger log(Object target){try{return(Logger)call(target,"getLogger",new Class<?>[0]);}catch(Exception e){return Logger.getLogger("FakePopulation");}}
}
