/*
 * Pairs an integer status with a message and prints both as {status: N, message: text}.
 */
package com.galroto.gerrit.transports.orc;

/**
 * An error answer of the ORC REST API.
 */
class OrcRestResponse {
    final int status;
    final String message;

    OrcRestResponse(int status, String message) {
        this.status = status;
        this.message = message;
    }

    @Override
    public String toString() {
        return String.format("{status: %d, message: %s}", status, message);
    }
}
