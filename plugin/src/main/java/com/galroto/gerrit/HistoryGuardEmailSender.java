/*
 * Sends a history-protection notice to the members of the site administrator group. init reads the
 * members of the group returned by SiteAdminGroupProvider from the review database and adds each
 * as a TO recipient. format asks HistoryGuardEmailComposer to build the subject and body from the
 * data given through setEmailData. Because format reads emailData, setEmailData must be called
 * before the message is sent.
 */
package com.galroto.gerrit;

import com.galroto.gerrit.providers.SiteAdminGroupProvider;
import com.galroto.gerrit.template.MessageComposer;
import com.galroto.gerrit.template.hp.HistoryGuardEmailComposer;
import com.galroto.gerrit.template.hp.HistoryGuardEmailData;
import com.google.common.base.Optional;
import com.google.gerrit.common.errors.EmailException;
import com.google.gerrit.extensions.api.changes.RecipientType;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.gerrit.reviewdb.client.AccountGroupMember;
import com.google.gerrit.reviewdb.server.ReviewDb;
import com.google.gerrit.server.mail.send.EmailArguments;
import com.google.gerrit.server.mail.send.OutgoingEmail;
import com.google.gwtorm.server.ResultSet;
import com.google.gwtorm.server.SchemaFactory;
import com.google.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends notification email to the administrator group
 */
public class HistoryGuardEmailSender extends OutgoingEmail {
    private static final Logger LOG = LoggerFactory.getLogger(HistoryGuardEmailSender.class);

    private final SiteAdminGroupProvider adminGroupProvider;
    private final SchemaFactory<ReviewDb> dbFactory;
    private final HistoryGuardEmailComposer emailTransformer;

    /**
     * Set by setEmailData and read only in format, where it is passed to compose as is; it stays
     * null until set.
     */
    private HistoryGuardEmailData emailData;

    @Inject
    protected HistoryGuardEmailSender(EmailArguments emailArgs,
            SchemaFactory<ReviewDb> dbFactory,
            SiteAdminGroupProvider adminGroupProvider,
            HistoryGuardEmailComposer emailTransformer) {
        // "ProtectHistory" is the message class name handed to OutgoingEmail.
        super(emailArgs, "ProtectHistory");
        this.dbFactory = dbFactory;
        this.adminGroupProvider = adminGroupProvider;
        this.emailTransformer = emailTransformer;
    }

    /**
     * Adds recipients for email to the sender list
     */
    @Override
    protected void init() throws EmailException {
        // Get the list of recipients and add them to the object
        super.init();
        // Any failure while opening the database or reading members is only logged. The email then
        // goes on with whatever recipients were added before the failure, possibly none.
        try (ReviewDb db = dbFactory.open()) {
            AccountGroup.Id groupId = adminGroupProvider.getId();
            ResultSet<AccountGroupMember> admins = db.accountGroupMembers().byGroup(groupId);
            for (AccountGroupMember admin : admins) {
                // Each group member is added by account id, so the address lookup is left to
                // OutgoingEmail.
                add(RecipientType.TO, admin.getAccountId());
            }
        } catch (Exception e) {
            LOG.warn("Failed to get email addresses of administrators", e);
        }
    }

    /**
     * Runs transform on input data and gets email subject and content
     * from the transformer
     */
    @Override
    protected void format() throws EmailException {
        Optional<MessageComposer.Message> message = emailTransformer.compose(emailData);
        if (message.isPresent()) {
            final MessageComposer.Message msg = message.get();
            setHeader("Subject", msg.subject);
            appendText(msg.content);
        } else {
            // When compose yields nothing, sending stops here (else the footer alone would go out).
            LOG.info("Message data {} was formated to empty body - message will not be sent", emailData);
            throw new EmailException("Empty history protection message");
        }
    }

    /**
     * Provides input for email
     */
    public void setEmailData(HistoryGuardEmailData emailData) {
        this.emailData = emailData;
    }
}
