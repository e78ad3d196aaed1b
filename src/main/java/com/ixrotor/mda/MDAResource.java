/*
 * Looks up localized messages from a ResourceBundle, using a base name and locale held in static
 * fields shared by every caller.
 */
package com.ixrotor.mda;

import java.util.Locale;
import java.util.ResourceBundle;

public class MDAResource {
    
    private static Locale locale = null ;
    
    private static String fileName = "mdaError";
    
    public static void setLocale(Locale locale){
        MDAResource.locale = locale;
    }
    
    public static void setFileName(String name){
    	MDAResource.fileName = name;
    }
    
    public static String getValue(String key){
        // Call setLocale first: getBundle rejects a null locale. A missing bundle throws here,
        // outside the try.
        ResourceBundle rb = ResourceBundle.getBundle(fileName,locale);
        String value = null;
        try{
            value = rb.getString(key);
        } catch(Exception ex){}
        
        // A missing or empty entry falls back to the key itself, so getValue("X") returns "X".
        if (value == null || "".equals(value)) value = key;
        
        return value;
    }

}
