package com.galroto.gerrit.accessrights;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

import org.jvnet.jaxb2_commons.lang.JAXBToStringStrategy;
import org.jvnet.jaxb2_commons.lang.ToString2;
import org.jvnet.jaxb2_commons.lang.ToStringStrategy2;
import org.jvnet.jaxb2_commons.locator.ObjectLocator;

/**
 * Base type of every access right. XmlSeeAlso puts all subclasses into a JAXBContext built from
 * this class alone, so their elements can be bound.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "basicAccessRight")
@XmlSeeAlso({
        GerritPushSignedTag.class,
        GerritPushAnnotatedTag.class,
        GerritPushMerges.class,
        GerritPush.class,
        GerritRead.class,
        GerritCreateReference.class,
        GerritOwner.class,
        GerritRemoveReviewer.class,
        GerritEditTopicName.class,
        GerritForgeServerIdentity.class,
        GerritForgeCommitterIdentity.class,
        GerritForgeAuthorIdentity.class,
        GerritDeleteDrafts.class,
        GerritPublishDrafts.class,
        GerritViewDrafts.class,
        GerritRebase.class,
        GerritAbandon.class,
        GerritSubmit.class,
        GerritVerify.class,
        GerritCodeReview.class
})
public class BasicAccessRight implements Visitable, ToString2
{

    // Required in the schema, yet the field has no default, so the getter returns null until it is
    // set or unmarshalled.
    @XmlAttribute(name = "refPattern", required = true)
    protected String refPattern;
    // Held as raw text; it is never parsed into a boolean here.
    @XmlAttribute(name = "exclusive", required = true)
    protected String exclusive;

    /**
     * Gets the value of the refPattern property.
     *
     * @return possible object is {@link String }
     */
    public String getRefPattern() {
        return refPattern;
    }

    /**
     * Sets the value of the refPattern property.
     *
     * @param value allowed object is {@link String }
     */
    public void setRefPattern(String value) {
        this.refPattern = value;
    }

    /**
     * Gets the value of the exclusive property.
     *
     * @return possible object is {@link String }
     */
    public String getExclusive() {
        return exclusive;
    }

    /**
     * Sets the value of the exclusive property.
     *
     * @param value allowed object is {@link String }
     */
    public void setExclusive(String value) {
        this.exclusive = value;
    }

    /**
     * Generates a String representation of the contents of this type.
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
     */
    @Override
    public StringBuilder appendFields(ObjectLocator locator, StringBuilder buffer, ToStringStrategy2 strategy) {
        {
            String theRefPattern;
            theRefPattern = (this.getRefPattern());
            // A null value is flagged as absent, so the strategy may leave the field out.
            strategy.appendField(locator, this, "refPattern", buffer, theRefPattern, (this.refPattern != null));
        }
        {
            String theExclusive;
            theExclusive = (this.getExclusive());
            strategy.appendField(locator, this, "exclusive", buffer, theExclusive, (this.exclusive != null));
        }
        return buffer;
    }

    /**
     * Accepts the visitor
     */
    @Override
    public <R, E extends Throwable> R accept(Visitor<R, E> aVisitor)
            throws E {
        // The overload is chosen from the static type, so this always calls
        // visit(BasicAccessRight). A subclass reaches its own visit overload only by overriding
        // accept.
        return aVisitor.visit(this);
    }
}
