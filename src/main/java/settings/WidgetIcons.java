/*
 * Holds the widget buttons' icon URLs, each starting as the empty string.
 */
package settings;

/** Icon URLs of the home-screen widget buttons ("" = the built-in icon). */
public class WidgetIcons {

    private String panicIconUrl = "";
    private String fireIconUrl = "";
    private String iAmHereIconUrl = "";
    private String onMyWayIconUrl = "";
    private String assistanceIconUrl = "";

    /**
     * Each getter turns a null field into an empty string. Callers can then test isEmpty() for the
     * built-in icon without a null check.
     */
    public String getPanicIconUrl() { return panicIconUrl == null ? "" : panicIconUrl; }
    public String getFireIconUrl() { return fireIconUrl == null ? "" : fireIconUrl; }
    public String getIAmHereIconUrl() { return iAmHereIconUrl == null ? "" : iAmHereIconUrl; }
    public String getOnMyWayIconUrl() { return onMyWayIconUrl == null ? "" : onMyWayIconUrl; }
    public String getAssistanceIconUrl() { return assistanceIconUrl == null ? "" : assistanceIconUrl; }
}
