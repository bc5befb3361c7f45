package com.cybevo.saldeo.sync.provider.xl.domain;

/**
 * One value of an XL dimension: a WMR row, a codes-plan account, a project, a cost-structure
 * node, a location or a series. All fields start null and stay changeable.
 */
public class XlDimensionValue {

    /**
     * The value's WMR_Typ. Only the codes plan is told apart.
     */
    public enum Type {

        CODES_PLAN(4);

        private final int wmrTyp;

        private Type(final int wmrTyp) {
            this.wmrTyp = wmrTyp;
        }

        /**
         * Returns null for a number with no constant, e.g. WMR_Typ 2 or 3.
         */
        public static Type from(final int wmrTyp) {
            for (final Type type : Type.values()) {
                if (type.wmrTyp == wmrTyp) {
                    return type;
                }
            }
            return null;
        }
    }

    private Integer programId;

    private Integer programParentId;

    private Integer programRootId;

    private String name;

    private String description;

    private String code;

    private Type type;

    /**
     * XL time in seconds, as read from the row.
     */
    private Integer lastUpdate;

    /**
     * Returns a new value with every field of the given one copied.
     */
    public static XlDimensionValue copyOf(final XlDimensionValue value) {
        final XlDimensionValue copy = new XlDimensionValue();
        copy.programId = value.programId;
        copy.programParentId = value.programParentId;
        copy.programRootId = value.programRootId;
        copy.name = value.name;
        copy.description = value.description;
        copy.code = value.code;
        copy.type = value.type;
        copy.lastUpdate = value.lastUpdate;
        return copy;
    }

    public Integer getProgramId() {
        return programId;
    }

    public void setProgramId(final Integer programId) {
        this.programId = programId;
    }

    public Integer getProgramParentId() {
        return programParentId;
    }

    public void setProgramParentId(final Integer programParentId) {
        this.programParentId = programParentId;
    }

    public Integer getProgramRootId() {
        return programRootId;
    }

    public void setProgramRootId(final Integer programRootId) {
        this.programRootId = programRootId;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public void setCode(final String code) {
        this.code = code;
    }

    public Type getType() {
        return type;
    }

    public void setType(final Type type) {
        this.type = type;
    }

    public Integer getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(final Integer lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    @Override
    public String toString() {
        return "XlDimensionValue [programId=" + programId + ", programParentId=" + programParentId + ", programRootId="
                + programRootId + ", name=" + name + ", description=" + description + ", code=" + code + ", type=" + type
                + ", lastUpdate=" + lastUpdate + "]";
    }

}
