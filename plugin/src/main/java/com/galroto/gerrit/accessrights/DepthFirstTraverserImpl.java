/*
 * Walks one level of the access-rights tree per call: for a container it calls accept on each
 * child with the same visitor, and for a leaf it does nothing. It never calls traverse again
 * itself, so deeper levels are reached only when the visitor calls back into the traverser from
 * its visit methods. Order is the list order of repo categories, then five role slots in a fixed
 * order, then the list order of rights in a group. The type parameter E carries the visitor's
 * checked exception out of traverse unchanged.
 */
package com.galroto.gerrit.accessrights;

public class DepthFirstTraverserImpl<E extends Throwable>
    implements Traverser<E>
{


    @Override
    public void traverse(AccessRightsGroup aBean, Visitor<?, E> aVisitor)
        throws E {
        // The getter replaces a null list with an empty one, so a group with no rights yields no
        // visits, and traversal leaves an empty list stored on the bean.
        for (final BasicAccessRight bean : aBean.getGerritCodeReviewOrGerritVerifyOrGerritSubmit()) {
            bean.accept(aVisitor);
        }
    }

    /**
     * Each access right is a leaf with no child beans, so this and the overloads down to
     * GerritViewDrafts have empty bodies.
     */
    @Override
    public void traverse(BasicAccessRight aBean, Visitor<?, E> aVisitor)
        throws E {
    }

    @Override
    public void traverse(GerritAbandon aBean, Visitor<?, E> aVisitor)
        throws E {
    }

    @Override
    public void traverse(GerritCodeReview aBean, Visitor<?, E> aVisitor)
        throws E {
    }

    @Override
    public void traverse(GerritCreateReference aBean, Visitor<?, E> aVisitor)
        throws E {
    }


    @Override
    public void traverse(GerritDeleteDrafts aBean, Visitor<?, E> aVisitor)
        throws E {
    }

    @Override
    public void traverse(GerritEditTopicName aBean, Visitor<?, E> aVisitor)
        throws E {
    }

    @Override
    public void traverse(GerritForgeAuthorIdentity aBean, Visitor<?, E> aVisitor)
        throws E {
    }

    @Override
    public void traverse(GerritForgeCommitterIdentity aBean, Visitor<?, E> aVisitor)
        throws E {
    }

    @Override
    public void traverse(GerritForgeServerIdentity aBean, Visitor<?, E> aVisitor)
        throws E {
    }

    @Override
    public void traverse(GerritOwner aBean, Visitor<?, E> aVisitor)
        throws E {
    }

    @Override
    public void traverse(GerritPublishDrafts aBean, Visitor<?, E> aVisitor)
        throws E {
    }

    @Override
    public void traverse(GerritPush aBean, Visitor<?, E> aVisitor)
        throws E {
    }

    @Override
    public void traverse(GerritPushAnnotatedTag aBean, Visitor<?, E> aVisitor)
        throws E {
    }

    @Override
    public void traverse(GerritPushMerges aBean, Visitor<?, E> aVisitor)
        throws E {
    }

    @Override
    public void traverse(GerritPushSignedTag aBean, Visitor<?, E> aVisitor)
        throws E {
    }

    @Override
    public void traverse(GerritRead aBean, Visitor<?, E> aVisitor)
        throws E {
    }

    @Override
    public void traverse(GerritRebase aBean, Visitor<?, E> aVisitor)
        throws E {
    }

    @Override
    public void traverse(GerritRemoveReviewer aBean, Visitor<?, E> aVisitor)
        throws E {
    }

    @Override
    public void traverse(GerritSubmit aBean, Visitor<?, E> aVisitor)
        throws E {
    }

    @Override
    public void traverse(GerritVerify aBean, Visitor<?, E> aVisitor)
        throws E {
    }

    @Override
    public void traverse(GerritViewDrafts aBean, Visitor<?, E> aVisitor)
        throws E {
    }

    @Override
    public void traverse(RepoCategory aBean, Visitor<?, E> aVisitor)
        throws E {
        // Each of the five role slots is optional and skipped when null; present ones are visited
        // in the order admin, delete-view, commit-view, view-only, none.
        if (aBean.getScmAdmin()!= null) {
            aBean.getScmAdmin().accept(aVisitor);
        }
        if (aBean.getScmDeleteView()!= null) {
            aBean.getScmDeleteView().accept(aVisitor);
        }
        if (aBean.getScmCommitView()!= null) {
            aBean.getScmCommitView().accept(aVisitor);
        }
        if (aBean.getScmViewOnly()!= null) {
            aBean.getScmViewOnly().accept(aVisitor);
        }
        if (aBean.getScmNone()!= null) {
            aBean.getScmNone().accept(aVisitor);
        }
    }

    @Override
    public void traverse(TeamForgeGerritMapping aBean, Visitor<?, E> aVisitor)
        throws E {
        // Categories are handed to the visitor in list order; visiting their role slots needs a
        // further traverse call on each category.
        for (final RepoCategory bean: aBean.getRepoCategory()) {
            bean.accept(aVisitor);
        }
    }

}
