/*
 * Immutable holder for one backup ref: its full name, the escaped name segment, the commit id it
 * points to, and the escaped short messages of the old and new commits.
 */
package com.galroto.gerrit.rest;

public class BackupRef {
    public final String oldRev;
    public final String oldRevComment;
    public final String newRevComment;
    public final String ref;
    public final String refName;

    public BackupRef(String oldRev, String oldRevComment, String newRevComment, String ref, String refName) {
        this.oldRev = oldRev;
        this.oldRevComment = oldRevComment;
        this.newRevComment = newRevComment;
        this.ref = ref;
        this.refName = refName;
    }
}
