/*
 * Registers the Prolog package name cn with Gerrit's rule engine; the predicates themselves live
 * in that package, not in this class.
 */
package com.galroto.gerrit.workflow;

import com.google.common.collect.ImmutableSet;
import com.google.gerrit.rules.PredicateProvider;

/**
 * Makes the predicates of package "cn" (cn:workflow/2) callable from a project's rules.pl. Gerrit
 * loads them through this class's class loader, so it must ship in the same jar as cn.*.
 */
public class CnPredicateProvider implements PredicateProvider {

    @Override
    public ImmutableSet<String> getPackages() {
        return ImmutableSet.of("cn");
    }
}
