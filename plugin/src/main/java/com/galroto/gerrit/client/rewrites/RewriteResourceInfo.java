/*
 * JavaScript overlay for the plugin's rewrites REST resource of one project. getForProject fetches
 * it asynchronously. The overlay exposes the project name, the raw backup ref entries and the
 * resurrect and delete permission flags. backupRefInfos parses each backup ref name with a regular
 * expression into a BackupRefDetails and drops entries that are null or whose names do not match.
 */
package com.galroto.gerrit.client.rewrites;

import com.google.gerrit.client.rpc.RestApi;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.http.client.URL;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.regexp.shared.MatchResult;
import com.google.gwt.regexp.shared.RegExp;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Resource information about backup refs of a project, retrieved from the REST API.
 */
public class RewriteResourceInfo extends JavaScriptObject {

    /**
     * Grabs the rewrites resource of a project from the REST API.
     *
     * @param pluginName Identifier of the plugin deployment
     * @param callback   Listener to handle the response to the request
     * @param projectName Name of project under consideration
     */
    public static void getForProject(String pluginName, String projectName, AsyncCallback<RewriteResourceInfo> callback) {
        // Builds the path projects/<encoded project>/<plugin>~rewrites; the project name is
        // query-string encoded so special characters survive in the URL.
        RestApi call = new RestApi("projects").view(URL.encodeQueryString(projectName)).id(pluginName + "~rewrites");
        call.get(callback);
    }

    /**
     * JSNI accessors read the JSON fields project_name, backups, can_resurrect and can_delete
     * directly from the response object.
     */
    public final native String projectName() /*-{ return this.project_name; }-*/ ;

    public final native BackupRefInfo[] backupRefs() /*-{ return this.backups; }-*/ ;

    public final native boolean canResurrect() /*-{ return this.can_resurrect; }-*/ ;

    public final native boolean canDelete() /*-{ return this.can_delete; }-*/ ;

    /**
     * Overlay types cannot be instantiated from Java; instances only come from the decoded REST
     * response.
     */
    protected RewriteResourceInfo() {

    }

    private static final DateTimeFormat DATE_DECODER = DateTimeFormat.getFormat("yyyyMMddHHmmss");
    private static final DateTimeFormat DATE_TO_STRING_FORMATTER = DateTimeFormat.getFormat("yyyy MMM d hh:mm:ss");

    /**
     * The timestamp group is sized from the decoder pattern, 14 digits. For
     * refs/rewrite/20200101093005-master-<40 hex chars>-alice the groups are rewrite,
     * 20200101093005, master, the hex id and alice.
     */
    private static final RegExp BRANCH_NAME_SPLITTER = RegExp.compile("^refs/(delete|rewrite)/(\\d{"
            + DATE_DECODER.getPattern().length() + "})-(.*)-([a-z0-9]{40})?-(.*)$");

    public static class BackupRefDetails {

        /**
         * Only STRING_TO_INFO creates instances: type, timestamp, branch, newRev and username come
         * from the ref name, and oldRev and the two comments come from the JSON entry.
         */
        private BackupRefDetails(String type, String ts, String branch, String newRev, String username, String oldRev,
                         String oldRevComment, String newRevComment, String backupRef) {
            this.type = type;
            this.timestamp = ts;
            this.oldRevComment = oldRevComment;
            this.newRevComment = newRevComment;
            // The regex has already ensured the timestamp is 14 digits, matching the
            // yyyyMMddHHmmss decoder.
            Date date = DATE_DECODER.parse(ts);

            // For example, 20200101093005 is shown as 2020 Jan 1 09:30:05.
            String formattedDate = DATE_TO_STRING_FORMATTER.format(date);
            this.formattedDate = formattedDate;

            this.branch = branch;
            this.username = username;
            this.newRev = newRev;
            this.oldRev = oldRev;
            this.backupRef = backupRef;

        }
        public final String type;
        public final String timestamp;
        public final String formattedDate;
        public final String branch;
        public final String username;
        public final String oldRev;
        public final String oldRevComment;
        public final String newRev;
        public final String newRevComment;
        public final String backupRef;

    }

    /**
     * Turns null inputs and ref names that do not match the pattern into null, so that
     * backupRefInfos can filter them out.
     */
    private static final Function<BackupRefInfo, BackupRefDetails> STRING_TO_INFO
            = new Function<BackupRefInfo, BackupRefDetails>() {
        @Override
        public BackupRefDetails apply(BackupRefInfo input) {
            if(input == null) {
                return null;
            }
            MatchResult splitter = BRANCH_NAME_SPLITTER.exec(input.ref());
            // getGroupCount counts the whole match plus the five capture groups, so a successful
            // match gives 6.
            if(splitter == null || splitter.getGroupCount() != 6) {
                return null;
            }
            return new BackupRefDetails(splitter.getGroup(1), splitter.getGroup(2),
                    splitter.getGroup(3), splitter.getGroup(4), splitter.getGroup(5),
                    input.oldRev(), input.oldRevComment(), input.newRevComment(), input.ref());
        }
    };

    public final Collection<BackupRefDetails> backupRefInfos() {
        final BackupRefInfo[] backupRefs = backupRefs();
        // An empty backups array is returned as an empty list without running the stream.
        if (backupRefs.length > 0) {
            return Arrays.stream(backupRefs)
                    .map(STRING_TO_INFO).filter(Objects::nonNull).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }
}
