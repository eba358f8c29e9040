package com.renvetro.get.common.util;

import java.security.GeneralSecurityException;

/**
 * Stand-in for SmartCryption, the property decrypter used by DecryptionPropSubstInputStream.
 * Decrypting is hidden by design: this stand-in has no decoder and no key, and always refuses.
 */
public final class SmartCryption {

    private SmartCryption() {
    }

    public static String decryptText(String text) throws GeneralSecurityException {
        throw new GeneralSecurityException("decryption is not available in this build");
    }
}
