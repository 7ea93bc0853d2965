package com.galretia.userinterface.register;

import com.galretia.persistentmodel.UserInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** <h2>RegisterManager</h2> updates and gives DD product registration status. */
public final class RegisterManager {

    /** Singleton instance. */
    private static RegisterManager theInstance = null;

    /** The registration type. */
    private int regType = REG_FREE;

    /** The register info, as a query string. */
    private String userInfo = null;

    /** Registration type: free. */
    public static final int REG_FREE = 0;

    /** Registration type: buy. */
    public static final int REG_BUY = 1;

    /**
     * Private constructor.
     */
    private RegisterManager() {
        // Does nothing.
    }

    /**
     * Singleton instance getter.
     * 
     * @return the singleton instance
     */
    public static synchronized RegisterManager getInstance() {
        // The lazy creation is safe across threads only because getInstance is synchronized.
        if (theInstance == null) {
            theInstance = new RegisterManager();
        }
        return theInstance;
    }

    /**
     * Get the register workflow to use.
     *
     * @return a RegisterWorkflow
     */
    public RegisterWorkflow newRegisterWorkflow() {
        // To get the register workflow from a custom Class in the properties file.

        // Get the custom class.
        String regWorkflowClassName = SystemProperties.getInstance().getCustomProperty("RegWorkflowClass"); //$NON-NLS-1$
        // "RegWorkflowClass" must name a RegisterWorkflow with a public no-argument constructor.
        // Any reflection failure caught below prints a line and ends the process with status -1.
        if (regWorkflowClassName != null && regWorkflowClassName.length() > 0) {
            Class<?> regWorkflowClass = null;
            try {
                regWorkflowClass = Class.forName(regWorkflowClassName);
                return (RegisterWorkflow) regWorkflowClass.newInstance();
            } catch (ClassNotFoundException ex) {
                // Do nothing - abort.
            } catch (IllegalArgumentException e) {
                // Do nothing - abort.
            } catch (InstantiationException e) {
                // Do nothing - abort.
            } catch (IllegalAccessException e) {
                // Do nothing - abort.
            } catch (SecurityException e) {
                // Do nothing - abort.
            }
            // A configured workflow class that cannot be loaded stops the application rather than
            // falling back to the generic workflow.
            System.err.println("Could not open register workflow.");  //$NON-NLS-1$
            System.exit(-1);
        }

        // Generic workflow if no class is defined in the system properties.
        return new RegisterWorkflowGeneric();
    }

    /**
     * Get the register checker to use.
     * 
     * @return a IregChecker
     */
    public IregChecker getRegChecker() {
        // To get the register checker from a custom Class in the properties file.

        // Get the custom class.
        String regWorkflowClassName = SystemProperties.getInstance().getCustomProperty("RegWorkflowClass"); //$NON-NLS-1$
        // The same property is read here. The class must expose a public static no-argument
        // getRegChecker, since it is invoked with a null target.
        if (regWorkflowClassName != null && regWorkflowClassName.length() > 0) {
            try {
                Method getRegChecker =
                    Class.forName(regWorkflowClassName).getMethod("getRegChecker", (Class<?>[]) null); //$NON-NLS-1$
                return (IregChecker) getRegChecker.invoke(null, (Object[]) null);
            } catch (ClassNotFoundException | SecurityException | NoSuchMethodException | IllegalArgumentException
                | IllegalAccessException | InvocationTargetException e) {
                // Unlike the workflow lookup, failures here are only recorded, and null is
                // returned.
                MessageStack.getInstance().addException(e);
            }
        }

        // No class is defined in the system properties.
        return null;
    }
    
    /**
     * Get the user info as a query string.
     *
     * @return the userInfo
     */
    public String getUserInfo() {
        // Query-string form, or null until setUserInfo or applyUserInfo is called.
        return userInfo;
    }

    /**
     * @param userInfo the userInfo to set
     */
    public void setUserInfo(final String userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * Set a new user info and save system properties.
     *
     * @param userInfo the user info to set
     */
    public void applyUserInfo(final String userInfo) {
        // Unlike setUserInfo, this saves the system properties right after storing the value.
        this.userInfo = userInfo;
        SystemProperties.getInstance().save();
    }

    /**
     * Check if the system property indicates that a user is already registered.
     *
     * @return true if a user is already registered
     */
    public boolean isUserRegistered() {
        // Registered means a non-empty stored string that parses to a user with an id. The local
        // variable shadows the field and is parsed from this same singleton.
        if (userInfo != null && userInfo.length() > 0) {
            UserInfo userInfo = UserInfo.newFromQueryString(RegisterManager.getInstance().getUserInfo());
            return userInfo.getId() != null;
        } else {
            return false;
        }
    }

    /**
     * Vérifie si l'utilisateur est correctement enregistré.
     *
     * @return true si l'utilisateur est enregistré et son activation valide.
     */
    public boolean isUserRegisteredActive() {
        // When registration is not required, the user counts as active whatever is stored.
        if (SystemProperties.getInstance().isRegisterRequired()) {
            if (userInfo != null && userInfo.length() > 0) {
                UserInfo userInfo = UserInfo.newFromQueryString(RegisterManager.getInstance().getUserInfo());
                return userInfo.isValidRegistration();
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /** @return the regType */
    public int getRegType() {
        return regType;
    }

    /**
     * @param regType the regType to set
     */
    public void setRegType(final int regType) {
        // Expected to be REG_FREE or REG_BUY. No check is made here.
        this.regType = regType;
    }

}
