/*
 * One-shot builder: withLabelType stores the source, and build() assembles a new LabelType from
 * it. The copy gets its own value objects, value list and ref-pattern list, and every listed flag
 * is copied. withLabelType must be called before build().
 */
package com.galroto.gerrit.providers;

import com.google.gerrit.common.data.LabelType;
import com.google.gerrit.common.data.LabelValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a copy of a label type that can be changed without touching the original.
 */
public class LabelTypeCopyBuilder {

    /**
     * Read by build() but never modified. Calling build() twice gives two independent copies.
     */
    private LabelType source;

    public LabelTypeCopyBuilder withLabelType(LabelType labelType) {
        this.source = labelType;
        return this;
    }

    public LabelType build() {
        List<LabelValue> values = new ArrayList<>();
        for (LabelValue v : source.getValues()) {
            // New LabelValue objects rather than shared ones, so edits to the copy's values cannot
            // reach the source.
            values.add(new LabelValue(v.getValue(), v.getText()));
        }
        // Only the name and values go through the constructor. Any LabelType setting not copied
        // below keeps the constructor's default in the copy.
        LabelType copy = new LabelType(source.getName(), values);
        copy.setFunctionName(source.getFunctionName());
        copy.setDefaultValue(source.getDefaultValue());
        copy.setCanOverride(source.canOverride());
        copy.setAllowPostSubmit(source.allowPostSubmit());
        copy.setCopyMinScore(source.isCopyMinScore());
        copy.setCopyMaxScore(source.isCopyMaxScore());
        copy.setCopyAllScoresOnMergeFirstParentUpdate(source.isCopyAllScoresOnMergeFirstParentUpdate());
        copy.setCopyAllScoresOnTrivialRebase(source.isCopyAllScoresOnTrivialRebase());
        copy.setCopyAllScoresIfNoCodeChange(source.isCopyAllScoresIfNoCodeChange());
        copy.setCopyAllScoresIfNoChange(source.isCopyAllScoresIfNoChange());
        // A null pattern list is not copied, so the copy keeps whatever patterns its constructor
        // set.
        if (source.getRefPatterns() != null) {
            copy.setRefPatterns(new ArrayList<>(source.getRefPatterns()));
        }
        return copy;
    }
}
