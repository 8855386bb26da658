package codes.castled.allium.tool.definition;

/** Who a permission grants to by default. */
public enum PermissionDefault {
    /** Everyone. */
    EVERYONE,
    /** Operators only. */
    OPERATORS
}
