/* Numbered labels such as "Answer 2" for the prompts screen. */
package labels;

public final class LabelFormat {
    private LabelFormat() {}

    public static String format(int number, String prefix) { return prefix + number; }
}
