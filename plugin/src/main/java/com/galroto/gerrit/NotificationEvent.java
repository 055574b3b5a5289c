/*
 * An immutable pair of project name and username; getProject and getUser return them exactly as
 * given, nulls included.
 */
package com.galroto.gerrit;

/**
 * Something that happened in a project and may be sent to the project's notification
 * transports.
 */
public class NotificationEvent {
    private final String projectName;
    private final String username;

    public NotificationEvent(String projectName, String username) {
        this.projectName = projectName;
        this.username = username;
    }

    public String getProject() {
        return projectName;
    }

    public String getUser() {
        return username;
    }

    @Override
    public String toString() {
        // getClass().getSimpleName() names the runtime class, so a subclass Sub prints as
        // Sub{project=p, user=u}.
        return String.format("%s{project=%s, user=%s}", getClass().getSimpleName(), projectName,
                username);
    }
}
