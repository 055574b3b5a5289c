/*
 * Tells Guice which converter and file-name chooser to inject for HistoryGuardEmailData, both of
 * which HistoryGuardEmailComposer needs. TypeLiteral is required because the bound interfaces are
 * generic, and a plain class key cannot carry the type argument.
 */
package com.galroto.gerrit.template;

import com.galroto.gerrit.template.hp.HistoryGuardEmailComposer;
import com.galroto.gerrit.template.hp.HistoryGuardEmailData;
import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;

/**
 * Binds how notification messages are composed from templates: the template variables and the
 * template file of each kind of message.
 */
public class MailTemplateModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(new TypeLiteral<ToBaseContextConverter<HistoryGuardEmailData>>() {})
                .to(HistoryGuardEmailComposer.ContextConverter.class);
        bind(new TypeLiteral<TemplateFileNameProvider<HistoryGuardEmailData>>() {})
                .to(HistoryGuardEmailComposer.FileNameProvider.class);
    }
}
