/*
 * Holds three static, non-final integer style identifiers read as fields.
 */
package app.remote;

public abstract class StyleIds {
    public static int styleA = 2131820736;
    public static int styleB = 2131820738;
    public static int styleC = 2131820739;
}
