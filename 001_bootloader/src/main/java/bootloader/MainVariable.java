package bootloader;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public final class MainVariable {

    private static final String SYSTEM_USER_HOME = "user.home";
    private static final String TEMPUPDATEPATH = "tempupdate" + File.separatorChar + "";

    public static String getMainJar() {
        return getApplicationDir() + "galretia.jar";
    }

    public static String getUpdateDir() {
        File app = new File(getApplicationDir());
        if (app.canWrite()) {
            // continue using the app dir for temp
            return getApplicationDir() + TEMPUPDATEPATH;
        } else {
            // logged in user does not have write permission on the application dir
            // instead we use the user data dir for temp files
            return getUserApplicationDataDir() + File.separatorChar + TEMPUPDATEPATH;
        }
    }

    public static String getApplicationDir() {
        String relativePath;
        try {
            relativePath = URLDecoder.decode(MainVariable.class.getProtectionDomain().getCodeSource().getLocation().getFile(), "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            relativePath = MainVariable.class.getProtectionDomain().getCodeSource().getLocation().getFile();
        }
        return removeLastFolder(relativePath);
    }

    public static String getUserApplicationDataDir() {
        String userDir = System.getProperty(SYSTEM_USER_HOME);
        if (userDir != null && !userDir.equals("") && new File(userDir).exists()) {
            return userDir;
        } else {
            return null;
        }
    }

    public static String removeLastFolder(String s) {
        int index = 0;
        for (int i = s.length() - 2; i > 0; i--) {
            if (s.charAt(i) == '\\' || s.charAt(i) == '/') {
                index = i + 1;
                break;
            }
        }
        if (index <= 0) {
            return null;
        }
        // the leading '/' is dropped only before a Windows drive letter ("/C:/...")
        int start = (s.length() > 2 && s.charAt(0) == '/' && s.charAt(2) == ':') ? 1 : 0;
        return s.substring(start, index);
    }
}
