package com.galroto.gerrit.accessrights;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the com.galroto.gerrit.accessrights package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _ScmAdmin_QNAME = new QName("", "ScmAdmin");
    private final static QName _ScmDeleteView_QNAME = new QName("",
            "ScmDeleteView");
    private final static QName _ScmCommitView_QNAME = new QName("",
            "ScmCommitView");
    private final static QName _ScmViewOnly_QNAME = new QName("",
            "ScmViewOnly");
    private final static QName _ScmNone_QNAME = new QName("", "ScmNone");

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package: com.galroto.gerrit.accessrights
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link AccessRightsGroup }
     * 
     */
    public AccessRightsGroup createAccessRightsGroup() {
        // Each call returns a fresh, unpopulated instance. The no-argument factories below all
        // follow this pattern and keep no state.
        return new AccessRightsGroup();
    }

    /**
     * Create an instance of {@link TeamForgeGerritMapping }
     * 
     */
    public TeamForgeGerritMapping createTeamForgeGerritMapping() {
        return new TeamForgeGerritMapping();
    }

    /**
     * Create an instance of {@link RepoCategory }
     * 
     */
    public RepoCategory createRepoCategory() {
        return new RepoCategory();
    }

    /**
     * Create an instance of {@link GerritCodeReview }
     * 
     */
    public GerritCodeReview createGerritCodeReview() {
        return new GerritCodeReview();
    }

    /**
     * Create an instance of {@link BasicAccessRight }
     * 
     */
    public BasicAccessRight createBasicAccessRight() {
        return new BasicAccessRight();
    }

    /**
     * Create an instance of {@link GerritVerify }
     * 
     */
    public GerritVerify createGerritVerify() {
        return new GerritVerify();
    }

    /**
     * Create an instance of {@link GerritSubmit }
     * 
     */
    public GerritSubmit createGerritSubmit() {
        return new GerritSubmit();
    }

    /**
     * Create an instance of {@link GerritAbandon }
     * 
     */
    public GerritAbandon createGerritAbandon() {
        return new GerritAbandon();
    }

    /**
     * Create an instance of {@link GerritRebase }
     * 
     */
    public GerritRebase createGerritRebase() {
        return new GerritRebase();
    }

    /**
     * Create an instance of {@link GerritViewDrafts }
     * 
     */
    public GerritViewDrafts createGerritViewDrafts() {
        return new GerritViewDrafts();
    }

    /**
     * Create an instance of {@link GerritPublishDrafts }
     * 
     */
    public GerritPublishDrafts createGerritPublishDrafts() {
        return new GerritPublishDrafts();
    }

    /**
     * Create an instance of {@link GerritDeleteDrafts }
     * 
     */
    public GerritDeleteDrafts createGerritDeleteDrafts() {
        return new GerritDeleteDrafts();
    }

    /**
     * Create an instance of {@link GerritForgeAuthorIdentity }
     * 
     */
    public GerritForgeAuthorIdentity createGerritForgeAuthorIdentity() {
        return new GerritForgeAuthorIdentity();
    }

    /**
     * Create an instance of {@link GerritForgeCommitterIdentity }
     * 
     */
    public GerritForgeCommitterIdentity createGerritForgeCommitterIdentity() {
        return new GerritForgeCommitterIdentity();
    }

    /**
     * Create an instance of {@link GerritForgeServerIdentity }
     * 
     */
    public GerritForgeServerIdentity createGerritForgeServerIdentity() {
        return new GerritForgeServerIdentity();
    }

    /**
     * Create an instance of {@link GerritEditTopicName }
     * 
     */
    public GerritEditTopicName createGerritEditTopicName() {
        return new GerritEditTopicName();
    }

    /**
     * Create an instance of {@link GerritRemoveReviewer }
     * 
     */
    public GerritRemoveReviewer createGerritRemoveReviewer() {
        return new GerritRemoveReviewer();
    }

    /**
     * Create an instance of {@link GerritOwner }
     * 
     */
    public GerritOwner createGerritOwner() {
        return new GerritOwner();
    }

    /**
     * Create an instance of {@link GerritCreateReference }
     * 
     */
    public GerritCreateReference createGerritCreateReference() {
        return new GerritCreateReference();
    }

    /**
     * Create an instance of {@link GerritRead }
     * 
     */
    public GerritRead createGerritRead() {
        return new GerritRead();
    }

    /**
     * Create an instance of {@link GerritPush }
     * 
     */
    public GerritPush createGerritPush() {
        return new GerritPush();
    }

    /**
     * Create an instance of {@link GerritPushMerges }
     * 
     */
    public GerritPushMerges createGerritPushMerges() {
        return new GerritPushMerges();
    }

    /**
     * Create an instance of {@link GerritPushAnnotatedTag }
     * 
     */
    public GerritPushAnnotatedTag createGerritPushAnnotatedTag() {
        return new GerritPushAnnotatedTag();
    }

    /**
     * Create an instance of {@link GerritPushSignedTag }
     * 
     */
    public GerritPushSignedTag createGerritPushSignedTag() {
        return new GerritPushSignedTag();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}
     * {@link AccessRightsGroup }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "", name = "ScmAdmin")
    public JAXBElement<AccessRightsGroup> createScmAdmin(
            AccessRightsGroup value) {
        // Stamps the element name onto the group itself before wrapping it, so the group keeps its
        // role after the JAXBElement is dropped. This mutates the argument: passing the same group
        // to two of these methods leaves it with the last name set. A null value throws
        // NullPointerException here.
        value.setJAXBElementName(new QName("", "ScmAdmin"));
        // A null scope declares a global element, which matches the ref elements used in
        // RepoCategory.
        return new JAXBElement<AccessRightsGroup>(_ScmAdmin_QNAME,
                AccessRightsGroup.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}
     * {@link AccessRightsGroup }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "", name = "ScmDeleteView")
    public JAXBElement<AccessRightsGroup> createScmDeleteView(
            AccessRightsGroup value) {
        // Same pattern as createScmAdmin. This QName must stay equal to _ScmDeleteView_QNAME.
        value.setJAXBElementName(new QName("", "ScmDeleteView"));
        return new JAXBElement<AccessRightsGroup>(_ScmDeleteView_QNAME,
                AccessRightsGroup.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}
     * {@link AccessRightsGroup }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "", name = "ScmCommitView")
    public JAXBElement<AccessRightsGroup> createScmCommitView(
            AccessRightsGroup value) {
        // Same pattern as createScmAdmin. This QName must stay equal to _ScmCommitView_QNAME.
        value.setJAXBElementName(new QName("", "ScmCommitView"));
        return new JAXBElement<AccessRightsGroup>(_ScmCommitView_QNAME,
                AccessRightsGroup.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}
     * {@link AccessRightsGroup }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "", name = "ScmViewOnly")
    public JAXBElement<AccessRightsGroup> createScmViewOnly(
            AccessRightsGroup value) {
        // Same pattern as createScmAdmin. This QName must stay equal to _ScmViewOnly_QNAME.
        value.setJAXBElementName(new QName("", "ScmViewOnly"));
        return new JAXBElement<AccessRightsGroup>(_ScmViewOnly_QNAME,
                AccessRightsGroup.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}
     * {@link AccessRightsGroup }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "", name = "ScmNone")
    public JAXBElement<AccessRightsGroup> createScmNone(AccessRightsGroup value) {
        // Same pattern as createScmAdmin. This QName must stay equal to _ScmNone_QNAME.
        value.setJAXBElementName(new QName("", "ScmNone"));
        return new JAXBElement<AccessRightsGroup>(_ScmNone_QNAME,
                AccessRightsGroup.class, null, value);
    }

}
