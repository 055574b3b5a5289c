/*
 * Wraps a list of LineComment under the type tag "collection", set in the constructor. The list
 * starts null, so until setLineComments runs, getLineComments returns null rather than an empty
 * list and JSON output holds only _type.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {"lineComments", "_type"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class LineComments {

    // Stored exactly as passed to setLineComments, without copying.
    private List<LineComment> lineComments;

    private String _type;

    public static final String TYPE = "collection";

    public LineComments() {
        this.set_type(TYPE);
    }

    public List<LineComment> getLineComments() {
        return lineComments;
    }

    public void setLineComments(List<LineComment> lineComments) {
        this.lineComments = lineComments;
    }

    public String get_type() {
        return _type;
    }

    public void set_type(String _type) {
        this._type = _type;
    }
}
