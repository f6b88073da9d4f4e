/* Stand-in for the designer runtime's model reader. */
package com.teradyne.ds.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ModelInput {
    private final DataInputStream in;

    public ModelInput(InputStream in) {
        this.in = new DataInputStream(in);
    }

    public String readString() throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }
}
