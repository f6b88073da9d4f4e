/* Stand-in for the designer runtime: the saved state of an atom. */
package com.teradyne.ds.gradex.atom;

import com.teradyne.ds.io.ModelInput;
import com.teradyne.ds.io.ModelOutput;

import java.io.IOException;

public class Nucleus {
    public void writeObject(ModelOutput out, GrAtom owner) throws IOException {
        out.writeString(owner.getXmlTag());
    }

    public void readObject(ModelInput in, GrAtom owner) throws IOException {
        String tag = in.readString();
        if (!owner.getXmlTag().equals(tag)) {
            throw new IOException("Unexpected atom " + tag);
        }
    }
}
