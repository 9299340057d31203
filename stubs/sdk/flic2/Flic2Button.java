// Stand-in for the Flic 2 button SDK: a paired button; a test or the start presses it with click().
package flic2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Flic2Button {

    /** Told of each press (single click) of the button. */
    public interface Listener {
        void onButtonClick(Flic2Button button);
    }

    private final String uuid;
    private final String address;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public Flic2Button(String uuid, String address) {
        this.uuid = uuid;
        this.address = address;
    }

    public String getUuid() {
        return uuid;
    }

    public String getAddress() {
        return address;
    }

    public void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** The user presses the button: if it is paired, every listener hears it. */
    public void click() {
        if (!Flic2Manager.getInstance().getPairedButtons().contains(this)) {
            return;
        }
        for (Listener listener : listeners) {
            listener.onButtonClick(this);
        }
    }
}
