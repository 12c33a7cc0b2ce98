package org.galvirio.ccs.command;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.galvirio.ccs.command.annotations.Argument;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.utilities.conv.InputConversionEngine;

/**
 * The commands of objects in this process, each object a target reached by its name. A
 * command line names one of the target's {@link Command} methods (or its alias) and gives its
 * arguments as text: words split on blanks, where double quotes, brackets and braces keep
 * words together, each converted to the parameter's type.
 */
public class LocalCommandSet implements CommandSet {

    private final Map<String, Object> targets = new LinkedHashMap<>();

    public void add(String name, Object target) {
        targets.put(name, target);
    }

    @Override
    public Map<String, Dictionary> getCommandDictionary() {
        Map<String, Dictionary> out = new LinkedHashMap<>();
        targets.forEach((n, t) -> out.put(n, Dictionary.of(t.getClass())));
        return out;
    }

    @Override
    public Object invoke(String target, String commandLine) throws Exception {
        Object t = targets.get(target);
        if (t == null) {
            throw new IllegalArgumentException("No target " + target);
        }
        String line = commandLine.trim();
        int sp = line.indexOf(' ');
        List<String> words = sp < 0 ? new ArrayList<>() : split(line.substring(sp + 1));
        Method m = find(t, sp < 0 ? line : line.substring(0, sp), words.size());
        try {
            return m.invoke(t, convert(m, words.toArray()));
        } catch (java.lang.reflect.InvocationTargetException x) {
            throw x.getCause() instanceof Exception ? (Exception) x.getCause() : x;
        }
    }

    /** The command method of the target (see {@link Dictionary#commandOf}) with that name and a number of arguments that fits. */
    public static Method find(Object target, String name, int nargs) {
        List<Method> named = new ArrayList<>();
        for (Method m : target.getClass().getMethods()) {
            Command c = Dictionary.commandOf(m);
            if (c != null && (name.equals(c.name().isEmpty() ? m.getName() : c.name()) || name.equals(c.alias()))) {
                named.add(m);
            }
        }
        if (named.isEmpty()) {
            throw new IllegalArgumentException("No command " + name + " in " + target.getClass().getSimpleName());
        }
        for (Method m : named) {
            int n = m.getParameterCount();
            if (n == nargs || (m.isVarArgs() && nargs >= n - 1) || (nargs < n && defaults(m, nargs))) {
                return m;
            }
        }
        throw new IllegalArgumentException("Command " + name + " takes " + named.get(0).getParameterCount() + " argument(s), " + nargs + " given");
    }

    private static boolean defaults(Method m, int given) {
        for (int i = given; i < m.getParameterCount(); i++) {
            Argument a = m.getParameters()[i].getAnnotation(Argument.class);
            if (a == null || Argument.NULL.equals(a.defaultValue())) {
                return false;
            }
        }
        return true;
    }

    /** The arguments converted to the method's parameter types, defaults and varargs filled in. */
    public static Object[] convert(Method m, Object[] given) {
        Type[] types = m.getGenericParameterTypes();
        Class<?>[] classes = m.getParameterTypes();
        Object[] out = new Object[types.length];
        int n = types.length;
        boolean packVarargs = m.isVarArgs() && !(given.length == n && classes[n - 1].isInstance(given[n - 1]));
        for (int i = 0; i < n; i++) {
            if (packVarargs && i == n - 1) {
                Class<?> elem = classes[i].getComponentType();
                Object arr = java.lang.reflect.Array.newInstance(elem, Math.max(0, given.length - i));
                for (int j = i; j < given.length; j++) {
                    java.lang.reflect.Array.set(arr, j - i, one(given[j], elem, elem));
                }
                out[i] = arr;
            } else if (i < given.length) {
                out[i] = one(given[i], classes[i], types[i]);
            } else {
                out[i] = one(m.getParameters()[i].getAnnotation(Argument.class).defaultValue(), classes[i], types[i]);
            }
        }
        return out;
    }

    private static Object one(Object v, Class<?> cls, Type type) {
        // A number of another type (a whole number given for a double) is read as its text.
        boolean number = v instanceof Number && !cls.isInstance(v) && (cls.isPrimitive() || Number.class.isAssignableFrom(cls));
        if ((v instanceof String || number) && cls != String.class && cls != Object.class) {
            try {
                return InputConversionEngine.convertArgToType(v.toString(), type);
            } catch (RuntimeException x) {
                throw new IllegalArgumentException("Cannot read \"" + v + "\" as " + cls.getSimpleName());
            }
        }
        return v;
    }

    /**
     * Splits the text of a command's arguments on blanks, keeping together what double quotes
     * (which are dropped) or brackets and braces enclose.
     */
    public static List<String> split(String text) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        int depth = 0;
        boolean quoted = false;
        boolean any = false;
        for (char ch : text.toCharArray()) {
            if (ch == '"' && depth == 0) {
                quoted = !quoted;
                any = true;
            } else if (Character.isWhitespace(ch) && !quoted && depth == 0) {
                if (any) {
                    out.add(cur.toString());
                    cur.setLength(0);
                    any = false;
                }
            } else {
                if (!quoted && (ch == '[' || ch == '{')) {
                    depth++;
                } else if (!quoted && (ch == ']' || ch == '}')) {
                    depth--;
                }
                cur.append(ch);
                any = true;
            }
        }
        if (quoted || depth != 0) {
            throw new IllegalArgumentException("Unbalanced quotes or brackets in: " + text);
        }
        if (any) {
            out.add(cur.toString());
        }
        return out;
    }
}
