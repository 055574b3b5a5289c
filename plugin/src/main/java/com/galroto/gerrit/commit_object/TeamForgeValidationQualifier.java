/*
 * Decides from the ref name and the project whether commit validation is skipped; both validators
 * in this package call it.
 */
package com.galroto.gerrit.commit_object;

import com.galroto.gerrit.predicates.IsAllProject;
import com.galroto.gerrit.predicates.IsAllUsers;
import com.galroto.gerrit.predicates.IsMetaRef;
import com.galroto.gerrit.predicates.IsParentProject;
import com.galroto.gerrit.predicates.IsTeamForgeManagedProject;
import com.google.gerrit.reviewdb.client.Project;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
class TeamForgeValidationQualifier {
    
    private final IsParentProject isParent;
    private final IsAllProject isAllProjects;
    private final IsAllUsers isAllUsers;
    private final IsTeamForgeManagedProject isTfProjects;
    private final IsMetaRef isMetaRef;
    
    @Inject
    TeamForgeValidationQualifier(IsParentProject isParent,
            IsAllProject isAllProjects,
            IsAllUsers isAllUsers,
            IsTeamForgeManagedProject isTfProjects,
            IsMetaRef isMetaRef) {
        this.isParent = isParent;
        this.isAllProjects = isAllProjects;
        this.isAllUsers = isAllUsers;
        this.isTfProjects = isTfProjects;
        this.isMetaRef = isMetaRef;
    }
    
    /**
     * Returns true when any one predicate matches, checked in this order: isMetaRef, isParent,
     * isTfProjects, isAllProjects, isAllUsers. Evaluation stops at the first match, so for example
     * a ref accepted by isMetaRef skips validation without any project check.
     */
    boolean skipValidation(String refName, Project.NameKey project) {
        return isMetaRef.test(refName) || isParent.test(project) ||
                isTfProjects.test(project) || isAllProjects.test(project) || isAllUsers.test(project);
    }
}
