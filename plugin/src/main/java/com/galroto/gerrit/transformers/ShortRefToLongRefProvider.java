/*
 * Delegates to RefNames.fullName and adds nothing. As an injectable singleton it can be swapped
 * out in Guice bindings.
 */
package com.galroto.gerrit.transformers;

import com.google.gerrit.reviewdb.client.RefNames;
import com.google.inject.Singleton;

/**
 * Turns a branch name as Gerrit's ref-updated events give it ("master") into the full ref
 * ("refs/heads/master"); a name that already starts with "refs/" is kept.
 */
@Singleton
public class ShortRefToLongRefProvider {

  public String getLongRef(String refName) {
    return RefNames.fullName(refName);
  }
}
