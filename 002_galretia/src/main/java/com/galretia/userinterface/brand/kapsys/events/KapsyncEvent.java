package com.galretia.userinterface.brand.kapsys.events;

import java.util.EventObject;
import java.util.Vector;

/**
 * Event of the Kapsys synchronisation. The type tells which listener method is
 * called; types 0 to 10 are the Kapsync codes E01..E14 read by KapsyncBridge,
 * the following ones are sent by KapServer.
 */
public class KapsyncEvent extends EventObject {

    private static final long serialVersionUID = 4137906326160183251L;

    public static final int NOCONNECTION_E01 = 0;
    public static final int NOSERVER_E02 = 1;
    public static final int NOKAPSYS_E03 = 2;
    public static final int SUPPORTCONTACT_E04 = 3;
    public static final int REGISTERSTATUS0_E05 = 4;
    public static final int REGISTERSTATUS2_E06 = 5;
    public static final int REGISTERSTATUS3_E07 = 6;
    public static final int SYNCHROOK_E11 = 7;
    public static final int SYNCINPROGRESS_E12 = 8;
    public static final int SYNCCANCELLED_E13 = 9;
    public static final int SYNCERROR_E14 = 10;
    public static final int LOGINBADPASSWORD = 11;
    public static final int LOGINERROR = 12;
    public static final int LOGINNEWUSER = 13;
    public static final int LOGINOK = 14;
    public static final int LOGINREJECTED = 15;
    public static final int LOGINRETRY = 16;
    public static final int REGISTERFINISHED = 17;
    public static final int SYNCSTARTED = 18;
    public static final int SYNCFINISHED = 19;
    public static final int TREEUPLOADFINISHED = 20;
    public static final int SERVERERROR = 21;
    public static final int INTERRUPTED = 22;

    /** Additional information, e.g. the register status of REGISTERFINISHED. */
    public int detail = -1;

    /** Outcome passed to registerFinished, syncFinished and treeUploadFinished. */
    public boolean result = false;

    private int type;

    private Object data = null;

    /**
     * @param source the object sending the event.
     * @param type one of the type constants.
     */
    public KapsyncEvent(Object source, int type) {
        super(source);
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /**
     * Call the listener method matching the type of this event on each listener.
     * 
     * @param listeners the listeners to notify.
     */
    public void fire(Vector<KapsyncListener> listeners) {
        // copy so that a listener may register another one while being called
        Vector<KapsyncListener> copy = new Vector<KapsyncListener>(listeners);
        for (int i = 0; i < copy.size(); i++) {
            KapsyncListener l = copy.elementAt(i);
            switch (type) {
            case NOCONNECTION_E01:
                l.noConnectionE01(this);
                break;
            case NOSERVER_E02:
                l.noServerE02(this);
                break;
            case NOKAPSYS_E03:
                l.noKapsysE03(this);
                break;
            case SUPPORTCONTACT_E04:
                l.supportContactE04(this);
                break;
            case REGISTERSTATUS0_E05:
                l.registerStatus0E05(this);
                break;
            case REGISTERSTATUS2_E06:
                l.registerStatus2E06(this);
                break;
            case REGISTERSTATUS3_E07:
                l.registerStatus3E07(this);
                break;
            case SYNCHROOK_E11:
                l.synchroOKE11(this);
                break;
            case SYNCINPROGRESS_E12:
                l.syncInProgressE12(this);
                break;
            case SYNCCANCELLED_E13:
                l.syncCancelledE13(this);
                break;
            case SYNCERROR_E14:
                l.syncErrorE14(this);
                break;
            case LOGINBADPASSWORD:
                l.loginBadPassword(this);
                break;
            case LOGINERROR:
                l.loginError(this);
                break;
            case LOGINNEWUSER:
                l.loginNewUser(this);
                break;
            case LOGINOK:
                l.loginOK(this);
                break;
            case LOGINREJECTED:
                l.loginRejected(this);
                break;
            case LOGINRETRY:
                l.loginRetry(this);
                break;
            case REGISTERFINISHED:
                l.registerFinished(this, result);
                break;
            case SYNCSTARTED:
                l.syncStarted(this);
                break;
            case SYNCFINISHED:
                l.syncFinished(this, result);
                break;
            case TREEUPLOADFINISHED:
                l.treeUploadFinished(this, result);
                break;
            case SERVERERROR:
                l.serverError(this);
                break;
            case INTERRUPTED:
                l.interrupted(this);
                break;
            default:
                break;
            }
        }
    }
}
