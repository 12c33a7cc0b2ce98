/*
 * Decodes a fixed Base64 serialized stream of a ChillerControlState and checks that it still reads
 * back under the current class definition. Every stream-based test calls deserializeOldForm, so
 * each test works on its own freshly read object. The tests then check the values carried by the
 * stream, check that fields absent from the stream come back null, and check that a newly
 * constructed instance shares that null default.
 */
package org.galvirio.ccs.subsystem.refrig.data;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.Base64;

import org.junit.Assert;
import org.junit.Test;
import org.galvirio.ccs.subsystem.refrig.constants.ChillerState;

/**
 * Verify that {@link ChillerControlState} instances serialized by an older
 * version of the refrig subsystem still deserialize against the current
 * class definition.
 */
public class ChillerControlStateSkewTest {

    /**
     * A serialized chiller state from an older release.
     */
    private static final String OLD_FORM =
          "rO0ABXNyADZvcmcubHNzdC5jY3Muc3Vic3lzdGVtLnJlZnJpZy5kYXRhLkNoaWxsZXJDb250cm9sU3RhdGVcSQebea+fywIADVoAD2NoaWxsZXJFcnJvckVNT1oAEWNoaWxsZXJFcnJvck90aGVyWgAOY2hpbGxlcldhcm5pbmdEAAtkZWZhdWx0UmFtcEkACmZhc3RQZXJpb2REAAdmbG93U2V0RAAIbGFzdFJhbXBEAAhzZXRQb2ludEQAB3RhbmtTZXRMAAxjaGlsbGVyU3RhdGV0ADZMb3JnL2xzc3QvY2NzL3N1YnN5c3RlbS9yZWZyaWcvY29uc3RhbnRzL0NoaWxsZXJTdGF0ZTtbAApsaWdodFN0YXRldAA2W0xvcmcvbHNzdC9jY3Mvc3Vic3lzdGVtL3JlZnJpZy9jb25zdGFudHMvU3dpdGNoU3RhdGU7TAAIcGxjU3RhdGV0ADRMb3JnL2xzc3QvY2NzL3N1YnN5c3RlbS9yZWZyaWcvZGF0YS9DaGlsbGVyUGxjU3RhdGU7TAAPdGVtcGVyYXR1cmVNb2RldAASTGphdmEvbGFuZy9TdHJpbmc7eHAAAAE/2ZmZmZmZmgAAB9A//MzMzMzMzT/TMzMzMzMzwERAAAAAAABANAAAAAAAAH5yADRvcmcubHNzdC5jY3Muc3Vic3lzdGVtLnJlZnJpZy5jb25zdGFudHMuQ2hpbGxlclN0YXRlAAAAAAAAAAASAAB4cgAOamF2YS5sYW5nLkVudW0AAAAAAAAAABIAAHhwdAALQ09OVFJPTExJTkd1cgA2W0xvcmcubHNzdC5jY3Muc3Vic3lzdGVtLnJlZnJpZy5jb25zdGFudHMuU3dpdGNoU3RhdGU77LXPqHK4KuMCAAB4cAAAAAJ+cgAzb3JnLmxzc3QuY2NzLnN1YnN5c3RlbS5yZWZyaWcuY29uc3RhbnRzLlN3aXRjaFN0YXRlAAAAAAAAAAASAAB4cQB+AAd0AAdPRkZMSU5FcQB+AA1zcgAyb3JnLmxzc3QuY2NzLnN1YnN5c3RlbS5yZWZyaWcuZGF0YS5DaGlsbGVyUGxjU3RhdGWQnsauA/ueeQIABFsADmNvbmRpdGlvblN0YXRldAA5W0xvcmcvbHNzdC9jY3Mvc3Vic3lzdGVtL3JlZnJpZy9jb25zdGFudHMvQ29uZGl0aW9uU3RhdGU7WwAKbGF0Y2hTdGF0ZXQANVtMb3JnL2xzc3QvY2NzL3N1YnN5c3RlbS9yZWZyaWcvY29uc3RhbnRzL0xhdGNoU3RhdGU7TAAIcGxjU3RhdGV0ADlMb3JnL2xzc3QvY2NzL3N1YnN5c3RlbS9yZWZyaWcvY29uc3RhbnRzL0NoaWxsZXJQTENTdGF0ZTtbAAtzd2l0Y2hTdGF0ZXEAfgACeHB1cgA5W0xvcmcubHNzdC5jY3Muc3Vic3lzdGVtLnJlZnJpZy5jb25zdGFudHMuQ29uZGl0aW9uU3RhdGU7FxMwZdlITfQCAAB4cAAAAAx+cgA2b3JnLmxzc3QuY2NzLnN1YnN5c3RlbS5yZWZyaWcuY29uc3RhbnRzLkNvbmRpdGlvblN0YXRlAAAAAAAAAAASAAB4cQB+AAd0AANZRVNxAH4AF3EAfgAXcQB+ABdxAH4AF3EAfgAXcQB+ABdxAH4AF3EAfgAXcQB+ABdxAH4AF3EAfgAXdXIANVtMb3JnLmxzc3QuY2NzLnN1YnN5c3RlbS5yZWZyaWcuY29uc3RhbnRzLkxhdGNoU3RhdGU7Pu7VtFtpKDICAAB4cAAAAAd+cgAyb3JnLmxzc3QuY2NzLnN1YnN5c3RlbS5yZWZyaWcuY29uc3RhbnRzLkxhdGNoU3RhdGUAAAAAAAAAABIAAHhxAH4AB3QABUNMRUFScQB+ABxxAH4AHHEAfgAccQB+ABxxAH4AHHEAfgAcfnIAN29yZy5sc3N0LmNjcy5zdWJzeXN0ZW0ucmVmcmlnLmNvbnN0YW50cy5DaGlsbGVyUExDU3RhdGUAAAAAAAAAABIAAHhxAH4AB3QAB1NUT1BQRUR1cQB+AAoAAAABfnEAfgAMdAADT0ZGdAAEUlREMQ==";

    /**
     * Any mismatch between the stream's class description and the current class surfaces here as
     * an exception from readObject. That exception fails the calling test; the method never
     * returns null for such a mismatch.
     */
    private static ChillerControlState deserializeOldForm() throws Exception {
        byte[] bytes = Base64.getDecoder().decode(OLD_FORM);
        // Try-with-resources closes the stream even when readObject or the cast throws.
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            // The cast throws ClassCastException if the top-level object in the stream is of
            // another type.
            return (ChillerControlState) ois.readObject();
        }
    }

    @Test
    public void oldFormStillDeserializes() throws Exception {
        // Only proves that readObject and the cast succeed; field values are checked in the next
        // test.
        Assert.assertNotNull(deserializeOldForm());
    }

    @Test
    public void oldFieldsSurvive() throws Exception {
        ChillerControlState cs = deserializeOldForm();
        // Each expected value is what the stream must yield through the current getters. Java
        // serialization matches fields by name, so a renamed field would be left at its default
        // and fail its assertion.
        Assert.assertEquals(2000L, cs.getFastPeriod());
        Assert.assertEquals(ChillerState.CONTROLLING, cs.getChillerState());
        // Doubles are compared with a 1e-9 tolerance because assertEquals on doubles takes a
        // delta.
        Assert.assertEquals(0.4, cs.getDefaultRamp(), 1e-9);
        Assert.assertEquals(1.8, cs.getFlowSet(), 1e-9);
        Assert.assertEquals(-40.5, cs.getSetPoint(), 1e-9);
        Assert.assertEquals(20.0, cs.getTankSet(), 1e-9);
        Assert.assertEquals("RTD1", cs.getTemperatureMode());
        Assert.assertEquals(0.3, cs.getLastRamp(), 1e-9);
        Assert.assertTrue(cs.getChillerWarning());
    }

    /**
     * The new reference fields must be null (not 0.0) for a state from the old
     * form.
     */
    @Test
    public void newFieldsAreNullNotZero() throws Exception {
        // Deserialization leaves fields that are missing from the stream at their defaults without
        // running constructors or field initializers. These getters can therefore return null only
        // if the fields are reference types rather than primitives.
        ChillerControlState cs = deserializeOldForm();
        Assert.assertNull(cs.getUserSetPoint());
        Assert.assertNull(cs.getUserFlowSetPoint());
        Assert.assertNull(cs.getMinSetPointNow());
        Assert.assertNull(cs.getMaxFlowRateNow());
        // BPF indications are also null for a state from the old form.
        Assert.assertNull(cs.getBulkPowerState());
        Assert.assertNull(cs.getBpfLatchState());
        Assert.assertNull(cs.getBpfResponseState());
        Assert.assertNull(cs.getBpfResponseCause());
    }

    @Test
    public void freshInstanceAlsoPublishesNothing() {
        // Unlike deserialization, construction runs the constructor and field initializers, so
        // this checks that they also leave these fields null.
        ChillerControlState cs = new ChillerControlState();
        Assert.assertNull(cs.getUserSetPoint());
        // BPF indications are null on a fresh instance.
        Assert.assertNull(cs.getBulkPowerState());
        Assert.assertNull(cs.getBpfResponseState());
    }
}
