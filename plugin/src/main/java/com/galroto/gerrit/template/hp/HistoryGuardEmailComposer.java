/*
 * Plugs two strategies for HistoryGuardEmailData into the generic MessageComposer.
 * ContextConverter exposes the data's fields to the template, and FileNameProvider picks the
 * template from the action. The composer only forwards these injected pieces, which
 * MailTemplateModule binds to the two nested classes.
 */
package com.galroto.gerrit.template.hp;

import com.galroto.gerrit.template.MessageComposer;
import com.galroto.gerrit.template.TemplateFactory;
import com.galroto.gerrit.template.TemplateFileNameProvider;
import com.galroto.gerrit.template.ToBaseContextConverter;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.apache.velocity.VelocityContext;

/**
 * Subject and text of a history protection notification (e-mail to the site administrators, forum
 * post), from the template of the notification's action.
 */
@Singleton
public class HistoryGuardEmailComposer extends MessageComposer<HistoryGuardEmailData> {

    @Inject
    HistoryGuardEmailComposer(TemplateFactory templateFactory,
            ToBaseContextConverter<HistoryGuardEmailData> toContextConverter,
            TemplateFileNameProvider<HistoryGuardEmailData> fileNameProvider) {
        super(templateFactory, toContextConverter, fileNameProvider);
    }

    /**
     * The template variables: $projectName, $userName, $branchName, $oldRev, $newRev.
     */
    public static class ContextConverter implements ToBaseContextConverter<HistoryGuardEmailData> {
        @Override
        public VelocityContext convert(HistoryGuardEmailData data) {
            VelocityContext context = new VelocityContext();
            // These keys are the only names templates can use; the from field is not exposed.
            context.put("projectName", data.projectName);
            context.put("userName", data.userName);
            context.put("branchName", data.branchName);
            context.put("oldRev", data.oldRev);
            context.put("newRev", data.newRev);
            return context;
        }
    }

    /**
     * One template per action, e.g. hp/HistoryGuard_REWRITE_PROTECTION.vm beside this class.
     */
    public static class FileNameProvider implements TemplateFileNameProvider<HistoryGuardEmailData> {
        @Override
        public String get(HistoryGuardEmailData data) {
            // Example: PERMANENT_DELETE gives "hp/HistoryGuard_PERMANENT_DELETE.vm". Renaming an
            // enum constant therefore means renaming its template file, and a null action throws
            // NullPointerException here.
            return "hp/HistoryGuard_" + data.action.name() + ".vm";
        }
    }
}
