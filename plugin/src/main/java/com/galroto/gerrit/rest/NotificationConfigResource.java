/*
 * Carries a project name, an error code and a list of notifications as the reply of the
 * notification views.
 */
package com.galroto.gerrit.rest;

import java.util.Collections;
import java.util.List;

/**
 * The notification configuration of a project as the REST views answer it. A non-zero error code
 * says why the request was refused: 1 not a project owner, 2 no right to modify the forum, 3 the
 * configuration could not be read.
 */
public class NotificationConfigResource {
    private final String projectName;
    /**
     * Stays 0, meaning no error, until setErrorCode is called.
     */
    private int errorCode;
    /**
     * Starts as an empty list, so a reply that only sets an error code carries an empty list
     * rather than null.
     */
    private List<NotificationConfig> notifications = Collections.emptyList();

    public NotificationConfigResource(String projectName) {
        this.projectName = projectName;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setNotifications(List<NotificationConfig> notifications) {
        this.notifications = notifications;
    }
}
