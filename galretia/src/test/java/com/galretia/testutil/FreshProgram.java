package com.galretia.testutil;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;

/**
 * Loads a fresh copy of the program's classes, so that one test can start several brands: the brand
 * (-DQUICKCFG_IDS) is read once per class loader, as it is once per start of the program.
 */
public final class FreshProgram {

    private final ClassLoader loader;

    public FreshProgram() throws Exception {
        List<URL> urls = new ArrayList<URL>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        final ClassLoader shared = FreshProgram.class.getClassLoader();
        final String swtJar = "jar:" + SWT.class.getProtectionDomain().getCodeSource().getLocation() + "!";
        loader = new URLClassLoader(urls.toArray(new URL[urls.size()]), ClassLoader.getSystemClassLoader().getParent()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // SWT is one per process (its native library loads once): the program copies share it
                // (not the program's own classes in SWT's packages)
                if (name.startsWith("org.eclipse.swt.")) {
                    URL file = findResource(name.replace('.', '/') + ".class");
                    if (file != null && file.toString().startsWith(swtJar)) {
                        return shared.loadClass(name);
                    }
                }
                return super.loadClass(name, resolve);
            }
        };
    }

    /** The class loader of the fresh program (the context class loader of the thread that runs it). */
    public ClassLoader loader() {
        return loader;
    }

    /** A new object of a class of the fresh program, made with its public constructor without arguments. */
    public Object create(String className) throws Exception {
        return loader.loadClass(className).newInstance();
    }

    /** Calls a static method of the fresh program, or an instance method when the first argument is an object. */
    public Object call(String className, String method, Object... args) throws Exception {
        return find(loader.loadClass(className), method, args).invoke(null, args);
    }

    /** Calls a method on an object of the fresh program. */
    public static Object invoke(Object target, String method, Object... args) throws Exception {
        return find(target.getClass(), method, args).invoke(target, args);
    }

    private static Method find(Class<?> c, String method, Object[] args) throws NoSuchMethodException {
        for (Method m : c.getMethods()) {
            Class<?>[] types = m.getParameterTypes();
            boolean fits = m.getName().equals(method) && types.length == args.length;
            for (int i = 0; fits && i < types.length; i++) {
                fits = args[i] == null || types[i].isPrimitive() || types[i].isInstance(args[i]);
            }
            if (fits) {
                return m;
            }
        }
        throw new NoSuchMethodException(c.getName() + "." + method);
    }

    /** The program folder the build assembles (run-time files, bin/ffmpeg). */
    public static String distFolder() {
        return new File("target/dist").getAbsolutePath() + File.separator;
    }
}
