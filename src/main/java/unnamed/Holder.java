package unnamed;

import java.util.Observable;

/**
 * Holds one value and tells its observers when it is set.
 */
public class Holder extends Observable {
    public Object value;

    public Holder() {
    }

    public Holder(Object value) {
        this.value = value;
    }

    public void setValue(Object value) {
        this.value = value;
        // Without setChanged, notifyObservers tells no one. Every set is announced, even of an
        // equal value.
        setChanged();
        notifyObservers(value);
    }
}
