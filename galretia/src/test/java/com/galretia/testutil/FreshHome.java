package com.galretia.testutil;

import java.io.File;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Empties the user home folder (user.home, set by the build) before each test JVM runs its class, so
 * that every test class starts as a first start of the program, whatever the classes before it left.
 */
public class FreshHome extends RunListener {

    @Override
    public void testRunStarted(Description description) {
        File[] files = new File(System.getProperty("user.home")).listFiles();
        if (files != null) {
            for (File file : files) {
                delete(file);
            }
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
