/*
 * Prepares the process at start-up. It sets two HTTP networking system properties and forbids one
 * codec. It then picks a configurator by key and runs it, optionally registers a menu extension,
 * and finally derives the resource, user data and documents paths. The key comes from the
 * QUICKCFG_IDS system property or, when that is unset, from a built-in default. The key is looked
 * up in a static table of package names, and the class named Configurator in that package is
 * created by reflection. setCommon runs last, after the configurator and the extension step.
 */
package com.galretia.utils;

import com.galretia.configuration.IConfigurator;
import com.galretia.userinterface.util.IMenuExtension;
import com.galretia.userinterface.util.MenuExtension;

import java.io.File;
import java.util.HashMap;

public final class Configuration {

	/**
	 * Maps each configuration key to a package; the class loaded is the value plus
	 * ".Configurator", so a value P yields class P.Configurator.
	 */
	private static final HashMap<String, String> CFGS = new HashMap<String, String>();
	public static final boolean FINALBUILD = true;
	
	static {
		CFGS.put("COBYLITE", "com.galretia.configuration.brand.coby.cometlite");
		CFGS.put("DANEELEC", "com.galretia.configuration.brand.daneelec.mediastar");
		CFGS.put("DANEELEC_LE", "com.galretia.configuration.brand.daneelec.mediastarle");
		CFGS.put("DIGDASHPODCATCHER", "com.galretia.configuration.brand.galretia.podcatch");
		CFGS.put("DJIX", "com.galretia.configuration.brand.djix.djixmedia");
		CFGS.put("DJIX_GOLD", "com.galretia.configuration.brand.djix.djixmediagold");
		CFGS.put("DJIX_LE", "com.galretia.configuration.brand.djix.djixmediale");
		CFGS.put("DMAILER_MEDIAMOVE", "com.galretia.configuration.brand.dmailer.mediamove");
		CFGS.put("DMAILER_LXMEDIAMOVE", "com.galretia.configuration.brand.dmailer.lxmediamove");
		CFGS.put("DMAILER_PHOTOMOVE", "com.galretia.configuration.brand.dmailer.photomove");
		CFGS.put("DMAILER_DXPHOTOMOVE", "com.galretia.configuration.brand.dmailer.dxphotomove");
		CFGS.put("INGO", "com.galretia.configuration.brand.ingo.vision");
		CFGS.put("ENERGYSISTEM", "com.galretia.configuration.brand.energysistem.energizer");
		CFGS.put("JCONNECT", "com.galretia.configuration.brand.fred.jconnect");
		CFGS.put("G2CONNECT", "com.galretia.configuration.brand.fred.g2connect");
		CFGS.put("GRUNDIG", "com.galretia.configuration.brand.grundig.mpixxconnect");
		CFGS.put("KAPSYS", "com.galretia.configuration.brand.kapsys.kapmanager");
		CFGS.put("KAPSYSNG", "com.galretia.configuration.brand.kapsys.kapmanagerng");
		CFGS.put("KAPSYS_DV", "com.galretia.configuration.brand.kapsys.kapmanagerdv");
		CFGS.put("MEMUP", "com.galretia.configuration.brand.memup.melodee");
		CFGS.put("MEMUPVOD", "com.galretia.configuration.brand.memup.memupvod");
		CFGS.put("MPMAN", "com.galretia.configuration.brand.mpman.mpmanager");
		CFGS.put("MPMAN_PLUS", "com.galretia.configuration.brand.mpman.mpmanagerplus");
		CFGS.put("NEO", "com.galretia.configuration.brand.neo.nmc");
		CFGS.put("NEONUMERIC", "com.galretia.configuration.brand.neonumeric.kptic");
		CFGS.put("NEOWAVE", "com.galretia.configuration.brand.neowave.weneosync");
		CFGS.put("ODYS", "com.galretia.configuration.brand.odys.odfuse");
		CFGS.put("PACKARDBELL", "com.galretia.configuration.brand.packardbell.backstage");
		CFGS.put("RCA", "com.galretia.configuration.brand.rca.rcacaptor");
		CFGS.put("SANDISK", "com.galretia.configuration.brand.sandisk.sansafeeder");
		CFGS.put("SUNSTECH", "com.galretia.configuration.brand.sunstech.shuriken");
		CFGS.put("TREKSTORE", "com.galretia.configuration.brand.trekstore.trekstyle");
		CFGS.put("ZICPLAY", "com.galretia.configuration.brand.zicplay.zpmediaclip");
        CFGS.put("ACTIONS", "com.galretia.configuration.brand.actions.actionsmedia");
        CFGS.put("VIZ", "com.galretia.configuration.brand.viz.vizcatcher");
	}

	/**
	 * Read once when the class loads, so setting QUICKCFG_IDS later in the run has no effect.
	 */
	private static final String QUICKCFG_PROPERTY = System.getProperty ("QUICKCFG_IDS");

	//KAPSYS is used when QUICKCFG_IDS is not set.
	private static final String QUICKCFG = "KAPSYS";

	private Configuration()
	{
	}

	public static void setConfig() {
		System.setProperty("http.keepAlive", "false");
		System.setProperty("sun.net.http.errorstream.enableBuffering", "true");
		
		SystemProperties.getInstance().setCodecForbidden("AMR");
				
		IConfigurator config = null;

		String configName = QUICKCFG_PROPERTY == null ? QUICKCFG : QUICKCFG_PROPERTY;
		if (configName == null) {
			MessageStack.getInstance().addText("No valid configuration specified");
			System.exit(1);
		}
		try {
			// An unknown key writes a message and ends the process with status 1, as does a
			// missing configurator class below.
			String configurorClassName = CFGS.get(configName);
			if (configurorClassName == null) {
				MessageStack.getInstance().addText("Not a valid configuration: " + configName);
				System.exit(1);
			}
			// newInstance needs an accessible no-argument constructor; if the class does not
			// implement IConfigurator the cast throws ClassCastException, which none of these
			// catch blocks handles.
			config = (IConfigurator)Class.forName(configurorClassName + ".Configurator").newInstance();
			config.configure();																		
		} catch (ClassNotFoundException e) {
			MessageStack.getInstance().addText("No configurator class found for: " + configName);
			System.exit(1);
		} catch (IllegalAccessException e) {
			// Access and instantiation failures are only logged, so start-up goes on without
			// configure having run.
			MessageStack.getInstance().addException(e);
		} catch (InstantiationException e) {
			MessageStack.getInstance().addException(e);
		}
		
		//Try to load the AddSnapShotToMenu extension

		try {
			// The snapshot menu extension is optional: if its class is absent the exception is
			// dropped and nothing is registered, while other load failures are logged.
			IMenuExtension extension = (IMenuExtension)Class.forName("com.galretia.userinterface.sequencer.AddSnapShotToMenu").newInstance();
			MenuExtension.getInstance().registerExtension(extension);
		} catch (ClassNotFoundException e) {			
		} catch (IllegalAccessException e) {
			MessageStack.getInstance().addException(e);
		} catch (InstantiationException e) {
			MessageStack.getInstance().addException(e);
		}
		setCommon();
	}

	private static void setCommon() {
		// The home path is the launch path plus the resources folder and a trailing separator.
		String newPath = SystemProperties.getInstance().getLaunchPath() + "resources" + File.separatorChar;
		SystemProperties.getInstance().setHomePath(newPath);
		
		// The user home path falls back to that same resources folder when no user data directory
		// is reported or when FileHelper.checkAndCreate returns null for it.
		newPath = SystemProperties.getUserApplicationDataDir();
		if(newPath != null) {
			String file = FileHelper.checkAndCreate(newPath);
			if (file == null) {
				 newPath = SystemProperties.getInstance().getLaunchPath() + "resources" + File.separatorChar;
			} else {
				// Adds a separator only when the path does not already end in one of either slash
				// style, so no doubled separator appears.
				if (!newPath.endsWith(String.valueOf(File.separatorChar)) && !newPath.endsWith("/") && !newPath.endsWith("\\"))
					newPath = newPath + File.separatorChar;
				 // On Mac the product folder goes under Library, elsewhere under Application Data,
				 // so data directory D gives D, then Library or Application Data, then the product
				 // name, each followed by the platform separator.
				 if (SystemProperties.isMac())					 	 
				 	 newPath+="Library" + File.separatorChar;
				 else 
			 	 	 newPath+="Application Data" + File.separatorChar;		 	 
				 newPath += SystemProperties.getInstance().getProductName() + File.separatorChar;
			}
		}
		else newPath = SystemProperties.getInstance().getLaunchPath() + "resources" + File.separatorChar;
		SystemProperties.getInstance().setUserHomePath(newPath);

		// The documents path is set only when a documents folder is found and exists; otherwise it
		// is left as it was.
		File docuPath = JNIUtils.getMyDocumentsFolder();
		if (docuPath != null && docuPath.exists()) {
			String docsPath = docuPath.getAbsolutePath();
			if (!docsPath.endsWith(String.valueOf(File.separatorChar)) && !docsPath.endsWith("/") && !docsPath.endsWith("\\"))
				docsPath = docsPath + File.separatorChar;
			// The product name becomes a subfolder of the documents folder, ending with a
			// separator.
			docsPath = docsPath + SystemProperties.getInstance().getProductName() + File.separatorChar;
			SystemProperties.getInstance().setUserDocumentsPath(docsPath);
			if(SystemProperties.getInstance().getUserDocumentsPath() == null)
				SystemProperties.getInstance().setUserDocumentsPath(docsPath+"library"+ File.separatorChar);
		}
	}
	
}
