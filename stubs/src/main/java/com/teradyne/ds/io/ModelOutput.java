/* Stand-in for the designer runtime's model writer. */
package com.teradyne.ds.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ModelOutput {
    private final DataOutputStream out;

    public ModelOutput(OutputStream out) {
        this.out = new DataOutputStream(out);
    }

    public void writeString(String s) throws IOException {
        out.writeBoolean(s != null);
        if (s != null) {
            out.writeUTF(s);
        }
        out.flush();
    }
}
