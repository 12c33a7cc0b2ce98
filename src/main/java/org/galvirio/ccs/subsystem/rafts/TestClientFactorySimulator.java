/*
 * Supplies a simulated client factory whose data provider fills each requested image buffer with a
 * repeating ramp of ints, so tests can check read-out data against a known pattern. The provider
 * is static, so every factory instance and every test share it and its generator's position.
 */
package org.galvirio.ccs.subsystem.rafts;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

import org.galvirio.ccs.drivers.reb.ImageMetadata;
import org.galvirio.ccs.drivers.reb.sim.ClientFactorySimulation;
import org.galvirio.ccs.drivers.reb.sim.DataProvider;

public class TestClientFactorySimulator extends ClientFactorySimulation {

    public static final TestSegmentDataProvider dataProvider = new TestSegmentDataProvider();

    @Override
    protected DataProvider createDataProvider() {
        return dataProvider;
    }

    public static class TestSegmentDataProvider implements DataProvider {

        private final SegmentDataGenerator dataGenerator = new SegmentDataGenerator();
        /**
         * Holds the buffer from the latest getData call; null until the first call.
         */
        private ByteBuffer generatdData;

        public ByteBuffer getGeneratedData() {
            return generatdData;
        }

        @Override
        public ByteBuffer getData(ImageMetadata metadata) {
            // The length must be a multiple of four, because putInt needs four free bytes and
            // throws BufferOverflowException otherwise.
            generatdData = ByteBuffer.allocate(metadata.getLength());
            generatdData.order(ByteOrder.nativeOrder());
            while (generatdData.hasRemaining()) {
                generatdData.putInt(dataGenerator.nextInt());
            }
            generatdData.flip();
            return generatdData;
        }

        private class SegmentDataGenerator {

            private int counter = 0;

            int nextInt() {
                counter++;
                // Yields 1 to 48 and then starts again at 1; the 48th call returns 48 and the 49th
                // returns 1, and the count carries over between getData calls.
                if (counter == 49) {
                    counter = 1;
                }
                return counter;
            }
        }
    }
    public static final Random r = new Random();
}
