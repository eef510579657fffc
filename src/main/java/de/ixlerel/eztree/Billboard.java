/*
 * Lists the three billboard modes; LeavesOptions defaults to CROSS.
 */
package de.ixlerel.eztree;

public enum Billboard {
    NONE,
    CROSS,
    ROTATE_X
}
