/*
 * Visitor whose every overload returns null without looking at its bean or its children, so a
 * subclass can override only the types it cares about. Overloads are picked by the static type
 * passed to visit, so a bean's accept decides which one runs. Descent into children belongs to a
 * Traverser, not to these methods.
 */
package com.galroto.gerrit.accessrights;

public class BaseVisitor<R, E extends Throwable>
    implements Visitor<R, E>
{


    /**
     * An AccessRightsGroup's accept calls this overload, which ignores the group's list of rights.
     */
    @Override
    public R visit(AccessRightsGroup aBean)
        throws E {
        return null;
    }

    /**
     * BasicAccessRight.accept lands here because `this` there has the static type
     * BasicAccessRight; a subtype reaches its own overload only if its accept passes its own type.
     */
    @Override
    public R visit(BasicAccessRight aBean)
        throws E {
        return null;
    }

    @Override
    public R visit(GerritAbandon aBean)
        throws E {
        return null;
    }

    @Override
    public R visit(GerritCodeReview aBean)
        throws E {
        return null;
    }

    @Override
    public R visit(GerritCreateReference aBean)
        throws E {
        return null;
    }


    @Override
    public R visit(GerritDeleteDrafts aBean)
        throws E {
        return null;
    }

    @Override
    public R visit(GerritEditTopicName aBean)
        throws E {
        return null;
    }

    @Override
    public R visit(GerritForgeAuthorIdentity aBean)
        throws E {
        return null;
    }

    @Override
    public R visit(GerritForgeCommitterIdentity aBean)
        throws E {
        return null;
    }

    @Override
    public R visit(GerritForgeServerIdentity aBean)
        throws E {
        return null;
    }

    @Override
    public R visit(GerritOwner aBean)
        throws E {
        return null;
    }

    @Override
    public R visit(GerritPublishDrafts aBean)
        throws E {
        return null;
    }

    @Override
    public R visit(GerritPush aBean)
        throws E {
        return null;
    }

    @Override
    public R visit(GerritPushAnnotatedTag aBean)
        throws E {
        return null;
    }

    @Override
    public R visit(GerritPushMerges aBean)
        throws E {
        return null;
    }

    @Override
    public R visit(GerritPushSignedTag aBean)
        throws E {
        return null;
    }

    @Override
    public R visit(GerritRead aBean)
        throws E {
        return null;
    }

    @Override
    public R visit(GerritRebase aBean)
        throws E {
        return null;
    }

    @Override
    public R visit(GerritRemoveReviewer aBean)
        throws E {
        return null;
    }

    @Override
    public R visit(GerritSubmit aBean)
        throws E {
        return null;
    }

    @Override
    public R visit(GerritVerify aBean)
        throws E {
        return null;
    }

    @Override
    public R visit(GerritViewDrafts aBean)
        throws E {
        return null;
    }


    /**
     * Returns null and does not descend, just like the two container overloads that follow.
     */
    @Override
    public R visit(RepoCategory aBean)
        throws E {
        return null;
    }

    @Override
    public R visit(TeamForgeGerritMapping aBean)
        throws E {
        return null;
    }

}
