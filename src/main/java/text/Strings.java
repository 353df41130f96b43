package text;

public final class Strings {
    private Strings() {
    }

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /** The first n characters, or the whole text when it is shorter. */
    public static String take(String text, int n) {
        return text.substring(0, Math.min(n, text.length()));
    }
}
