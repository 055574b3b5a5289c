/*
 * Converts a Gerrit LabelType into the plugin's Label model, recording its name and whether each
 * discovered copy policy is enabled.
 */
package com.galroto.gerrit.repository.browser.rest;

import com.galroto.gerrit.repository.browser.model.Label;
import com.galroto.gerrit.repository.browser.model.LabelScoresCopyPolicy;
import com.google.gerrit.common.data.LabelType;
import com.google.inject.Inject;

import java.util.Collection;
import java.util.function.Function;

class LabelTypeToLabel implements Function<LabelType, Label> {
    private final Collection<LabelPolicyMapper> mappers;

    @Inject
    LabelTypeToLabel(LabelPolicyMapperProvider policyMapperProvider) {
        // The mappers are captured once at injection; the provider builds its map only at
        // construction.
        this.mappers = policyMapperProvider.getAllMappers();
    }

    @Override
    public Label apply(LabelType input) {
        Label.Builder builder = new Label.Builder()
                .withName(input.getName());
        for (LabelPolicyMapper mapper : mappers) {
            builder.addLabelScoresCopyPolicy(
                    new LabelScoresCopyPolicy(mapper.policy, !mapper.predicate.test(input)));
        }
        return builder.build();
    }
}
