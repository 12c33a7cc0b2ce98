package org.galvirio.ccs.utilities.jars;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/** Resources found beside a class, in its jar or class folder. */
public class CommonResources {

    /** The resource of that name, relative to the class's package unless it starts with a slash. */
    public static InputStream getInput(Class<?> cls, String name) throws IOException {
        InputStream is = cls.getResourceAsStream(name);
        if (is == null) {
            throw new FileNotFoundException(name + " beside " + cls.getName());
        }
        return is;
    }
}
