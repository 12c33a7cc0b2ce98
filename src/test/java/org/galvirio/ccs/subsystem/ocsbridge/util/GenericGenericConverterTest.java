/*
 * Checks the settings-applied conversion for every camera by generating a random value for each
 * dictionary entry of each agent (except rebpower) and running the data through
 * GenericConverter.settingsAppliedEventConverter. It then reflects over the getters of each
 * resulting CameraEvent and matches them to SAL variables case-insensitively, comparing each value
 * with the generated input. Each generated value is removed from its per-category map as soon as
 * it is matched, so at the end only data refused by acceptData may remain. addRandomData and
 * generateForType build values from the dictionary's type strings, and convertInputDataToString
 * reshapes lists, maps and object arrays into the string form the converter output is compared
 * against.
 */
package org.galvirio.ccs.subsystem.ocsbridge.util;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.junit.Assert;
import org.junit.Test;
import org.galvirio.ccs.bus.data.DataProviderDictionary;
import org.galvirio.ccs.bus.data.DataProviderInfo;
import org.galvirio.ccs.camera.Camera;
import org.galvirio.ccs.camera.sal.classes.DataProviderInfoUtils;
import org.galvirio.ccs.camera.sal.classes.SALClassDescription;
import org.galvirio.ccs.camera.sal.classes.SALClassDescription.BusVariable;
import org.galvirio.ccs.camera.sal.classes.SALClassDescription.LocationVariable;
import org.galvirio.ccs.camera.sal.classes.SALClassDescription.PatternMatchedSALVariable;
import org.galvirio.ccs.camera.sal.classes.SALClassDescription.SALVariable;
import org.galvirio.ccs.camera.sal.classes.SALClassDescription.SimpleSALVariable;
import org.galvirio.ccs.camera.sal.xml.MakeXMLConfiguration;
import org.galvirio.ccs.camera.sal.xml.MakeXMLConfiguration.DictionaryConfiguration;
import org.galvirio.ccs.camera.sal.xml.XMLMaker2.SALType;
import org.galvirio.sal.camera.CameraEvent;

import static org.galvirio.ccs.camera.sal.classes.DataProviderInfoUtils.acceptData;
import static org.galvirio.ccs.camera.sal.classes.DataProviderInfoUtils.acceptDataType;

public class GenericGenericConverterTest {

    @Test
    public
            void TelemetryConversionTest() throws IOException, ClassNotFoundException, ReflectiveOperationException, ParserConfigurationException, TransformerException {
        // Loops over every camera and SAL type, but the body runs only for SETTINGS_APPLIED.
        for (Camera camera : Camera.values()) {
            for (SALType salType : SALType.values()) {
                if (salType == SALType.SETTINGS_APPLIED) {


                    MakeXMLConfiguration xmlMaker = MakeXMLConfiguration.getInstance(camera, salType);
                    // One converter is shared by all agents of the camera; each agent is
                    // registered with addSubsystem before its data is converted.
                    GenericConverter converter = new GenericConverter(camera, salType);
                    // Declared outside the agent loop, so skipped paths build up across all agents
                    // of one camera.
                    List<String> skippedData = new ArrayList<>();
                    for (DictionaryConfiguration dictConfig : xmlMaker.getOrderedListOfDictionaryConfigurations()) {
                        // dataMap maps each category to a map from path (leading slash removed) to
                        // generated value. categoryVersionMap gives every category version "1.0".
                        // rejectedDataMap lists, per category, the paths that acceptData refuses.
                        Map<String, Map<String, Object>> dataMap = new HashMap<>();
                        Map<String, String> categoryVersionMap = new HashMap<>();
                        Map<String, List<String>> rejectedDataMap = new HashMap<>();
                        String agentName = dictConfig.getAgentName();
                        // The rebpower agent is left out entirely.
                        if (agentName.equals("rebpower")) {
                            continue;
                        }
                        System.out.println("\n***** Agent: " + agentName + " (" + camera + ")");

                        converter.addSubsystem(agentName);
                        DataProviderDictionary dict = dictConfig.getDictionary();
                        for (DataProviderInfo dataInfo : dict.getDataProviderInfos()) {
                            // Entries refused by acceptDataType get no data. Entries refused only
                            // by acceptData still get random data but are recorded as rejected, so
                            // they are the only data allowed to remain once matching ends.
                            if (!acceptDataType(dataInfo, salType)) {
                                continue;
                            }
                            String category = DataProviderInfoUtils.getCategory(dataInfo);
                            if (!acceptData(dataInfo, salType)) {
                                rejectedDataMap.computeIfAbsent(category, c -> new ArrayList()).add(dataInfo.getFullPath());
                            }
                            Map<String, Object> catDataMap = dataMap.computeIfAbsent(category, c -> new HashMap<>());

                            if (!addRandomData(catDataMap, dataInfo)) {
                                skippedData.add(dataInfo.getFullPath());
                            }
                            categoryVersionMap.put(category, "1.0");
                        }
                        for (Entry<String, Map<String, Object>> e : dataMap.entrySet()) {
                            System.out.println("  Total number of generated data for category " + e.getKey() + ": " + e.getValue().size());
                        }
                        List<Object> converted = new ArrayList<>();

                        // Converts all of the agent's category data in one call and keeps the
                        // resulting events for the getter checks below.
                        for (CameraEvent tel : converter.settingsAppliedEventConverter(agentName, dataMap, categoryVersionMap)) {
                            converted.add(tel);
                        }
                        if (!skippedData.isEmpty()) {
                            Assert.assertTrue("These paths were not generated: " + skippedData, skippedData.isEmpty());
                        }

                        // SAL class descriptions with no generated class (getSimpleSalClass
                        // returns null) still have their data consumed and counted, but any such
                        // class is listed and fails the assertion below. Descriptions that do have
                        // a class are indexed by that class so each converted event can find its
                        // description.
                        StringBuilder missingSALClasses = new StringBuilder();
                        Map<String, SALClassDescription> salClassesMap = converter.getSALClassDescriptionMapForAgent(agentName);
                        Map<Class, SALClassDescription> classToSalClassDescriptionMap = new HashMap<>();
                        for (Entry<String, SALClassDescription> e : salClassesMap.entrySet()) {
                            SALClassDescription salClassDesc = e.getValue();
                            Class c = salClassDesc.getSimpleSalClass();
                            if (c == null) {
                                String category = salClassDesc.getCategory();
                                int dataCount = 0;
                                for (SALVariable salVar : salClassDesc.getVariables()) {
                                    if (salVar instanceof SimpleSALVariable) {
                                        String path = ((SimpleSALVariable) salVar).getBusVariable().getPathAndNameOnBuses();
                                        // The leading slash is stripped so the path matches the
                                        // keys that addRandomData stored.
                                        if (path.startsWith("/")) {
                                            path = path.substring(1);
                                        }
                                        if (!skippedData.contains(path)) {
                                            // remove both checks that a value was generated for
                                            // this path and consumes it, so that value is not left
                                            // over at the end.
                                            Assert.assertNotNull(path, dataMap.get(category).remove(path));
                                            dataCount++;
                                        }
                                    } else if (salVar instanceof PatternMatchedSALVariable) {
                                        for (BusVariable var : ((PatternMatchedSALVariable) salVar).getBusVariables()) {
                                            String path = var.getPathAndNameOnBuses();
                                            if (!skippedData.contains(path)) {
                                                Assert.assertNotNull(path, dataMap.get(category).remove(path));
                                                dataCount++;
                                            }
                                        }
                                    }
                                }
                                // The header line is added only once, before the first missing
                                // class.
                                if (missingSALClasses.toString().isEmpty()) {
                                    missingSALClasses.append("  Missing SAL classes:\n");
                                }
                                missingSALClasses.append("\t").append(e.getKey()).append(" with ").append(dataCount).append(" data\n");
                            } else {
                                classToSalClassDescriptionMap.put(c, salClassDesc);
                            }
                        }
                        Assert.assertTrue(missingSALClasses.toString(), missingSALClasses.toString().isEmpty());
                        int removedData = 0;
                        int numberOfVars = 0;
                        for (Object tel : converted) {
                            Class cls = tel.getClass();
                            // Each converted event's description is looked up by the event's
                            // runtime class.
                            SALClassDescription salClassDesc = classToSalClassDescriptionMap.get(cls);
                            // Variables are keyed by lower-case name so getter names match
                            // regardless of case; for example, getTemperature matches
                            // "temperature". Entries are removed as they are matched, and any left
                            // afterwards are variables with no getter.
                            Map<String, SALVariable> salVariablesMap = new HashMap<>();
                            for (SALVariable salVar : salClassDesc.getVariables()) {
                                String lowerCaseVarName = salVar.getVariableName().toLowerCase();
                                salVariablesMap.put(lowerCaseVarName, salVar);
                            }
                            String category = salClassDesc.getCategory();
                            StringBuilder unknownVariables = new StringBuilder();
                            // getMethods includes inherited public methods. Accessors are "get"
                            // methods other than getClass, plus "is" methods whose return type is
                            // primitive boolean; isAssignableFrom on a primitive class is true
                            // only for that same class.
                            for (Method m : cls.getMethods()) {
                                String methodName = m.getName();
                                boolean isValidMethod = false;
                                String variableName = null;
                                if (methodName.startsWith("get") && !methodName.equals("getClass")) {
                                    variableName = methodName.substring(3);
                                    isValidMethod = true;
                                } else if (methodName.startsWith("is") && m.getReturnType().isAssignableFrom(Boolean.TYPE)) {
                                    variableName = methodName.substring(2);
                                    isValidMethod = true;
                                }
                                if (isValidMethod) {
                                    // numberOfVars counts every accessor, including the Version
                                    // getter that is skipped next.
                                    numberOfVars++;
                                    // For settings-applied events the Version getter has no
                                    // generated counterpart in dataMap, so it is not compared.
                                    if (salType == SALType.SETTINGS_APPLIED && variableName.equals("Version")) {
                                        continue;
                                    }
                                    String lowerCaseVariableName = variableName.toLowerCase();
                                    Object convertedData = m.invoke(tel);
                                    SALVariable variable = salVariablesMap.remove(lowerCaseVariableName);
                                    // Double.equals treats NaN as equal to NaN, so a NaN result is
                                    // reported here but does not fail the test.
                                    if (convertedData.equals(Double.NaN)) {
                                        System.out.println("NAN for " + variableName + " " + category+" "+variable);
                                    }
                                    if (variable != null) {
                                        // A simple variable maps to one bus path. Its generated
                                        // value is consumed and reshaped by
                                        // convertInputDataToString, then compared.
                                        if (variable instanceof SimpleSALVariable) {
                                            String pathName = ((SimpleSALVariable) variable).getBusVariable().getPathAndNameOnBuses();
                                            if (!skippedData.contains(pathName)) {
                                                removedData++;
                                                Object randomData = dataMap.get(category).remove(pathName);
                                                Assert.assertNotNull(pathName, randomData);
                                                randomData = convertInputDataToString(randomData);
                                                // Primitive arrays pass through
                                                // convertInputDataToString unchanged, so they are
                                                // compared by length and then element by element,
                                                // with Array.get boxing both sides.
                                                if (randomData.getClass().isArray()) {
                                                    int randomDataLength = Array.getLength(randomData);
                                                    int convertedDataLength = Array.getLength(convertedData);
                                                    Assert.assertEquals(randomDataLength, convertedDataLength);
                                                    for (int i = 0; i < randomDataLength; i++) {
                                                        Object randomDataElement = Array.get(randomData, i);
                                                        Object convertedDataElement = Array.get(convertedData, i);
                                                        Assert.assertEquals("Comparing array element " + i + " for " + variable + " " + convertedDataElement + " " + randomDataElement, convertedDataElement, randomDataElement);
                                                    }
                                                } else {
                                                    Assert.assertEquals("Comparing data for " + variable + " " + convertedData + " " + randomData, convertedData, randomData);
                                                }
                                            }
                                        } else if (variable instanceof PatternMatchedSALVariable) {
                                            // A pattern-matched variable gathers several bus
                                            // variables into one field, which is either an array
                                            // indexed by location or a single string.
                                            int index = 0;
                                            if (m.getReturnType().isArray()) {
                                                PatternMatchedSALVariable patternVar = ((PatternMatchedSALVariable) variable);
                                                // The array length must equal the number of
                                                // available location values. Each bus variable's
                                                // element is found by the position of its location
                                                // value; with locations [A, B, C], the variable at B
                                                // is compared with element 1.
                                                int size = patternVar.getLocationVariable().getAvailableLocationValues().size();
                                                Assert.assertEquals("Array size comparison for " + ((PatternMatchedSALVariable) variable).getPatternName() + " " + size, Array.getLength(convertedData), size);

                                                for (BusVariable var : ((PatternMatchedSALVariable) variable).getBusVariables()) {
                                                    int varLocationIndex = patternVar.getLocationVariable().getAvailableLocationValues().indexOf(var.getLocationValue());
                                                    Object convertedDataArrayElement = Array.get(convertedData, varLocationIndex);

                                                    String pathName = var.getPathAndNameOnBuses();
                                                    removedData++;
                                                    Object randomData = dataMap.get(category).remove(pathName);
                                                    Assert.assertNotNull("Not null: " + pathName + "[" + varLocationIndex + "] out of " + ((PatternMatchedSALVariable) variable).getBusVariables().size(), randomData);

                                                    Assert.assertEquals("Comparing data element (" + varLocationIndex + ") for " + variableName, convertedDataArrayElement, randomData);

                                                    index++;

                                                }
                                                // index counts the bus variables checked and must
                                                // equal the variable's count.
                                                Assert.assertEquals("Number of checked data", index, variable.getCount());
                                            } else if (m.getReturnType() == String.class) {
                                                // For a string field, each bus variable's value is
                                                // reshaped and collected. The collection is then
                                                // turned into an Object array, which
                                                // convertInputDataToString joins with ':'; for
                                                // example, values 1.5 and 2.5 become "1.5:2.5".
                                                ArrayList randomDataList = new ArrayList<Object>();
                                                for (BusVariable var : ((PatternMatchedSALVariable) variable).getBusVariables()) {
                                                    String pathName = var.getPathAndNameOnBuses();

                                                    removedData++;
                                                    Object randomData = dataMap.get(category).remove(pathName);
                                                    randomData = convertInputDataToString(randomData);
                                                    randomDataList.add(randomData);

                                                    Assert.assertNotNull("Not null: " + pathName + "[" + index + "] out of " + ((PatternMatchedSALVariable) variable).getBusVariables().size(), randomData);
                                                    index++;
                                                }

                                                Object convertedRandomData = convertInputDataToString(randomDataList.toArray());
                                                Assert.assertEquals("Comparing converted data for " + variableName, convertedData, convertedRandomData);

                                                Assert.assertEquals("Number of checked data", index, variable.getCount());
                                            } else {
                                                // Any other return type for a pattern-matched
                                                // variable fails the test.
                                                throw new RuntimeException("Problem with category " + category + ": variable " + variable);
                                            }
                                        }
                                    } else {
                                        // A getter with no matching SAL variable is recorded, and
                                        // the assertion after this loop fails if any were found.
                                        unknownVariables.append("\t").append(variableName).append("\n");
                                    }
                                }
                            }
                            StringBuilder notConvertedVAriablesSb = new StringBuilder();
                            // Variables that no getter matched still have their generated data
                            // consumed and are listed in the failure message. LocationVariables
                            // are neither consumed nor listed, but they stay in the map and so
                            // still count toward the emptiness check.
                            if (!salVariablesMap.isEmpty()) {
                                for (SALVariable leftoverVar : salVariablesMap.values()) {
                                    if (leftoverVar instanceof LocationVariable) {
                                        continue;
                                    } else if (leftoverVar instanceof SimpleSALVariable) {
                                        String path = ((SimpleSALVariable) leftoverVar).getBusVariable().getPathAndNameOnBuses();
                                        Assert.assertNotNull(path, dataMap.get(category).remove(path));
                                    } else if (leftoverVar instanceof PatternMatchedSALVariable) {
                                        for (BusVariable var : ((PatternMatchedSALVariable) leftoverVar).getBusVariables()) {
                                            String path = var.getPathAndNameOnBuses();
                                            if (!skippedData.contains(path)) {
                                                Assert.assertNotNull(path, dataMap.get(category).remove(path));
                                            }
                                        }

                                    }
                                    notConvertedVAriablesSb.append("\t").append(leftoverVar.getVariableName()).append(" data size: ").append(leftoverVar.getCount()).append(" ").append(leftoverVar.getType()).append("\n");
                                }
                            }

                            // Leftover variables are tolerated for utiltrunk
                            if (!agentName.equals("utiltrunk")) {
                                Assert.assertTrue(cls.getName() + "\n" + notConvertedVAriablesSb.toString(), salVariablesMap.isEmpty());
                            }
                            Assert.assertTrue(cls.getName() + "\nClass fields no longer in the dictionary: \n" + unknownVariables.toString(), unknownVariables.toString().isEmpty());
                        }
                        // At this point, the only data left should be the ones rejected by the converter
                        for (Entry<String, Map<String, Object>> e : dataMap.entrySet()) {
                            String cat = e.getKey();
                            Map<String, Object> data = e.getValue();
                            Iterator<Entry<String, Object>> iter = data.entrySet().iterator();
                            while (iter.hasNext()) {
                                Entry<String, Object> entry = iter.next();
                                iter.remove();
                                Assert.assertTrue(rejectedDataMap.get(cat).remove(entry.getKey()));
                            }
                        }
                        // Every category map must now be empty, and any rejected list must have
                        // been fully matched by leftover data.
                        for (Entry<String, Map<String, Object>> e : dataMap.entrySet()) {
                            Assert.assertTrue(e.getKey() + " " + e.getValue().toString(), e.getValue().isEmpty());
                            if (rejectedDataMap.get(e.getKey()) != null) {
                                Assert.assertTrue(e.getKey() + " rejected data " + rejectedDataMap.get(e.getKey()), rejectedDataMap.get(e.getKey()).isEmpty());
                            }
                        }
                        System.out.println("  Data generation and conversion OK\n");
                    }
                }
            }
        }
    }
    /**
     * Unseeded and shared by all generation calls, so the values differ from run to run.
     */
    private final Random r = new Random();

    /**
     * Reads the dictionary entry's type and maximum-length attributes and stores one generated
     * value under the path with its leading slash removed. An entry with no type throws.
     */
    private boolean addRandomData(Map<String, Object> dataMap, DataProviderInfo dataInfo) {
        String type = dataInfo.getAttributeValue(DataProviderInfo.Attribute.TYPE);
        String path = dataInfo.getFullPath();
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        String length = dataInfo.getAttributeValue(DataProviderInfo.Attribute.CONFIG_MAX_LENGTH);
        if (type == null) {
            throw new RuntimeException("Type is not defined for " + path);
        }
        return generateForType(dataMap, path, type, length);
    }

    /**
     * Stores one random value for path according to the type name; primitive and boxed names share
     * a case. It either returns true or throws, and it recurses for collection elements and for
     * types that fall back to string.
     */
    private boolean generateForType(Map<String, Object> dataMap, String path, String type, String length) {
        switch (type) {
            case "double":
            case "java.lang.Double":
                dataMap.put(path, r.nextDouble());
                break;
            case "float":
            case "java.lang.Float":
                dataMap.put(path, r.nextFloat());
                break;
            case "long":
            case "java.lang.Long":
                dataMap.put(path, r.nextLong());
                break;
            case "int":
            case "java.lang.Integer":
                dataMap.put(path, r.nextInt());
                break;
            case "short":
            case "java.lang.Short":
                // Shorts are drawn from 0 to 9.
                dataMap.put(path, (short) r.nextInt(10));
                break;
            case "boolean":
            case "java.lang.Boolean":
                // Draws 6 to 9 give true, so about four in ten values are true.
                dataMap.put(path, r.nextInt(10) > 5);
                break;
            case "java.lang.String":
                // Strings are the text of a random double.
                dataMap.put(path, String.valueOf(r.nextDouble()));
                break;
            default:
                boolean convertToArray = false;
                boolean convertToList = false;
                boolean convertToMap = false;
                boolean isGeneric = false;
                // A generic type such as "java.util.List<java.lang.Double>" gives a list whose
                // element type is the class named inside the brackets. Any Map type gives string
                // values. A non-generic name ending in "[]", such as "double[]", gives an array of
                // the base type.
                if (type.contains("<")) {
                    isGeneric = true;
                }
                if (isGeneric) {
                    try {
                        Class structureClass = Class.forName(type.substring(0, type.indexOf("<")));
                        if (List.class.isAssignableFrom(structureClass)) {
                            Class dataClass = Class.forName(type.substring(type.indexOf("<") + 1, type.lastIndexOf(">")));
                            type = dataClass.getCanonicalName();
                            convertToList = true;
                        } else if (Map.class.isAssignableFrom(structureClass)) {
                            convertToMap = true;
                            type = "java.lang.String";
                        } else {
                            throw new RuntimeException("What should we do with " + structureClass);
                        }
                    } catch (ClassNotFoundException e) {
                        throw new RuntimeException("Something went wrong converting type " + type);
                    }
                } else {
                    if (type.endsWith("[]")) {
                        convertToArray = true;
                        type = type.replace("[]", "");
                    }
                }
                if (convertToArray || convertToList || convertToMap) {
                    // Collection types need the maximum-length attribute. A non-numeric value
                    // throws, and a negative value becomes 1. With length "3", three elements are
                    // generated under the keys path0, path1 and path2.
                    if (length == null) {
                        throw new RuntimeException("Don't know how to deal with arrays for path " + path);
                    }
                    int size = 1;
                    try {
                        size = Integer.parseInt(length);
                    } catch (Exception e) {
                        throw new RuntimeException("Problems converting size \"" + length + "\" for " + path);
                    }
                    if (size < 0) {
                        size = 1;
                    }
                    Map<String, Object> res = new HashMap<>();

                    for (int i = 0; i < size; i++) {
                        // Elements go into the temporary map with an empty length. HashMap order
                        // decides their position in the array or list, which does not matter
                        // because the values are random.
                        generateForType(res, path + i, type, "");
                    }
                    try {
                        if (convertToArray) {
                            // createArrayFor returns a primitive array for boxed element names as
                            // well, and Array.set unboxes each element on storing.
                            Object array = createArrayFor(type, size);
                            int index = 0;
                            for (Object obj : res.values()) {
                                Array.set(array, index, obj);
                                index++;
                            }
                            dataMap.put(path, array);
                        } else if (convertToList) {
                            List result = new ArrayList();
                            for (Object obj : res.values()) {
                                result.add(obj);
                            }
                            dataMap.put(path, result);
                        } else if (convertToMap) {
                            // A map value keeps the generated keys path+i with string values.
                            dataMap.put(path, res);
                        } else {
                            throw new RuntimeException("We should not get here");
                        }
                        return true;
                    } catch (ClassNotFoundException ex) {
                        throw new RuntimeException(ex);
                    }
                } else {
                    // A scalar type outside the switch becomes the name of a random constant if it
                    // is an enum. Any other loadable class, or a name that cannot be loaded, falls
                    // back to a random-double string through the java.lang.String case.
                    boolean treatAsString = false;
                    try {
                        Class c = Class.forName(type);
                        if (c.isEnum()) {
                            Object[] values = c.getEnumConstants();
                            int index = r.nextInt(values.length);
                            String s = values[index].toString();
                            dataMap.put(path, s);
                            return true;
                        } else {
                            treatAsString = true;
                        }
                    } catch (ClassNotFoundException ex) {
                        treatAsString = true;
                    }
                    if (treatAsString) {
                        type = "java.lang.String";
                        generateForType(dataMap, path, type, "");
                        return true;
                    }
                    throw new RuntimeException("How did we get here???");
                }
        }

        return true;
    }

    /**
     * Primitive and boxed names both map to primitive arrays. Other names are loaded by
     * Class.forName, whose ClassNotFoundException the caller wraps in a RuntimeException.
     */
    private Object createArrayFor(String type, int size) throws ClassNotFoundException {
        switch (type) {
            case "double":
            case "java.lang.Double":
                return new double[size];
            case "float":
            case "java.lang.Float":
                return new float[size];
            case "long":
            case "java.lang.Long":
                return new long[size];
            case "int":
            case "java.lang.Integer":
                return new int[size];
            case "short":
            case "java.lang.Short":
                return new short[size];
            case "boolean":
            case "java.lang.Boolean":
                return new boolean[size];
            default:
                return Array.newInstance(Class.forName(type), size);
        }
    }

    /**
     * Reshapes a generated value into the form the converter output is compared against. A List
     * becomes "[a, b]", a Map becomes its toString, scalars and primitive arrays are returned
     * unchanged, and object arrays are joined below.
     */
    private Object convertInputDataToString(Object randomData) {

        if (!(randomData.getClass().isArray()) || randomData.getClass().getComponentType().isPrimitive()) {
            if (List.class.isAssignableFrom(randomData.getClass())) {
                String randomDataConversion = "";

                List randomDataList = (List) randomData;
                for (Object o : randomDataList) {
                    randomDataConversion += o;
                    randomDataConversion += ", ";
                }
                // The trailing separator is removed, so the list [1, 2] gives "[1, 2]" and an
                // empty list gives "[]".
                if (randomDataConversion.endsWith(", ")) {
                    randomDataConversion = randomDataConversion.substring(0, randomDataConversion.length() - 2);
                }
                return "[" + randomDataConversion + "]";
            }
            if (Map.class.isAssignableFrom(randomData.getClass())) {
                return randomData.toString();
            }
            return randomData;
        }

        // Non-primitive arrays are joined with ':'
        String randomDataConversion = "";
        // For example, {"x", "y"} gives "x:y", and an empty array gives "".
        int length = Array.getLength(randomData);
        for (int i = 0; i < length; i++) {
            randomDataConversion += Array.get(randomData, i);
            if (i < length - 1) {
                randomDataConversion += ":";
            }
        }
        return randomDataConversion;

    }
}
