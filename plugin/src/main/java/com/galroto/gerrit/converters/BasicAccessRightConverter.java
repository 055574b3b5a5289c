/*
 * Turns one basic Gerrit access right bean into an AccessSection granting that right to a fixed
 * group, by visitor dispatch on the bean's concrete type. Each visit method builds a
 * PermissionRule for the group and then calls createAccessSection. That helper makes a section on
 * the bean's ref pattern holding one named permission with that single rule, and records it in the
 * instance. Label rights (Code-Review, Verified) get a vote range; every other right gets an
 * action, and push and annotated-tag rights also get a force flag. An instance is single-use: a
 * second visit throws, and getAccessSection only works after a visit.
 */
package com.galroto.gerrit.converters;

import com.galroto.gerrit.accessrights.BaseVisitor;
import com.galroto.gerrit.accessrights.BasicAccessRight;
import com.galroto.gerrit.accessrights.GerritAbandon;
import com.galroto.gerrit.accessrights.GerritCodeReview;
import com.galroto.gerrit.accessrights.GerritCreateReference;
import com.galroto.gerrit.accessrights.GerritDeleteDrafts;
import com.galroto.gerrit.accessrights.GerritEditTopicName;
import com.galroto.gerrit.accessrights.GerritForgeAuthorIdentity;
import com.galroto.gerrit.accessrights.GerritForgeCommitterIdentity;
import com.galroto.gerrit.accessrights.GerritForgeServerIdentity;
import com.galroto.gerrit.accessrights.GerritOwner;
import com.galroto.gerrit.accessrights.GerritPublishDrafts;
import com.galroto.gerrit.accessrights.GerritPush;
import com.galroto.gerrit.accessrights.GerritPushAnnotatedTag;
import com.galroto.gerrit.accessrights.GerritPushMerges;
import com.galroto.gerrit.accessrights.GerritPushSignedTag;
import com.galroto.gerrit.accessrights.GerritRead;
import com.galroto.gerrit.accessrights.GerritRebase;
import com.galroto.gerrit.accessrights.GerritRemoveReviewer;
import com.galroto.gerrit.accessrights.GerritSubmit;
import com.galroto.gerrit.accessrights.GerritVerify;
import com.galroto.gerrit.accessrights.GerritViewDrafts;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.gerrit.common.data.AccessSection;
import com.google.gerrit.common.data.GroupReference;
import com.google.gerrit.common.data.Permission;
import com.google.gerrit.common.data.PermissionRule;

class BasicAccessRightConverter extends BaseVisitor<AccessSection, Exception> {

    /**
     * Permission names for the two label rights; both are handled with a vote range instead of an
     * action.
     */
    private static final String VERIFY = "label-Verified";
    private static final String CODE_REVIEW = "label-Code-Review";
    private final GroupReference group;

    /**
     * Stays null until the first visit; once set, it marks this instance as used and is what
     * getAccessSection returns.
     */
    private AccessSection accessSection = null;

    /**
     * checkNotNull throws NullPointerException on a null group, so every rule built later has a
     * group.
     */
    public BasicAccessRightConverter(GroupReference group) {
        this.group = Preconditions.checkNotNull(group);
    }

    /**
     * Returns the same section the visit call returned; calling it before any visit throws
     * IllegalStateException.
     */
    public AccessSection getAccessSection() {
        if (accessSection == null) {
            throw new IllegalStateException("None of visit method was called yet.");
        }
        return accessSection;
    }

    @Override
    public AccessSection visit(GerritAbandon aBean) {
        // The check runs before anything is built, so a reused instance fails before it can
        // replace the stored section.
        checkPrecondition();
        PermissionRule rule = new PermissionRule(group);
        // Action.valueOf needs the exact enum constant name: "ALLOW" works, while "allow" or an
        // unknown value throws IllegalArgumentException. Every action-based visit below parses the
        // value this way.
        rule.setAction(PermissionRule.Action.valueOf(aBean.getValue()));
        return createAccessSection(aBean, "abandon", rule);
    }

    @Override
    public AccessSection visit(GerritCodeReview aBean) {
        checkPrecondition();
        PermissionRule rule = new PermissionRule(group);
        // Label rights set a lower and upper vote bound instead of an action, so the rule's action
        // is left at its default.
        rule.setRange(aBean.getLowerRange(), aBean.getUpperRange());
        return createAccessSection(aBean, CODE_REVIEW, rule);
    }

    @Override
    public AccessSection visit(GerritCreateReference aBean) {
        checkPrecondition();
        PermissionRule rule = new PermissionRule(group);
        rule.setAction(PermissionRule.Action.valueOf(aBean.getValue()));
        return createAccessSection(aBean, "create", rule);
    }

    @Override
    public AccessSection visit(GerritDeleteDrafts aBean) {
        checkPrecondition();
        PermissionRule rule = new PermissionRule(group);
        rule.setAction(PermissionRule.Action.valueOf(aBean.getValue()));
        return createAccessSection(aBean, "deleteDrafts", rule);
    }

    @Override
    public AccessSection visit(GerritEditTopicName aBean) {
        checkPrecondition();
        PermissionRule rule = new PermissionRule(group);
        rule.setAction(PermissionRule.Action.valueOf(aBean.getValue()));
        return createAccessSection(aBean, "editTopicName", rule);
    }

    @Override
    public AccessSection visit(GerritForgeAuthorIdentity aBean) {
        checkPrecondition();
        PermissionRule rule = new PermissionRule(group);
        rule.setAction(PermissionRule.Action.valueOf(aBean.getValue()));
        return createAccessSection(aBean, "forgeAuthor", rule);
    }

    @Override
    public AccessSection visit(GerritForgeCommitterIdentity aBean) {
        checkPrecondition();
        PermissionRule rule = new PermissionRule(group);
        rule.setAction(PermissionRule.Action.valueOf(aBean.getValue()));
        return createAccessSection(aBean, "forgeCommitter", rule);
    }

    @Override
    public AccessSection visit(GerritForgeServerIdentity aBean) {
        checkPrecondition();
        PermissionRule rule = new PermissionRule(group);
        rule.setAction(PermissionRule.Action.valueOf(aBean.getValue()));
        return createAccessSection(aBean, "forgeServerAsCommitter", rule);
    }

    @Override
    public AccessSection visit(GerritOwner aBean) {
        checkPrecondition();
        PermissionRule rule = new PermissionRule(group);
        rule.setAction(PermissionRule.Action.valueOf(aBean.getValue()));
        return createAccessSection(aBean, "owner", rule);
    }

    @Override
    public AccessSection visit(GerritPublishDrafts aBean) {
        checkPrecondition();
        PermissionRule rule = new PermissionRule(group);
        rule.setAction(PermissionRule.Action.valueOf(aBean.getValue()));
        return createAccessSection(aBean, "publishDrafts", rule);
    }

    @Override
    public AccessSection visit(GerritPush aBean) {
        checkPrecondition();
        PermissionRule rule = new PermissionRule(group);
        rule.setAction(PermissionRule.Action.valueOf(aBean.getValue()));
        // Push rights also carry the force flag from the bean; only this visit and the
        // annotated-tag visit set force.
        rule.setForce(Boolean.valueOf(aBean.getForcePush()));
        return createAccessSection(aBean, "push", rule);
    }

    @Override
    public AccessSection visit(GerritPushAnnotatedTag aBean) {
        checkPrecondition();
        PermissionRule rule = new PermissionRule(group);
        rule.setAction(PermissionRule.Action.valueOf(aBean.getValue()));
        rule.setForce(Boolean.valueOf(aBean.getForcePush()));
        // An annotated tag right is stored under the Gerrit permission name createTag.
        return createAccessSection(aBean, "createTag", rule);
    }

    @Override
    public AccessSection visit(GerritPushMerges aBean) {
        checkPrecondition();
        PermissionRule rule = new PermissionRule(group);
        rule.setAction(PermissionRule.Action.valueOf(aBean.getValue()));
        return createAccessSection(aBean, "pushMerge", rule);
    }

    @Override
    public AccessSection visit(GerritPushSignedTag aBean) {
        checkPrecondition();
        PermissionRule rule = new PermissionRule(group);
        rule.setAction(PermissionRule.Action.valueOf(aBean.getValue()));
        // A signed tag right is stored under createSignedTag and, unlike annotated tags, gets no
        // force flag.
        return createAccessSection(aBean, "createSignedTag", rule);
    }

    @Override
    public AccessSection visit(GerritRead aBean) {
        checkPrecondition();
        PermissionRule rule = new PermissionRule(group);
        rule.setAction(PermissionRule.Action.valueOf(aBean.getValue()));
        return createAccessSection(aBean, "read", rule);
    }

    @Override
    public AccessSection visit(GerritRebase aBean) {
        checkPrecondition();
        PermissionRule rule = new PermissionRule(group);
        rule.setAction(PermissionRule.Action.valueOf(aBean.getValue()));
        return createAccessSection(aBean, "rebase", rule);
    }

    @Override
    public AccessSection visit(GerritRemoveReviewer aBean) {
        checkPrecondition();
        PermissionRule rule = new PermissionRule(group);
        rule.setAction(PermissionRule.Action.valueOf(aBean.getValue()));
        return createAccessSection(aBean, "removeReviewer", rule);
    }

    @Override
    public AccessSection visit(GerritSubmit aBean) {
        checkPrecondition();
        PermissionRule rule = new PermissionRule(group);
        rule.setAction(PermissionRule.Action.valueOf(aBean.getValue()));
        return createAccessSection(aBean, "submit", rule);
    }

    @Override
    public AccessSection visit(GerritVerify aBean) {
        checkPrecondition();
        PermissionRule rule = new PermissionRule(group);
        // Verified follows the same range-only handling as Code-Review.
        rule.setRange(aBean.getLowerRange(), aBean.getUpperRange());
        return createAccessSection(aBean, VERIFY, rule);
    }

    @Override
    public AccessSection visit(GerritViewDrafts aBean) {
        checkPrecondition();
        PermissionRule rule = new PermissionRule(group);
        rule.setAction(PermissionRule.Action.valueOf(aBean.getValue()));
        return createAccessSection(aBean, "viewDrafts", rule);
    }

    /**
     * Enforces single use: once a section exists, any further visit throws IllegalStateException,
     * so callers need one converter per right.
     */
    private void checkPrecondition() {
        if (accessSection != null) {
            throw new IllegalStateException("AccessSection already created, please create new instance of this class" +
                    " to create new AccessSection");
        }
    }

    /**
     * Builds a section with exactly one permission holding exactly one rule. The section is keyed
     * by the bean's ref pattern, and the permission takes its exclusive flag from the bean.
     */
    private AccessSection createAccessSection(BasicAccessRight right, String permissionName, PermissionRule permissionRule) {
        // Assigning the field here marks the instance as used and backs getAccessSection.
        accessSection = new AccessSection(right.getRefPattern());
        Permission permission = new Permission(permissionName);
        permission.setExclusiveGroup(Boolean.valueOf(right.getExclusive()));
        permission.setRules(Lists.newArrayList(permissionRule));
        accessSection.setPermissions(Lists.newArrayList(permission));
        return accessSection;
    }
}
