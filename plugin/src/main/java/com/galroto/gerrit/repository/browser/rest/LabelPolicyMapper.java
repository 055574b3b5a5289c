/*
 * Pairs a copy-policy name with two method handles on LabelType, one reading the policy's boolean
 * flag and one writing it. The predicate answers true when the flag is off, so callers negate it
 * to get the flag's value. Both wrappers log and rethrow any failure from their handle as a
 * RuntimeException.
 */
package com.galroto.gerrit.repository.browser.rest;

import com.google.gerrit.common.data.LabelType;

import java.lang.invoke.MethodHandle;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class LabelPolicyMapper {
    public final String policy;

    public final IsPolicyDisabled predicate;
    public final PolicySetter setter;

    static class PolicySetter {
        private static final Logger LOG = LoggerFactory.getLogger(PolicySetter.class);

        private final MethodHandle method;

        PolicySetter(MethodHandle method) {
            this.method = method;
        }

        void setPolicy(LabelType input, boolean value) {
            try {
                // invokeExact needs the call site type to match the handle exactly; with no result
                // used, this call has type (LabelType, boolean) void, matching a setter handle.
                method.invokeExact(input, value);
            } catch (Throwable e) {
                LOG.error("Setting label policy {} failed on {} with error", method, input, e);
                throw new RuntimeException(e);
            }
        }
    }

    static class IsPolicyDisabled implements Predicate<LabelType> {
        private static final Logger LOG = LoggerFactory.getLogger(IsPolicyDisabled.class);

        private final MethodHandle method;

        IsPolicyDisabled(MethodHandle method) {
            this.method = method;
        }

        @Override
        public boolean test(LabelType input) {
            // A null label is treated as not disabled instead of invoking the handle.
            if (null == input) return false;
            try {
                // The boolean cast makes the call site type (LabelType) boolean, matching the
                // getter handle; the result is negated so true means the policy is off.
                return !(boolean) method.invokeExact(input);
            } catch (Throwable e) {
                LOG.error("Checking label policy {} failed on {} with error", method, input, e);
                throw new RuntimeException(e);
            }
        }
    }

    LabelPolicyMapper(String policy, IsPolicyDisabled predicate, PolicySetter setter) {
        this.policy = policy;
        this.predicate = predicate;
        this.setter = setter;
    }
}
