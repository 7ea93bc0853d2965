package com.galretia.utils;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption of the encrypted repositories (.xmc files).<br>
 * AES with a 128 bits key derived (MD5) from the key string given by the Configurator
 * (custom properties SystemXMLKey / PoddirXMLKey).
 */
public final class Crypter {

    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private SecretKeySpec keySpec = null;

    /**
     * @param key the key string
     */
    public Crypter(String key) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            keySpec = new SecretKeySpec(md5.digest(key.getBytes("UTF-8")), ALGORITHM);
        } catch (Exception e) {
            MessageStack.getInstance().addException(e);
        }
    }

    /**
     * Encrypt data.
     * @param data clear data
     * @return encrypted data, an empty array if it can't be encrypted
     */
    public byte[] cryptageByte(byte[] data) {
        return doFinal(Cipher.ENCRYPT_MODE, data);
    }

    /**
     * Decrypt data.
     * @param data encrypted data
     * @return clear data, an empty array if it can't be decrypted (wrong key, corrupted file)
     */
    public byte[] decryptageInByte(byte[] data) {
        return doFinal(Cipher.DECRYPT_MODE, data);
    }

    private byte[] doFinal(int mode, byte[] data) {
        if (keySpec == null || data == null)
            return new byte[0];
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, keySpec);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            MessageStack.getInstance().addException(e);
            return new byte[0];
        }
    }
}
