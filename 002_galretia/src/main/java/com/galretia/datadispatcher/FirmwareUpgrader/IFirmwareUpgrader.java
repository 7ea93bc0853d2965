package com.galretia.datadispatcher.FirmwareUpgrader;

import com.galretia.exceptions.ExceptionCantUpgradeFirmware;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.persistentmodel.DeviceInstance;

import java.util.Vector;

/**
 * Firmware upgrade operations for one device: version checks, the local and remote folders, the
 * transfer itself, and the messages and URLs shown to the user. The device to work on is supplied
 * through setDevice.
 */
public interface IFirmwareUpgrader
{
    void setDevice(DeviceInstance device);
    
    /** Teste si la version du firmware fournie en argument poss√®de une version
     * plus recente que celle actuellement installee sur le device.
     * @return boolean true si une mise a jour est necessaire
     * @param firmware String : par exemple : "2.0.4"
     */
    boolean firmwareNeedsUpgrade(String firmware, boolean force);
    
    /**
     * A failed upgrade is reported by throwing ExceptionCantUpgradeFirmware, not by a return
     * value. Progress is reported through the given indicator.
     */
    void upgradeFirmware(ProgressIndicator progressindicator, String nomfichier) 
            throws ExceptionCantUpgradeFirmware;
    
    /** Efface le contenu du dossier local du gestionnaire de mise a jour
     */
    void cleanLocalFolder();    
    /**
     * Retourne true si il est possible de recuperer les informations detaillees sur le firmware.
     * @return boolean
     */
    boolean firmwareDetailsIsSupported();
    
    /**
     * Retourne un array de string : 
     * 0 : liste des fonctionnalites
     * 1 : liste des fonctionnalites en cours d'utilisation 
     * 2 : etat de la batterie
     * 3 : etat de l'encodeur
     * 4 : etat du localisateur gps
     * @return  
     */
    String[] getFirmwareDetails();

    /**
     * Obtient la version compl√®te du firmware actuellement install√© sur le device
     * @return String : null si la demande √©choue, sinon une version compl√®te de firmware
     *	sous la forme xxx.yyy.zzz ou xxx correspond au majeur, yyy au mineur et zzz
     *	au microversion
     */
    String getCurrentFirmwareVersion();
      
    /**
     * Demande si la mise a jour du device est cancellable
     * @return boolean
     */
    boolean allowCancel();

    /** Retourne le nom du zip a telecharger 
    * @return String
    */
    String getFirmwareVersionTarget();

    /**
     * Retourne la liste des versions de firmware disponible sur le device
     * @return Vector<String>
     */
    Vector<String> getFirmwareVersions();
    
    /**
     * Retourne l'adress ou trouver les infos sur le firmware
     * @return
     */
    String getInfosURL();

    String getFirmwareFileName(String version);

    /** Recupere le chemin d'acces au dossier local du telechargeur de firmware
     * Ce dossier est un sous dossier du DataXchange
     * @return
     */
    String getLocalFolder();    

    /** Recupere le chemin du dossier ou trouver le firmware sur le server
    * @return String
    */
    String getRemoteFolder();

    /**
     * would be bt mac or serial number
     * @return
     */
    String getDeviceId();

    /**
     * Takes the location of a file and returns its MD5 as a string. The digest format is left to
     * the implementation.
     */
    String getFirmwareFileMd5(String fileLocation);
    
    /**
     * sert a savoir si on doit forcer la validation du confirm avant d'envoyer le firmware sur le device
     * @return
     */
    boolean needsConfirm();

    /**
     * Returns a file path as a string. Nothing here states when the file exists.
     */
    String getErrorFilePath();
    
    /**
     * Efface le dossier dans lequel les fichiers sont transferer sur le device
     */
    void cleanDestFolder();

    String getConfirmMessage();

    /**
     * Le Message a prendre en compte quand le firmware est telecharge
     * @return
     */
    String getSuccessMessage();
    
    /**
     * URL de support
     *
     * @return
     */
    public String getSupportUrl();
    
    /**
     * URL pour envoyer les donnees (exemple diagnostic)
     *
     * @return
     */
    public String getSendDataUrl();
    
    /**
     * True si on doit effacer le contenu du dossier en destination pour reinitialiser le device
     * @return
     */
    public boolean checkFactoryReset();

}
