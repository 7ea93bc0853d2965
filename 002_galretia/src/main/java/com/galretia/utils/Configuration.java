/*
 * Selects one brand configuration at startup, loads its Configurator class by reflection and runs
 * it. It then registers an optional snapshot menu extension and sets the resource, user-data and
 * documents folder paths in SystemProperties. The key comes from the QUICKCFG_IDS system property,
 * read once when the class loads, or else from a fixed default key. CFGS maps that key to a
 * package name, and ".Configurator" is appended to get the class name. setConfig is the public
 * entry point and calls setCommon last, after the configurator has run.
 */
package com.galretia.utils;

import com.galretia.configuration.IConfigurator;
import com.galretia.userinterface.util.IMenuExtension;
import com.galretia.userinterface.util.MenuExtension;

import java.io.File;
import java.util.HashMap;

/**
 * Static-only utility; the private constructor blocks instantiation.
 */
public final class Configuration {

    private Configuration() {}

    /**
     * Maps each accepted configuration key to the package holding its Configurator class; it is
     * filled once in the static block and only read afterward.
     */
    private static final HashMap<String, String> CFGS = new HashMap<String, String>();

    public static final boolean FINALBUILD = true;

    /**
     * Value of QUICKCFG_IDS captured at class load, so setting that property after this class is
     * initialized has no effect; null when the property is absent.
     */
    private static final String QUICKCFG_PROPERTY;

    /**
     * Fallback key used when QUICKCFG_IDS is not set; it must be one of the keys put into CFGS.
     */
    private static final String QUICKCFG = "MPMAN";
    static {
        CFGS.put("COBYLITE", "com.galretia.configuration.brand.coby.cometlite");
        CFGS.put("DANEELEC", "com.galretia.configuration.brand.daneelec.mediastar");
        CFGS.put("DIGDASHPODCATCHER", "com.galretia.configuration.brand.galretia.podcatch");
        CFGS.put("DJIX", "com.galretia.configuration.brand.djix.djixmedia");        
        CFGS.put("DJIX_GOLD", "com.galretia.configuration.brand.djix.djixmediagold");
        CFGS.put("DJIX_LE", "com.galretia.configuration.brand.djix.djixmediale");
        CFGS.put("DMAILER_MEDIAMOVE", "com.galretia.configuration.brand.dmailer.mediamove");
        CFGS.put("DMAILER_PHOTOMOVE", "com.galretia.configuration.brand.dmailer.photomove");
        CFGS.put("DMAILER_DXPHOTOMOVE", "com.galretia.configuration.brand.dmailer.dxphotomove");
        CFGS.put("INGO", "com.galretia.configuration.brand.ingo.vision");
        CFGS.put("ENERGYSISTEM", "com.galretia.configuration.brand.energysistem.energizer");
        CFGS.put("JCONNECT", "com.galretia.configuration.brand.fred.jconnect");
        CFGS.put("G2CONNECT", "com.galretia.configuration.brand.fred.g2connect");
        CFGS.put("GRUNDIG", "com.galretia.configuration.brand.grundig.mpixxconnect");
        CFGS.put("KAPSYS", "com.galretia.configuration.brand.kapsys.kapsys");
        CFGS.put("MEMUP", "com.galretia.configuration.brand.memup.melodee");
        CFGS.put("MEMUPVOD", "com.galretia.configuration.brand.memup.memupvod");
        CFGS.put("MPMAN", "com.galretia.configuration.brand.mpman.mpmanager");
        CFGS.put("MPMAN_PLUS", "com.galretia.configuration.brand.mpman.mpmanagerplus");
        CFGS.put("NEO", "com.galretia.configuration.brand.neo.nmc");
        CFGS.put("NEONUMERIC", "com.galretia.configuration.brand.neonumeric.kptic");
        CFGS.put("ODYS", "com.galretia.configuration.brand.odys.odfuse");
        CFGS.put("PACKARDBELL", "com.galretia.configuration.brand.packardbell.backstage");
        CFGS.put("RCA", "com.galretia.configuration.brand.rca.rcacaptor");
        CFGS.put("SANDISK", "com.galretia.configuration.brand.sandisk.sansafeeder");
        CFGS.put("SUNSTECH", "com.galretia.configuration.brand.sunstech.shuriken");
        CFGS.put("TREKSTORE", "com.galretia.configuration.brand.trekstore.trekstyle");
        CFGS.put("ZICPLAY", "com.galretia.configuration.brand.zicplay.zpmediaclip");
        CFGS.put("ACTIONS", "com.galretia.configuration.brand.actions.actionsmedia");
        CFGS.put("VIZ", "com.galretia.configuration.brand.viz.vizcatcher");

        QUICKCFG_PROPERTY = System.getProperty("QUICKCFG_IDS");
    }



    /**
     * Setup the minimum for establishing the given configuration.
     * <p/>
     * Set the home and user folder paths to be used by the given configuration.
     */
    public static void setConfig()
    {
        String quickConfig;

        // JDK networking properties set before any connection is made: HTTP keep-alive is turned
        // off and error streams are buffered.
        System.setProperty("http.keepAlive", "false");
        System.setProperty("sun.net.http.errorstream.enableBuffering", "true");

        // The AMR codec is marked forbidden whichever configuration is chosen.
        SystemProperties.getInstance().setCodecForbidden("AMR");

        quickConfig = QUICKCFG_PROPERTY;

        if (quickConfig == null)
            quickConfig = QUICKCFG;

        if (quickConfig == null) {
            MessageStack.getInstance().addText("No valid configuration specified");
            System.exit(1);
        }

        IConfigurator config = null;

        try {
            // An unknown key yields null here, and the process exits with status 1 before
            // Class.forName is reached.
            String pkgName = CFGS.get(quickConfig);
            if (pkgName == null) {
                MessageStack.getInstance().addText("Not a valid configuration: " + quickConfig);
                System.exit(1);
            }
            Class configCls = Class.forName(pkgName + ".Configurator");
            // The loaded class must implement IConfigurator and have an accessible no-argument
            // constructor; configure() runs right after construction.
            config = (IConfigurator)configCls.newInstance();
            config.configure();
        } catch (ClassNotFoundException ex) {
            MessageStack.getInstance().addText("No configurator class found for: " + quickConfig);
            System.exit(1);
        } catch (IllegalAccessException ex) {
            // Access and instantiation failures are only recorded on the message stack; startup
            // continues without exiting.
            MessageStack.getInstance().addException(ex);
        } catch (InstantiationException ex) {
            MessageStack.getInstance().addException(ex);
        }

        try {
            // The snapshot extension is loaded by name, so its absence at runtime is tolerated:
            // ClassNotFoundException is swallowed and nothing is registered.
            IMenuExtension menuExt = (IMenuExtension)Class.forName("com.galretia.userinterface.sequencer.AddSnapShotToMenu").newInstance();
            MenuExtension.getInstance().registerExtension(menuExt);
        } catch (ClassNotFoundException ex) {
            // snapshot-addition was not included in build
        } catch (IllegalAccessException ex) {
            MessageStack.getInstance().addException(ex);
        } catch (InstantiationException ex) {
            MessageStack.getInstance().addException(ex);
        }

        // Path setup reads the product name from SystemProperties, so it runs after the
        // configurator.
        setCommon();
    }


    private static void setCommon()
    {
        String homePath;
        String userHomePath;

        // define defaults
        homePath = SystemProperties.getInstance().getLaunchPath() + "resources" + File.separatorChar;
        // The home path is the launch path followed directly by "resources" and a separator, e.g.
        // /opt/app/ gives /opt/app/resources/; no separator is inserted between the two parts.
        SystemProperties.getInstance().setHomePath(homePath);

        // The user home defaults to the resource folder and is replaced only when the application
        // data dir is non-null and checkAndCreate returns non-null.
        userHomePath = homePath;
        String path = SystemProperties.getUserApplicationDataDir();
        if (path != null && FileHelper.checkAndCreate(path) != null) {

            // Appends a separator unless the path already ends with the platform separator, a
            // slash or a backslash.
            if (!path.endsWith(String.valueOf(File.separatorChar))
                    && !path.endsWith("/")
                    && !path.endsWith("\\"))
            {
                path += File.separatorChar;
            }

            if (SystemProperties.isMac()) {
                userHomePath =  path + "Library" + File.separatorChar;
            } else {
                userHomePath =  path + "Application Data" + File.separatorChar;
            }
            userHomePath += (SystemProperties.getInstance().getProductName() + File.separatorChar);
        }

        // The user home is stored before the documents lookup, which reuses the local userHomePath
        // variable without changing the stored value.
        SystemProperties.getInstance().setUserHomePath(userHomePath);
        // Locate the user's documents folder through native code
        File documentsFolder = JNIUtils.getMyDocumentsFolder();
        // If there is no documents folder, or it does not exist, no documents path is set.
        if (documentsFolder != null && documentsFolder.exists()) {
            path = documentsFolder.getAbsolutePath();
            if (!path.endsWith(String.valueOf(File.separatorChar))
                    && !path.endsWith("/")
                    && !path.endsWith("\\"))
            {
                path += File.separatorChar;
            }
            userHomePath = path + SystemProperties.getInstance().getProductName() + File.separatorChar;
            SystemProperties.getInstance().setUserDocumentsPath(userHomePath);
            // If the getter still returns null after the set, a "library" subfolder under the same
            // path is set instead.
            if (SystemProperties.getInstance().getUserDocumentsPath() == null)
                SystemProperties.getInstance().setUserDocumentsPath(userHomePath + "library" + File.separatorChar);
        }

    } 

}
