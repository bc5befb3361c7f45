/*
 * Maps three document kinds to numeric type codes. of returns the constant whose code equals the
 * argument, or null when none does, which includes a null argument.
 */
package com.cybevo.saldeo.sync.provider.xl.domain;

public enum DocumentType {

    FZ(1521), FS(2033), FK(1529);

    private Integer typeNumber;

    private DocumentType(final Integer typeNumber) {
        this.typeNumber = typeNumber;
    }

    public Integer getTypeNumber() {
        return typeNumber;
    }

    public static DocumentType of(final Integer typeNumber) {
        for (final DocumentType type : DocumentType.values()) {
            if (type.typeNumber.equals(typeNumber)) {
                return type;
            }
        }
        return null;
    }

}
