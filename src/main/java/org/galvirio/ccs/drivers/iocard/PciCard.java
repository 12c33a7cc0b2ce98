package org.galvirio.ccs.drivers.iocard;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * A PCI card as the Linux kernel lists it under /sys/bus/pci/devices: its vendor, interrupt
 * line and address ranges. The system property {@code org.galvirio.ccs.pci.devices} names
 * another directory of the same layout.
 */
public final class PciCard {

    private static final String DEVICES_DIR = "/sys/bus/pci/devices";

    private final int irq;
    private final List<Resource> resources;

    /** One address range of the card: an I/O port or memory region. */
    public static final class Resource {
        private final long start;

        Resource(long start) {
            this.start = start;
        }

        public long start() {
            return start;
        }
    }

    /** Failure to read the PCI device list. */
    public static final class Error extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public Error(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private PciCard(int irq, List<Resource> resources) {
        this.irq = irq;
        this.resources = Collections.unmodifiableList(resources);
    }

    /** Finds the first card (in bus address order) of the given vendor. */
    public static Optional<PciCard> fromVendorId(int vendorId) {
        Path dir = Paths.get(System.getProperty("org.galvirio.ccs.pci.devices", DEVICES_DIR));
        List<Path> devs = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            stream.forEach(devs::add);
        } catch (IOException e) {
            throw new Error("Can't list PCI devices in " + dir, e);
        }
        Collections.sort(devs);
        try {
            for (Path dev : devs) {
                if (Integer.decode(read(dev, "vendor").trim()) == vendorId) {
                    return Optional.of(new PciCard(Integer.parseInt(read(dev, "irq").trim()), readResources(dev)));
                }
            }
        } catch (IOException | RuntimeException e) {
            throw new Error("Can't read PCI device information in " + dir, e);
        }
        return Optional.empty();
    }

    private static String read(Path dev, String name) throws IOException {
        return new String(Files.readAllBytes(dev.resolve(name)));
    }

    private static List<Resource> readResources(Path dev) throws IOException {
        List<Resource> list = new ArrayList<>();
        for (String line : Files.readAllLines(dev.resolve("resource"))) {
            String[] f = line.trim().split("\\s+");
            if (f.length >= 1 && !f[0].isEmpty()) {
                list.add(new Resource(Long.decode(f[0])));
            }
        }
        return list;
    }

    public int getIrq() {
        return irq;
    }

    public List<Resource> getResources() {
        return resources;
    }
}
