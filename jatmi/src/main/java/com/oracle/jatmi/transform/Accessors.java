/*
 * Turns getter and setter method names into field names under one of two conventions. Under TUX
 * the text after the get, is or set prefix is used unchanged. Under BEAN its first capital is
 * lowered unless the second letter is also a capital, and a lowercase first letter means the name
 * gives no field. The convention comes from looking at a class's own accessor names or, when there
 * is no class, from a system property held in static fields.
 */
package com.oracle.jatmi.transform;

import com.oracle.jatmi.JatmiLogger;

import java.lang.reflect.Method;

public class Accessors {

    public static AccessorName defaultConv = AccessorName.CONVENTIONS_TUX;
    public static boolean envSet = false;
    private static boolean init = false;

    public enum AccessorName {
        CONVENTIONS_BEAN(1),
        CONVENTIONS_TUX(2);
        private int value;

        private AccessorName(int val) {
            this.value = val;
        }

        public int value() {
            return value;
        }
    };

    // private convertToField
    private static String convertToField(String name, AccessorName conventions)
    {
        // Example: "getcount" gives "count" under TUX but null under BEAN, because its first
        // letter is lowercase. Every caller passes at least one character, so chars[0] exists.
        if (conventions==AccessorName.CONVENTIONS_TUX)
            return name;

        char [] chars = name.toCharArray();
        // if the first letter is not upper case, then this is
        // not a regular accessor name and we return null
        if (!Character.isUpperCase (chars[0]))
        {
            return null;
        }
        // if the first letter of the field name is capitalized,
        // then leave it alone and return the field name as is
        if (chars.length>1 && Character.isUpperCase (chars [1]))
        {
            return name;
        }
        // otherwise we lowercase the first letter and we make a new field
        // name string and return that
        chars [0] = Character.toLowerCase(chars [0]);
        return new String(chars);
    }

    public static String getterNameToField(String methodName, AccessorName conventions)
    {
        if (methodName == null)
        {
            return null;
        }

        int len = methodName.length();

        // A get name needs a fourth character, while a three-character name such as "isX" gives
        // "X" or "x".
        if (len < 3)
        {
            return null;
        }

        if (methodName.startsWith("get"))
        {
            if (len < 4)
            {
                return null;
            }
            return convertToField (methodName.substring (3), conventions);
        }
        else if (methodName.startsWith("is"))
        {
            // Any name that starts with "is" counts, so "issue" gives "sue" under TUX and null
            // under BEAN.
            return convertToField (methodName.substring (2), conventions);
        }
        else
        {
            return null;
        }
    }

    public static String setterNameToField(String methodName, AccessorName conventions)
    {
        // "set" on its own is rejected, because at least one character must follow the prefix.
        if (methodName == null || methodName.length() < 4)
        {
            return null;
        }
        if (methodName.startsWith("set"))
        {
            return convertToField (methodName.substring (3), conventions);
        }
        return null;
    }

    // inspect the class and set the convention type
    public static AccessorName determineConvention(Class viewClass) 
    {
        JatmiLogger.logTrace("Accessors","determineConvention","> (" + (viewClass == null ? "null" : viewClass.getName()) + ")");

        if (viewClass == null) 
        {
            JatmiLogger.logTrace("Accessors","determineConvention","< (10) return ");

            return getConventionProperty();
        }

        // Iterate through the methods used to get/set the Tuxedo fields.
        // Key on a regular bean style naming convention to determine the access method
        Method[] methods = viewClass.getMethods();
        for (int i = 0; i < methods.length; i++) 
        {
            Method method = methods[i];
            // Only methods the class declares itself are counted; inherited public methods are
            // skipped.
            if (method.getDeclaringClass().equals (viewClass)) 
            {
                String name = method.getName ();

                JatmiLogger.logDebug("Accessors","determineConvention","Method name: " + name);

                // Methods starting with "is" are not checked, and a class with no get or set
                // method of four or more characters falls through to BEAN.
                if ((name.startsWith("set") || name.startsWith ("get")) && (name.length() > 3)) 
                {

                    char [] chars = name.toCharArray ();

                    // One accessor with a lowercase fourth letter, such as "getname", settles on
                    // TUX whatever the method order. BEAN results only when every qualifying name
                    // has a capital in that position.
                    if (Character.isLowerCase (chars[3])) 
                    {
                        JatmiLogger.logDebug("Accessors","determineConvention","< (20) return TUX ");
                        return AccessorName.CONVENTIONS_TUX;
                    }
                }
            }
        }

        JatmiLogger.logTrace("Accessors","determineConvention","< (30) return BEAN ");
        return AccessorName.CONVENTIONS_BEAN;
    }

   //--------------------------------------------------------------------//
   // System property section
   //--------------------------------------------------------------------//

    public static AccessorName getConventionProperty() 
    {
        if (!init) 
        {
            init = true;
        }


        // Once found, the property is not read again. While it is absent it is read again on each
        // call, and defaultConv keeps its current value.
        if (!envSet) 
        {


            String ret = System.getProperty("com.oracle.jatmi.transform.BeanNames");

            if (ret != null) 
            {

                envSet = true;

                // "true" or "t", in any case, selects BEAN; any other value selects TUX.
                if (ret.equalsIgnoreCase("true") || ret.equalsIgnoreCase("t")) 
                {

                    defaultConv = AccessorName.CONVENTIONS_BEAN;
                } 
                else 
                {

                    defaultConv = AccessorName.CONVENTIONS_TUX;
                }
            }

        }

        JatmiLogger.logDebug("Accessors","getConventionProperty","Convention Property: " + defaultConv);
        return defaultConv;

    }

    public static boolean isConventionPropertySet() 
    {

        if (!init) 
        {

            // The property is read here only on the first call. Later calls return envSet as it
            // stands, so a property set afterwards is seen only if getConventionProperty runs
            // again.
            getConventionProperty();
        }

        return envSet;
    }
}
