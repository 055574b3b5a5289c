package com.galroto.gerrit.transports.orc;

/**
 * The data part of an ORC message.
 */
public interface OrcData {
    /**
     * A short text naming the data in logs.
     */
    String getDataDescription();
}
