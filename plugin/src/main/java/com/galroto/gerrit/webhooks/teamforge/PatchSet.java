/*
 * Holds a copy of a Gerrit patch set attribute in the shape sent to TeamForge. Instances are
 * created through the assisted-injection Factory, which takes the injected collaborators from
 * Guice.
 */
package com.galroto.gerrit.webhooks.teamforge;

import com.google.gerrit.extensions.client.ChangeKind;
import com.google.gerrit.server.data.PatchSetAttribute;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import java.util.List;

class PatchSet {

    public final int number;
    public final String revision;
    public final List<String> parents;
    public final String ref;
    public final Identity uploader;
    public final String createdOn;
    public final Identity author;
    public final boolean isDraft;
    public final ChangeKind kind;
    public final int sizeInsertions;
    public final int sizeDeletions;

    @Inject
    PatchSet(
            Provider<Identity.Builder> provider,
            DateTimeTransformer toDateTime,
            @Assisted PatchSetAttribute ps) {
        this.number = ps.number;
        this.revision = ps.revision;
        // The parents list is stored by reference, not copied.
        this.parents = ps.parents;
        this.ref = ps.ref;
        // Uploader and author each get their own builder from the provider, so the two identities
        // are built separately.
        this.uploader = provider.get().withAccount(ps.uploader).build();
        // createdOn must be non-null: it is unboxed with longValue() and handed to the date
        // formatter.
        this.createdOn = toDateTime.apply(ps.createdOn.longValue());
        this.author = provider.get().withAccount(ps.author).build();
        this.isDraft = ps.isDraft;
        this.kind = ps.kind;
        this.sizeInsertions = ps.sizeInsertions;
        this.sizeDeletions = ps.sizeDeletions;
    }

    interface Factory {
        PatchSet create(PatchSetAttribute ps);
    }
}
