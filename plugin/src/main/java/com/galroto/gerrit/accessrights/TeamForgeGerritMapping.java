/*
 * JAXB root object holding the RepoCategory children in document order. Unmarshalling fills the
 * list, and callers read or extend it through the getter. toString formats the object with the
 * JAXB strategy. accept lets a visitor start its walk at the root.
 */
package com.galroto.gerrit.accessrights;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.jvnet.jaxb2_commons.lang.JAXBToStringStrategy;
import org.jvnet.jaxb2_commons.lang.ToString2;
import org.jvnet.jaxb2_commons.lang.ToStringStrategy2;
import org.jvnet.jaxb2_commons.locator.ObjectLocator;

/**
 * Root element of TeamForgeGerritMappings.xml: the repo categories in document order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "repoCategory"
})
@XmlRootElement(name = "TeamForgeGerritMapping")
public class TeamForgeGerritMapping implements Visitable, ToString2
{

    // Stays null until unmarshalling adds a RepoCategory or the getter creates an empty list.
    @XmlElement(name = "RepoCategory")
    protected List<RepoCategory> repoCategory;

    /**
     * Returns the live list, created when absent.
     */
    public List<RepoCategory> getRepoCategory() {
        // Created lazily, so callers can always add to the returned list. Changes to it go
        // straight into this object.
        if (repoCategory == null) {
            repoCategory = new ArrayList<RepoCategory>();
        }
        return this.repoCategory;
    }

    @Override
    public String toString() {
        final ToStringStrategy2 strategy = JAXBToStringStrategy.INSTANCE;
        final StringBuilder buffer = new StringBuilder();
        // A null locator marks this object as the root of the formatted output.
        append(((ObjectLocator) null), buffer, strategy);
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
        // An empty list is reported the same way as a null one: value null and valueSet false.
        boolean present = (this.repoCategory != null) && !this.repoCategory.isEmpty();
        strategy.appendField(locator, this, "repoCategory", buffer, present ? this.repoCategory : null, present);
        return buffer;
    }

    @Override
    public <R, E extends Throwable> R accept(Visitor<R, E> aVisitor)
        throws E {
        return aVisitor.visit(this);
    }
}
