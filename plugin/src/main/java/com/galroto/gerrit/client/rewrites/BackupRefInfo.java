/*
 * Read-only overlay on one backup-ref object of the rewrites answer. Each accessor returns the
 * JSON field with the matching snake_case key, such as old_rev_comment.
 */
package com.galroto.gerrit.client.rewrites;

import com.google.gwt.core.client.JavaScriptObject;

/**
 * One backup ref as the rewrites REST view sends it (server side rest.BackupRef).
 */
public class BackupRefInfo extends JavaScriptObject {

    public final native String ref() /*-{ return this.ref; }-*/ ;

    public final native String oldRev() /*-{ return this.old_rev; }-*/ ;

    public final native String oldRevComment() /*-{ return this.old_rev_comment; }-*/ ;

    public final native String newRevComment() /*-{ return this.new_rev_comment; }-*/ ;

    protected BackupRefInfo() {
    }
}
