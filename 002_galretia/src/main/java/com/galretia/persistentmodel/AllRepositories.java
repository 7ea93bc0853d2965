package com.galretia.persistentmodel;

import com.galretia.utils.RepositoryLoader;
import com.galretia.utils.SystemProperties;

/**
 * All the persistent repositories of the program, loaded once at start:
 * <ul>
 * <li>device models, transports, kinds of flow: configuration folder, files
 *     devices.xml, transports.xml, flows.xml (or their brand/language variants, see
 *     {@link RepositoryLoader#findRepository(String, String)})</li>
 * <li>favourite player devices: configuration folder, favoriteplayerdevices.xml</li>
 * <li>favourite devices and passwords: user configuration folder,
 *     favoritedevicesrepository.xml and passwords.xml</li>
 * </ul>
 */
public final class AllRepositories {

    private static final String DEVICES = "devices";
    private static final String TRANSPORTS = "transports";
    private static final String FLOWS = "flows";
    private static final String FAVORITEPLAYERDEVICES = "favoriteplayerdevices.xml";
    private static final String PASSWORDS = "passwords.xml";

    private static AllRepositories instance;

    private DeviceRepository deviceRepository;
    private TransportRepository transportRepository;
    private FlowRepository flowRepository;
    private FavoriteDeviceRepository favoriteDeviceRepository;
    private FavoriteDeviceRepository favoritePlayerDeviceRepository;
    private PasswordRepository passwordRepository;

    /**
     * @return the repositories, loaded on the first call
     */
    public static synchronized AllRepositories getInstance() {
        if (instance == null) {
            instance = new AllRepositories();
            instance.load();
        }
        return instance;
    }

    private AllRepositories() {
    }

    /*
     * Device models and transports first: loading a favourite device reads them.
     */
    private void load() {
        String configPath = SystemProperties.getInstance().getConfigPath();

        deviceRepository = new DeviceRepository(RepositoryLoader.findRepository(configPath, DEVICES));
        deviceRepository.loadRepository();

        transportRepository = new TransportRepository(RepositoryLoader.findRepository(configPath, TRANSPORTS));
        transportRepository.loadRepository();

        flowRepository = new FlowRepository(RepositoryLoader.findRepository(configPath, FLOWS));
        flowRepository.loadRepository();

        favoriteDeviceRepository = new FavoriteDeviceRepository(this);
        favoriteDeviceRepository.loadRepository();

        favoritePlayerDeviceRepository = new FavoriteDeviceRepository(this, configPath + FAVORITEPLAYERDEVICES);
        favoritePlayerDeviceRepository.loadRepository();

        passwordRepository = new PasswordRepository(
            SystemProperties.getInstance().getUserConfigPath() + PASSWORDS);
        passwordRepository.loadRepository();
    }

    /**
     * The language changed: the repositories that have a file for the new language are read again.
     */
    public void changeLanguage() {
        String configPath = SystemProperties.getInstance().getConfigPath();

        String path = RepositoryLoader.findRepository(configPath, DEVICES);
        if (isOtherFile(path, deviceRepository)) {
            DeviceRepository devices = new DeviceRepository(path);
            devices.loadRepository();
            deviceRepository = devices;
        }

        path = RepositoryLoader.findRepository(configPath, TRANSPORTS);
        if (isOtherFile(path, transportRepository)) {
            TransportRepository transports = new TransportRepository(path);
            transports.loadRepository();
            transportRepository = transports;
        }

        path = RepositoryLoader.findRepository(configPath, FLOWS);
        if (isOtherFile(path, flowRepository)) {
            FlowRepository flows = new FlowRepository(path);
            flows.loadRepository();
            flowRepository = flows;
        }
    }

    private static boolean isOtherFile(String path, RepositoryLoader repository) {
        return path != null && !path.equals(repository.getRepositoryPath());
    }

    public DeviceRepository getDeviceRepository() {
        return deviceRepository;
    }

    public TransportRepository getTransportRepository() {
        return transportRepository;
    }

    public FlowRepository getFlowRepository() {
        return flowRepository;
    }

    /**
     * @return the devices chosen by the user
     */
    public FavoriteDeviceRepository getFavoriteDeviceRepository() {
        return favoriteDeviceRepository;
    }

    /**
     * @return the pseudo devices the media players play on
     */
    public FavoriteDeviceRepository getFavoritePlayerDeviceRepository() {
        return favoritePlayerDeviceRepository;
    }

    public PasswordRepository getPasswordRepository() {
        return passwordRepository;
    }
}
