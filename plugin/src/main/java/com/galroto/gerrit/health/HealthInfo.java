/*
 * Health report returned by AllChecks: overall status, host, plugin version, JVM start time as an
 * ISO timestamp, and per-check results keyed by check name. Every instance carries the same
 * constant _type label naming the report kind.
 */
package com.galroto.gerrit.health;

import java.util.Map;

public class HealthInfo {

    private final String _type;
    private final boolean healthy;
    private final String host;
    private final String version;
    private final String startupTime;
    private final Map<String, CheckResult> checks;

    public HealthInfo(boolean healthy,
             String host,
             String version,
             String startupTime,
             Map<String, CheckResult> checks) {
        this._type = "health-report";
        this.healthy = healthy;
        this.host = host;
        this.version = version;
        this.startupTime = startupTime;
        // The map is stored as given, not copied, so later changes by the caller show through
        // getChecks.
        this.checks = checks;
    }

    public String get_type() {
        return _type;
    }

    public boolean isHealthy() {
        return healthy;
    }

    public String getHost() {
        return host;
    }

    public String getVersion() {
        return version;
    }

    public String getStartupTime() {
        return startupTime;
    }

    public Map<String, CheckResult> getChecks() {
        return checks;
    }

}
