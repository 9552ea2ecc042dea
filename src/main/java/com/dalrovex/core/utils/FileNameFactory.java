/*
 * Builds storage paths for each customer and map from one shared factory whose concrete subclass
 * is picked by class object and created by reflection. Callers set the customer name and map ID
 * first; getInstance throws if either is missing, and it rebuilds the factory whenever those
 * values differ, ignoring case, from the ones it was built with. Subclasses supply the root
 * folders that the path methods prefix.
 */
package com.dalrovex.core.utils;

import android.content.Context;

import com.dalrovex.android.core.utils.AndroidFileNameFactory;
import com.dalrovex.core.exceptions.InvalidCustomerException;
import com.dalrovex.core.exceptions.InvalidMapIdException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.lang.reflect.Constructor;

public abstract class FileNameFactory {
    private static Logger logger = LoggerFactory.getLogger(FileNameFactory.class);
    
    protected static Context context = null;
    
    private static FileNameFactory instance = null;
    /**
     * Must name a subclass with a constructor taking customer name and map ID as two Strings,
     * because getInstance looks it up that way.
     */
    private static Class instanceClass = AndroidFileNameFactory.class;
    
    private static String wantedMapId = null;
    private static  String wantedCustomerName = null;
    
    private String customerName = null;
    private String mapId = null;
    
    public static void setMapId(String newMapId) {
        wantedMapId = newMapId;
    }
    
    public static void setCustomerName(String newCustomerName) {
        wantedCustomerName = newCustomerName;
    }
    
    public static void setInstance(Class newInstance) {
        instanceClass = newInstance;
    }
    
    @SuppressWarnings("unchecked")
    public static FileNameFactory getInstance() {
        if (wantedCustomerName == null) {
            throw new InvalidCustomerException("<no customer given>");
        }
        
        if (wantedMapId == null) {
            throw new InvalidMapIdException("<no map id given>");
        }
        
        // For example, switching from map A1 to a1 keeps the current factory, while switching to
        // A2 creates a new one.
        if (instance == null 
                || !wantedCustomerName.equalsIgnoreCase(instance.customerName) 
                || !wantedMapId.equalsIgnoreCase(instance.mapId) ) {
            // Any reflection failure, such as a missing constructor, is printed and becomes a null
            // return, and the previous instance stays stored.
            try {
                Constructor<?> constructor = instanceClass.getDeclaredConstructor(String.class, String.class);
                instance = (FileNameFactory) constructor.newInstance(wantedCustomerName, wantedMapId);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        
        return instance;
    }
    
    public abstract String getCacheFolderPath();
    public abstract String getLocalFolderPath();
    
    protected FileNameFactory(String customerName, String mapId) {
        this.customerName = customerName;
        this.mapId = mapId;
    }

    public String getPositioningDatabaseFileName() {
        // With cache root /c, customer shop and map m1, this yields
        // /c/shop/m1/movin_positioning_archive.zip.
        return getCacheFolderPath() + "/" + customerName + "/" + mapId + "/movin_positioning_archive.zip";
    }

    public String getAnalyticsIDFileName() {
        // The map ID is left out, so all maps of one customer share a single ID file.
        return getLocalFolderPath() + "/" + customerName + "/movin_analytics_id.txt";
    }
}
