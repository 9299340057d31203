// Stand-in for the Flic (1) button SDK: a paired button; a test or the start presses it with click().
package flic;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FlicButton {

    /** Told of each press (single click) of the button. */
    public interface Listener {
        void onButtonClick(FlicButton button);
    }

    private final String uuid;
    private final String address;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public FlicButton(String uuid, String address) {
        this.uuid = uuid;
        this.address = address;
    }

    public String getUuid() {
        return uuid;
    }

    public String getAddress() {
        return address;
    }

    public void addEventListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeEventListener(Listener listener) {
        listeners.remove(listener);
    }

    /** The user presses the button: if it is paired, every listener hears it. */
    public void click() {
        if (!FlicManager.getInstance().getPairedButtons().contains(this)) {
            return;
        }
        for (Listener listener : listeners) {
            listener.onButtonClick(this);
        }
    }
}
