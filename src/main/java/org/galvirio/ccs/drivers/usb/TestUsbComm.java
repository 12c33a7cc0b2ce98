/*
 * Runs an interactive console for exercising a USB link. main builds the tester, which registers
 * its command table with a CmndProc and then loops reading lines and handing them to the
 * processor, which calls back dispatch with a command code and an argument scanner. dispatchCmnd
 * parses each command's arguments with CmndProc.scanArgs, whose result is a bit mask of the
 * arguments supplied. It then either drives the shared UsbComm (find, open, close, flush, read,
 * write) or prints descriptor details for devices, configurations, interfaces and endpoints. The
 * static block fills the command table and name look-ups before the constructor hands the table to
 * the processor, so every command exists before run starts.
 */
package org.galvirio.ccs.drivers.usb;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.usb.UsbConfiguration;
import javax.usb.UsbConfigurationDescriptor;
import javax.usb.UsbDevice;
import javax.usb.UsbDeviceDescriptor;
import javax.usb.UsbEndpoint;
import javax.usb.UsbEndpointDescriptor;
import javax.usb.UsbException;
import javax.usb.UsbInterface;
import javax.usb.UsbInterfaceDescriptor;

import jline.ConsoleReader;

import org.galvirio.ccs.utilities.sa.CmndProc;
import org.galvirio.ccs.utilities.sa.ConsOut;
import org.galvirio.ccs.utilities.sa.Output;

public class TestUsbComm implements CmndProc.Dispatch {
	
	/**
	 * All command output goes through this console Output; only debug stack traces go straight to
	 * System.out.
	 */
	private final Output out = new ConsOut();
	private final ConsoleReader reader;
	private final CmndProc proc;
	private final UsbComm com;
	/**
	 * Set when main got any command-line argument; it only changes how runtime exceptions from a
	 * command are reported.
	 */
	private final boolean debug;    // true for debugging
	
    //  Main method
	public static void main(String[] args) {
        TestUsbComm tcom = null;
        try {
            // Any argument at all, whatever its value, turns debugging on.
            tcom = new TestUsbComm(args.length > 0);
            tcom.run();
        } catch (UsbException e) {
        	System.out.println(e);
        } catch (IOException e) {
            System.out.println(e);
        }
        // Exits with status zero on every path, including after a USB or I/O failure during setup.
        System.exit(0);
	}
	
    //  Constructor
    public TestUsbComm(boolean dbg) throws UsbException, IOException {
    	reader = new ConsoleReader();
    	proc = new CmndProc();
    	com = new UsbComm();
    	debug = dbg;
        // The static command table is already filled here, since class initialization runs before
        // any constructor.
        proc.add(this, cmnd);
   }

    public void run() throws IOException {
        String line;
        while (true) {
            // A null line means end of input, which ends the loop just as a command result of
            // false does.
            if ((line = reader.readLine(">> ")) == null)
                break;
            // Runtime exceptions from a command are caught here, so one failing command does not
            // end the session.
            try {
                if (!proc.process(line))
                    break;
            } catch (RuntimeException e) {
                if (debug) {
                    e.printStackTrace(System.out);
                } else {
                    out.println(e);
                }
            }
        }
    }

    /**
     * Dispatch a user command.
     * @param code The command code.
     * @param scan The command's argument scanner.
     * @return Always true, so that command processing continues.
     */
    public boolean dispatch(int code, Scanner scan) {

        try {
        	// Checked USB and encoding exceptions become a printed message and a true result;
        	// runtime exceptions pass on to run.
        	return dispatchCmnd(code, scan);
        } catch (UsbException | UnsupportedEncodingException e) {
            out.println(e.toString());
            return true;
        }
    }

    /**
     * Dispatch a user command.
     * @param code The command code.
     * @param scan The command's argument scanner.
     * @return Always true, so that command processing continues.
     */
    private boolean dispatchCmnd(int code, Scanner scan) throws UsbException, UnsupportedEncodingException {

        // Sixteen slots cover the longest format used here, the eight strings of write; slot j
        // receives argument j.
        Object[] args = new Object[16];
        int found;

    	switch (code) {
    	case CMD_FIND:
    		// A negative result from scanArgs means the arguments were rejected and the command
    		// does nothing; otherwise bit j of found tells whether argument j was given.
    		if ((found = CmndProc.scanArgs(scan, "IIs", args)) >= 0) {
    			String serial = null;
    			// Bit 2 marks the third argument, the serial number; without it null is passed in
    			// its place.
    			if ((found & 4) != 0)
    				serial = (String) args[2];
    			if (com.findDevice((Integer) args[0], (Integer) args[1], serial) == null)
    				out.println("Device not found");
    		}
    		break;
    	case CMD_OPEN:
    		// Missing arguments become interface 0 and endpoints 0, and force is true only when a
    		// third argument is given and non-zero; for "open 1" found is 0x01, giving open(1, 0,
    		// false).
    		if ((found = CmndProc.scanArgs(scan, "iii", args)) >= 0)
    			com.open(
    					(found & 0x01) != 0 ? (Integer) args[0] : 0,
    					(found & 0x02) != 0 ? (Integer) args[1] : 0,
    					(found & 0x04) != 0 && (Integer) args[2] != 0);
    		break;
    	case CMD_CLOSE:
    		if ((found = CmndProc.scanArgs(scan, "", args)) >= 0)
    			com.close();
    		break;
    	case CMD_FLUSH:
    		if ((found = CmndProc.scanArgs(scan, "", args)) >= 0)
    			out.println(com.flush() + " bytes flushed");
    		break;
    	case CMD_READ:
    		if ((found = CmndProc.scanArgs(scan, "If", args)) >= 0) {
    			int count = (Integer) args[0];
    			// Default of one second, matching the read help text.
    			float timeout = 1f;
    			if ((found & 0x02) != 0)
    				timeout = (Float) args[1];
    			byte[] data = new byte[count];
    			// Seconds are scaled to milliseconds and truncated, so 0.25 gives 250 and 0.0005
    			// gives 0; nRead, not count, limits how many bytes are shown.
    			int nRead = com.read(data, (int) (timeout * 1000f));
    			dispData(data, nRead);
    		}
    		break;
    	case CMD_WRITE:
    		// Each supplied argument must be a string of hex digit pairs; each one that decodes
    		// becomes its own byte array and has its bit copied into mask.
    		if ((found = CmndProc.scanArgs(scan, "ssssssss", args)) >= 0) {
    			int count = 0;
    			int mask = 0;
    			ArrayList list = new ArrayList();
    			for (int j=0; j < 8; ++j) {
    				if ((found & (1 << j)) != 0) {
    					String hex = (String) args[j];
    					int leng = hex.length();
    					// An odd length cannot be split into whole bytes, so decoding stops at
    					// that string.
    					if ((leng & 1) == 0) {
    						byte[] sData = new byte[leng/2];
    						try {
    							for (int k=0; k < leng; k+=2) {
    								String num = hex.substring(k, k+2);
    								// Each two-character slice is parsed in base 16 and narrowed
    								// to a byte, so "ff" is stored as -1.
    								sData[k/2] = (byte) Integer.parseInt(num, 16);
    							}
    						} catch (NumberFormatException e) {
    							// This break leaves the loop over arguments, not just the digit
    							// loop, so this argument and all later ones stay out of mask.
    							break;
    						}
    						count += leng/2;
    						list.add(sData);
    						mask |= 1 << j;
    					} else
    						break;
    				}
    			}
    			// mask equals found only when every supplied string decoded; for "write 0a0b zz"
    			// found is 0x03 but mask is 0x01, so nothing is written.
    			if (mask != found) {
    				out.println("Invalid hexadecimal string");
    				break;
    			}
    			// The pieces are joined in argument order into one buffer of the summed length;
    			// "write 0a0b 0c" gives count 3 and sends 0a 0b 0c in a single write.
    			byte[] data = new byte[count];
    			int l = 0;
    			for (int j=0; j < list.size(); ++j) {
    				byte[] sData = (byte[]) list.get(j);
    				for (int k=0; k < sData.length; ++k)
    					data[l++] = sData[k];
    			}
    			com.write(data);
    		}
    		break;
    	case CMD_SHOWDEV:
    		if ((found = CmndProc.scanArgs(scan, "", args)) >= 0) {
    			UsbDevice dev = com.getDevice();
    			if (dev != null)
        			showDevice(dev);
    			else
            		out.println("No device active");
    		}
    		break;
    	case CMD_SHOWCFG:
    		if ((found = CmndProc.scanArgs(scan, "i", args)) >= 0) {
    			// With no argument the configuration comes from the current UsbComm state; with a
    			// number, the device is picked by its position in the bus list shown by showbus
    			// and its active configuration is shown.
    			if ((found & 1) == 0) {
        			UsbConfiguration cfg = com.getConfiguration();
        			if (cfg != null)
        				showConfiguration(cfg);
        			else
	            		out.println("No device active");
    			} else {
    				UsbDevice dev = getDevice((Integer) args[0]);
    				if (dev != null) {
    					UsbConfiguration cfg = dev.getActiveUsbConfiguration();
    					if (cfg != null)
    						showConfiguration(cfg);
    					else
    						out.println("No configuration active");
    				} else {
	            		out.println("Device not found");
    				}
    			}
    		}
    		break;
    	case CMD_SHOWIF:
    		if ((found = CmndProc.scanArgs(scan, "ii", args)) >= 0) {
    			int inum = 0;
    			if ((found & 1) != 0)
    				inum = (Integer) args[0];
    			int dnum = 0;
    			if ((found & 2) != 0)
    				dnum = (Integer) args[1];
    			// found doubles as the presence mask getInterface expects: bit 0 for the interface
    			// number, bit 1 for the device number.
    			UsbInterface ifc = getInterface(found, inum, dnum);
    			if (ifc != null)
    				showInterface(ifc);
    		}
    		break;
    	case CMD_SHOWEP:
    		if ((found = CmndProc.scanArgs(scan, "Iii", args)) >= 0) {
    			int inum = 0;
    			if ((found & 2) != 0)
    				inum = (Integer) args[1];
    			int dnum = 0;
    			if ((found & 4) != 0)
    				dnum = (Integer) args[2];
    			// Shifting found right by one drops the endpoint bit so the interface and device
    			// bits line up for getInterface; for "showep 1 2" found is 0x03 and the mask
    			// passed is 0x01.
    			UsbInterface ifc = getInterface(found >> 1, inum, dnum);
    			if (ifc != null) {
    				UsbEndpoint ep = UsbComm.getEndpoint(ifc,  (Integer) args[0]);
    				if (ep != null) {
    					showEndpoint(ep);
    				} else {
                		out.println("Endpoint not found");
    				}
    			}
    		}
    		break;
    	case CMD_SHOWBUS:
    		if ((found = CmndProc.scanArgs(scan, "", args)) >= 0) {
                // This is the same call getDevice makes, so the device numbers printed here are
                // the ones showcfg, showif and showep accept.
                @SuppressWarnings("unchecked")
                List<UsbDevice> devs = UsbComm.findDevices(-1, -1, null);
                if (!devs.isEmpty()) {
                	for (int j=0; j < devs.size(); ++j) {
                		UsbDevice dev = devs.get(j);
                		if (j > 0)
                			out.println();
                		out.println("Device " + j + ":");
                		showDevice(dev);
                	}
                } else {
            		out.println("No devices found");
                }
    		}
			break;
    	default:
    		out.println("Command not fully implemented");
			break;
    	}
    	// Every command returns true, so nothing dispatched here ends the run loop.
    	return true;
    }
    	
    /**
     * Get the USB device with a specified number.
     * @param index The device number (0 = first, etc.).
     * @return The device found, null if no such device found.
     * @throws UsbException for USB errors.
     */
    private UsbDevice getDevice(int index) throws UsbException {
    	
        @SuppressWarnings("unchecked")
    	List<UsbDevice> devs = UsbComm.findDevices(-1, -1, null);
    	// The bus is enumerated again on each call; a negative or too-large index gives null
    	// rather than an exception.
    	if (index >= 0 && index < devs.size()) {
    		return devs.get(index);
    	} else {
    		return null;
    	}
    }
    
    /**
     * Get the USB interface with a specified number and device number.
     * @param mask Argument mask: bit 0 is interface number present,
     * bit 1 is device number present.
     * @param inum The interface number.
     * @param dnum The device number.  If not present, the current device is used.
     * If neither number is present, the current interface is used.
     * @return The interface found, null if no such interface found.
     * @throws UsbException for USB errors.
     */
    private UsbInterface getInterface(int mask, int inum, int dnum) throws UsbException {
    	
		UsbInterface ifc = null;
        // Three cases: with neither number the interface held by UsbComm is used; with only an
        // interface number it is looked up through com; with a device number the interface (0 if
        // none given) is looked up on that bus device. Each failure prints its own message and
        // returns null, so callers only test for null.
        if ((mask & 0x02) == 0) {
        	if ((mask & 0x01) == 0) {
        		ifc = com.getInterface();
        		if (ifc == null)
        			out.println("Device not open");
        	} else {
        		ifc = com.getInterface(inum);
        		if (ifc == null)
        			out.println("Interface not found");
        	}
        } else {
        	UsbDevice dev = getDevice(dnum);
        	if (dev != null) {
        		int iface = 0;
        		if ((mask & 0x01) != 0) {
        			iface = inum;
        		}
        		ifc = UsbComm.getInterface(dev, iface);
        		if (ifc == null)
        			out.println("Interface not found");
        	} else {
        		out.println("Device not found");
        	}
        }
        return ifc;
    }
    	
    /**
     * Display received data on the output stream.
     * @param data The data to display.
     * @param count The number of bytes to display.
     */
    private void dispData(byte[] data, int count) {

    	String cnt = count + " bytes read";
    	// The blank prefix is one longer than the header to allow for the colon, so later rows
    	// line up under the first byte; for "5 bytes read" (12 characters) it is 13 spaces.
    	String pad = String.format("%24s", "").substring(0, cnt.length()+1);
    	out.print(cnt);
    	// Only the first count bytes are shown; a count of zero prints just the header and a
    	// newline.
    	for (int j=0; j < count; ++j) {
    		// Every sixteenth byte starts a row: the first row follows the colon on the header
    		// line, later rows begin on a new line after the padding.
    		if ((j & 0x0F) == 0) {
    			if (j == 0) {
    				out.print(":");
    			} else {
    				out.println();
    				out.print(pad);
    			}
    		}
    		// Masking with 0xFF prints the byte unsigned, so -1 shows as ff rather than ffffffff.
    		out.format(" %02x", data[j] & 0xFF);
    	}
		out.println();
    }
    
    /**
     * Display information about a USB device.
     * @param dev The USB device.
     * @throws UsbException for USB errors.
     */
    private void showDevice(UsbDevice dev) throws UsbException, UnsupportedEncodingException {

        UsbDeviceDescriptor desc = dev.getUsbDeviceDescriptor();
        
        out.format("Vendor ID (name) : 0x%04x (%s)\n", desc.idVendor(),
        		dev.getManufacturerString());
        
        out.format("Product ID (name): 0x%04x (%s)\n", desc.idProduct(),
        		dev.getProductString());
        
        out.println("Serial Number    : " + dev.getSerialNumberString());
        
        out.println("Device Speed     : " + speedNames.decode(UsbComm.getSpeed(dev)));
        
        int cls;
        // The class byte is masked to 0 to 255 before being printed and looked up, so a byte of
        // 0xFF shows as 255, not -1.
        out.format("Device class     : %s (%s)\n", cls = desc.bDeviceClass() & 0xFF,
        		devcNames.decode(cls));
        
        out.println("Device Subclass  : " + desc.bDeviceSubClass());
        
        out.println("Device Protocol  : " + desc.bDeviceProtocol());
        
        // bcdUSB is binary-coded decimal, so hex printing shows its digits directly, for example
        // 0x0200 as 0200.
        out.format("USB Release      : %04x\n", desc.bcdUSB());

        out.println("Number Configs   : " + desc.bNumConfigurations());
        
        out.println("Maxm packet size : " + desc.bMaxPacketSize0());
    }

    /**
     * Display information about a USB configuration.
     * @param cfg The USB configuration.
     * @throws UsbException for USB errors.
     */
    private void showConfiguration(UsbConfiguration cfg) throws UsbException, UnsupportedEncodingException {

        UsbConfigurationDescriptor desc = cfg.getUsbConfigurationDescriptor();
        
        out.format("ConfigNum (name) : %s (%s)\n", desc.bConfigurationValue(),
        		cfg.getConfigurationString());
        
        // The mask keeps the attribute byte positive so bit tests against the look-up codes work
        // for the high bit too.
        int attr = desc.bmAttributes() & 0xFF;
        String sAttr = "";
        // Each look-up code is tested as a bit against the attributes and every matching name is
        // appended, comma-separated, in table order.
        for (int j=0; j < cfgaNames.count(); ++j) {
        	int code = cfgaNames.code(j);
        	if ((attr & code) != 0) {
        		if (!sAttr.equals(""))
        			sAttr += ", ";
        		sAttr += cfgaNames.name(j);
        	}
        }
        out.format("Attributes       : 0x%02x (%s)\n", attr, sAttr);

        // bMaxPower counts units of 2 mA, so a raw 50 prints as 100 mA; masking keeps raw values
        // above 127 positive.
        out.format("Maximum power    : %s mA\n", (desc.bMaxPower() & 0xFF) * 2);
        
        out.println("Number interfaces: " + desc.bNumInterfaces());
    }

    /**
     * Display information about a USB interface.
     * @param ifc The USB interface.
     * @throws UsbException for USB errors.
     */
    private void showInterface(UsbInterface ifc) throws UsbException, UnsupportedEncodingException {

    	UsbInterfaceDescriptor desc = ifc.getUsbInterfaceDescriptor();
        
        out.format("Interface (name) : %s (%s)\n", desc.bInterfaceNumber(),
        		ifc.getInterfaceString());
        
        out.println("Alt. setting     : " + desc.bAlternateSetting());
        
        int cls;
        out.format("Interface class  : %s (%s)\n", cls = desc.bInterfaceClass() & 0xFF,
        		ifccNames.decode(cls));
        
        out.println("Intface subclass : " + desc.bInterfaceSubClass());
        
        out.println("Intface protocol : " + desc.bInterfaceProtocol());
        
        out.println("Number endpoints : " + desc.bNumEndpoints());
   }

   /**
     * Display information about a USB endpoint.
     * @param ep The USB endpoint.
     */
    private void showEndpoint(UsbEndpoint ep) {

    	UsbEndpointDescriptor desc = ep.getUsbEndpointDescriptor();
        
        out.format("Address          : 0x%02x\n", desc.bEndpointAddress());
        
        int attr = desc.bmAttributes() & 0xFF;
        out.format("Attributes       : 0x%02x (%s)\n", attr,
        		epaNames.decode(attr & 0x03));
        
        out.format("Interval         : %s msec\n", desc.bInterval());
        
        out.println("Maxm packet size : " + desc.wMaxPacketSize());
   }

    //  Commands
    private static final int CMD_FIND     = 0;
    private static final int CMD_OPEN     = 1;
    private static final int CMD_CLOSE    = 2;
    private static final int CMD_FLUSH    = 3;
    private static final int CMD_READ     = 4;
    private static final int CMD_WRITE    = 5;
    private static final int CMD_SHOWDEV  = 6;
    private static final int CMD_SHOWCFG  = 7;
    private static final int CMD_SHOWIF   = 8;
    private static final int CMD_SHOWEP   = 9;
    private static final int CMD_SHOWBUS  = 10;
    /**
     * Sizes the command table; it equals the number of command codes above.
     */
    private static final int NUM_CMDS     = 11;
    
    //  Command help strings
    private static final String[] helpFind = {
        "Find a device",
        "find <vendId> <devId> [<serial>]",
        "vendId  The vendor ID of the device",
        "devId   The device ID of the device",
        "serial  The serial number of the device (default any)",
    };
    /**
     * Each help array holds a summary, a usage line and one line per argument; the defaults
     * described for open match the zeros dispatchCmnd passes.
     */
    private static final String[] helpOpen = {
        "Open device connection",
        "open [<iface>] [<ends>] [<force>]",
        "iface  The number of the interface to open (default 0)",
        "ends   The endpoints to open (default 0)",
        "force  If present and non-zero, force the interface claim",
    };
    private static final String[] helpClose = {
        "Close device connection",
        "close",
    };
    private static final String[] helpFlush = {
        "Flush any unread data",
        "flush",
    };
    private static final String[] helpRead = {
        "Read data from the device and display it",
        "read <count> [<timeout>]",
        "count    The number of bytes to read",
        "timeout  The timeout in seconds (default 1)",
    };
    /**
     * Matches the eight string arguments parsed by the write case.
     */
    private static final String[] helpWrite = {
        "Write data to the device",
        "write [<data1>]... [<datan>]",
        "datan  Up to 8 hexadecimal strings",
    };
    private static final String[] helpShowdev = {
        "Show device information",
        "showdev",
    };
    private static final String[] helpShowcfg = {
        "Show configuration information",
        "showcfg [<device>]",
        "device  Device number from showbus list (default: current device)",
    };
    private static final String[] helpShowif = {
        "Show interface information",
        "showif [<iface>] [<device>]",
        "iface   The interface number (default: the current open one)",
        "device  Device number from showbus list (default: current device)",
    };
    /**
     * The endpoint comes first in this usage, which is why its dispatch shifts found right by one
     * before calling getInterface.
     */
    private static final String[] helpShowep = {
        "Show endpoint information",
        "showep <epnum> [<iface>] [<device>]",
        "epnum   The number of the endpoint to show: 0 = in, 1 = out",
        "iface   The interface number (default: the current open one)",
        "device  Device number from showbus list (default: current device)",
    };
    private static final String[] helpShowbus = {
        "Show all devices on the USB bus",
        "showbus",
    };
    
    //  Commands array
    private static final CmndProc.Command cmnd = new CmndProc.Command(NUM_CMDS);

    //  Look-ups
    private static final CmndProc.Lookup speedNames;
    private static final CmndProc.Lookup devcNames;
    private static final CmndProc.Lookup cfgaNames;
    private static final CmndProc.Lookup ifccNames;
    private static final CmndProc.Lookup epaNames;
    
    static {
    	//  Define the commands
        cmnd.add("find", CMD_FIND, helpFind);
        // Each name is bound to its code and help text; dispatchCmnd switches on the same codes.
        cmnd.add("open", CMD_OPEN, helpOpen);
        cmnd.add("close", CMD_CLOSE, helpClose);
        cmnd.add("flush", CMD_FLUSH, helpFlush);
        cmnd.add("read", CMD_READ, helpRead);
        cmnd.add("write", CMD_WRITE, helpWrite);
        cmnd.add("showdev", CMD_SHOWDEV, helpShowdev);
        cmnd.add("showcfg", CMD_SHOWCFG, helpShowcfg);
        cmnd.add("showif", CMD_SHOWIF, helpShowif);
        cmnd.add("showep", CMD_SHOWEP, helpShowep);
        cmnd.add("showbus", CMD_SHOWBUS, helpShowbus);

        //  Define the name look-ups
        speedNames = new CmndProc.Lookup(4);
        // Each Lookup is sized to the exact number of entries added after it; decode turns a code
        // back into its name for display.
        speedNames.add("Undefined", UsbComm.DEV_SPEED_UNDEFINED);
        speedNames.add("Low", UsbComm.DEV_SPEED_LOW);
        speedNames.add("Full", UsbComm.DEV_SPEED_FULL);
        speedNames.add("Unknown", UsbComm.DEV_SPEED_UNKNOWN);
        
        devcNames = new CmndProc.Lookup(6);
        devcNames.add("See interface", UsbComm.DEV_CLASS_INTERFACE);
        devcNames.add("Comm control", UsbComm.DEV_CLASS_CDC_CTRL);
        devcNames.add("Hub", UsbComm.DEV_CLASS_HUB);
        devcNames.add("Diagnostic", UsbComm.DEV_CLASS_DIAGNOSTIC);
        devcNames.add("Miscellaneous", UsbComm.DEV_CLASS_MISC);
        devcNames.add("Vendor spec", UsbComm.DEV_CLASS_VENDOR_SPEC);
        
        cfgaNames = new CmndProc.Lookup(2);
        // These codes are used by showConfiguration as bit masks, not matched as whole values.
        cfgaNames.add("Self-powered", UsbComm.CFG_ATTR_SELF_POWER);
        cfgaNames.add("Remote wakeup", UsbComm.CFG_ATTR_REMOTE_WAKE);
        
        ifccNames = new CmndProc.Lookup(17);
        ifccNames.add("Audio", UsbComm.IFC_CLASS_AUDIO);
        ifccNames.add("Comm control", UsbComm.IFC_CLASS_CDC_CTRL);
        ifccNames.add("Human intface", UsbComm.IFC_CLASS_HID);
        ifccNames.add("Physical", UsbComm.IFC_CLASS_PHYSICAL);
        ifccNames.add("Still image", UsbComm.IFC_CLASS_IMAGE);
        ifccNames.add("Printer", UsbComm.IFC_CLASS_PRINTER);
        ifccNames.add("Mass storage", UsbComm.IFC_CLASS_MASS_STORE);
        ifccNames.add("Comm data", UsbComm.IFC_CLASS_CDC_DATA);
        ifccNames.add("Smart card", UsbComm.IFC_CLASS_SMART_CARD);
        ifccNames.add("Content secty", UsbComm.IFC_CLASS_CONTENT_SEC);
        ifccNames.add("Video", UsbComm.IFC_CLASS_VIDEO);
        ifccNames.add("Healthcare", UsbComm.IFC_CLASS_HEALTHCARE);
        ifccNames.add("Diagnostic", UsbComm.IFC_CLASS_DIAGNOSTIC);
        ifccNames.add("Wireless", UsbComm.IFC_CLASS_WIRELESS);
        ifccNames.add("Miscellaneous", UsbComm.IFC_CLASS_MISC);
        ifccNames.add("App specific", UsbComm.IFC_CLASS_APP_SPEC);
        ifccNames.add("Vendor spec", UsbComm.IFC_CLASS_VENDOR_SPEC);
        
        epaNames = new CmndProc.Lookup(4);
        // These are matched against the low two attribute bits of an endpoint descriptor.
        epaNames.add("Control", UsbComm.EP_ATTR_CONTROL);
        epaNames.add("Isochronous", UsbComm.EP_ATTR_ISOCHRONOUS);
        epaNames.add("Bulk", UsbComm.EP_ATTR_BULK);
        epaNames.add("Interrupt", UsbComm.EP_ATTR_INTERRUPT);
    }
}
