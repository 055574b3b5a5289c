/*
 * Keys a Label by its name when labels are indexed into a map.
 */
package com.galroto.gerrit.repository.browser.rest;

import com.galroto.gerrit.repository.browser.model.Label;

import java.util.function.Function;

class LabelToUniqueIndex implements Function<Label, String> {
    @Override
    public String apply(Label input) {
        return input.name;
    }
}
