package com.galroto.gerrit.accessrights;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.jvnet.jaxb2_commons.lang.JAXBToStringStrategy;
import org.jvnet.jaxb2_commons.lang.ToString2;
import org.jvnet.jaxb2_commons.lang.ToStringStrategy2;
import org.jvnet.jaxb2_commons.locator.ObjectLocator;

/**
 * <p>
 * Java class for anonymous complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;all>
 *         &lt;element ref="{}ScmAdmin" minOccurs="0"/>
 *         &lt;element ref="{}ScmDeleteView" minOccurs="0"/>
 *         &lt;element ref="{}ScmCommitView" minOccurs="0"/>
 *         &lt;element ref="{}ScmViewOnly" minOccurs="0"/>
 *         &lt;element ref="{}ScmNone" minOccurs="0"/>
 *       &lt;/all>
 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="keepRightsAddedInGerrit" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {

})
@XmlRootElement(name = "RepoCategory")
public class RepoCategory implements Visitable, ToString2
{

    // Each of the five groups is optional (minOccurs="0" inside xs:all) and stays null when its
    // element is absent. Because of xs:all, propOrder is empty and the elements may appear in any
    // order.
    @XmlElement(name = "ScmAdmin")
    protected AccessRightsGroup scmAdmin;
    @XmlElement(name = "ScmDeleteView")
    protected AccessRightsGroup scmDeleteView;
    @XmlElement(name = "ScmCommitView")
    protected AccessRightsGroup scmCommitView;
    @XmlElement(name = "ScmViewOnly")
    protected AccessRightsGroup scmViewOnly;
    @XmlElement(name = "ScmNone")
    protected AccessRightsGroup scmNone;
    // The schema requires this attribute, but this class does not reject null, so an instance
    // built in code can still lack it.
    @XmlAttribute(name = "name", required = true)
    protected String name;
    // Stored as raw text rather than a boolean, so whatever the attribute holds is kept unchanged.
    @XmlAttribute(name = "keepRightsAddedInGerrit")
    protected String keepRightsAddedInGerrit;

    /**
     * Gets the value of the scmAdmin property.
     * 
     * @return possible object is {@link AccessRightsGroup }
     * 
     */
    public AccessRightsGroup getScmAdmin()
    {
        return scmAdmin;
    }

    /**
     * Sets the value of the scmAdmin property.
     * 
     * @param value
     *            allowed object is {@link AccessRightsGroup }
     * 
     */
    public void setScmAdmin(AccessRightsGroup value)
    {
        this.scmAdmin = value;
    }

    /**
     * Gets the value of the scmDeleteView property.
     * 
     * @return possible object is {@link AccessRightsGroup }
     * 
     */
    public AccessRightsGroup getScmDeleteView()
    {
        return scmDeleteView;
    }

    /**
     * Sets the value of the scmDeleteView property.
     * 
     * @param value
     *            allowed object is {@link AccessRightsGroup }
     * 
     */
    public void setScmDeleteView(AccessRightsGroup value)
    {
        this.scmDeleteView = value;
    }

    /**
     * Gets the value of the scmCommitView property.
     * 
     * @return possible object is {@link AccessRightsGroup }
     * 
     */
    public AccessRightsGroup getScmCommitView()
    {
        return scmCommitView;
    }

    /**
     * Sets the value of the scmCommitView property.
     * 
     * @param value
     *            allowed object is {@link AccessRightsGroup }
     * 
     */
    public void setScmCommitView(AccessRightsGroup value)
    {
        this.scmCommitView = value;
    }

    /**
     * Gets the value of the scmViewOnly property.
     * 
     * @return possible object is {@link AccessRightsGroup }
     * 
     */
    public AccessRightsGroup getScmViewOnly()
    {
        return scmViewOnly;
    }

    /**
     * Sets the value of the scmViewOnly property.
     * 
     * @param value
     *            allowed object is {@link AccessRightsGroup }
     * 
     */
    public void setScmViewOnly(AccessRightsGroup value)
    {
        this.scmViewOnly = value;
    }

    /**
     * Gets the value of the scmNone property.
     * 
     * @return possible object is {@link AccessRightsGroup }
     * 
     */
    public AccessRightsGroup getScmNone()
    {
        return scmNone;
    }

    /**
     * Sets the value of the scmNone property.
     * 
     * @param value
     *            allowed object is {@link AccessRightsGroup }
     * 
     */
    public void setScmNone(AccessRightsGroup value)
    {
        this.scmNone = value;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getName()
    {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setName(String value)
    {
        this.name = value;
    }

    /**
     * Gets the value of the keepRightsAddedInGerrit property.
     * 
     * possible object is {@link String }, "false" when unset
     * 
     */
    public String getKeepRightsAddedInGerrit()
    {
        // An absent attribute reads as "false", so this getter never returns null even when the
        // field is null. Any other value, including other casings, is returned exactly as stored.
        if (keepRightsAddedInGerrit == null)
        {
            return "false";
        }
        else
        {
            return keepRightsAddedInGerrit;
        }

    }

    /**
     * Sets the value of the keepRightsAddedInGerrit property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setKeepRightsAddedInGerrit(String value)
    {
        this.keepRightsAddedInGerrit = value;
    }

    @Override
	public String toString() {
		// A null locator marks this object as the root of the printed output.
		final ToStringStrategy2 strategy = JAXBToStringStrategy.INSTANCE;
		final StringBuilder buffer = new StringBuilder();
		append(null, buffer, strategy);
		return buffer.toString();
	}

	@Override
	public StringBuilder append(ObjectLocator locator, StringBuilder buffer, ToStringStrategy2 strategy) {
		strategy.appendStart(locator, this, buffer);
		appendFields(locator, buffer, strategy);
		strategy.appendEnd(locator, this, buffer);
		return buffer;
	}

	@Override
	public StringBuilder appendFields(ObjectLocator locator, StringBuilder buffer, ToStringStrategy2 strategy) {
		{
			AccessRightsGroup theScmAdmin;
			theScmAdmin = this.getScmAdmin();
			// The presence flag comes from the field rather than from the getter result.
			strategy.appendField(locator, this, "scmAdmin", buffer, theScmAdmin, (this.scmAdmin != null));
		}
		{
			AccessRightsGroup theScmDeleteView;
			theScmDeleteView = this.getScmDeleteView();
			strategy.appendField(locator, this, "scmDeleteView", buffer, theScmDeleteView, (this.scmDeleteView != null));
		}
		{
			AccessRightsGroup theScmCommitView;
			theScmCommitView = this.getScmCommitView();
			strategy.appendField(locator, this, "scmCommitView", buffer, theScmCommitView, (this.scmCommitView != null));
		}
		{
			AccessRightsGroup theScmViewOnly;
			theScmViewOnly = this.getScmViewOnly();
			strategy.appendField(locator, this, "scmViewOnly", buffer, theScmViewOnly, (this.scmViewOnly != null));
		}
		{
			AccessRightsGroup theScmNone;
			theScmNone = this.getScmNone();
			strategy.appendField(locator, this, "scmNone", buffer, theScmNone, (this.scmNone != null));
		}
		{
			String theName;
			theName = this.getName();
			strategy.appendField(locator, this, "name", buffer, theName, (this.name != null));
		}
		{
			String theKeepRightsAddedInGerrit;
			theKeepRightsAddedInGerrit = this.getKeepRightsAddedInGerrit();
			// The getter reports "false" for an unset value, but the flag checks the raw field.
			// This lets the strategy tell a defaulted value from one that was set explicitly.
			strategy.appendField(locator, this, "keepRightsAddedInGerrit", buffer, theKeepRightsAddedInGerrit, (this.keepRightsAddedInGerrit != null));
		}
		return buffer;
	}

	@Override
	public <R, E extends Throwable> R accept(Visitor<R, E> aVisitor)
			throws E {
		// Double dispatch: the static type here selects visit(RepoCategory), and the visitor's
		// result and exception pass straight through.
		return aVisitor.visit(this);
	}
}
