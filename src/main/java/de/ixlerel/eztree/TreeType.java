/*
 * Lists the two tree kinds; TreeOptions starts with DECIDUOUS.
 */
package de.ixlerel.eztree;

public enum TreeType {
    DECIDUOUS,

    EVERGREEN
}
