/* Appends two strings to a builder and returns the whole text (chat bubble meta line). */
package util;

public final class Strings {
    private Strings() {}

    public static String concat(StringBuilder builder, String first, String second) { return builder.append(first).append(second).toString(); }
}
