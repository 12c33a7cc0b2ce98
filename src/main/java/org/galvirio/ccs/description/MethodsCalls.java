/*
 * Invokes a public method by name on an object, packing trailing arguments into the array a
 * varargs method expects before calling it through reflection. Only the first public method with a
 * matching name is examined, in the order getMethods returns them. If that method is not varargs,
 * or no name matches, the call is delegated to commons-beanutils MethodUtils.invokeMethod.
 */
package org.galvirio.ccs.description;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.apache.commons.beanutils.MethodUtils;

class MethodsCalls {

    public static Object invokeMethod(Object object, String methodName, Object... args) throws InvocationTargetException, NoSuchMethodException, IllegalAccessException {
        Class clazz = object.getClass();
        Method[] methods = clazz.getMethods();
        for (Method m : methods) {
            // same name
            if (!m.getName().equals(methodName)) {
                continue;
            }
            // A same-named non-varargs method stops the search, so a varargs overload listed after
            // it is never tried.
            if (!m.isVarArgs()) {
                break;
            }
            int nbArgs = args.length;
            Class[] argsType = m.getParameterTypes();
            int nbRequestedArgs = argsType.length;
            Class arrayType = argsType[nbRequestedArgs - 1];
            Object[] newArgs;

            // Varargs methods with fixed parameters before the array: the fixed ones are copied
            // one to one and the remainder is bundled.
            if (nbRequestedArgs != 1) {
                newArgs = new Object[nbRequestedArgs];
                int lastIndex = nbRequestedArgs - 1;
                for (int argIndex = 0; argIndex < lastIndex; argIndex++) {
                    // Fewer arguments than fixed parameters cannot be mapped.
                    if (argIndex >= nbArgs) {
                        throw new IllegalArgumentException("varArgs confusion: waiting for " + nbArgs + "arguments");
                    }
                    newArgs[argIndex] = args[argIndex];
                }
                if (nbArgs == lastIndex) {
                    // if no args, VarArgs behaviors requested an empty array
                    newArgs[lastIndex] = Array.newInstance(arrayType.getComponentType(), 0);
                } else {
                    // For a method (String, Object...) called with four arguments, nbRequestedArgs
                    // is 2 and diff is 3, so args[1] to args[3] fill a three-element array.
                    int diff = nbArgs - nbRequestedArgs + 1;
                    newArgs[lastIndex] = Array.newInstance(arrayType.getComponentType(), diff);
                    Object realArray[] = (Object[]) newArgs[lastIndex];
                    for (int copyIndex = 0; copyIndex < diff; copyIndex++) {
                        realArray[copyIndex] = args[lastIndex + copyIndex];
                    }
                }
            } else {
                newArgs = new Object[1];
                Tracer.trace(Tracer.NODE_CALLS, "requested :" + arrayType + "actual"
                        + (args.length > 0 && args[0] != null ? args[0].getClass() : null));
                // A lone varargs parameter receives the whole argument list copied into an array
                // of its declared type; an element that does not fit that type makes the copy
                // throw ArrayStoreException.
                newArgs[0] = Arrays.copyOf(args, args.length, arrayType);
            }
            return m.invoke(object, newArgs);
        }
        // no varArgs
        return MethodUtils.invokeMethod(object, methodName, args);
    }

}
