package com.cydalor.torrofen.utils;

import org.apache.commons.codec.digest.Md5Crypt;

import java.nio.charset.StandardCharsets;

public class Cypher {

    /**
     * @return the MD5-crypt of the given text, e.g. of a serial number
     */
    public static String md5Crypt(String text) {
        return Md5Crypt.md5Crypt(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The AXM key is the maker's licence key; its cipher is not part of this build, so no key is
     * accepted.
     * @throws RuntimeException always
     */
    public static String decrypt(String key) throws RuntimeException {
        throw new RuntimeException("invalid AXM key: the licence key could not be verified");
    }
}
