/*
 * Checks that StatusAggregator keeps the last value, a timestamped history and windowed average,
 * min and max for each subsystem/key it is told to track. It is fed StatusSubsystemData messages,
 * and the origin agent's name supplies the part before the slash. Each test registers keys in one
 * of three ways: by exact name, by pattern or through a "$" variable. It then pushes synthetic
 * messages and queries the aggregator. The asserted start times and sample counts show what the
 * two registration numbers mean: the first sets how far back history reaches and the second sets
 * the averaging span, both in milliseconds, with -1 turning that part off.
 */
package org.galvirio.ccs.messaging;

import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.KeyValueDataList;
import org.galvirio.ccs.bus.messages.StatusSubsystemData;
import org.galvirio.ccs.utilities.taitime.CCSTimeStamp;

import static java.lang.Math.sin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class StatusAggregatorTest
{

  public StatusAggregatorTest()
  {
  }

  /**
   * Test of time window functionality.
   */
  @Test
  public void testAgregator()
  {
    StatusAggregator sa = new StatusAggregator();
    sa.setAggregate("sys1/val1", -1, -1); //this will be used just for LAST status
    sa.setAggregate("sys1/val2", 100, -1);
    sa.setAggregate("sys2/val1", -1, 200);
    sa.setAggregate("sys3/val1", 50, 300);
    // "$s" is only resolved by the variable set on the next line, so here the key is declared
    // before its variable, the reverse of testVariableSetBeforeKey.
    sa.setAggregate("$s/val2", 300, 50);
    sa.setVariable("s", "sys3");

    AgentInfo a1 = new AgentInfo("sys1", AgentInfo.AgentType.WORKER);
    AgentInfo a2 = new AgentInfo("sys2", AgentInfo.AgentType.WORKER);
    AgentInfo a3 = new AgentInfo("sys3", AgentInfo.AgentType.WORKER);
    AgentInfo a4 = new AgentInfo("sys4", AgentInfo.AgentType.WORKER); //not aggregated
    // Base millisecond timestamp; adding i makes samples exactly 1 ms apart, so the newest one
    // lands at 2982009600000 + 9999 = 2982009609999.
    long offset = 2982009600000l;
    // Each iteration sends four messages with the same timestamp and the value sin(i), one per
    // agent; sys4 is never registered.
    for (int i = 0; i < 10000; i++) {
      double val = sin(i);
      long ts = offset + i; //mS steps    
      KeyValueDataList l1 = new KeyValueDataList(CCSTimeStamp.currentTimeFromMillis(ts));
      l1.addData("val1", val);
      l1.addData("val2", val);
      StatusSubsystemData s1 = new StatusSubsystemData(l1);
      s1.setOriginAgentInfo(a1);
      KeyValueDataList l2 = new KeyValueDataList(CCSTimeStamp.currentTimeFromMillis(ts));
      l2.addData("val1", val);
      StatusSubsystemData s2 = new StatusSubsystemData(l2);
      s2.setOriginAgentInfo(a2);
      KeyValueDataList l3 = new KeyValueDataList(CCSTimeStamp.currentTimeFromMillis(ts));
      l3.addData("val1", val);
      l3.addData("val2", val);
      StatusSubsystemData s3 = new StatusSubsystemData(l3);
      s3.setOriginAgentInfo(a3);
      KeyValueDataList l4 = new KeyValueDataList(CCSTimeStamp.currentTimeFromMillis(ts));
      l4.addData("val1", val);
      StatusSubsystemData s4 = new StatusSubsystemData(l4);
      s4.setOriginAgentInfo(a4);
      sa.onStatusMessage(s1);
      sa.onStatusMessage(s2);
      sa.onStatusMessage(s3);
      sa.onStatusMessage(s4);
    }

    // getLast is cast to Double before comparing, and the check uses a 0.001 tolerance rather than
    // exact equality.
    assertEquals("sys1/val1 last", sin(9999d), (Double) sa.getLast("sys1/val1"), 0.001);
    assertEquals("sys1/val2 last", sin(9999d), (Double) sa.getLast("sys1/val2"), 0.001);
    assertEquals("sys2/val1 last", sin(9999d), (Double) sa.getLast("sys2/val1"), 0.001);
    assertEquals("sys3/val1 last", sin(9999d), (Double) sa.getLast("sys3/val1"), 0.001);
    assertEquals("sys3/val2 last", sin(9999d), (Double) sa.getLast("sys3/val2"), 0.001);
    // A key that was never registered yields null from getLast instead of an exception.
    assertNull("sys4/val1 null", sa.getLast("sys4/val1"));

    List<StatusAggregator.TimedValue> l = sa.getHistory("sys1/val1");
    // A history window of -1 gives a null list, not an empty one.
    assertNull("sys1/val1 history", l);

    l = sa.getHistory("sys1/val2");
    // The newest sample is at 2982009609999, and 2982009609999 - 100 = 2982009609899, so the
    // sample lying exactly on the window edge is kept.
    assertEquals("sys1/val2 history start", 2982009609899l, l.get(0).gettStamp());

    l = sa.getHistory("sys2/val1");
    assertNull("sys2/val1 history", l);

    l = sa.getHistory("sys3/val1");
    // 2982009609999 - 50 = 2982009609949.
    assertEquals("sys3/val1 history start", 2982009609949l, l.get(0).gettStamp());

    l = sa.getHistory("sys3/val2");
    // This reads "sys3/val2" even though it was registered as "$s/val2", because the variable s
    // was bound to sys3; 2982009609999 - 300 = 2982009609699.
    assertEquals("sys3/val2 history start", 2982009609699l, l.get(0).gettStamp());

    // With an aggregate window of -1, getAverage must throw NoSuchElementException; the fail call
    // is only reached if it returns normally.
    try {
      double av = sa.getAverage("sys1/val1");
      System.out.println("sys1/val1 average " + av);
      fail("sys1/val1 aggregate should throw exception");
    }
    catch (NoSuchElementException e) {
      //Do nothing
    }

    // Keeping history (100) is not enough: without an aggregate window getAverage still throws.
    try {
      double av = sa.getAverage("sys1/val2");
      System.out.println("sys1/val2 average " + av);
      fail("sys1/val2 aggregate should throw exception");
    }
    catch (NoSuchElementException e) {
      //Do nothing
    }

    // The expected statistics are recomputed here from sin(i). A 200 ms window, counted
    // inclusively, covers i = 9799..9999, which is 201 samples.
    double s = 0;
    double mx = -Double.MAX_VALUE;
    double mn = Double.MAX_VALUE;
    for (int i = 10000 - 201; i < 10000; i++) {
      s += sin(i);
      if (mx < sin(i)) {
        mx = sin(i);
      }
      if (mn > sin(i)) {
        mn = sin(i);
      }
    }
    s /= 201d;
    assertEquals("sys2/val1 average", s, sa.getAverage("sys2/val1"), 1e-7);
    assertEquals("sys2/val1 min", mn, sa.getMin("sys2/val1"), 1e-7);
    assertEquals("sys2/val1 max", mx, sa.getMax("sys2/val1"), 1e-7);

    s = 0;
    mx = -Double.MAX_VALUE;
    mn = Double.MAX_VALUE;
    // A 300 ms window counts 301 samples, i = 9699..9999.
    for (int i = 10000 - 301; i < 10000; i++) {
      s += sin(i);
      if (mx < sin(i)) {
        mx = sin(i);
      }
      if (mn > sin(i)) {
        mn = sin(i);
      }
    }
    s /= 301d;
    assertEquals("sys3/val1 average", s, sa.getAverage("sys3/val1"), 1e-7);
    assertEquals("sys3/val1 min", mn, sa.getMin("sys3/val1"), 1e-7);
    assertEquals("sys3/val1 max", mx, sa.getMax("sys3/val1"), 1e-7);

    s = 0;
    mx = -Double.MAX_VALUE;
    mn = Double.MAX_VALUE;
    // A 50 ms window counts 51 samples, i = 9949..9999, matching the $s/val2 registration.
    for (int i = 10000 - 51; i < 10000; i++) {
      s += sin(i);
      if (mx < sin(i)) {
        mx = sin(i);
      }
      if (mn > sin(i)) {
        mn = sin(i);
      }
    }
    s /= 51d;
    assertEquals("sys3/val2 average", s, sa.getAverage("sys3/val2"), 1e-7);
    assertEquals("sys3/val2 min", mn, sa.getMin("sys3/val2"), 1e-7);
    assertEquals("sys3/val2 max", mx, sa.getMax("sys3/val2"), 1e-7);

  }

  /**
   * Test of time window functionality with a name pattern.
   */
  @Test
  public void testAgregatorPattern()
  {
    StatusAggregator sa = new StatusAggregator();
    // A single pattern registration gives history 50 and aggregate 300 to every matching key. sys4
    // falls outside [1-3], and "." matches both val1 and val2.
    sa.setAggregatePattern("sys[1-3]/val.", 50, 300);

    AgentInfo a1 = new AgentInfo("sys1", AgentInfo.AgentType.WORKER);
    AgentInfo a2 = new AgentInfo("sys2", AgentInfo.AgentType.WORKER);
    AgentInfo a3 = new AgentInfo("sys3", AgentInfo.AgentType.WORKER);
    AgentInfo a4 = new AgentInfo("sys4", AgentInfo.AgentType.WORKER); //not aggregated
    long offset = 2982009600000l;
    for (int i = 0; i < 10000; i++) {
      double val = sin(i);
      long ts = offset + i; //mS steps    
      KeyValueDataList l1 = new KeyValueDataList(CCSTimeStamp.currentTimeFromMillis(ts));
      l1.addData("val1", val);
      l1.addData("val2", val);
      StatusSubsystemData s1 = new StatusSubsystemData(l1);
      s1.setOriginAgentInfo(a1);
      KeyValueDataList l2 = new KeyValueDataList(CCSTimeStamp.currentTimeFromMillis(ts));
      l2.addData("val1", val);
      StatusSubsystemData s2 = new StatusSubsystemData(l2);
      s2.setOriginAgentInfo(a2);
      KeyValueDataList l3 = new KeyValueDataList(CCSTimeStamp.currentTimeFromMillis(ts));
      l3.addData("val1", val);
      l3.addData("val2", val);
      StatusSubsystemData s3 = new StatusSubsystemData(l3);
      s3.setOriginAgentInfo(a3);
      KeyValueDataList l4 = new KeyValueDataList(CCSTimeStamp.currentTimeFromMillis(ts));
      l4.addData("val1", val);
      StatusSubsystemData s4 = new StatusSubsystemData(l4);
      s4.setOriginAgentInfo(a4);
      sa.onStatusMessage(s1);
      sa.onStatusMessage(s2);
      sa.onStatusMessage(s3);
      sa.onStatusMessage(s4);
    }

    assertEquals("sys1/val1 last", sin(9999d), (Double) sa.getLast("sys1/val1"), 0.001);
    assertEquals("sys1/val2 last", sin(9999d), (Double) sa.getLast("sys1/val2"), 0.001);
    assertEquals("sys2/val1 last", sin(9999d), (Double) sa.getLast("sys2/val1"), 0.001);
    assertEquals("sys3/val1 last", sin(9999d), (Double) sa.getLast("sys3/val1"), 0.001);
    assertEquals("sys3/val2 last", sin(9999d), (Double) sa.getLast("sys3/val2"), 0.001);
    assertNull("sys4/val1 null", sa.getLast("sys4/val1"));

    List<StatusAggregator.TimedValue> l = sa.getHistory("sys1/val1");
    // Every matched key inherits the same 50 ms history window, so every list starts at
    // 2982009609999 - 50.
    assertEquals("sys1/val1 history start", 2982009609949l, l.get(0).gettStamp());
    l = sa.getHistory("sys1/val2");
    assertEquals("sys1/val2 history start", 2982009609949l, l.get(0).gettStamp());
    l = sa.getHistory("sys2/val1");
    assertEquals("sys2/val1 history start", 2982009609949l, l.get(0).gettStamp());
    l = sa.getHistory("sys3/val1");
    assertEquals("sys3/val1 history start", 2982009609949l, l.get(0).gettStamp());
    l = sa.getHistory("sys3/val2");
    assertEquals("sys3/val2 history start", 2982009609949l, l.get(0).gettStamp());

    double s = 0;
    double mx = -Double.MAX_VALUE;
    double mn = Double.MAX_VALUE;
    // All three keys share the 300 ms aggregate, so each is checked over the same 301 samples.
    for (int i = 10000 - 301; i < 10000; i++) {
      s += sin(i);
      if (mx < sin(i)) {
        mx = sin(i);
      }
      if (mn > sin(i)) {
        mn = sin(i);
      }
    }
    s /= 301d;
    assertEquals("sys2/val1 average", s, sa.getAverage("sys2/val1"), 1e-7);
    assertEquals("sys2/val1 min", mn, sa.getMin("sys2/val1"), 1e-7);
    assertEquals("sys2/val1 max", mx, sa.getMax("sys2/val1"), 1e-7);

    s = 0;
    mx = -Double.MAX_VALUE;
    mn = Double.MAX_VALUE;
    for (int i = 10000 - 301; i < 10000; i++) {
      s += sin(i);
      if (mx < sin(i)) {
        mx = sin(i);
      }
      if (mn > sin(i)) {
        mn = sin(i);
      }
    }
    s /= 301d;
    assertEquals("sys3/val1 average", s, sa.getAverage("sys3/val1"), 1e-7);
    assertEquals("sys3/val1 min", mn, sa.getMin("sys3/val1"), 1e-7);
    assertEquals("sys3/val1 max", mx, sa.getMax("sys3/val1"), 1e-7);

    s = 0;
    mx = -Double.MAX_VALUE;
    mn = Double.MAX_VALUE;
    for (int i = 10000 - 301; i < 10000; i++) {
      s += sin(i);
      if (mx < sin(i)) {
        mx = sin(i);
      }
      if (mn > sin(i)) {
        mn = sin(i);
      }
    }
    s /= 301d;
    assertEquals("sys3/val2 average", s, sa.getAverage("sys3/val2"), 1e-7);
    assertEquals("sys3/val2 min", mn, sa.getMin("sys3/val2"), 1e-7);
    assertEquals("sys3/val2 max", mx, sa.getMax("sys3/val2"), 1e-7);

  }

  /** A variable set before its "$" key is declared is applied at once. */
  @Test
  public void testVariableSetBeforeKey()
  {
    StatusAggregator sa = new StatusAggregator();
    // The variable is bound first, so the "$s" key must pick it up when it is declared.
    sa.setVariable("s", "sys3");
    sa.setAggregate("$s/val2", 300, 50);
    KeyValueDataList l = new KeyValueDataList(CCSTimeStamp.currentTimeFromMillis(2982009600000l));
    l.addData("val2", 1.5);
    StatusSubsystemData m = new StatusSubsystemData(l);
    m.setOriginAgentInfo(new AgentInfo("sys3", AgentInfo.AgentType.WORKER));
    sa.onStatusMessage(m);
    // This is assertEquals(Object, Object), so the boxed 1.5 is compared with equals and getLast
    // must return a Double of exactly 1.5.
    assertEquals(1.5, sa.getLast("sys3/val2"));
  }

}
