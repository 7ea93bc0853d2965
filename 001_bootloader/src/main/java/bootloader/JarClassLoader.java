package bootloader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public class JarClassLoader extends URLClassLoader {

    public JarClassLoader(String jar) {
        super(getURLfromJar(jar));
    }

    public synchronized Class<?> publicLoadClass(String className, boolean resolve)
            throws ClassNotFoundException {

        return findClass(className);

    }

    public static URL[] getURLfromJar(String jar) {
        URL[] jarUrls = new URL[1];
        try {
            File file = new File(jar);
            if (!file.exists()) {
                System.out.println(jar + " : file does not exist!!!");
            }
            jarUrls[0] = file.toURI().toURL();
        } catch (MalformedURLException ex) {
            System.out.println(jar + " : " + ex.getMessage());
        }

        return jarUrls;
    }

    public void loadLibrary(String name) {
        System.out.println(name);
    }

}
