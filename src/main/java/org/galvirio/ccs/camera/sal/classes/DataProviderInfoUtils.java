package org.galvirio.ccs.camera.sal.classes;

import org.galvirio.ccs.bus.data.DataProviderInfo;
import org.galvirio.ccs.camera.sal.xml.XMLMaker2;

/** Which data of a dictionary go to SAL, and as what. */
public class DataProviderInfoUtils {

    private DataProviderInfoUtils() {
    }

    /** Whether the kind of datum goes to SAL as this type: settings as SETTINGS_APPLIED, the rest as TELEMETRY. */
    public static boolean acceptDataType(DataProviderInfo info, XMLMaker2.SALType salType) {
        boolean setting = info.getType() == DataProviderInfo.Type.CONFIGURATION;
        return setting == (salType == XMLMaker2.SALType.SETTINGS_APPLIED);
    }

    /** Whether the datum goes to SAL as this type: of the kind it takes, and with a known Java type. */
    public static boolean acceptData(DataProviderInfo info, XMLMaker2.SALType salType) {
        return acceptDataType(info, salType) && info.getAttributeValue(DataProviderInfo.Attribute.TYPE) != null;
    }

    /** The configuration category of a setting, or null. */
    public static String getCategory(DataProviderInfo info) {
        return info.getAttributeValue(DataProviderInfo.Attribute.CONFIG_CATEGORY);
    }

    /** The SAL (IDL) type of a Java type: its primitive type, else a string. */
    static String getIDLType(String javaType) {
        switch (javaType.replace("java.lang.", "").toLowerCase()) {
            case "double": return "double";
            case "float": return "float";
            case "long": return "long long";
            case "int": case "integer": return "int";
            case "short": return "short";
            case "boolean": return "boolean";
            default: return "string";
        }
    }
}
