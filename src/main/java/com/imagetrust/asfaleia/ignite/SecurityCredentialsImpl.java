/*
 * Derives join credentials from the cluster name alone. The login is the name and the password is
 * its SHA-256 digest as 64 lower-case hex characters, so equal names give equal credentials and
 * any change to the name changes both.
 */
package com.imagetrust.asfaleia.ignite;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.apache.ignite.plugin.security.SecurityCredentials;

public class SecurityCredentialsImpl {

    /**
     * The credentials a node of the cluster presents when it joins: the cluster name and its
     * SHA-256 digest, so every process of one cluster presents the same.
     */
    public static SecurityCredentials get(String clusterName) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(clusterName.getBytes(StandardCharsets.UTF_8));
            return new SecurityCredentials(clusterName, HexFormat.of().formatHex(digest));
        } catch (NoSuchAlgorithmException ex) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(ex);
        }
    }

}
