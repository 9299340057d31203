/*
 * Read-only holder of one alarm entry; AlarmsFragment lists it by getName and chooses its action
 * from url, then phone, then alertCode, whichever is first non-empty.
 */
package xe;

/** A "my alarms" entry: a web page (url), a phone to call, or an alert to compose (alertCode). */
public class AlarmItem {
    private String url, phone, name, icon, alertCode;
    private int color, iconResource;

    public String getUrl() { return url; }
    public String getPhone() { return phone; }
    public String getName() { return name; }
    public String getIcon() { return icon; }
    public String getAlertCode() { return alertCode; }
    public int getColor() { return color; }
    public int getIconResource() { return iconResource; }
}
