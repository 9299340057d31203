/*
 * All six fields are set once in the constructor, and only the type and the selection can be read
 * back.
 */
package alarms;

/** An alarm a Bluetooth button can send: type 1 panic, 2 fire, 3 assistance. */
public class AlarmItem {
    private final int type, icon, color, state;
    private final String name;
    private final boolean selected;

    public AlarmItem(int type, String name, int icon, int color, int state, boolean selected) {
        this.type = type;
        this.name = name;
        this.icon = icon;
        this.color = color;
        this.state = state;
        this.selected = selected;
    }

    public int getType() { return type; }
    public boolean isSelected() { return selected; }
}
