/*
 * Discovers label score copy policies by reflecting over LabelType's declared fields and builds,
 * once at construction, a map from policy name to a LabelPolicyMapper holding handles to that
 * field's getter and setter. A field qualifies when its name starts with "copy" and its type is
 * primitive boolean. A field without a matching accessor reachable from this class is logged and
 * dropped instead of failing construction. The map then answers the policy name listing, lookup by
 * name and the full mapper list that LabelTypeToLabel reads.
 */
package com.galroto.gerrit.repository.browser.rest;

import com.galroto.gerrit.Optionals;
import com.google.common.base.CaseFormat;
import com.google.common.base.Optional;
import com.google.gerrit.common.data.LabelType;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class LabelPolicyMapperProvider {
    private static final Logger LOG = LoggerFactory.getLogger(LabelPolicyMapperProvider.class);

    private final IsCopyPolicyField isCopyPolicyField;
    private final ToPolicyMapper toPolicyMapper;
    private final LabelPolicyMapperToUniqueIndex toUniqueIndex;
    private final Map<String, LabelPolicyMapper> mapping;

    @Inject
    LabelPolicyMapperProvider(IsCopyPolicyField isCopyPolicyField,
                                     ToPolicyMapper toPolicyMapper,
                                     LabelPolicyMapperToUniqueIndex toUniqueIndex) {
        this.isCopyPolicyField = isCopyPolicyField;
        this.toPolicyMapper = toPolicyMapper;
        this.toUniqueIndex = toUniqueIndex;
        this.mapping = buildMapping();
    }

    /**
     * Policy names are in lower underscore form, such as copy_min_score.
     */
    Set<String> getAvailablePolicies() {
        return mapping.keySet();
    }

    /**
     * Returns null for a name that is not a discovered policy.
     */
    LabelPolicyMapper parse(String policyName) {
        return mapping.get(policyName);
    }

    Collection<LabelPolicyMapper> getAllMappers() {
        return mapping.values();
    }

    /**
     * toMap throws IllegalStateException if two mappers produce the same policy name.
     */
    private Map<String, LabelPolicyMapper> buildMapping() {
        return Arrays.stream(LabelType.class.getDeclaredFields())
                .filter(isCopyPolicyField)
                .map(toPolicyMapper)
                .filter(Optionals.isPresent())
                .map(Optionals.getValue())
                .collect(Collectors.toMap(toUniqueIndex, e -> e));
    }

    static class IsCopyPolicyField implements Predicate<Field> {
        @Override
        public boolean test(Field input) {
            // Both the prefix and the primitive boolean type are required; a boxed Boolean field
            // is skipped.
            return null != input && input.getName().startsWith("copy") && boolean.class.equals(input.getType());
        }
    }

    static class ToPolicyMapper implements Function<Field, Optional<LabelPolicyMapper>> {
        @Override
        public Optional<LabelPolicyMapper> apply(Field input) {
            if (null == input) return Optional.absent();
            // For a field copyMinScore this gives CopyMinScore, so the getter is isCopyMinScore,
            // the setter setCopyMinScore, and the policy name below is copy_min_score.
            String fieldName = CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_CAMEL, input.getName());
            String getterName = "is" + fieldName;
            String setterName = "set" + fieldName;
            try {
                MethodHandle getter = retrieveGetterMethodHandle(getterName);
                MethodHandle setter = retrieveSetterMethodHandle(setterName);
                return Optional.of(new LabelPolicyMapper(
                        CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE, input.getName()),
                        new LabelPolicyMapper.IsPolicyDisabled(getter),
                        new LabelPolicyMapper.PolicySetter(setter)));
            } catch (IllegalAccessException | NoSuchMethodException e) {
                LOG.error("Getting access to label type scores copy policy [{}] failed", input.getName(), e);
                return Optional.absent();
            }
        }
    }

    static class LabelPolicyMapperToUniqueIndex implements Function<LabelPolicyMapper, String> {
        @Override
        public String apply(LabelPolicyMapper input) {
            return input.policy;
        }
    }

    private static MethodHandle retrieveGetterMethodHandle(String methodName) throws NoSuchMethodException, IllegalAccessException {
        // findVirtual prepends the LabelType receiver, so the getter handle becomes (LabelType)
        // boolean and the setter (LabelType, boolean) void, the exact types the invokeExact calls
        // in LabelPolicyMapper rely on.
        MethodType type = MethodType.methodType(boolean.class);
        return getMethodHandle(methodName, type);
    }

    private static MethodHandle retrieveSetterMethodHandle(String methodName) throws NoSuchMethodException, IllegalAccessException {
        MethodType type = MethodType.methodType(void.class, boolean.class);
        return getMethodHandle(methodName, type);
    }

    private static MethodHandle getMethodHandle(String methodName, MethodType type) throws NoSuchMethodException, IllegalAccessException {
        // The lookup is taken in this class, so only accessors accessible from here are found;
        // others raise IllegalAccessException.
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        return lookup.findVirtual(LabelType.class, methodName, type);
    }
}
