/*
 * Holds one utility tile's values, read-only. The string fields start as "", so a tile that never
 * sets them gives empty text rather than null.
 */
package model;

/** A utility tile: its name, the alert code it sends, and a page (type 0 = in-app web view, else browser). */
public class AlertItem {

    private String name = "";
    private String alertCode = "";
    private int type;
    private String url = "";

    public String getName() { return name; }
    public String getAlertCode() { return alertCode; }
    public int getType() { return type; }
    public String getUrl() { return url; }
}
