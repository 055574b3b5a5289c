/*
 * Pure string formatting; no repository is read.
 */
package com.galroto.gerrit.providers;

import com.google.inject.Singleton;

/**
 * The ref holding the dashboards of a TeamForge project. It ends with the project id in
 * parentheses, which is how dashboard sections of other projects are told apart.
 */
@Singleton
public class DashboardRefProvider {

    public String get(String tfProjectId, String projectPath) {
        // Example: path "team/app" and id "p42" give refs/meta/dashboards/team/app(p42).
        return String.format("refs/meta/dashboards/%s(%s)", projectPath, tfProjectId);
    }
}
