/*
 * Exposes command-annotated methods that a command layer calls by name. The count fixed at
 * construction sets how many greeting lines sayPoliteHello repeats, and getNumber returns it.
 */
package org.galvirio.ccs.command.proxy;

import org.galvirio.ccs.command.annotations.Command;

@SuppressWarnings("unused")
public class DriverWithAnnotatedCommands {

    private final int number;

    public DriverWithAnnotatedCommands(int number) {
        this.number = number;
    }

    @Command(name = "hello")
    public String sayHello() {
        return "Hello";
    }

    @Command
    public String sayPoliteHello(String foreword) {
        String res = "";
        // A count of zero or less skips the loop and yields an empty string.
        for (int ix = 0; ix < number; ix++) {
            res += foreword + " Hello!\n";
        }
        return res;
    }
    
    @Command
    public int getNumber() {
        return number;
    }

    @Command
    public int addNumbers(int... nums) {
        int res = 0;
        for (int ix : nums) {
            res += ix;
        }
        return res;
    }    
}
