/*
 * Code browser path provider that reports no path: get always returns absent.
 */
package com.galroto.gerrit.providers;

import com.google.common.base.Optional;

public class TeamForgeCodeBrowserPathProvider62 implements TeamForgeCodeBrowserPathProvider {

    @Override
    public Optional<String> get() {
        return Optional.absent();
    }
}
