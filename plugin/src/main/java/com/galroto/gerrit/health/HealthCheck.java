/*
 * Base type for health checks, each with a fixed name that keys its result in the report.
 */
package com.galroto.gerrit.health;

public abstract class HealthCheck {

    private final String name;

    public HealthCheck(String name) {
        this.name = name;
    }

    abstract public boolean check();

    public String getName() {
        return this.name;
    }

}
