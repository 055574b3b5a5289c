/*
 * Stores a repository's quality gate as XML wrapped inside a one-line Prolog submit rule in the
 * project's refs/meta/config, and reads it back. Reads go through RefsMetaProvider and unwrap the
 * XML before turning it into a QualityGateInfo. Writes look up a named gate among the XML
 * documents from QualityGateProvider, then validate and format it, wrap it in the rule text and
 * save it with RepositoryConfigSaver after an owner check. Read and write failures become
 * AppException instances carrying HTTP statuses.
 */
package com.galroto.gerrit.repository.browser.rest;

import com.galroto.gerrit.providers.RefsMetaProvider;
import com.galroto.gerrit.repository.browser.errorhandling.AppException;
import com.galroto.gerrit.repository.browser.model.QualityGateInfo;
import com.galroto.gerrit.workers.RepositoryConfigSaver;
import com.google.common.base.Strings;
import com.google.gerrit.common.ProjectUtil;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.CurrentUser;
import com.google.gerrit.server.git.MetaDataUpdate;
import com.google.gerrit.server.git.VersionedMetaData;
import com.google.gerrit.server.project.ProjectCache;
import com.google.gerrit.server.project.ProjectControl;
import com.google.gerrit.server.project.ProjectState;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.Collection;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.ws.rs.ForbiddenException;
import javax.ws.rs.core.Response;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.w3c.dom.Document;

/**
 * The quality gates handler to read all available quality gates xmls and set/get the current quality gate for the repository.
 */
public class QualityGateHandler {

    /**
     * Parts of the stored rule text: for formatted XML X, the stored text is
     * submit_rule(Z):-cn:workflow('X', Z). extractXmlFromRulesPl strips this same prefix and
     * suffix to recover X, so these three strings must stay consistent.
     */
    private static final String SUBMIT_RULE_PREFIX = "submit_rule(Z):-cn:workflow('";

    private static final String SUBMIT_RULE_SUFFIX = "', Z).";

    private static final String SUBMIT_RULE_FORMAT = SUBMIT_RULE_PREFIX + "%s" + SUBMIT_RULE_SUFFIX;

    private RefsMetaProvider refsMetaProvider;

    private final ProjectCache projectCache;

    private final RepositoryConfigSaver repoConfigSaver;

    private final QualityGateProvider qualityGateProvider;

    /**
     * Matches a document whose root element has a name attribute exactly equal to the given name.
     * Null documents and documents without a root element never match.
     */
    private static final Predicate<Document> FIND_BY_NAME(String name) {
        return new Predicate<Document>() {

            @Override
            public boolean test(Document input) {
                if (input == null || input.getDocumentElement() == null) {
                    return false;
                }
                return (input.getDocumentElement().hasAttribute("name") && input
                        .getDocumentElement().getAttribute("name").equals(name));
            }
        };
    }

    @Inject
    public QualityGateHandler(RefsMetaProvider refsMetaProvider,
            ProjectCache projectCache, RepositoryConfigSaver repoConfigSaver,
            QualityGateProvider qualityGateProvider) {
        this.refsMetaProvider = refsMetaProvider;
        this.projectCache = projectCache;
        this.repoConfigSaver = repoConfigSaver;
        this.qualityGateProvider = qualityGateProvider;
    }

    /**
     * Returns the stored rule text held by the quality gate metadata, loading the repository's
     * config through getRefsMetaConfig.
     */
    public String getRulesPl(String repoKey) throws AppException {
        Project.NameKey nameKey = getName(repoKey);
        RefsMetaProvider.RefsMeta.Config config = getRefsMetaConfig(nameKey);
        return config.qualityGateMeta().getQualityGate();
    }

    /**
     * Requires the caller to own the project, checked through the cached ProjectState, and throws
     * the JAX-RS ForbiddenException otherwise. The new text is set on the loaded metadata first,
     * then that same config's update handle and versioned metadata go to the saver. A write or
     * lock failure becomes a 500.
     */
    public void setRulesPl(CurrentUser user, String repoKey, String rulesPl)
            throws AppException {
        Project.NameKey nameKey = getName(repoKey);

        ProjectState projectState = projectCache.get(nameKey);
        ProjectControl userControl = projectState.controlFor(user);
        if (!userControl.isOwner()) {
            throw new ForbiddenException(
                    "User not authorized to set repository parameters");
        }
        RefsMetaProvider.RefsMeta.Config config = getRefsMetaConfig(nameKey);
        config.qualityGateMeta().setQualityGate(rulesPl);

        MetaDataUpdate metaDataUpdate = config.qualityGateMetaConfigUpdate();
        VersionedMetaData versionedMetaData = config.qualityGateMetaConfig();
        Project project = config.projectConfig().getProject();

        try {
            repoConfigSaver.save(metaDataUpdate, versionedMetaData, project);
        } catch (IOException | RepositoryConfigSaver.LockFailureException e) {
            throw new AppException(
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    "AccessConfigError",
                    "Unable to write to ref/meta/config for repo " + repoKey,
                    e.getMessage(), null);
        }
    }

    /**
     * Empty or whitespace-only rule text means no gate is set and yields a blank QualityGateInfo.
     * Otherwise the text must have the prefix and suffix shape, or a 404 reports a custom rules
     * file, and the extracted XML is validated before conversion.
     */
    public QualityGateInfo getQualityGate(String repoKey) throws AppException {
        String rulesPl = getRulesPl(repoKey).trim();

        if (Strings.isNullOrEmpty(rulesPl)) {
            QualityGateInfo empty = new QualityGateInfo();
            return empty;
        }

        String xml = extractXmlFromRulesPl(rulesPl.trim());
        QualityGateXmlHelper.validateXML(xml);

        return QualityGateXmlHelper.getQualityGateInfo(xml);
    }

    /**
     * The gate name is resolved and its XML validated before setRulesPl checks ownership, so an
     * unknown name yields 404 whatever the caller's rights.
     */
    public void setQualityGate(CurrentUser user, String repoKey, String ruleName)
            throws AppException {
        String qualityGateXml = getQualityGateXmlForName(ruleName);
        QualityGateXmlHelper.validateXML(qualityGateXml);

        String rulesPl = generateRulesPlFromQualityGate(qualityGateXml);
        setRulesPl(user, repoKey, rulesPl);
    }

    /**
     * Converts read or parse failures of the project config into a 500 that carries the underlying
     * message.
     */
    private RefsMetaProvider.RefsMeta.Config getRefsMetaConfig(Project.NameKey nameKey) throws AppException {
        RefsMetaProvider.RefsMeta.Config config = null;
        try {
            config = refsMetaProvider.getConfig(nameKey);
        } catch (IOException | ConfigInvalidException e) {
            throw new AppException(
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    "AccessConfigError",
                    "Unable to read from refs/meta/config for repo"
                            + nameKey.get(), e.getMessage(), null);
        }
        return config;
    }

    /**
     * Converts each document from the provider into a QualityGateInfo, keeping the provider's
     * order.
     */
    public Collection<QualityGateInfo> listQualityGates() {
        return qualityGateProvider.get().stream()
                .map(QualityGateXmlHelper.DOC_TO_QUALITY_GATE)
                .collect(Collectors.toList());
    }

    private Project.NameKey getName(String name) {
        return Project.NameKey.parse(ProjectUtil.stripGitSuffix(name));
    }

    /**
     * Takes the text between the prefix and the last occurrence of the suffix, so prefix + X +
     * suffix yields exactly X. Text that does not start with the prefix, or that lacks the suffix,
     * is treated as a custom rules file.
     */
    private String extractXmlFromRulesPl(String rulesPl) throws AppException {
        int endOfXml = rulesPl.lastIndexOf(SUBMIT_RULE_SUFFIX);
        if (rulesPl.startsWith(SUBMIT_RULE_PREFIX) && endOfXml != -1) {
            return rulesPl.substring(SUBMIT_RULE_PREFIX.length(), endOfXml);
        }
        throw new AppException(Response.Status.NOT_FOUND.getStatusCode(),
                "AccessConfigError",
                "Custom rules.pl file detected. No quality gate xml found.", null, null);
    }

    private String generateRulesPlFromQualityGate(String qualityGateXml)
            throws AppException {
        String formattedXml = QualityGateXmlHelper.format(qualityGateXml);

        return String.format(SUBMIT_RULE_FORMAT, formattedXml);
    }

    /**
     * If several documents share the name, findAny may return any one of them. If none matches,
     * the result is a 404.
     */
    private String getQualityGateXmlForName(String ruleName)
            throws AppException {
        Optional<Document> doc = qualityGateProvider.get().stream()
                .filter(FIND_BY_NAME(ruleName)).findAny();
        if (!doc.isPresent()) {
            throw new AppException(Response.Status.NOT_FOUND.getStatusCode(),
                    "AccessConfigError",
                    "Quality gate rule '" + ruleName + "' not found.", null, null);
        }

        return QualityGateXmlHelper.getFormattedXml(doc.get());
    }
}
