/*
 * Keeps SSH host keys of replicas in the known_hosts file that JSch uses. The constructor points
 * JSch at the path bound with SshKnownHostsPath and keeps its host key repository. add stores a
 * key there, and hasEntry scans the file itself for a line for the replica's host and port.
 * SshHostKey rebuilds a HostKey from its host and its raw key bytes, which are read by reflection.
 */
package com.galroto.gerrit.replication;

import com.galroto.ce.soap60.webservices.scm.ReplicaDataSoapDO;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class TeamForgeBasedHostKeyRepo {
    private static final Logger LOG = LoggerFactory.getLogger(TeamForgeBasedHostKeyRepo.class);
    private static final String UTF8 = StandardCharsets.UTF_8.name();
    /**
     * Resolved once when the class loads; if HostKey has no such field, class initialization fails
     * with a RuntimeException.
     */
    private static final Field keyField;
    static {
        try {
            keyField = HostKey.class.getDeclaredField("key");
            keyField.setAccessible(true);
        } catch (IllegalArgumentException | NoSuchFieldException | SecurityException e) {
            throw new RuntimeException(e);
        }
    }
    static class SshHostKey extends HostKey {
        public SshHostKey(HostKey key) throws JSchException {
            super(key.getHost(), getKey(key));
        }

        byte[] getRawKey() {
            // The subclass reads the inherited field directly.
            return key;
        }

        private static byte[] getKey(HostKey key) {
            try {
                return (byte[]) keyField.get(key);
            } catch (IllegalArgumentException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }


    private final String knownHostsPath;
    private final HostKeyRepository userKnownHosts;

    @Inject
    TeamForgeBasedHostKeyRepo(final JSch jsch,
                              final @SshKnownHostsPath String knownHostsPath)
    {
        this.knownHostsPath = knownHostsPath;
        try {
            // Any failure to set the file aborts construction with a RuntimeException instead of
            // running without known hosts.
            jsch.setKnownHosts(knownHostsPath);
        } catch (Exception e) {
            throw new RuntimeException("Cannot set known_hosts file for JSch", e);
        }

        userKnownHosts = jsch.getHostKeyRepository();
    }

    void add(SshHostKey key) {
        // Checks the raw key bytes against the stored entries for the host. Only NOT_INCLUDED
        // leads to an add, so a host already stored with a different key is left unchanged.
        if (userKnownHosts.check(key.getHost(), key.getRawKey()) == HostKeyRepository.NOT_INCLUDED) {
            userKnownHosts.add(key, new ReplicationUserInfo());
        }
    }

    boolean hasEntry(final ReplicaDataSoapDO replica) {
        // Matches lines that start with "[host]:port" followed by whitespace; e.g. host r1 and
        // port 29418 match "[r1]:29418 ssh-rsa ...".
        String host = String.format("^\\[%s\\]:%d\\s+.*",
                                    replica.getHostname(),
                                    replica.getPort());
        Pattern pattern = Pattern.compile(host);
        File knownHosts = new File(knownHostsPath);
        if (!knownHosts.exists()) {
            return false;
        }
        // Reads the file as UTF-8 and returns at the first matching line. A FileNotFoundException,
        // possible if the file vanishes after the exists check, is logged and counts as no entry.
        try (Scanner knownHostsScanner = new Scanner(knownHosts, UTF8)) {
            while (knownHostsScanner.hasNextLine()) {
                String line = knownHostsScanner.nextLine();
                if (pattern.matcher(line).matches()) {
                    return true;
                }
            }
        } catch (FileNotFoundException e) {
            String msg = String.format("%s file doesn't exist", knownHostsPath);
            LOG.error(msg, e);
        }
        return false;
    }
}
