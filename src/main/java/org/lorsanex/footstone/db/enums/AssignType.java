package org.lorsanex.footstone.db.enums;

/**
 * How a primary key gets its value.
 */
public enum AssignType {
    /**
     * The app sets the key itself.
     */
    BY_MYSELF
}
