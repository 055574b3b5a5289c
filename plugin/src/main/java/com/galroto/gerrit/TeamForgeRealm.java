/*
 * Gerrit realm backend that gives one fixed domain string for these accounts and refuses every
 * account field edit.
 */
package com.galroto.gerrit;

import com.google.gerrit.extensions.client.AccountFieldName;
import com.google.gerrit.server.auth.RealmBackend;
import com.google.inject.Singleton;

/**
 * Realm of the accounts TeamForgeAuthBackend authenticates. Their user name, full name and email
 * addresses are kept in TeamForge and copied into Gerrit, so Gerrit lets none of them be edited.
 */
@Singleton
public class TeamForgeRealm implements RealmBackend {

    static final String DOMAIN = "teamforge";

    @Override
    public String getDomain() {
        return DOMAIN;
    }

    /**
     * The result is false for every AccountFieldName value the method is given.
     */
    @Override
    public boolean allowsEdit(AccountFieldName field) {
        return false;
    }
}
