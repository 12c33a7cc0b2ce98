package org.galvirio.ccs.drivers.usb;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.galvirio.ccs.command.annotations.Argument;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.drivers.commons.DriverException;

/**
 * %Test program for the {@code UsbLib} package.
 */
public class TestUsbLib
{
    /**
     * Speed codes from getSpeed mapped to names; unlisted values display as null.
     */
    private static final Map<Integer,String> speedMap = new HashMap<Integer,String>();
    /**
     * Class codes shared by the device and interface displays.
     */
    private static final Map<Integer,String> devcMap;
    /**
     * Keyed by single attribute bit masks, not by whole attribute values.
     */
    private static final Map<Integer,String> cfgaMap;
    /**
     * Keyed by transfer type, the low two bits of an endpoint's bmAttributes.
     */
    private static final Map<Integer,String> epaMap;
    private static final PrintStream out = System.out;
//
//  The device currently connected.
//
    private UsbDevice devc;
//
//  Static initialiser for the various Maps that are used by the
//  testing methods below.
//
    static {
        speedMap.put(0,"Unknown");
        speedMap.put(1,"Low");
        speedMap.put(2,"Full");
        speedMap.put(3,"High");
        speedMap.put(4,"Super");
        devcMap = new HashMap<Integer,String>();
        // Class 0x00 means the class is given per interface, not by the device.
        devcMap.put(0x00,"See interface");
        devcMap.put(0x01,"Audio");
        devcMap.put(0x02,"Communications");
        devcMap.put(0x03,"Human intface");
        devcMap.put(0x05,"Physical");
        devcMap.put(0x06,"Still image");
        devcMap.put(0x07,"Printer");
        devcMap.put(0x09,"Hub");
        devcMap.put(0x08,"Mass storage");
        devcMap.put(0x0a,"Data");
        devcMap.put(0x0b,"Smart card");
        devcMap.put(0x0d,"Content secty");
        devcMap.put(0x0e,"Video");
        devcMap.put(0x0f,"Healthcare");
        devcMap.put(0xdc,"Diagnostic");
        devcMap.put(0xe0,"Wireless");
        devcMap.put(0xef,"Miscellaneous");
        devcMap.put(0xfe,"App specific");
        devcMap.put(0xff,"Vendor spec");
        cfgaMap = new HashMap<Integer,String>();
        // Only these two bits have names; dispConfiguration prints ?? for any other set bit.
        cfgaMap.put(0x40,"Self-powered");
        cfgaMap.put(0x20,"Remote wakeup");
        epaMap = new HashMap<Integer,String>();
        epaMap.put(0,"Control");
        epaMap.put(1,"Isochronous");
        epaMap.put(2,"Bulk");
        epaMap.put(3,"Interrupt");
    }
//
//-------------------------------------------------------------------------
//
    /**
     * Make a connection to a USB device
     * @param vendId The vendor ID.  If specify -1 then all
     * @param devId The product ID
     * @param serial The device serial number, or empty to match any
     * @param index Index within list of devices satisfying the above criteria
     * @throws DriverException If anything goes wrong
     */
    @Command (name = "connect",
              description = "Connect to a USB device")
    public void connect (@Argument(description = "The vendor ID, or -1 for all")
                             int vendId,
                         @Argument(description = "The device ID, or -1 for all")
                             int devId,
                         @Argument(description = "The serial number, or empty for all")
                             String serial,
                         @Argument(description = "Index in list of matching devices")
                             int index) throws DriverException
    {
        // Only one device is held at a time; a second connect is refused without throwing until
        // disconnect is used.
        if (devc != null) {
            out.println("Device already connected");
        } else {
            // An empty serial from the command line becomes null so that it matches any serial
            // number, as -1 IDs match any ID.
            devc = UsbLib.getDevice(vendId,devId,(serial == null || serial.isEmpty()) ? null : serial,index);
            // On failure devc stays null, so later commands report that no device is connected.
            if (devc == null) {
                out.println("Device not found");
            }
        }
    }
//
//-------------------------------------------------------------------------
//
    /**
     * Make a connection to a USB device
     * @param index Index within list of all devices
     * @throws DriverException If anything goes wrong
     */
    @Command (name = "connect",
              description = "Connect to a USB device")
    public void connect (@Argument(description = "Index in list of all devices")
                             int index) throws DriverException
    {
        // The -1 IDs and null serial match every device, so index counts over the whole bus.
        connect(-1,-1,null,index);
    }
//
//-------------------------------------------------------------------------
//
    /**
     * Disconnect from a USB device
     */
    @Command (name = "disconnect",
              description = "Disconnect from a USB device")
    public void disconnect ()
    {
        // Each device command first checks for a connection; isConnected prints the message, so
        // the command just returns.
        if (!isConnected())        { return; }
        // The device is closed before the reference is dropped, and clearing devc lets connect
        // accept a new device.
        devc.close();
        devc = null;
    }
//
//-------------------------------------------------------------------------
//
    /**
     * Read the control endpoint
     * @param type The request type
     * @param request The request code
     * @param value The value
     * @param index The index
     * @param leng The number of bytes to read
     * @param timeout The timeout
     * @throws DriverException If anything goes wrong
     */
    @Command (name = "readcontrol",
              description = "Read from the control endpoint")
    public void readControl (@Argument(description = "Request type")
                                 int type,
                             @Argument(description = "Request code")
                                 int request,
                             @Argument(description = "Value")
                                 int value,
                             @Argument(description = "Index")
                                 int index,
                             @Argument(description = "No. bytes to read")
                                 int leng,
                             @Argument(description = "Timeout (ms)")
                                 int timeout) throws DriverException
    {
        if (!isConnected())        { return; }
        // The buffer is sized by leng; a negative leng throws NegativeArraySizeException before
        // any transfer.
        byte data[] = new byte[leng];
        int nRead = devc.controlRead(type,request,value,index,data,0,leng,timeout);
        // Only the nRead bytes actually returned are displayed.
        dispData(data,nRead);
    }
//
//-------------------------------------------------------------------------
//
    /**
     * Write a control endpoint
     * @param type The request type
     * @param request The request code
     * @param value The value
     * @param index The index
     * @param timeout The timeout
     * @param data0 The first byte of data
     * @param data Any additional bytes to write
     * @throws DriverException If anything goes wrong
     */
    @Command (name = "writecontrol",
              description = "Write to the control endpoint")
    public void writeControl (@Argument(description = "Request type")
                                  int type,
                              @Argument(description = "Request code")
                                  int request,
                              @Argument(description = "Value")
                                  int value,
                              @Argument(description = "Index")
                                  int index,
                              @Argument(description = "Timeout (ms)")
                                  int timeout,
                              @Argument(description = "First byte of data to write")
                                  int data0,
                              @Argument(description = "The rest of the data to write")
                                  int ...data) throws DriverException
    {
        if (!isConnected())        { return; }
        // data0 is a required argument, so at least one byte is always sent even when no further
        // values are given.
        byte wData[] = new byte[data.length+1];
        wData[0] = (byte)data0;
        for (int j=0; j<data.length; j++) {
            // Each int keeps only its low 8 bits, e.g. 0x1ff is sent as 0xff and 256 as 0x00.
            wData[j+1] = (byte)data[j];
        }
        int nWrite = devc.controlWrite(type,request,value,index,wData,0,wData.length,timeout);
        out.println(nWrite+" bytes written");
    }
//
//-------------------------------------------------------------------------
//
    /**
     * Read a bulk endpoint
     * @param endp The endpoint to read
     * @param leng The number of bytes to read
     * @param timeout The timeout
     * @throws DriverException If anything goes wrong
     */
    @Command (name = "readbulk",
              description = "Read bulk data")
    public void readBulk (@Argument(description = "Endpoint address")
                              int endp,
                          @Argument(description = "No. bytes to read")
                              int leng,
                          @Argument(description = "Timeout (ms)")
                              int timeout) throws DriverException
    {
        if (!isConnected())        { return; }
        byte data[] = new byte[leng];
        int nRead = devc.bulkRead(endp,data,0,leng,timeout);
        dispData(data,nRead);
    }
//
//-------------------------------------------------------------------------
//
    /**
     * Write a bulk endpoint
     * @param endp The endpoint to write
     * @param timeout The timeout
     * @param data0 The first byte of data to write
     * @param data The rest of the data
     * @throws DriverException If anything goes wrong
     */
    @Command (name = "writebulk",
              description = "Write bulk data")
    public void writeBulk (@Argument(description = "Endpoint address")
                               int endp,
                           @Argument(description = "Timeout (ms)")
                               int timeout,
                           @Argument(description = "First byte of data to write")
                               int data0,
                           @Argument(description = "The rest of the data to write")
                               int ...data) throws DriverException
    {
        if (!isConnected())        { return; }
        // As in writeControl, data0 guarantees at least one byte, and each value is cut to its low
        // 8 bits.
        byte wData[] = new byte[data.length+1];
        wData[0] = (byte)data0;
        for (int j=0; j<data.length; j++) {
            wData[j+1] = (byte)data[j];
        }
        int nWrite = devc.bulkWrite(endp,wData,0,wData.length,timeout);
        out.println(nWrite+" bytes written");
    }
//
//-------------------------------------------------------------------------
//
    /**
     * Claim an interface
     * @param ifcnum The interface number
     * @param force {@code true} if want to force the claim; {@code false} otherwise
     * @throws DriverException If anything goes wrong
     */
    @Command (name = "claim",
              description = "Claim an interface")
    public void claim (@Argument(description = "Interface number")
                           int ifcnum,
                       @Argument(description = "Force the claim")
                           boolean force) throws DriverException
    {
        if (!isConnected())        { return; }
        devc.claimInterface(ifcnum,force);
    }
//
//-------------------------------------------------------------------------
//
    /**
     * Release an interface
     * @param ifcnum The interface number
     * @throws DriverException If anything goes wrong
     */
    @Command (name = "release",
              description = "Release an interface")
    public void release (@Argument(description = "Interface number")
                             int ifcnum) throws DriverException
    {
        if (!isConnected())        { return; }
        devc.releaseInterface(ifcnum);
    }
//
//-------------------------------------------------------------------------
//
    /**
     * Set the active configuration
     * @param cfgnum The configuration number
     * @throws DriverException If anything goes wrong
     */
    @Command (name = "setconfig",
              description = "Sets the active configuration")
    public void setConfig (@Argument(description = "Configuration number")
                               int cfgnum) throws DriverException
    {
        if (!isConnected())        { return; }
        devc.setActiveConfiguration(cfgnum);
    }
//
//-------------------------------------------------------------------------
//
    /**
     * Set the interface
     * @param ifcnum The interface number
     * @param altnum The alternate setting number
     * @throws DriverException If anything goes wrong
     */
    @Command (name = "setinterface",
              description = "Sets the interface")
    public void setInterface (@Argument(description = "Interface number")
                                  int ifcnum,
                              @Argument(description = "Alternate setting number")
                                  int altnum) throws DriverException
    {
        if (!isConnected())        { return; }
        devc.setAltSetting(ifcnum,altnum);
    }
//
//-------------------------------------------------------------------------
//
    /**
     * Show all the devices on the bus
     * @throws DriverException If anything goes wrong
     */
    @Command (name = "showbus",
              description = "Show all the devices on the bus")
    public void showBus () throws DriverException
    {
        List<UsbDevice> devs = UsbLib.getDevices(-1,-1,null);
        if (!devs.isEmpty()) {
            UsbDevice dev;
            // The j printed here is the index that getDevice(int) accepts, since both enumerate
            // with the same arguments.
            for (int j=0; j<devs.size(); j++) {
                dev = devs.get(j);
                // A blank line separates devices, with none before the first.
                if (j > 0) { out.println(); }
                out.println("Device "+j+":");
                dispDevice(dev);
            }
        } else {
            out.println("No devices found");
        }
    }
//
//-------------------------------------------------------------------------
//
    /**
     * Show a device
     * @param devnum The number of the device to be displayed
     * @throws DriverException If anything goes wrong
     */
    @Command (name = "showdevice",
              description = "Show a device")
    public void showDevice (@Argument(description = "Device number")
                                int devnum) throws DriverException
    {
        UsbDevice dev = getDevice(devnum);
        if (dev != null) {
            dispDevice(dev);
        }
    }
//
//-------------------------------------------------------------------------
//
    /**
     * Show the connected device
     * @throws DriverException If anything goes wrong
     */
    @Command (name = "showdevice",
              description = "Show the connected device")
    public void showDevice () throws DriverException
    {
        // -1 selects the connected device rather than a bus index.
        showDevice(-1);
    }
//
//-------------------------------------------------------------------------
//
    /**
     * Show a configuration descriptor
     * @param cfgnum The configuration number
     * @param devnum The device number
     * @throws DriverException If anything goes wrong
     */
    @Command (name = "showconfig",
              description = "Show a configuration")
    public void showConfig (@Argument(description = "Configuration number")
                                int cfgnum,
                            @Argument(description = "Device number")
                                int devnum) throws DriverException
    {
        UsbDevice dev = getDevice(devnum);
        if (dev == null)           { return; }
        UsbConfiguration cfg = getConfiguration(dev,cfgnum);
        if (cfg == null)           { return; }
        dispConfiguration(cfg);
    }
//
//-------------------------------------------------------------------------
//
    /**
     * Show a configuration descriptor
     * @param cfgnum The configuration number
     * @throws DriverException If anything goes wrong
     */
    @Command (name = "showconfig",
              description = "Show a configuration")
    public void showConfig (@Argument(description = "Configuration number")
                                int cfgnum) throws DriverException
    {
        // -1 as the device number selects the connected device.
        showConfig(cfgnum,-1);
    }
//
//-------------------------------------------------------------------------
//
    /**
     * Show the active configuration descriptor
     * @throws DriverException If anything goes wrong
     */
    @Command (name = "showconfig",
              description = "Show the active configuration")
    public void showConfig () throws DriverException
    {
        // -1 for both picks the active configuration of the connected device.
        showConfig(-1,-1);
    }
//
//-------------------------------------------------------------------------
//
    /**
     * Show an interface
     * @param ifcnum The interface number
     * @param altnum The alternate setting number
     * @param cfgnum The configuration number
     * @param devnum The device number
     * @throws DriverException If anything goes wrong
     */
    @Command (name = "showinterface",
              description = "Show an interface")
    public void showIntfce (@Argument(description = "Interface number")
                                int ifcnum,
                            @Argument(description = "Alternate setting number")
                                int altnum,
                            @Argument(description = "Configuration number")
                                int cfgnum,
                            @Argument(description = "Device number")
                                int devnum) throws DriverException
    {
        // Each lookup helper prints why it failed, so a null here just ends the command.
        UsbDevice dev = getDevice(devnum);
        if (dev == null)           { return; }
        UsbConfiguration cfg = getConfiguration(dev,cfgnum);
        if (cfg == null)           { return; }
        UsbInterface ifc = getInterface(cfg,ifcnum,altnum);
        if (ifc == null)           { return; }
        dispInterface(ifc);
    }
//
//-------------------------------------------------------------------------
//
    /**
     * Show an interface
     * @param ifcnum The interface number
     * @param altnum The alternate setting number
     * @param cfgnum The configuration number
     * @throws DriverException If anything goes wrong
     */
    @Command (name = "showinterface",
              description = "Show an interface")
    public void showIntfce (@Argument(description = "Interface number")
                                int ifcnum,
                            @Argument(description = "Alternate setting number")
                                int altnum,
                            @Argument(description = "Configuration number")
                                int cfgnum) throws DriverException
    {
        showIntfce(ifcnum,altnum,cfgnum,-1);
    }
//
//-------------------------------------------------------------------------
//
    /**
     * Show an interface
     * @param ifcnum The interface number
     * @param altnum The alternate setting number
     * @throws DriverException If anything goes wrong
     */
    @Command (name = "showinterface",
              description = "Show an interface")
    public void showIntfce (@Argument(description = "Interface number")
                                int ifcnum,
                            @Argument(description = "Alternate setting number")
                                int altnum) throws DriverException
    {
        // -1 for the setting means the active setting, and -1 for the configuration means the
        // active one.
        showIntfce(ifcnum,altnum,-1,-1);
    }
//
//-------------------------------------------------------------------------
//
    /**
     * Show an interface
     * @param ifcnum The interface number
     * @throws DriverException If anything goes wrong
     */
    @Command (name = "showinterface",
              description = "Show an interface")
    public void showIntfce (@Argument(description = "Interface number")
                                int ifcnum) throws DriverException
    {
        showIntfce(ifcnum,-1,-1,-1);
    }
//
//-------------------------------------------------------------------------
//
    /**
     * Show an endpoint
     * @param endp The endpoint address
     * @param ifcnum The interface number
     * @param altnum The alternate setting number
     * @param cfgnum The configuration number
     * @param devnum The device number
     * @throws DriverException If anything goes wrong
     */
    @Command (name = "showendpoint",
              description = "Show an endpoint")
    public void showEndpt (@Argument(description = "Endpoint address")
                               int endp,
                           @Argument(description = "Interface number")
                               int ifcnum,
                           @Argument(description = "Alternate setting number")
                               int altnum,
                           @Argument(description = "Configuration number")
                               int cfgnum,
                           @Argument(description = "Device number")
                               int devnum) throws DriverException
    {
        UsbDevice dev = getDevice(devnum);
        if (dev == null)           { return; }
        UsbConfiguration cfg = getConfiguration(dev,cfgnum);
        if (cfg == null)           { return; }
        UsbInterface ifc = getInterface(cfg,ifcnum,altnum);
        if (ifc == null)           { return; }
        // Unlike the helpers above, a missing endpoint is reported here.
        UsbEndpoint ep = ifc.getEndpoint(endp);
        if (ep == null) {
            out.println("Endpoint not found");
        } else {
            dispEndpoint(ep);
        }
    }
//
//-------------------------------------------------------------------------
//
    /**
     * Show an endpoint
     * @param endp The endpoint address
     * @param ifcnum The interface number
     * @param altnum The alternate setting number
     * @param cfgnum The configuration number
     * @throws DriverException If anything goes wrong
     */
    @Command (name = "showendpoint",
              description = "Show an endpoint")
    public void showEndpt (@Argument(description = "Endpoint address")
                               int endp,
                           @Argument(description = "Interface number")
                               int ifcnum,
                           @Argument(description = "Alternate setting number")
                               int altnum,
                           @Argument(description = "Configuration number")
                               int cfgnum) throws DriverException
    {
        showEndpt(endp,ifcnum,altnum,cfgnum,-1);
    }
//
//-------------------------------------------------------------------------
//
    /**
     * Show an endpoint
     * @param endp The endpoint address
     * @param ifcnum The interface number
     * @param altnum The alternate setting number
     * @throws DriverException If anything goes wrong
     */
    @Command (name = "showendpoint",
              description = "Show an endpoint")
    public void showEndpt (@Argument(description = "Endpoint address")
                               int endp,
                           @Argument(description = "Interface number")
                               int ifcnum,
                           @Argument(description = "Alternate setting number")
                               int altnum) throws DriverException
    {
        showEndpt(endp,ifcnum,altnum,-1,-1);
    }
//
//-------------------------------------------------------------------------
//
    /**
     * Show an endpoint
     * @param endp The endpoint address
     * @param ifcnum The interface number
     * @throws DriverException If anything goes wrong
     */
    @Command (name = "showendpoint",
              description = "Show an endpoint")
    public void showEndpt (@Argument(description = "Endpoint address")
                               int endp,
                           @Argument(description = "Interface number")
                               int ifcnum) throws DriverException
    {
        showEndpt(endp,ifcnum,-1,-1,-1);
    }
//
//-------------------------------------------------------------------------
//
    private UsbDevice getDevice (int index) throws DriverException
    {
        // A negative index means the connected device; isConnected is called only for its message,
        // and null comes back when nothing is connected.
        if (index < 0) {
            isConnected();
            return devc;
        } else {
            UsbDevice dev = null;
            // The bus is enumerated afresh on each call, so an index refers to the list as it is
            // now and can shift if devices are added or removed between commands.
            List<UsbDevice> devs = UsbLib.getDevices(-1,-1,null);
            // Only the upper bound needs checking, as negative indexes took the other branch.
            if (index < devs.size()) {
                dev = devs.get(index);
            } else {
                out.println("Device not found");
            }
            return dev;
        }
    }
//
//-------------------------------------------------------------------------
//
    private static UsbConfiguration getConfiguration (UsbDevice devc,
                                                      int cfgnum)
                                                          throws DriverException
    {
        UsbConfiguration cfg;
        // A negative cfgnum selects the active configuration; otherwise the number is passed to
        // getConfigurationByValue. Either miss prints its own message, so callers just return.
        if (cfgnum < 0) {
            cfg = devc.getActiveConfiguration();
            if (cfg == null) {
                out.println("No configuration active");
            }
        } else {
            cfg = devc.getConfigurationByValue(cfgnum);
            if (cfg == null) {
                out.println("Configuration not found");
            }
        }
        return cfg;
    }
//
//-------------------------------------------------------------------------
//
    private static UsbInterface getInterface (UsbConfiguration cfg,
                                              int ifcnum,
                                              int altnum)
                                                  throws DriverException
    {
        // The interface number is looked up first, then the setting within it; a miss at either
        // step gives the same message, and a negative altnum picks the active setting.
        UsbInterface ifc = cfg.getInterface(ifcnum);
        if (ifc != null) {
            if (altnum < 0) {
                ifc = ifc.getActiveSetting();
            } else {
                ifc = ifc.getSetting(altnum);
            }
        }
        if (ifc == null) {
            out.println("Interface not found");
        }
        return ifc;
    }
//
//-------------------------------------------------------------------------
//
    private static void dispData (byte data[],
                                  int count)
    {
        String cnt = count+" bytes read";
        // Continuation rows are indented to the column after the colon; e.g. count 20 gives "20
        // bytes read" (13 chars) and 14 spaces. Even "-2147483648 bytes read" needs only 23 of the
        // 24 available.
        String pad = String.format("%24s","").substring(0,cnt.length()+1);
        out.print(cnt);
        // Only the count actually transferred is shown, not the rest of the buffer; a count of 0
        // or less prints just the label.
        for (int j=0; j<count; j++) {
            // A new row starts every 16 bytes; the first row follows the count label and its
            // colon.
            if ((j & 0x0f) == 0) {
                if (j == 0) {
                    out.print(":");
                } else {
                    out.println();
                    out.print(pad);
                }
            }
            // The byte is widened to 0..255 before formatting, so each one prints as exactly two
            // hex digits.
            out.format(" %02x",data[j]&0xff);
        }
        out.println();
    }
//
//-------------------------------------------------------------------------
//
    private static byte[] genData (int found,
                                   Object args[])
    {
//
//  Number of bytes (int 8-bit) we find
//
        int count = 0;
//
//  Mask of which ones we find.
//
        int mask = found;
//
//  List of byte arrays for each of the ones we find
//
        List<byte[]> list = new ArrayList<byte[]>();
//
//  Loop over possible ones found
//
        int j = 0;
        // Each set bit j of found selects args[j], which must be a String of hex digit pairs; e.g.
        // found = 0b101 parses args[0] and args[2] and skips args[1].
        while (found != 0) {
            if ((found&1) != 0) {
//
//  This word found.  Grab its string.  Check it.
//
                String hex = (String)args[j];
                int leng = hex.length();
                // An odd-length string cannot split into pairs; breaking here leaves its bit set
                // in mask, so the method returns null below.
                if ((leng&1) != 0) break;
//
//  Set up the data byte array for this
//
                byte sData[] = new byte[leng/2];
//
//  Loop over pairs of characters in the string
//
                try {
                    for (int k=0; k<leng; k+=2) {
                        String num = hex.substring(k,k+2);
                        // Each pair of characters gives one byte, e.g. "0a1b" yields 0x0a then
                        // 0x1b; an empty string has even length and adds no bytes.
                        sData[k/2] = (byte)Integer.parseInt(num,16);
                    }
                } catch(NumberFormatException e) {
                    // A pair that is not hex also leaves its bit in mask and ends the scan, so
                    // later selected strings are not parsed either.
                    break;
                }
//
//  Need to store this byte array.  Keep track of the byte count.
//  Turn bit off in mask
//
                count += leng/2;
                list.add(sData);
                // Clearing this bit marks the string as parsed; any bit still set after the loop
                // means a failure.
                mask ^= 1 << j;
            }
            found >>= 1;
            j++;
        }
        // Null, not a partial array, is returned when any selected string failed.
        if (mask != 0) {
            out.println("Invalid hexadecimal string");
            return null;
        }
//
//  Collect everything we have together
//
        byte data[] = new byte[count];
        int l = 0;
        for (byte sData[] : list) {
            for (byte datum : sData) {
                data[l++] = datum;
            }
        }
        return data;
    }
//
//-------------------------------------------------------------------------
//
    private static void dispDevice (UsbDevice dev) throws DriverException
    {
        out.format("Bus number          : %03d\n",dev.getBusNumber());
        out.format("Device address      : %03d\n",dev.getAddress());
        UsbDeviceDescriptor desc = dev.getDescriptor();
        out.format("Vendor ID (name)    : 0x%04x (%s)\n",desc.idVendor(),dev.getManufacturer());
        out.format("Product ID (name)   : 0x%04x (%s)\n",desc.idProduct(),dev.getProduct());
        out.println("Serial number       : "+dev.getSerialNumber());
        // Speed codes not in speedMap print as null, since HashMap.get returns null for them.
        out.println("Device speed        : "+speedMap.get(dev.getSpeed()));
        int cls = desc.bDeviceClass();
        // The class is shown as a number and a name; codes not in devcMap, such as 0x04, show
        // null.
        out.format("Device class        : %s (%s)\n",cls,devcMap.get(cls));
        out.println("Device subclass     : "+desc.bDeviceSubClass());
        out.println("Device protocol     : "+desc.bDeviceProtocol());
        // bcdUSB is binary-coded decimal, so hex shows its digits directly, e.g. 0x0200 prints
        // 0200 for release 2.00.
        out.format("USB release         : %04x\n",desc.bcdUSB());
        out.println("Number of configs   : "+desc.bNumConfigurations());
        UsbConfiguration cfg = dev.getActiveConfiguration();
        out.println("Active config number: "+((cfg != null) ? cfg.getDescriptor().bConfigurationValue() : "None"));
        out.println("Maxm ctl packet size: "+desc.bMaxPacketSize0());
    }
//
//-------------------------------------------------------------------------
//
    private static void dispConfiguration (UsbConfiguration cfg)
    {
//
//  Descriptor
//
        UsbConfigurationDescriptor desc = cfg.getDescriptor();
        out.format("ConfigNum (name) : %s (%s)\n",desc.bConfigurationValue(),cfg.getString());
        int attr = desc.bmAttributes();
        StringBuilder sAttr = new StringBuilder();
        int mask = 1;
        // All eight attribute bits are checked, lowest first; bits without a name print ??, e.g.
        // 0xc0 gives "Self-powered, ??".
        for (int j=0; j<8; j++) {
            if ((attr&mask) != 0) {
                if (sAttr.length() != 0) { sAttr.append(", "); }
                String name = cfgaMap.get(mask);
                sAttr.append((name != null) ? name : "??");
            }
            mask <<= 1;
        }
        out.format("Attributes       : 0x%02x (%s)\n",attr,sAttr);
        // bMaxPower counts 2 mA units, so a field of 50 prints 100 mA.
        out.format("Maximum power    : %s mA\n",2*desc.bMaxPower());
        out.println("Number interfaces: "+desc.bNumInterfaces());
    }
//
//-------------------------------------------------------------------------
//
    private static void dispInterface (UsbInterface ifc)
    {
        UsbInterfaceDescriptor desc = ifc.getDescriptor();
        out.format("Interface no. (name): %s (%s)\n",desc.bInterfaceNumber(),ifc.getString());
        out.println("Setting number      : "+desc.bAlternateSetting());
        out.println("Active setting no.  : "+ifc.getActiveSettingNumber());
        out.println("Number of settings  : "+ifc.getNumSettings());
        int cls = desc.bInterfaceClass();
        // Interface classes are named from the same table as device classes.
        out.format("Interface class     : %s (%s)\n",cls,devcMap.get(cls));
        out.println("Interface subclass  : "+desc.bInterfaceSubClass());
        out.println("Interface protocol  : "+desc.bInterfaceProtocol());
        out.println("Number of endpoints : "+desc.bNumEndpoints());
        out.print("Endpoint addressess :");
        List<UsbEndpoint> eps = ifc.getEndpoints();
        for (UsbEndpoint ep : eps) {
            UsbEndpointDescriptor epDesc = ep.getDescriptor();
            // Addresses come from getEndpoints, independently of the bNumEndpoints count printed
            // above.
            out.format(" 0x%02x",epDesc.bEndpointAddress());
        }
        out.println();
    }
//
//-------------------------------------------------------------------------
//
    private static void dispEndpoint (UsbEndpoint ep)
    {
        UsbEndpointDescriptor desc = ep.getDescriptor();
        out.format("Address          : 0x%02x\n",desc.bEndpointAddress());
        int attr = desc.bmAttributes();
        // Only the low two bits pick the transfer type, and epaMap holds all four values, so the
        // name is never null; higher bits appear only in the hex value.
        out.format("Attributes       : 0x%02x (%s)\n",attr,epaMap.get(attr&3));
        out.format("Interval         : %s msec\n",desc.bInterval());
        out.println("Maxm packet size : "+desc.wMaxPacketSize());
    }
//
//-------------------------------------------------------------------------
//
    private boolean isConnected ()
    {
        // Printing the message is a side effect every caller relies on; getDevice calls this only
        // to get it.
        if (devc == null) {
            out.println("No device connected");
            return false;
        }
        return true;
    }
}
