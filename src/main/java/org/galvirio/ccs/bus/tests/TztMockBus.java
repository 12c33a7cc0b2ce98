/*
 * Exercises the mock bus messaging layer as a console demo. main registers two agents and attaches
 * printing forwarders, then sends commands from SubsysA: one naming SubsysB, one naming no agent
 * and one naming the sender itself. It then closes SubsysB, sends again, re-registers SubsysB with
 * fresh forwarders and closes it once more. All callbacks and forwarders only print to standard
 * output, so the console shows what the layer delivered and reported.
 */
package org.galvirio.ccs.bus.tests;

import org.galvirio.ccs.bus.definition.Bus;
import org.galvirio.ccs.bus.BusMembershipListener;
import org.galvirio.ccs.bus.BusMessage;
import org.galvirio.ccs.bus.BusMessageForwarder;
import org.galvirio.ccs.bus.Command;
import org.galvirio.ccs.bus.CommandExecutor;
import org.galvirio.ccs.bus.mock.MockBusMessagingLayer;

public class TztMockBus {

    /**
     * Minimal command that carries only a label: the superclass gets empty arguments, and key, a
     * field inherited from Command, is set afterwards so toString can print it.
     */
    static class MyCommand extends Command {

        public Object execute(CommandExecutor ex) {
            return null;
        }

        public MyCommand(String key) {
            super("", 0, "", null, new Object[0]);
            this.key = key;
        }

        public String toString() {
            return "Command " + key;
        }
    }

    static class Forwarder implements BusMessageForwarder {

        String name;
        
        Forwarder(String name) {
            this.name = name;
        }

        /**
         * Prefixes each message with this forwarder's name, so the output tells apart the
         * registrations that received it.
         */
        public void update(BusMessage msg) {
            System.out.println(name + " <<< received : " + msg);
        }
    }

    public static void main(String[] args) {

        MockBusMessagingLayer transport = new MockBusMessagingLayer();

        BusMembershipListener listener = new BusMembershipListener() {

            public void connecting(String agent, String address) {
                System.out.println(agent + " connecting: " + address);
            }

            public void disconnecting(String agent, String address) {
                System.out.println(agent + " disconnecting: " + address);
            }

            public void anormalEvent(Exception e) {
                System.out.println("Exception : " + e);
            }
        };
        // Set before registering, so any membership event raised by the register calls below
        // reaches this listener.
        transport.setMembershipListener(listener);

        transport.register("SubsysA", Bus.COMMAND);
        transport.register("SubsysB", Bus.COMMAND, Bus.STATUS);
        transport.register(null);

        System.out.println("--------------------> end registration");

        transport.addMessageListener("SubsysB", new Forwarder("SubsysB"), Bus.COMMAND);
        transport.addMessageListener(null, new Forwarder("_snoop_"), Bus.COMMAND);

        String agentName = "SubsysA";
        MyCommand cmd = new MyCommand("one");
        try {
            transport.sendMessage(agentName, Bus.COMMAND, cmd, "SubsysB");

            cmd = new MyCommand("two");
            transport.sendMessage(agentName, Bus.COMMAND, cmd);

            cmd = new MyCommand("three");
            transport.sendMessage(agentName, Bus.COMMAND, cmd, "SubsysA");

        } catch (Exception e) {
            e.printStackTrace();
        }

        // SubsysB is closed here, so the next send from SubsysA runs without it until it is
        // registered again.
        transport.closeFor("SubsysB");

        cmd = new MyCommand("four");
        try {
            transport.sendMessage(agentName, Bus.COMMAND, cmd);

            cmd = new MyCommand("five");
            transport.register("SubsysB", Bus.COMMAND, Bus.STATUS);
            transport.addMessageListener("SubsysB", new Forwarder("SubsysB2"), Bus.COMMAND);
            transport.addMessageListener(null, new Forwarder("_snoop_2"), Bus.COMMAND);

            cmd = new MyCommand("six");
            transport.sendMessage(agentName, Bus.COMMAND, cmd, "SubsysB");
            
            // The listener added next targets an agent that was just closed; any exception this
            // raises is caught and printed below.
            transport.closeFor("SubsysB");
            transport.addMessageListener("SubsysB", new Forwarder("SubsysB3"), Bus.COMMAND);

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("------> exception: " + e);
        }
    }
}
