package org.galvirio.ccs.subsystems.fcs.drivers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.galvirio.ccs.bus.data.DataProviderInfo;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.bus.data.KeyValueDataList;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.subsystems.fcs.DigitalSensor;
import org.galvirio.ccs.subsystems.fcs.ForceSensor;
import org.galvirio.ccs.subsystems.fcs.Inclinometer;
import org.galvirio.ccs.subsystems.fcs.StatusDataPublishedByPlutoGateway;
import org.galvirio.ccs.subsystems.fcs.common.PlutoGatewayInterface;
import org.galvirio.ccs.subsystems.fcs.common.SensorPluggedOnDevice;

/**
 * This device reads the data available from a Pluto gateway, updates the sensors
 * plugged on it and publishes their values on the status bus.
 *
 */
public abstract class PlutoGateway extends CanOpenDevice implements PlutoGatewayInterface {

	/**
     * Latest values read from the gateway, indexed by byte number.
     */
    protected int[] readValues = new int[17];
    
	/**
	 * Status bus path where the subsystem identifier is published.
	 */
    protected String subsystemIdentifierPath;
    
    /**
     * When true, this gateway neither registers nor publishes its data.
     */
    protected boolean doNotPublish=false;
    
    /**
     * This map contains the sensors for which I am responsible to update values from data I will take from my gateway.
     * Sensors which are not plugged on me are removed from it at initialisation.
     * The key is the name of the sensor.
     */
    @LookupField(strategy=LookupField.Strategy.TREE)
    protected Map<String,SensorPluggedOnDevice> sensorsMap = new HashMap<>();


    /**
     * The class is registered only when publishing is enabled; init and publishData skip their bus
     * work under the same flag.
     */
    @Override
    public void build() {
        if ( ! doNotPublish) {
            // Register the class for this subsystem
            dataProviderDictionaryService.registerClass(StatusDataPublishedByPlutoGateway.class, path);
        }
    }


    /**
     * Find all relevant information about the sensors whose values are connected to me.
     */
    @Override
    public void init() {
        FCSLOG.info(name+" =====> initialization of my sensors map");
        if (sensorsMap.isEmpty()) {
            FCSLOG.severe("NO SENSORS ARE FOUND FOR "+name);
        } else {
            StringBuilder sb = new StringBuilder("\n");
            // An explicit iterator is used so that sensors can be removed while the map is walked;
            // calling sensorsMap.remove here would throw ConcurrentModificationException.
            Iterator<SensorPluggedOnDevice> it = sensorsMap.values().iterator();
            while(it.hasNext()) {
                SensorPluggedOnDevice sensor = it.next();
                // A sensor whose device name differs from this gateway's name is dropped,
                // including one whose device name is null.
                if (name.equals(sensor.getDeviceName())) {
                    // sensor is plugged on me: this is good.
                    sb.append(String.format("%30s",sensor.getName()));
                    sb.append(" ====> IS A SENSOR PLUGGED ON ");
                    sb.append(name);
                    sb.append(":byteNumero=");
                    sb.append(String.format("%2d",sensor.getByteNumero()));
                    if (sensor instanceof DigitalSensor) {
                        sb.append(";inputNumero=");
					sb.append(((DigitalSensor)sensor).getInputNumero());
                    }
                    sb.append("\n");
                } else {
                    // sensor is not plugged on me: remove it from the map.
                    it.remove();
                }
            }
            FCSLOG.info(sb.toString());
            // Data is registered only after the filtering above, so only sensors plugged on this
            // gateway get dictionary entries.
            if ( ! doNotPublish) {
                KeyValueData data = getSensorsData();
                dataProviderDictionaryService.registerData(data);
                // This cast holds because getSensorsData always wraps a KeyValueDataList under the
                // gateway path.
                KeyValueDataList dataList = (KeyValueDataList) data.getValue();
                String mainPath = data.getKey();
                for(KeyValueData d:dataList) {
                    // This must match the path registerData created for each entry: gateway path,
                    // a slash, then the sensor name.
                    String path = mainPath+"/"+d.getKey();
                    DataProviderInfo info = dataProviderDictionaryService.getDataProviderDictionary()
                            .getDataProviderInfoForPath(path);
                    // Units are chosen from substrings of the sensor name, tested in this order,
                    // so a name containing "inclinometer" gets degrees even if it also contains
                    // "forceSensor".
                    if (d.getKey().contains("inclinometer")) {
		    info.addAttribute(DataProviderInfo.Attribute.UNITS, "degree");
                    } else if (d.getKey().contains("forceSensor") || d.getKey().contains("loaderFilterDistanceSensor")) {
                        info.addAttribute(DataProviderInfo.Attribute.UNITS, "mV");
		    } else {
                        info.addAttribute(DataProviderInfo.Attribute.UNITS, "unitless");
		    }
                    info.addAttribute(DataProviderInfo.Attribute.DESCRIPTION, "Value of Digital Sensor "+d.getKey());
                }
            }
        }
    }

    /**
     * List the names of all sensors connected to me.
     *
     * @return the list of sensor identifiers
     */
    public List<String> listMySensorsNames() {
        if (sensorsMap.isEmpty()) {
            FCSLOG.info("NO SENSORS ARE FOUND FOR "+name);
            // The returned empty list is immutable, while the non-empty result is a fresh
            // ArrayList.
            return Collections.emptyList();
        }
        FCSLOG.info("listMySensorsNames for "+name);
        List<String> res = new ArrayList<>();
        res.addAll(sensorsMap.keySet());
        // Sorted so the listing does not depend on HashMap iteration order.
        Collections.sort(res);
        return res;
    }


    /**
     * Retrieve all PDOs and update values for all my Digital Sensors,
     * then publish the data.
     */
    @Override
    public void updateValues() {
        if ( ! doNotPublish) {
            // Every sensor's byte number must be a valid index into the array returned by
            // readNewValues, or the update below throws ArrayIndexOutOfBoundsException.
            readValues = readNewValues();
            FCSLOG.finer(() -> name + " updating my sensors values.");
            // Sensors are updated before publishData, so the published values come from this read.
            sensorsMap.values().stream().forEach(sensor -> sensor.updateValue(readValues[sensor.getByteNumero()]));
            publishData();
        }
    }

    @Override
    @Command(type = Command.CommandType.QUERY, level = 1, description = "Return the string representation of PlutoGateway")
    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString());
        // With the initial 17-entry array this appends "/byte0=…" through "/byte16=…".
        for (int i = 0; i < readValues.length; i++) {
            sb.append("/byte");
            sb.append(i);
            sb.append('=');
            sb.append(String.valueOf(readValues[i]));
        }
        return sb.toString();
    }


    /**
     * Create a POJO StatusDataPublishedByPlutoGateway instance from this PlutoGateway instance.
     *
     * @return Status data of this plutoGateway.
     */
    public StatusDataPublishedByPlutoGateway createStatusDataPublishedByPlutoGatewayModule() {
        return new StatusDataPublishedByPlutoGateway(isBooted(), isInitialized(), readValues);
    }


    /**
     * Publish my data on Statusbus.
     */
    @Override
    public void publishData() {
        if ( ! doNotPublish) {
            // Gateway status is published first, then the sensor values under the same path.
            subs.publishSubsystemDataOnStatusBus(new KeyValueData(getPath(), createStatusDataPublishedByPlutoGatewayModule()));
            subs.publishSubsystemDataOnStatusBus(getSensorsData());
        }
    }
    
    /**
     * Helper method to publish sensors data to StatusBus.
     *
     * @return the sensors data.
     */
    private KeyValueData getSensorsData() {
        KeyValueDataList kvdl = new KeyValueDataList();
        sensorsMap.values().stream().forEach(sensor -> {
            // The first matching type wins. Digital sensors are published as 1 when on and 0 when
            // off.
            if (sensor instanceof Inclinometer) {
                kvdl.addData(sensor.getName(), ((Inclinometer) sensor).getInclinaison());
            } else if (sensor instanceof ForceSensor) {
                kvdl.addData(sensor.getName(), ((ForceSensor) sensor).getVoltage());
            } else if (sensor instanceof DigitalSensor) {
                kvdl.addData(sensor.getName(), ((DigitalSensor) sensor).isOn() ? 1 : 0);
            } else {
                // Sensors of any other type are logged and left out of the published list.
                FCSLOG.severe(getName()+" UNKNOWN sensor instance");
            }
        });
        return new KeyValueData(getPath(), kvdl);
    }


    /**
     * Every plutoGateway has a serial number and is "plugged on" a specific subsystem.
     * Find out this identifier; an unknown serial number is returned as is.
     * 
     * @return the identifier.
     */
    @Override
    public String getSubsystemIdentifier() {
        // The table is rebuilt on every call. An unknown serial number such as "abcd" is returned
        // unchanged as the identifier.
        Map<String,String> gatewayIdentifiers = new HashMap<String,String>(){{
            put("310f", "loader1");
            put("46cf", "loader2");
            put("22d6", "loader-PROTO");
            put("446b", "autochanger1");
            put("486c", "autochanger2");
            put("3269", "autochanger-PROTO");
        }};

        String identifier;

        String serialNB = getSerialNB();

        if (gatewayIdentifiers.containsKey(serialNB)) {
            identifier = gatewayIdentifiers.get(serialNB);
        } else {
            identifier = serialNB;
        }

        return identifier;
    }
    
    /**
     * Publish the identifier of the subsystem.
     * The given identifier can or can not be the same as units/systems and devices serial numbers.
     * 
     * @param identifier the identifier to publish
     */
    @Override
    public void publishSubsystemIdentifier(String identifier) {
        // subsystemIdentifierPath is null until registerSubsystemIdentifier has run.
        subs.publishSubsystemDataOnStatusBus(new KeyValueData(subsystemIdentifierPath,identifier));
    }
    
    /**
     * Publish the identifier of the subsystem.
     * This identifier is derived from the serialNB of the device.
     */
    @Override
    public void publishSubsystemIdentifier() {
        publishSubsystemIdentifier(getSubsystemIdentifier());
    }
    
    /**
     * Register the data path of the subsystem identifier and its attributes.
     *
     * @param destinationPath the path under which the identifier is published
     */
    @Override
    public void registerSubsystemIdentifier(String destinationPath) {
        // For example, destinationPath "x" gives the path "x/id".
        subsystemIdentifierPath=destinationPath+"/id";
        // The path must be registered before its DataProviderInfo can be fetched to add
        // attributes.
        dataProviderDictionaryService.registerData(new KeyValueData(subsystemIdentifierPath,""));
        DataProviderInfo info = dataProviderDictionaryService.getDataProviderDictionary()
                .getDataProviderInfoForPath(subsystemIdentifierPath);
		info.addAttribute(DataProviderInfo.Attribute.UNITS, "unitless");
        info.addAttribute(DataProviderInfo.Attribute.DESCRIPTION, "Identifier of " + destinationPath + " using serialNB of plutoGateway device");
        info.addAttribute(DataProviderInfo.Attribute.TYPE, String.class.getName());
    }
}
