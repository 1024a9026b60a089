package com.oracle.jatmi.transform;

import com.oracle.jatmi.JatmiLogger;

import weblogic.wtc.jatmi.Decimal;
import weblogic.wtc.jatmi.TPException;

/**
 * Utility class to coerce values from one FML type into another FML type:
 * we call this "field level coercion". Also this utility allows conversion
 * of Java numeric object (Float, Double, Integer and so on) into
 * corresponding FML type.
 *
 */
public class CoercionUtil {
    /**
     * Only constructing an instance sets the shared static flag. Any-case "true" enables it, and
     * nothing here ever resets it to false.
     */
    public CoercionUtil()
    {
        String tmp = System.getProperty("com.oracle.jatmi.AllowsLossPrecision");
        if ( tmp != null && tmp.equalsIgnoreCase("true") )
        {
            allow_lossing_precision = true;  
        }
    }
    
    /**
     * Set from the system property com.oracle.jatmi.AllowsLossPrecision;
     * the conversions below do not consult it.
     */
    private static boolean allow_lossing_precision = false;

    /**
     * Converts given object into Boolean, if conversion failed
     * throws TPException
     * @param obj object to be converted
     * @param name attribute name
     * @return Boolean object
     * @throws TPException
     */
    public static Boolean toBoolean(Object obj, String name) throws TPException {

        // An exact type match returns before checkTypes, so it is never subject to TypeMap's
        // rules.
        if (obj instanceof Boolean) {
            return (Boolean) obj;
        }

        // checkTypes runs outside the try, so its TPException propagates as it is and is not
        // logged again as DXF_0001.
        checkTypes(obj, 0, name);

        try {
            if (obj instanceof Character) {
                char val = ((Character) obj).charValue();
                // Only 't', 'T' and '1' are true; every other character, 'y' included, is false.
                if (val == 't' || val == 'T' || val == '1') {
                    return new Boolean(true);
                }
                return new Boolean(false);
            } else if (obj instanceof Number) {
                Number n = (Number) obj;
                // The value is truncated first, so 0.5 becomes 0 and gives false.
                if (n.longValue() == 0) {
                    return new Boolean(false);
                }
                return new Boolean(true);
            } else if (obj instanceof String) {
                // An empty string makes charAt throw, and the catch turns that into TPEINVAL.
                // "true" gives true, "yes" gives false.
                char val = ((String) obj).charAt(0);
                if (val == 't' || val == 'T' || val == '1') {
                    return new Boolean(true);
                }
                return new Boolean(false);
            }
            // Boolean(String) is true only for "true", ignoring case.
            return new Boolean(obj.toString());
        } catch (Throwable t) {
            JatmiLogger.logException("CoercionUtil", "toBoolean", "DXF_0001", t);
            throw new TPException(TPException.TPEINVAL,
                    "ERROR: Conversion to Boolean failed.(" + t.getMessage() + ")");
        }
    }

    /**
     * Converts given object into Byte, if conversion failed
     * throws TPException
     * @param obj object to be converted
     * @param name attribute name
     * @return Byte object
     * @throws TPException
     */
    public static Byte toByte(Object obj, String name) throws TPException {
        if (obj instanceof Byte) {
            return (Byte) obj;
        }

        checkTypes(obj, 1, name);

        try {
            if (obj instanceof Byte) {
                return (Byte) obj;
            } else if (obj instanceof Short) {
                short val = ((Short) obj).shortValue();
                // The byte range is -128 to 127, so Short 200 is rejected.
                if ((val > Byte.MAX_VALUE) || (val < Byte.MIN_VALUE)) {
                    JatmiLogger.logFatal("CoercionUtil", "toByte", "DXF_0082", new Object[]{obj});
                    throw new TPException(TPException.TPEINVAL,
                            "ERROR: Value out of range, conversion from short to byte failed.(value = " + val + ")");
                }
                return new Byte((byte) val);
            } else if (obj instanceof Integer) {
                int val = ((Integer) obj).intValue();
                if ((val > Byte.MAX_VALUE) || (val < Byte.MIN_VALUE)) {
                    JatmiLogger.logFatal("CoercionUtil", "toByte", "DXF_0083", new Object[]{obj});
                    throw new TPException(TPException.TPEINVAL,
                            "ERROR: Value out of range, conversion from integer to byte failed.(value = " + val + ")");
                }
                return new Byte((byte) val);
            } else if (obj instanceof Long) {
                long val = ((Long) obj).longValue();
                if ((val > Byte.MAX_VALUE) || (val < Byte.MIN_VALUE)) {
                    JatmiLogger.logFatal("CoercionUtil", "toByte", "DXF_0084", new Object[]{obj});
                    throw new TPException(TPException.TPEINVAL,
                            "ERROR: Value out of range, conversion from long to byte failed.(value = " + val + ")");
                }
                return new Byte((byte) val);
            } else if (obj instanceof Float) {
                float val = ((Float) obj).floatValue();
                // Fractions are truncated, so 3.9f becomes 3, while 127.5f is over the limit and
                // rejected. NaN passes, since every comparison with it is false, and casts to 0.
                if ((val != 0) && ((val > Byte.MAX_VALUE) || (val < Byte.MIN_VALUE))) {
                    JatmiLogger.logFatal("CoercionUtil", "toByte", "DXF_0092", new Object[]{obj});
                    throw new TPException(TPException.TPEINVAL,
                            "ERROR: Value out of range, conversion from float to byte failed.(value = " + val + ")");
                }
                return new Byte((byte) val);
            } else if (obj instanceof Double) {
                double val = ((Double) obj).doubleValue();
                if ((val != 0) && ((val > Byte.MAX_VALUE) || (val < Byte.MIN_VALUE))) {
                    JatmiLogger.logFatal("CoercionUtil", "toByte", "DXF_0093", new Object[]{obj});
                    throw new TPException(TPException.TPEINVAL,
                            "ERROR: Value out of range, conversion from double to byte failed.(value = " + val + ")");
                }
                return new Byte((byte) val);
            } else if (obj instanceof Number) {
                Number n = (Number) obj;
                return new Byte(n.byteValue());
            } else if (obj instanceof Boolean) {
                if (((Boolean) obj).booleanValue()) {
                    return new Byte((byte) 1);
                } else {
                    return new Byte((byte) 0);
                }
            } else if (obj instanceof Character) {
                // Keeps the low 8 bits of the char, so 'é' (233) becomes -23.
                char val = ((Character) obj).charValue();
                return new Byte((byte) val);
            } else if (obj instanceof String) {
                // Parses decimal text; "200" is out of range and ends up as TPEINVAL.
                return new Byte((String) obj);
            }

            return new Byte(obj.toString());
        } catch (Throwable t) {
            JatmiLogger.logException("CoercionUtil", "toByte", "DXF_0002", t);
            throw new TPException(TPException.TPEINVAL,
                    "ERROR: Conversion to Byte failed.(" + t.getMessage() + ")");
        }
    }

    /**
     *
     * Converts given object into Character, if conversion failed
     * throws TPException
     * @param obj object to be converted
     * @param name attribute name
     * @return Character object
     * @throws TPException
     */
    public static Character toCharacter(Object obj, String name) throws TPException {
        // char is unsigned, so only 0 to 127 pass this check; 'é' (233) is rejected before
        // checkTypes runs.
        if (obj instanceof Character) {
	        char ch = ((Character)obj).charValue();
			int chv = (int)ch;    	
	        if( (chv > Byte.MAX_VALUE) || (chv < Byte.MIN_VALUE) )
		    {
	            JatmiLogger.logFatal("CoercionUtil", "toCharacter", "DXF_0096", new Object[]{new Integer(chv)});
	            throw new TPException(TPException.TPEINVAL,
			        "ERROR: Value out of range, conversion from Character to byte failed.(value = " + chv + ")");
			}
			else 
			{    
		      	JatmiLogger.logDebug("CoercionUtil", "toCharacter", "< return instance of Character");
		      	return (Character) obj;
			}
		}
        checkTypes(obj, 5, name);

        try {
            if (obj instanceof Boolean) {
                JatmiLogger.logDebug("CoercionUtil", "toCharacter", "instance of boolean");
                if (((Boolean) obj).booleanValue()) {
                    return new Character('T');                
                } else {
                    return new Character('F');                
                }
            } else if (obj instanceof Byte) {
                byte b = ((Byte) obj).byteValue();
                char c = (char) b;
                JatmiLogger.logDebug("CoercionUtil", "toCharacter", "< new character from byte:" + b);                
                return new Character(c);
            } else if (obj instanceof Number) {
                JatmiLogger.logDebug("CoercionUtil", "toCharacter", "instance of Number");        
                long val = ((Number) obj).longValue();
                if( (val > Byte.MAX_VALUE) || (val < Byte.MIN_VALUE) )
            	{
                    JatmiLogger.logFatal("CoercionUtil", "toCharacter", "DXF_0095", new Object[]{new Long(val)});
                    throw new TPException(TPException.TPEINVAL,
				        "ERROR: Value out of range, conversion from Number to byte failed.(value = " + val + ")");
				}
				else 
				{    
                	return new Character((char) val);
				}
            } else if (obj instanceof String) {
                JatmiLogger.logDebug("CoercionUtil", "toCharacter", "instance of string");        
                // A string that StringUtil.isEmpty accepts yields null rather than an exception.
                // Otherwise only the first character is kept, so "yes" gives 'y'.
                if (StringUtil.isEmpty((String) obj)) {
                    return null;
                }
                return new Character(((String) obj).charAt(0));
            } else {
                JatmiLogger.logDebug("CoercionUtil", "toCharacter", "< obj.toString()");
                // Empty toString() output makes charAt throw, which becomes TPEINVAL.
                return new Character(obj.toString().charAt(0));
            }
        } catch (Throwable t) {
            JatmiLogger.logException("CoercionUtil", "toCharacter", "DXF_0003", t);
            throw new TPException(TPException.TPEINVAL,
                    "ERROR: Conversion to Character failed.(" + t.getMessage() + ")");
        }
    }

    /**
     *
     * Converts given object into Double, if conversion failed
     * throws TPException
     * @param obj object to be converted
     * @param name attribute name
     * @return Double object
     * @throws TPException
     */
    public static Double toDouble(Object obj, String name) throws TPException {
        if (obj instanceof Double) {
            return (Double) obj;
        }

        checkTypes(obj, 7, name);
        try {
            if (obj instanceof Double) {
                return (Double) obj;
            } else if (obj instanceof Number) {
                Number n = (Number) obj;
                return new Double(n.doubleValue());
            } else if (obj instanceof Boolean) {
                if (((Boolean) obj).booleanValue()) {
                    return new Double((double) 1F);
                } else {
                    return new Double((double) 0F);
                }
            } else if (obj instanceof Character) {
                char val = ((Character) obj).charValue();
                // Gives the character code, so 'A' becomes 65.0.
                return new Double(val);
            } else if (obj instanceof String) {
                // Accepts forms such as "1e3" and "NaN"; text that does not parse becomes
                // TPEINVAL.
                return new Double((String) obj);
            }

            return new Double(obj.toString());
        } catch (Throwable t) {
            JatmiLogger.logException("CoercionUtil", "toDouble", "DXF_0004", t);
            throw new TPException(TPException.TPEINVAL,
                    "ERROR: Conversion to Double failed.(" + t.getMessage() + ")");
        }
    }

    /**
     * Converts given object into Float, if conversion failed
     * throws TPException
     * @param obj object to be converted
     * @param name attribute name
     * @return Float object
     * @throws TPException
     */
    public static Float toFloat(Object obj, String name) throws TPException {
        if (obj instanceof Float) {
            return (Float) obj;
        }

        checkTypes(obj, 6, name);
        
        try {
            if (obj instanceof Float) {
                return (Float) obj;
            } else if (obj instanceof Double) {
                double val = ((Double) obj).doubleValue();
                // Only magnitude is checked, so infinities are rejected while NaN passes. A tiny
                // value such as 1e-50 silently becomes 0.0f.
                if( val != 0 && ( val > Float.MAX_VALUE || val < -Float.MAX_VALUE ) ) {
                    JatmiLogger.logFatal("CoercionUtil", "toFloat", "DXF_0085", new Object[]{obj});
                    throw new TPException(TPException.TPEINVAL,
                             "ERROR: Value out of range, conversion from double to float failed.(value = " + val + ")");
                }
                return new Float((float) val);

            } else if (obj instanceof Number) {
                // Other numbers are converted with floatValue and no check, so precision can drop
                // silently.
                Number n = (Number) obj;
                return new Float(n.floatValue());
            } else if (obj instanceof Boolean) {
                if (((Boolean) obj).booleanValue()) {
                    return new Float(1);
                } else {
                    return new Float(0);
                }
            } else if (obj instanceof Character) {
                char val = ((Character) obj).charValue();
                return new Float(val);
            } else if (obj instanceof String) {
                return new Float((String) obj);
            }

            return new Float(obj.toString());
        } catch (Throwable t) {
            JatmiLogger.logException("CoercionUtil", "toFloat", "DXF_0005", t);
            throw new TPException(TPException.TPEINVAL,
                    "ERROR: Conversion to Float failed.(" + t.getMessage() + ")");
        }
    }

    /**
     * Converts given object into Integer, if conversion failed
     * throws TPException
     * @param obj object to be converted
     * @param name attribute name
     * @return Integer object
     * @throws TPException
     */
    public static Integer toInteger(Object obj, String name) throws TPException {
        if (obj instanceof Integer) {
            return (Integer) obj;
        }

        checkTypes(obj, 3, name);

        try {
            if (obj instanceof Integer) {
                return (Integer) obj;
            } else if (obj instanceof Long) {
                long val = ((Long) obj).longValue();
                // The int range is -2147483648 to 2147483647.
                if ((val > Integer.MAX_VALUE) || (val < Integer.MIN_VALUE)) {
                    JatmiLogger.logFatal("CoercionUtil", "toInteger", "DXF_0081", new Object[]{obj});
                    throw new TPException(TPException.TPEINVAL,
                            "ERROR: Value out of range, conversion from long to integer failed.(value = " + val + ")");
                }
                return new Integer((int) val);
            } else if (obj instanceof Float) {
                float val = ((Float) obj).floatValue();
                // The Float and Double branches only validate and do not return; the Number branch
                // below does the conversion. NaN passes and becomes 0.
                if ((val != 0) && ((val > Integer.MAX_VALUE) || (val < Integer.MIN_VALUE))) {
                    JatmiLogger.logFatal("CoercionUtil", "toInteger", "DXF_0086", new Object[]{obj});
                    throw new TPException(TPException.TPEINVAL,
                            "ERROR: Value out of range, conversion from float to integer failed.(value = " + val + ")");
                }
            } else if (obj instanceof Double) {
                double val = ((Double) obj).doubleValue();
                if ((val != 0) && ((val > Integer.MAX_VALUE) || (val < Integer.MIN_VALUE))) {
                    JatmiLogger.logFatal("CoercionUtil", "toInteger", "DXF_0087", new Object[]{obj});
                    throw new TPException(TPException.TPEINVAL,
                            "ERROR: Value out of range, conversion from double to integer failed.(value = " + val + ")");
                }
            }
            if (obj instanceof Number) {
                Number n = (Number) obj;
                // Truncates toward zero, so 3.9 gives 3 and -3.9 gives -3. Number types without a
                // branch above get no range check.
                return new Integer(n.intValue());
            } else if (obj instanceof Boolean) {
                if (((Boolean) obj).booleanValue()) {
                    return new Integer(1);
                } else {
                    return new Integer(0);
                }
            } else if (obj instanceof Character) {
                char val = ((Character) obj).charValue();
                // Gives the character code, so 'A' becomes 65.
                return new Integer(val);
            } else if (obj instanceof String) {
                // Decimal digits only, so " 5" or "0x10" fails with TPEINVAL.
                return new Integer((String) obj);
            }

            return new Integer(obj.toString());
        } catch (Throwable t) {
            JatmiLogger.logException("CoercionUtil", "toInteger", "DXF_0006", t);
            throw new TPException(TPException.TPEINVAL,
                    "ERROR: Conversion to Integer failed.(" + t.getMessage() + ")");
        }
    }

    /**
     * Converts given object into Long, if conversion failed
     * throws TPException
     * @param obj object to be converted
     * @param name attribute name
     * @return Long object
     * @throws TPException
     */
    public static Long toLong(Object obj, String name) throws TPException {
        if (obj instanceof Long) {
            return (Long) obj;
        }

        checkTypes(obj, 4, name);

        try {
            if (obj instanceof Long) {
                return (Long) obj;
            } else if (obj instanceof Float) {
                float val = ((Float) obj).floatValue();
                // Long.MAX_VALUE turns into 2^63 for this comparison, so exactly 2^63 passes and
                // longValue then saturates to Long.MAX_VALUE. NaN passes and becomes 0.
                if ((val != 0) && 
                    ((val > Long.MAX_VALUE) || (val < Long.MIN_VALUE))) {
                    JatmiLogger.logFatal("CoercionUtil", "toLong", "DXF_0088", new Object[]{obj});
                    throw new TPException(TPException.TPEINVAL,
                        "ERROR: Value out of range, conversion from float to Long failed.(value = " + val + ")");
                }
            } else if (obj instanceof Double) {
                double val = ((Double) obj).doubleValue();
                if ((val != 0) && 
                    ((val > Long.MAX_VALUE) || (val < Long.MIN_VALUE))) {
                    JatmiLogger.logFatal("CoercionUtil", "toLong", "DXF_0089", new Object[]{obj});
                    throw new TPException(TPException.TPEINVAL,
                        "ERROR: Value out of range, conversion from double to Long failed.(value = " + val + ")");
                }
            }
            
            if (obj instanceof Number) {
                Number n = (Number) obj;
                return new Long(n.longValue());
            } else if (obj instanceof Boolean) {
                if (((Boolean) obj).booleanValue()) {
                    return new Long(1);
                } else {
                    return new Long(0);
                }
            } else if (obj instanceof Character) {
                char val = ((Character) obj).charValue();
                return new Long(val);
            } else if (obj instanceof String) {
                return new Long((String) obj);
            }

            return new Long(obj.toString());
        } catch (Throwable t) {
            JatmiLogger.logException("CoercionUtil", "toLong", "DXF_0007", t);
            throw new TPException(TPException.TPEINVAL,
                    "ERROR: Conversion to Long failed.(" + t.getMessage() + ")");
        }
    }

    /**
     * Converts given object into Short, if conversion failed
     * throws TPException
     * @param obj object to be converted
     * @param name attribute name
     * @return Short object
     * @throws TPException
     */
    public static Short toShort(Object obj, String name) throws TPException {
        if (obj instanceof Short) {
            return (Short) obj;
        }

        checkTypes(obj, 2, name);

        try {
            if (obj instanceof Short) {
                return (Short) obj;
            } else if (obj instanceof Integer) {
                int val = ((Integer) obj).intValue();
                // The short range is -32768 to 32767.
                if ((val > Short.MAX_VALUE) || (val < Short.MIN_VALUE)) {
                    JatmiLogger.logFatal("CoercionUtil", "toShort", "DXF_0079", new Object[]{obj});
                    throw new TPException(TPException.TPEINVAL,
                            "ERROR: Value out of range, conversion from interger to Short failed.(value = " + val + ")");
                }
                return new Short((short) val);
            } else if (obj instanceof Long) {
                long val = ((Long) obj).longValue();
                if ((val > Short.MAX_VALUE) || (val < Short.MIN_VALUE)) {
                    JatmiLogger.logFatal("CoercionUtil", "toShort", "DXF_0080", new Object[]{obj});
                    throw new TPException(TPException.TPEINVAL,
                            "ERROR: Value out of range, conversion from long to Short failed.(value = " + val + ")");
                }
                return new Short((short) val);
            } else if (obj instanceof Float) {
                float val = ((Float) obj).floatValue();
                // Fractions are truncated, so 100.7 becomes 100, while 32767.9 is over the limit
                // and rejected.
                if ((val != 0) && ((val > Short.MAX_VALUE) || (val < Short.MIN_VALUE))) {
                    JatmiLogger.logFatal("CoercionUtil", "toShort", "DXF_0090", new Object[]{obj});
                    throw new TPException(TPException.TPEINVAL,
                            "ERROR: Value out of range, conversion from float to Short failed.(value = " + val + ")");
                }
                return new Short((short) val);
            } else if (obj instanceof Double) {
                double val = ((Double) obj).doubleValue();
                if ((val != 0) && ((val > Short.MAX_VALUE) || (val < Short.MIN_VALUE))) {
                    JatmiLogger.logFatal("CoercionUtil", "toShort", "DXF_0091", new Object[]{obj});
                    throw new TPException(TPException.TPEINVAL,
                            "ERROR: Value out of range, conversion from double to Short failed.(value = " + val + ")");
                }
                return new Short((short) val);
            } else if (obj instanceof Number) {
                Number n = (Number) obj;
                return new Short(n.shortValue());
            } else if (obj instanceof Boolean) {
                if (((Boolean) obj).booleanValue()) {
                    return new Short((short) 1);
                } else {
                    return new Short((short) 0);
                }
            } else if (obj instanceof Character) {
                char val = ((Character) obj).charValue();
                return new Short((short) val);
            } else if (obj instanceof String) {
                return new Short((String) obj);
            }

            return new Short(obj.toString());
        } catch (Throwable t) {
            JatmiLogger.logException("CoercionUtil", "toShort", "DXF_0008", t);
            throw new TPException(TPException.TPEINVAL,
                    "ERROR: Conversion to Short failed.(" + t.getMessage() + ")");
        }
    }

    /**
     * Converts given object into Decimal, if conversion failed
     * throws TPException
     * @param obj object to be converted
     * @param name attribute name
     * @return Decimal object
     * @throws TPException
     */
    public static Decimal toDecimal(Object obj, String name) throws TPException {
        if (obj instanceof Decimal) {
            return (Decimal) obj;
        }

        checkTypes(obj, 9, name);
        
        try {            
            if (obj instanceof Number) {
                Number n = (Number) obj;
                // Converts through doubleValue, so a Long above 2^53 is rounded before it reaches
                // Decimal.
                return new Decimal(n.doubleValue());
            } else if (obj instanceof Boolean) {
                if (((Boolean) obj).booleanValue()) {
                    return new Decimal(1);
                } else {
                    return new Decimal(0);
                }
            } else if (obj instanceof Character) {
                char val = ((Character) obj).charValue();
                return new Decimal(val);
            } else if (obj instanceof String) {
                return new Decimal((String) obj);
            }

            return new Decimal(obj.toString());

        } catch (Throwable t) {
            JatmiLogger.logException("CoercionUtil", "toDecimal", "DXF_0009", t);
            throw new TPException(TPException.TPEINVAL,
                    "ERROR: Conversion to Decimal failed.(" + t.getMessage() + ")");
        }
    }

    /**
     * Converts given object into String, if conversion failed
     * throws TPException
     * @param obj object to be converted
     * @param name attribute name
     * @return String object
     * @throws TPException
     */
    public static String toString(Object obj, String name) throws TPException {
        if (obj instanceof String) {
            return (String) obj;
        }
        
        // Even conversion to String goes through checkTypes, so a source type that TypeMap
        // disallows throws instead of falling back to toString().
        checkTypes(obj, 8, name);
        
        return obj.toString();
    }

    /**
     * Converts given object into a byte array
     * @param obj object to be converted
     * @param name attribute name
     * @return byte[] object
     */
    public static byte[] toCarray(Object obj, String name) {
        // The same array is returned, not a copy.
        if (obj instanceof byte[]) {
            return (byte[]) obj;
        }
        
        // No checkTypes here. getBytes uses the JVM's default charset, so non-ASCII text encodes
        // differently from one platform to another. A null obj throws NullPointerException;
        // toFieldType filters null out first.
        return obj.toString().getBytes();
    }

    /**
     * Coerces given object (of any type assuming that nothing but simple FML types
     * can be accepted by FML field) into corresponding FML field type. There are
     * lots of possibilities to break type system: widening, narrowing, enlerging,
     * truncating, changing sign; once the data are coerced some of these operations
     * are lossing, some are dataveraging and some are crashing execution by
     * generating exception. The conversion follows Java and Oracle BEA TUXEDO rules:
     * (less information to more information is an expandeding operation;
     * more information to less information is a narrowing operation)
     * 
     * <table>
     * <tr>
     * <td>operation</td>
     * <td>when applied</td>
     * <td>exeption generated</td>
     * </tr>
     * <tr>
     * <td>widening</td>
     * <td>no information lossing</td>
     * <td>no</td>
     * </tr>
     * <tr>
     * <td>widening by sign extension</td>
     * <td>no information lossing; only sign bit is extended</td>
     * <td>no</td>
     * </tr>
     * <tr>
     * <td>widening by zero extension</td>
     * <td>no information lossing; only zero bits are added to the value bit sequence</td>
     * <td>no</td>
     * </tr>
     * <tr>
     * <td>narrowing</td>
     * <td>loss if digits; precision lost</td>
     * <td>yes, if value out of range</td>
     * </tr>
     * <tr>
     * <td>narrowing by cast</td>
     * <td>use object class conversion (char to Character, for example)</td>
     * <td>yes, if conversion is impossible at all</td>
     * </tr>
     * <tr>
     * <td>widening/narrowing by cast</td>
     * <td>widening followed by narrowing; loss if digits; precision lossed, if dataloss is any</td>
     * <td>yes, if value out of range</td>
     * </tr>
     * <tr>
     * <td>changing sign</td>
     * <td>tries to change sign</td>
     * <td>yes, if can't be done</td>
     * </tr>
     * 
     * @param obj field value
     * @param name field name
     * @param fldType FML type to which the value will be coerced
     * @return new object that has corresponding FML field type set and data coerced
     */
    public static Object toFieldType(Object obj, String name, int fldType) throws TPException {
        // Null passes through unchanged for every field type.
        if (obj == null) {
            JatmiLogger.logDebug("CoercionUtil", "toFielType", "return null");
            return null;
        }

        // fldType uses FML field codes, a different numbering from the Java type codes used by
        // checkTypes and toJavaType.
        switch (fldType) {
            case 0: // FLD_SHORT
                JatmiLogger.logDebug("CoercionUtil", "toFielType", "call toShort");
                return toShort(obj, name);
            case 1: // FLD_LONG, coerced to Integer
                // There is no return here, so control falls through into case 7, and a Long
                // outside the int range fails as DXF_0081.
                JatmiLogger.logDebug("CoercionUtil", "toFielType", "FLD_LONG");
            case 7: // FLD_INT
                JatmiLogger.logDebug("CoercionUtil", "toFielType", "call toInteger");
                return toInteger(obj, name);
            case 4: // FLD_DOUBLE
                JatmiLogger.logDebug("CoercionUtil", "toFielType", "call toDouble");
                return toDouble(obj, name);
            case 3: // FLD_FLOAT
                JatmiLogger.logDebug("CoercionUtil", "toFielType", "call toFloat");
                return toFloat(obj, name);
            case 5: // FLD_STRING
                JatmiLogger.logDebug("CoercionUtil", "toFielType", "call toString");
                return toString(obj, name);
            case 8: // FLD_DECIMAL
                return toDecimal(obj, name);
            case 9:
            case 10:
            case 11:
                // non-simple field types are passed through unchanged
                return obj;
            case 6: // FLD_CARRAY
                return toCarray(obj, name);
            case 2: // FLD_CHAR
                JatmiLogger.logDebug("CoercionUtil", "toFielType", "call toCharacter");
                return toCharacter(obj, name);
        }

        // An unknown field type yields null, silently dropping the value, whereas toJavaType
        // throws for an unknown code.
        return null;
    }

    /**
     * Verifies that coercion of the given object into the requested Java type
     * is allowed; otherwise logs and throws TPException.
     * @param obj object to be converted
     * @param convertToType Java type code of the target type
     * @param name field name
     * @throws TPException
     */
    private static void checkTypes(Object obj, int convertToType, String name) throws TPException {
        // convertToType is a Java type code: 0 boolean, 1 byte, 2 short, 3 int, 4 long, 5 char, 6
        // float, 7 double, 8 String, 9 Decimal.
        int convertFromType = Primitives.getPrimitiveTypeCode(obj);

        int action =
                TypeMap.compareTypes(convertFromType, convertToType);

        // Zero from TypeMap means the coercion is allowed; any other value rejects it.
        if (action == 0) {
            return;
        } else {
            String typeName = Primitives.getName(convertToType);

            JatmiLogger.logFatal("CoercionUtil", "checkType", "DXF_0010",
                    new Object[]{obj.getClass().getName(), typeName, name});
            throw new TPException(TPException.TPEINVAL,
                    "ERROR: Corecion of " + obj.getClass().getName()
                    + " to " + typeName + " disllowed, name = '"
                    + name + "'");
        }
    }

    /**
     * Converts FML data object into corresponding Java type. Check restrictions
     * about types are turned on, so this method may throw exception in case of
     * not allowed coercion. Coercion takes place on the field level; accessors
     * of different type are not issued.
     * @param obj field data object
     * @param name field name
     * @param typeCode Java type code
     * @return Java object
     */
    public static Object toJavaType(Object obj, String name, int typeCode) throws TPException {
        if (obj == null) {
            return null;
        }

        Class fmlType = obj.getClass();

        int fmlTypeCode = Primitives.getPrimitiveTypeCode(fmlType);

        // codes from 10 up are not simple types
        if (fmlTypeCode >= 10) {
            // Of the non-simple values, only arrays are reported as CARRAY; everything else is
            // reported as embedded FML32.
            if (fmlType.isArray()) {
                JatmiLogger.logFatal("CoercionUtil", "toJavaType", "DXF_0011", new Object[]{name});
                throw new TPException(TPException.TPEINVAL,
                        "ERROR: Cannot convert CARRAY to simple type, name = " + name);
            } else {
                JatmiLogger.logFatal("CoercionUtil", "toJavaType", "DXF_0012", new Object[]{name});
                throw new TPException(TPException.TPEINVAL,
                        "ERROR: Cannot convert embedded FML32 to simple type, name = " + name);
            }
        }

        // typeCode uses the Java type codes listed at checkTypes.
        switch (typeCode) {
            case 0:
                return toBoolean(obj, name);

            case 5:
                return toCharacter(obj, name);

            case 1:
                return toByte(obj, name);

            case 2:
                return toShort(obj, name);

            case 3:
                return toInteger(obj, name);

            case 4:
                return toLong(obj, name);

            case 6:
                return toFloat(obj, name);

            case 7:
                return toDouble(obj, name);

            case 8:
                return toString(obj, name);

            case 9:
                return toDecimal(obj, name);
        }

        // Codes outside 0 to 9 end here with an exception, unlike toFieldType, which returns null.
        JatmiLogger.logFatal("CoercionUtil", "toJavaType", "DXF_0013", new Object[]{name});
        throw new TPException(TPException.TPEINVAL,
                "ERROR: Unexpected Java type encountered, name = " + name);
    }
}
