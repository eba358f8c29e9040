/*
 * Gives each column type an integer code. Scalar types are negative and their list forms use the
 * positive value, for example INTEGER -6 and INTLIST 6, while LIST, FLIP and DICT have no scalar
 * form.
 */
package com.renvetro.dna.data;

/**
 * Defines DNA supported column types.
 */
public enum ColumnType {
    BOOLEAN(-1),
    BYTE(-4),
    SHORT(-5),
    INTEGER(-6),
    LONG(-7),
    FLOAT(-8),
    DOUBLE(-9),
    CHAR(-10),
    SYMBOL(-11),
    TIMESTAMP(-12),
    MONTH(-13),
    TIME(-19),
    DATE(-14),
    DATETIME(-15),
    MINUTE(-17),
    SECOND(-18),
    LIST(0), // mixed lists!!!
    BOOLEANLIST(1),
    BYTELIST(4),
    SHORTLIST(5),
    INTLIST(6),
    LONGLIST(7),
    FLOATLIST(8),
    DOUBLELIST(9), 
    CHARLIST(10), 
    /**
     * Codes are not unique: CHARLIST and STRING share 10, and LIST and STRINGLIST share 0, so a
     * code alone does not identify one constant.
     */
    STRING(10), 
    SYMBOLLIST(11), 
    STRINGLIST(0),
    TIMESTAMPLIST(12),
    MONTHLIST(13),
    TIMELIST(19),
    DATELIST(14),
    DATETIMELIST(15),
    MINUTELIST(17),
    SECONDLIST(18),
    FLIP(98), // table
    DICT(99); // dict

    int type;

    ColumnType(int t) {
        type = t;
    }

    public int getType() {
        return type;
    }
}
