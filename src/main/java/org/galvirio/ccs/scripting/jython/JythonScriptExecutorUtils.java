package org.galvirio.ccs.scripting.jython;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/**
 * Runs a Python script, a class-path resource, with the Python script engine (Jython) found on
 * the class path; the script reads its arguments as {@code sys.argv} and the environment of
 * {@link org.galvirio.ccs.scripting.CCS}.
 */
public final class JythonScriptExecutorUtils {

    private JythonScriptExecutorUtils() {
    }

    public static Object executeScript(String resource, String[] args) throws IOException, ScriptException {
        ScriptEngine engine = new ScriptEngineManager().getEngineByName("python");
        if (engine == null) {
            throw new IllegalStateException("No Python script engine (Jython) on the class path to run " + resource);
        }
        InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource);
        if (in == null) {
            throw new IOException("No script resource " + resource);
        }
        String[] argv = new String[args.length + 1];
        argv[0] = resource;
        System.arraycopy(args, 0, argv, 1, args.length);
        engine.getContext().setAttribute("argv", argv, ScriptContext.ENGINE_SCOPE);
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            engine.eval("import sys\nsys.argv = list(argv)\n");
            return engine.eval(r);
        }
    }
}
