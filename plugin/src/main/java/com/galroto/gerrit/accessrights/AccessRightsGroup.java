package com.galroto.gerrit.accessrights;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

import org.jvnet.jaxb2_commons.lang.JAXBToStringStrategy;
import org.jvnet.jaxb2_commons.lang.ToString2;
import org.jvnet.jaxb2_commons.lang.ToStringStrategy2;
import org.jvnet.jaxb2_commons.locator.ObjectLocator;

/**
 * JAXB-bound group of access rights. One list holds every right of any listed subtype, in document
 * order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AccessRightsGroup", propOrder = {
    "gerritCodeReviewOrGerritVerifyOrGerritSubmit"
})
public class AccessRightsGroup implements Named, Visitable, ToString2
{

    // Unmarshalling picks the BasicAccessRight subclass from the element name. Marshalling picks
    // the element name from the object's runtime class.
    @XmlElements({
        @XmlElement(name = "GerritCodeReview", type = GerritCodeReview.class),
        @XmlElement(name = "GerritVerify", type = GerritVerify.class),
        @XmlElement(name = "GerritSubmit", type = GerritSubmit.class),
        @XmlElement(name = "GerritForgeAuthorIdentity", type = GerritForgeAuthorIdentity.class),
        @XmlElement(name = "GerritForgeCommitterIdentity", type = GerritForgeCommitterIdentity.class),
        @XmlElement(name = "GerritForgeServerIdentity", type = GerritForgeServerIdentity.class),
        @XmlElement(name = "GerritAbandon", type = GerritAbandon.class),
        @XmlElement(name = "GerritRemoveReviewer", type = GerritRemoveReviewer.class),
        @XmlElement(name = "GerritRebase", type = GerritRebase.class),
        @XmlElement(name = "GerritEditTopicName", type = GerritEditTopicName.class),
        @XmlElement(name = "GerritViewDrafts", type = GerritViewDrafts.class),
        @XmlElement(name = "GerritPublishDrafts", type = GerritPublishDrafts.class),
        @XmlElement(name = "GerritDeleteDrafts", type = GerritDeleteDrafts.class),
        @XmlElement(name = "GerritOwner", type = GerritOwner.class),
        @XmlElement(name = "GerritCreateReference", type = GerritCreateReference.class),
        @XmlElement(name = "GerritRead", type = GerritRead.class),
        @XmlElement(name = "GerritPush", type = GerritPush.class),
        @XmlElement(name = "GerritPushMerges", type = GerritPushMerges.class),
        @XmlElement(name = "GerritPushAnnotatedTag", type = GerritPushAnnotatedTag.class),
        @XmlElement(name = "GerritPushSignedTag", type = GerritPushSignedTag.class)
    })
    protected List<BasicAccessRight> gerritCodeReviewOrGerritVerifyOrGerritSubmit;
    // Not part of the XML. afterUnmarshal or the setter fills it; otherwise it stays null.
    @XmlTransient
    private QName jaxbElementName;

    /**
     * Gets the value of the gerritCodeReviewOrGerritVerifyOrGerritSubmit property.
     *
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make
     * to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method
     * for the gerritCodeReviewOrGerritVerifyOrGerritSubmit property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getGerritCodeReviewOrGerritVerifyOrGerritSubmit().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the {@link BasicAccessRight } subtypes listed in the field's element mapping are allowed in the list.
     *
     *
     */
    public List<BasicAccessRight> getGerritCodeReviewOrGerritVerifyOrGerritSubmit() {
        // Lazy creation means this getter never returns null, and the list it returns is the live
        // one.
        if (gerritCodeReviewOrGerritVerifyOrGerritSubmit == null) {
            gerritCodeReviewOrGerritVerifyOrGerritSubmit = new ArrayList<BasicAccessRight>();
        }
        return this.gerritCodeReviewOrGerritVerifyOrGerritSubmit;
    }

    /**
     * Generates a String representation of the contents of this type.
     *
     */
    @Override
    public String toString() {
        final ToStringStrategy2 strategy = JAXBToStringStrategy.INSTANCE;
        final StringBuilder buffer = new StringBuilder();
        append(((ObjectLocator) null), buffer, strategy);
        return buffer.toString();
    }

    /**
     * Appends a String representation of the contents of this type to the 'buffer' parameter.
     *
     */
    @Override
    public StringBuilder append(ObjectLocator locator, StringBuilder buffer, ToStringStrategy2 strategy) {
        strategy.appendStart(locator, this, buffer);
        appendFields(locator, buffer, strategy);
        strategy.appendEnd(locator, this, buffer);
        return buffer;
    }

    /**
     * Appends fields of the object to a String representation.
     *
     */
    @Override
    public StringBuilder appendFields(ObjectLocator locator, StringBuilder buffer, ToStringStrategy2 strategy) {
        {
            List<BasicAccessRight> theGerritCodeReviewOrGerritVerifyOrGerritSubmit;
            // Reads the field rather than the getter first, so toString never creates an empty
            // list. A null list and an empty list both print as absent.
            theGerritCodeReviewOrGerritVerifyOrGerritSubmit = (((this.gerritCodeReviewOrGerritVerifyOrGerritSubmit != null) && (!this.gerritCodeReviewOrGerritVerifyOrGerritSubmit.isEmpty())) ? this.getGerritCodeReviewOrGerritVerifyOrGerritSubmit() : null);
            strategy.appendField(locator, this, "gerritCodeReviewOrGerritVerifyOrGerritSubmit", buffer, theGerritCodeReviewOrGerritVerifyOrGerritSubmit, ((this.gerritCodeReviewOrGerritVerifyOrGerritSubmit != null) && (!this.gerritCodeReviewOrGerritVerifyOrGerritSubmit.isEmpty())));
        }
        return buffer;
    }

    /**
     * Sets the value of the jaxbElementName property.
     *
     *
     */
    @Override
    public void setJAXBElementName(QName name) {
        this.jaxbElementName = name;
    }

    /**
     * Gets the value of the jaxbElementName property.
     *
     *
     */
    @Override
    public QName getJAXBElementName() {
        return this.jaxbElementName;
    }

    /**
     * This method is invoked by the JAXB implementation on each instance when unmarshalling completes.
     *
     */
    public void afterUnmarshal(Unmarshaller u, Object parent) {
        // The name is recorded only when the object was unmarshalled inside a JAXBElement wrapper;
        // otherwise any earlier value is kept.
        if (parent instanceof JAXBElement) {
            this.jaxbElementName = ((JAXBElement) parent).getName();
        }
    }

    /**
     * Accepts the visitor
     *
     */
    @Override
    public <R, E extends Throwable> R accept(Visitor<R, E> aVisitor)
        throws E {
        // Dispatches only to visit(AccessRightsGroup). Child rights are reached through a
        // Traverser, not here.
        return aVisitor.visit(this);
    }
}
