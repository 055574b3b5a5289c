/*
 * Immutable holder of a group's UUID and display name, built through Guice assisted injection, so
 * callers pass both values to Factory.create instead of calling the package-private constructor.
 */
package com.galroto.gerrit;

import com.google.gerrit.common.data.GroupDescription;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

/**
 * Description of a TeamForge group as Gerrit shows it: UUID and name, no email or URL.
 */
public class TeamForgeGroupDescriptionBasic implements GroupDescription.Basic {

    public interface Factory {
        TeamForgeGroupDescriptionBasic create(AccountGroup.UUID uuid, String name);
    }

    private final AccountGroup.UUID uuid;
    private final String name;

    @Inject
    TeamForgeGroupDescriptionBasic(@Assisted AccountGroup.UUID uuid, @Assisted String name) {
        this.uuid = uuid;
        this.name = name;
    }

    @Override
    public AccountGroup.UUID getGroupUUID() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * This returns null rather than an empty string to mean no address, and getUrl does the same
     * for the URL.
     */
    @Override
    public String getEmailAddress() {
        return null;
    }

    @Override
    public String getUrl() {
        return null;
    }
}
