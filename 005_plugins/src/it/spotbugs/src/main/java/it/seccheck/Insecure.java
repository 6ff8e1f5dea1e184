/*
 * Digests data with MD5, and starts a process from a single command string through Runtime.exec.
 */
package it.seccheck;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Insecure {
    public byte[] hash(byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("MD5").digest(data);
    }

    public Process run(String command) throws IOException {
        return Runtime.getRuntime().exec(command);
    }
}
