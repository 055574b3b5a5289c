/*
 * Text column that wraps each cell's rendered text in a div whose title attribute holds a per-row
 * tooltip. Subclasses supply both the text and the tooltip. A null or empty tooltip renders the
 * plain cell with no wrapper.
 */
package com.galroto.gerrit.client;

import com.google.common.base.Strings;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.core.client.GWT;
import com.google.gwt.safehtml.client.SafeHtmlTemplates;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.cellview.client.TextColumn;

public abstract class TooltipTextColumn<T> extends TextColumn<T> {

    interface Templates extends SafeHtmlTemplates {

        /**
         * SafeHtmlTemplates escapes the argument before inserting it into the attribute, so
         * tooltip text containing quotes or markup stays inside the title value.
         */
        @Template("<div title=\"{0}\">")
        SafeHtml startToolTip(String tooltip);

        @Template("</div>")
        SafeHtml endToolTip();

    }

    private static final Templates TEMPLATES = GWT.create(Templates.class);

    @Override
    public void render(Cell.Context context, T object, SafeHtmlBuilder sb) {
        String tooltip = getTooltip(object);
        // Skipping the wrapper for null or empty tooltips avoids an empty title attribute on cells
        // that have no tooltip.
        if (Strings.isNullOrEmpty(tooltip)) {
            super.render(context, object, sb);
        } else {
            sb.append(TEMPLATES.startToolTip(tooltip));
            super.render(context, object, sb);
            sb.append(TEMPLATES.endToolTip());
        }
    }

    /**
     * @param object rendered object
     * @return tooltip text
     */
    public abstract String getTooltip(T object);

}
