package settings;

/** Icon URLs of the home-screen widget buttons; "" when a button has none. */
public class WidgetIcons {
    private String panicIconUrl, fireIconUrl, iAmHereIconUrl, onMyWayIconUrl, assistanceIconUrl;

    public String getPanicIconUrl() { return text(panicIconUrl); }
    public String getFireIconUrl() { return text(fireIconUrl); }
    public String getIAmHereIconUrl() { return text(iAmHereIconUrl); }
    public String getOnMyWayIconUrl() { return text(onMyWayIconUrl); }
    public String getAssistanceIconUrl() { return text(assistanceIconUrl); }

    private static String text(String url) { return url == null ? "" : url; }
}
