package model;

/** A utility tile: with an alert code it opens the alert composer, else its URL (type 0 in the app). */
public class AlertItem {
    private String name, alertCode, url;
    private int type;

    public String getName() { return name; }
    public String getAlertCode() { return alertCode; }
    public int getType() { return type; }
    public String getUrl() { return url; }
}
