// Stand-in for the Paper API (org.bukkit.permissions.PermissionDefault): who holds a permission nobody set.
package org.bukkit.permissions;

import java.util.Locale;

public enum PermissionDefault {
    TRUE,
    FALSE,
    OP,
    NOT_OP;

    public boolean getValue(boolean op) {
        return switch (this) {
            case TRUE -> true;
            case FALSE -> false;
            case OP -> op;
            case NOT_OP -> !op;
        };
    }

    public static PermissionDefault getByName(String name) {
        return switch (name.toLowerCase(Locale.ROOT).replaceAll("[^a-z!]", "")) {
            // Unlike Bukkit, this stub also accepts everyone, all, none, nobody, operators and
            // admins.
            case "true", "everyone", "all" -> TRUE;
            case "false", "none", "nobody" -> FALSE;
            case "op", "isop", "operator", "operators", "admin", "admins" -> OP;
            case "!op", "notop", "!operator", "notoperator", "!admin", "notadmin" -> NOT_OP;
            default -> null;
        };
    }
}
