/*
 * Holds an immutable set of four optional LFS settings (enabled, read-only, maximum object size
 * and backend), assembled by Builder either from explicit values or by parsing a single size
 * string. Absent means not set, and a config whose four fields are all absent equals EMPTY.
 * Comparisons against another instance or an LfsProjectConfigSection match the values field by
 * field.
 */
package com.galroto.gerrit.lfs;

import com.google.common.base.Optional;

import java.util.Objects;

public class LfsTeamForgeConfig {

    static class Builder {

        private Optional<Boolean> enabled = Optional.absent();
        private Optional<Boolean> readOnly = Optional.absent();
        private Optional<Long> maxObjectSize = Optional.absent();
        private Optional<String> backend = Optional.absent();

        LfsTeamForgeConfig build() {
            return new LfsTeamForgeConfig(enabled, readOnly, maxObjectSize, backend);
        }

        /**
         * Parses the maxObjectSize attribute if read-only attribute was not parsed from the same value
         * @param lfsMaxObjectSize configured value
         * @return this builder
         */
        Builder parseMaxObjectSize(Optional<String> lfsMaxObjectSize) {
            // Absent or blank input leaves every field as it was.
            String value = lfsMaxObjectSize.or("").trim();
            if (value.length() == 0) {
                return this;
            }

            // This overwrites readOnly even when the value is not read-only: any text other than
            // READ_ONLY or 0 sets it to absent, which drops an earlier withReadOnly.
            readOnly = Optional.fromNullable(isReadOnly(value) ? true : null);
            maxObjectSize = getMaxObjectSize(value);

            // Worked trace: " -1 " trims to "-1", so readOnly becomes absent, maxObjectSize
            // becomes Optional.of(0L) and enabled is set. The text "0" instead gives readOnly true
            // and no size, which also sets enabled.
            if (readOnly.isPresent() || maxObjectSize.isPresent()) {
                enabled = TRUE;
            }
            return this;
        }

        Builder withEnabled(Optional<Boolean> enabled) {
            this.enabled = enabled;
            return this;
        }

        Builder withReadOnly(Optional<Boolean> readOnly) {
            this.readOnly = readOnly;
            return this;
        }

        Builder withMaxObjectSize(Optional<Long> maxObjectSize) {
            this.maxObjectSize = maxObjectSize;
            return this;
        }

        Builder withBackend(Optional<String> backend) {
            this.backend = backend;
            return this;
        }
    }

    public static final String VAL_READ_ONLY = "READ_ONLY";
    static final String VAL_UNLIMITED = "UNLIMITED";

    /**
     * UNLIMITED stores 0 as the size, so a stored size of 0 means no limit, while the parsed text
     * "0" means read-only.
     */
    static final Optional<Boolean> TRUE = Optional.of(true);
    static final Optional<Long> UNLIMITED = Optional.of(0L);

    static final LfsTeamForgeConfig EMPTY = new Builder().build();

    public final Optional<Boolean> enabled;
    public final Optional<Boolean> readOnly;
    public final Optional<Long> maxObjectSize;
    public final Optional<String> backend;

    private LfsTeamForgeConfig(Optional<Boolean> enabled, Optional<Boolean> readOnly,
            Optional<Long> maxObjectSize, Optional<String> backend) {
        this.enabled = enabled;
        this.readOnly = readOnly;
        this.maxObjectSize = maxObjectSize;
        this.backend = backend;
    }

    /**
     * True only when all four fields are absent.
     */
    public boolean isDerived() {
        return this.equals(EMPTY);
    }

    public boolean equalsToConfig(LfsProjectConfigSection config) {
        if (config == null) {
            return false;
        }

        return equals(config.isEnabled(), config.isReadOnly(), config.getMaxObjectSize(), config.getBackend());
    }

    public boolean equals(Object obj) {
        // Null or any other type is never equal, and Optional equality compares the wrapped
        // values.
        if (obj instanceof LfsTeamForgeConfig) {
            LfsTeamForgeConfig other = (LfsTeamForgeConfig)obj;
            return equals(other.enabled, other.readOnly, other.maxObjectSize, other.backend);

        }
        return false;
    }

    public int hashCode() {
        return Objects.hash(enabled, readOnly, maxObjectSize, backend);
    }

    private boolean equals(Optional<Boolean> enabled, Optional<Boolean> readOnly,
                           Optional<Long> maxObjectSize, Optional<String> backend) {
        return Objects.equals(this.enabled, enabled)
                && Objects.equals(this.readOnly, readOnly)
                && Objects.equals(this.maxObjectSize, maxObjectSize)
                && Objects.equals(this.backend, backend);
    }

    /**
     * Read-only is checked first so that "0" yields no size rather than the number zero; any other
     * text is handed to LfsProjectConfigSection.getLong.
     */
    static Optional<Long> getMaxObjectSize(String lfsMaxObjectSize) {
        if (isReadOnly(lfsMaxObjectSize)) {
            return Optional.absent();
        } else if (isUnlimited(lfsMaxObjectSize)) {
            return UNLIMITED;
        } else {
            return LfsProjectConfigSection.getLong(lfsMaxObjectSize);
        }
    }

    static boolean isReadOnly(String value) {
        return VAL_READ_ONLY.equalsIgnoreCase(value) || "0".equals(value);
    }

    static boolean isUnlimited(String value) {
        return VAL_UNLIMITED.equalsIgnoreCase(value) || "-1".equals(value);
    }
}
