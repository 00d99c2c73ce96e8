/*
 * Stand-in for the point-of-sale host's password cipher, which is not here: AES under a key drawn
 * from the pass phrase, over hexadecimal text.
 */
package com.brivaro.pos.util

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import java.security.MessageDigest

class AltEncrypter {

    private SecretKeySpec key

    AltEncrypter(String passPhrase) {
        key = new SecretKeySpec(MessageDigest.getInstance('SHA-256').digest(passPhrase.bytes), 0, 16, 'AES')
    }

    String decrypt(String encrypted) {
        def cipher = Cipher.getInstance('AES/ECB/PKCS5Padding')
        cipher.init(Cipher.DECRYPT_MODE, key)
        new String(cipher.doFinal(encrypted.decodeHex()), 'UTF-8')
    }
}
