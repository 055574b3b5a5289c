/*
 * Three replication states, with no fields or behavior of their own.
 */
package com.galroto.gerrit;

/**
 * Replication role of this Gerrit, read from teamforge.replicationMode.
 */
public enum ReplicationMode {
    DISABLED,
    MASTER,
    SLAVE
}
