package com.galretia.userinterface.register;

import com.galretia.persistentmodel.UserInfo;

/**
 * Offline check of a registration / activation code, given by the registration workflow of a brand
 * (static getRegChecker() of the class named by the custom property RegWorkflowClass).
 */
public interface IregChecker {

    /**
     * @param userInfo the registration record
     * @param reg the code to check
     * @return true if the code is valid for this record
     */
    boolean check(UserInfo userInfo, String reg);
}
