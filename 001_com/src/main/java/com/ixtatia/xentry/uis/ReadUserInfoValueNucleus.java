/*
 * Holds the persistent state of a ReadUserInfoValue atom, namely the chosen source and kind keys,
 * and writes them to and reads them from the model stream. The setters return the previous value
 * so the atom can report it in change events.
 */
package com.ixtatia.xentry.uis;

import com.teradyne.ds.gradex.atom.GrAtom;
import com.teradyne.ds.gradex.atom.Nucleus;
import com.teradyne.ds.io.ModelInput;
import com.teradyne.ds.io.ModelOutput;

import java.io.IOException;

public class ReadUserInfoValueNucleus extends Nucleus {

    private String valueSource;
    private String valueKind;

    public String getValueSource() {
        return valueSource;
    }

    public String setValueSource(String newValue) {
        String old = valueSource;
        valueSource = newValue;
        return old;
    }

    public String getValueKind() {
        return valueKind;
    }

    public String setValueKind(String newValue) {
        String old = valueKind;
        valueKind = newValue;
        return old;
    }

    @Override
    public void writeObject(ModelOutput out, GrAtom owner) throws IOException {
        // Base data is written first, then source, then kind. readObject must read in exactly this
        // order, and changing it would break models that are already saved.
        super.writeObject(out, owner);
        out.writeString(valueSource);
        out.writeString(valueKind);
    }

    @Override
    public void readObject(ModelInput in, GrAtom owner) throws IOException {
        super.readObject(in, owner);
        valueSource = in.readString();
        valueKind = in.readString();

    }

}
