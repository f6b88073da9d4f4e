/* Stand-in for the designer runtime: an atom with a nucleus and bound properties. */
package com.teradyne.ds.gradex.atom;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public abstract class ContainerAtom extends GrAtom {
    private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
    private Nucleus nucleus;

    protected abstract Nucleus createNucleus();

    public Nucleus getNucleus() {
        if (nucleus == null) {
            nucleus = createNucleus();
        }
        return nucleus;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changes.addPropertyChangeListener(listener);
    }

    protected void firePropertyChange(String name, Object oldValue, Object newValue) {
        changes.firePropertyChange(name, oldValue, newValue);
    }

    protected void firePropertyChange(String name) {
        changes.firePropertyChange(name, null, null);
    }

    public abstract Object getValue();
}
