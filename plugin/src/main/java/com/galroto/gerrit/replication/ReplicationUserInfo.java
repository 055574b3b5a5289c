/*
 * Supplies JSch with empty passphrase and password and answers every prompt with false, so no
 * interactive confirmation is ever granted; JSch messages are only logged at info level.
 */
package com.galroto.gerrit.replication;

import com.jcraft.jsch.UserInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ReplicationUserInfo
        implements UserInfo
{
    private static final Logger LOG = LoggerFactory.getLogger(ReplicationUserInfo.class);

    @Override
    public String getPassphrase() {
        return "";
    }

    @Override
    public String getPassword() {
        return "";
    }

    @Override
    public boolean promptPassphrase(final String msg) {
        return false;
    }

    @Override
    public boolean promptPassword(final String msg) {
        return false;
    }

    @Override
    public boolean promptYesNo(final String msg) {
        return false;
    }

    @Override
    public void showMessage(final String msg) {
        LOG.info(msg);
    }
}
