/* Stand-in for the game's loader (see README): not Fabric's code, only what the mod needs to run. */
package standin.launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Loads the game's and the mods' classes itself, passing each through Mixin as it is defined;
 * the JDK and the libraries come from the class path as usual.
 */
final class GameClassLoader extends URLClassLoader {
    private static final String[] FROM_CLASS_PATH = {
            "java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.", "org.objectweb.asm.",
            "com.google.", "org.slf4j.", "standin.launch."};

    static {
        registerAsParallelCapable();
    }

    private volatile IMixinTransformer transformer;

    GameClassLoader(URL[] gameAndMods, ClassLoader parent) {
        super("game", gameAndMods, parent);
    }

    void transformWith(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    /**
     * This loads a class from the game's and mods' URLs before asking the parent, except for names
     * under FROM_CLASS_PATH. A plain URLClassLoader does the reverse and asks its parent first.
     */
    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                if (fromClassPath(name)) {
                    return getParent().loadClass(name);
                }
                try {
                    loaded = findClass(name);
                } catch (ClassNotFoundException notOurs) {
                    return getParent().loadClass(name);
                }
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        URL file = findResource(name.replace('.', '/') + ".class");
        if (file == null) {
            throw new ClassNotFoundException(name);
        }
        byte[] bytes;
        try (InputStream in = file.openStream()) {
            bytes = in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        IMixinTransformer mixins = transformer;
        if (mixins != null) {
            bytes = mixins.transformClassBytes(name, name, bytes);
        }
        return defineClass(name, bytes, 0, bytes.length);
    }

    private static boolean fromClassPath(String name) {
        for (String prefix : FROM_CLASS_PATH) {
            if (name.startsWith(prefix)) return true;
        }
        return false;
    }
}
