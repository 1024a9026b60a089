/*
 * Converts Java call arguments into WTC jATMI typed buffers for a Tuxedo call, and converts the
 * typed reply back into the Java return type. An instance is configured first: the input, output
 * and error buffer type strings become BufferType ids, and the field table, view class and subtype
 * settings are loaded and cached in fields. processSendBuffer then either passes a matching typed
 * buffer through, packs byte or string data, or reads an object's fields or getters and hands them
 * to a FieldSerializer. processReplyBuffer checks the received buffer's type against the
 * configured output type before returning the buffer, raw bytes, a string, an XmlBeans object, a
 * primitive or a deserialized object. Argument names and values from the latest send, and the
 * access convention chosen there, stay in instance fields between calls.
 */
package com.oracle.jatmi.transform;

import com.oracle.jatmi.JatmiLogger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlObject;

import weblogic.wtc.jatmi.FML;
import weblogic.wtc.jatmi.Ferror;
import weblogic.wtc.jatmi.FldTbl;
import weblogic.wtc.jatmi.FmlKey;
import weblogic.wtc.jatmi.Reply;
import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TypedBuffer;
import weblogic.wtc.jatmi.TypedCArray;
import weblogic.wtc.jatmi.TypedFML;
import weblogic.wtc.jatmi.TypedFML32;
import weblogic.wtc.jatmi.TypedMBString;
import weblogic.wtc.jatmi.TypedString;
import weblogic.wtc.jatmi.TypedView;
import weblogic.wtc.jatmi.TypedView32;
import weblogic.wtc.jatmi.TypedXCType;
import weblogic.wtc.jatmi.TypedXCommon;
import weblogic.wtc.jatmi.TypedXML;
import weblogic.wtc.jatmi.TypedXOctet;
import weblogic.wtc.jatmi.ViewHelper;

/**
 * Provides subroutines for performing Tuxedo conversions and interfaces.
 */
public class TuxedoConversion {

    /**
     * The configured input buffer type.
     */
    private String inputBufferType; // "CARRAY", "FML", etc.

    /**
     * The type of buffer returned from Tuxedo.
     */
    private String outputBufferType;

    /**
     * The error buffer type.
     */
    private String errorBufferType;

    /**
     * The number of arguments received from the interface.
     */
    private int numInputArgs;

    /**
     * The number of arguments returned from Tuxedo.
     */
    private int numOutputArgs;

    /**
     * The id of the input buffer type.
     */
    private BufferType inputBufferId;

    /**
     * The id of the output buffer type.
     */
    private BufferType outputBufferId;

    /**
     * The id of the error buffer.
     */
    private BufferType errorBufferId;

    /*
     * tpurcode of the last reply.
     */
    private int tpurcode;
    /* value of tperrno */
    private int tperrno;

    /**
     * Access convention handed to the STRING, FML and FML32 reply deserializers. The constructor
     * sets it from the configured convention property, and each VIEW, VIEW32, X_C_TYPE or X_COMMON
     * send replaces it with the convention chosen there, so a reply processed after such a send
     * uses that convention.
     */
    private Accessors.AccessorName conventionConfig;

    /**
     * When set, these class names replace viewClassNames and viewClassNames32 as the candidate
     * list for view sends, and needConversion compares them with the canonical class name of a
     * typed view argument.
     */
    private String inSubType = null;
    private String outSubType = null;
    /**
     * Set only by setErrorReturn, and read only to choose the warning key and message text when a
     * reply type does not match.
     */
    private boolean err_return = false;

    /*
     * fldClassNames
     */
    private String fldClassNames = null;

    /*
     * fldClassNames32
     */
    private String fldClassNames32 = null;

    /*
     * viewClassNames
     */
    private String viewClassNames = null;

    /*
     * viewClassNames32
     */
    private String viewClassNames32 = null;

    /*
     * Cache the _fldTables for subsequent FML operations.
     */
    private FldTbl[] _fldTables = null;

    /*
     * Cache the _fldTables for subsequent FML32 operations.
     */
    private FldTbl[] _fldTables32 = null;

    /*
     * Argument values collected for serialization.
     */
    private Object[] _argumentList = null;

    /*
     * Argument names collected for serialization.
     */
    private String[] _argumentNames = null;

    /*
     * Field ids of the fields carrying a primitive return value.
     */
    public static final int TUX_RTNCHAR = 67108935;
    /**
     * These ids, together with TUX_RTNCHAR, are the field ids that extractPrimitiveReturnValue
     * accepts, each for its own set of Java primitive codes. A reply field with any other id makes
     * that method throw TPEINVAL.
     */
    public static final int TUX_RTNSHORT = 72;
    public static final int TUX_RTNLONG = 33554505;
    public static final int TUX_RTNFLOAT = 100663370;
    public static final int TUX_RTNDOUBLE = 134217803;
    public static final int TUX_RTNSTRING = 167772236;

    /**
     * An enumeration used to represent the possible buffer types.
     */
    public static enum BufferType {
        /**
         * NONE stands for a null type string and UNKNOWN for any string that
         * convertBufferTypeStringToId does not recognise. The other values match type names
         * case-insensitively, with X_COMMON, X_C_TYPE and X_OCTET written without the underscores.
         */
        NONE, STRING, CARRAY, FML, FML32, XML, VIEW, VIEW32, XCOMMON, XCTYPE, XOCTET, MBSTRING, UNKNOWN
    }

    public TuxedoConversion() {
        // Gives reply deserializers a convention before any send has run; a later view send may
        // replace it.
        conventionConfig = Accessors.getConventionProperty();
    }

    /**
     * @param bufType
     *            Sets the input buffer type.
     */
    public void setInputBufferType(String bufType) {
        // Keeps the raw string together with its BufferType id, and processSendBuffer switches on
        // that id. A null string maps to NONE, so a send that carries an argument then fails with
        // TPEINVAL. An unrecognised string maps to UNKNOWN, which the serialization switch also
        // rejects with TPEINVAL.
        inputBufferType = bufType;
        inputBufferId = convertBufferTypeStringToId(bufType);
    }

    /**
     * @param bufType
     *            Sets the output buffer type.
     */
    public void setOutputBufferType(String bufType) {
        // Replies are checked against this id, not against the Java return type alone.
        // setErrorReturn later overwrites both fields with the error buffer settings.
        outputBufferType = bufType;
        outputBufferId = convertBufferTypeStringToId(bufType);
    }

    /**
     * @param bufType
     *            Sets the error buffer type.
     */
    public void setErrorBufferType(String bufType) {
        // Stored only; it takes effect when setErrorReturn copies it into the output fields, so
        // this must be called before setErrorReturn.
        errorBufferType = bufType;
        errorBufferId = convertBufferTypeStringToId(bufType);
    }

    /**
     * Set the specific input subtype{if the input and output types are either
     * VIEW or TypedView, may be null if not available}.
     * 
     */
    public void setInSubType(String sType) {
        // Read at send time only, by needConversion and by the view branch of processSendBuffer. A
        // comma separated value is split like the other class lists.
        inSubType = sType;
    }

    public void setOutSubType(String sType) {
        outSubType = sType;
    }

    public void setErrorReturn() {
        // From here on processReplyBuffer compares replies with the error buffer type and reports
        // mismatches with the error wording. Nothing in this class resets the flag or the output
        // type afterwards.
        err_return = true;
        outputBufferType = errorBufferType;
        outputBufferId = errorBufferId;
    }

    /**
     * Set the fully qualified class name for the field table classes {if
     * available, may be null if not available}. These should be comma
     * separated.
     */
    public void setFldClasses(String tbls) throws TPException {
        // Loads and instantiates every listed field table class at once and caches the result, so
        // a missing class fails here rather than during a send. A null argument clears the cache,
        // and later FML sends then fail with TPEINVAL.
        JatmiLogger.logDebug("TuxedoConversion", "setFieldClasses", "setFldClasses: " + tbls);
        fldClassNames = tbls;
        // process the field class name.
        try {
            // getFieldTables reads fldClassNames, so the assignment above must happen before this
            // call.
            _fldTables = getFieldTables(false);
        } catch (Exception e) {
            JatmiLogger.logDebug("TuxedoConversion", "setFieldClasses", "Got Exception: " + e.getMessage());
            // Any failure is rethrown as a new TPESYSTEM carrying the same message. This includes
            // a TPESYSTEM from getClassList and an ArrayStoreException from a listed class that is
            // not a FldTbl.
            throw new TPException(TPException.TPESYSTEM, e.getMessage());
        }
    }

    public void setFldClasses32(String tbls) throws TPException {
        Debug.debug("setFldClasses32: " + tbls);
        // Works the same way as setFldClasses, but fills _fldTables32, which FML32 sends and FML32
        // replies use.
        fldClassNames32 = tbls;
        // process the field class name.
        try {
            _fldTables32 = getFieldTables(true);
        } catch (Exception e) {
            JatmiLogger.logDebug("TuxedoConversion", "setFieldClasses32", "Got Exception: " + e.getMessage());
            throw new TPException(TPException.TPESYSTEM, e.getMessage());
        }
    }

    public void setViewFiles(String files) {
        // A null list is ignored and leaves any earlier viewClassNames in place.
        if (files != null) {
            viewClassNames = files;
        } else {
            return;
        }
        // For mapping view buffer subtype to view classes.
        try {
            // Loads the classes without instantiating them. Each ClassTracker pairs the simple
            // name with its Class, so "pkg.Acct" is tracked as "Acct".
            ArrayList list = getClassList(viewClassNames, true);
            if ((list != null) && (list.size() > 0)) {
                Iterator iter = list.iterator();
                while (iter.hasNext()) {
                    ClassTracker ct = (ClassTracker) iter.next();
                    // Registers each class with ViewHelper under its simple name, so that name is
                    // the key that maps a view subtype to its class. The flags value 0 is not read
                    // by updateViewMap.
                    updateViewMap(ct.getClassName(), ct.getClassClass(), 0);
                }
            }
        }
        // don't fail silently
        catch (TPException tpe) {
            // getClassList builds the whole list before returning, so one unloadable name means no
            // class from this list is registered. The error is logged and not thrown, so the
            // caller sees no failure.
            JatmiLogger.logDebug("TuxedoConversion", "setFieldClasses", "Exception: " + tpe.getMessage());
        }
    }

    public void setViewFiles32(String files) {
        if (files != null) {
            viewClassNames32 = files;
        } else {
            return;
        }
        try {
            // Registers into the same ViewHelper registry as setViewFiles; this code keeps no
            // separate map for 32-bit views.
            ArrayList list = getClassList(viewClassNames32, true);
            if ((list != null) && (list.size() > 0)) {
                Iterator iter = list.iterator();
                while (iter.hasNext()) {
                    ClassTracker ct = (ClassTracker) iter.next();
                    updateViewMap(ct.getClassName(), ct.getClassClass(), 0);
                }
            }
        }
        // don't fail silently
        catch (TPException tpe) {
            JatmiLogger.logDebug("TuxedoConversion", "setViewFiles32", "Exception: " + tpe.getMessage());
        }
    }

    /**
     * This method converts the received arguments into the send buffer type.
     * 
     * @param args
     *            The arguments passed from the client application. There may
     *            only be one argument, and the arguments may be of any class.
     * @return A TypedBuffer to be sent to Tuxedo.
     * @throws TPException
     *             Thrown in cases of invalid arguments (e.g. too many
     *             arguments, arguments not appropriate for the type).
     * 
     * @see TypedBuffer
     * @see TypedXML
     */
    public TypedBuffer processSendBuffer(Object[] args) throws TPException {

        // Check arguments.
        Class cCls = null;
        String clsName = null;
        String cClsName = null;

        // Control passes through four stages. First come early exits for an empty call or an
        // argument that is already the configured typed buffer. Then array arguments are checked
        // for a legal component, then a per-type compatibility check runs, and finally the switch
        // builds the buffer. Type codes come from Primitives: codes 0 to 7 are the primitives that
        // extractPrimitiveReturnValue converts (1 byte, 5 char), 8 is the one non-array code
        // STRING accepts, and codes of 10 or more are objects.
        boolean logged = false;
        boolean arrayType = false;
        boolean unsupported = false;

        int objTypeCode = -1;
        int cTypeCode = -1;

        JatmiLogger.logTrace("TuxedoConversion", "processSendBuf", "> (args " + args + ")");

        // No argument, or a null first argument, gives no send buffer whatever the configured type
        // is, so not even NONE or XML is checked here.
        if ((args == null) || (args.length == 0) || (args[0] == null)) {
            JatmiLogger.logDebug("TuxedoConversion", "processSendBuf", "< (5) return null");
            return null;
        } else {
            if (args[0] != null) {
                JatmiLogger.logDebug("TuxedoConversion", "processSendBuf", "args[0] class " + args[0].getClass().getName());
            } else {
                JatmiLogger.logDebug("TuxedoConversion", "processSendBuf", "args[0] class is null");
            }

            // Handle special case.
            if (args != null) {
                numInputArgs = args.length;
                // needConversion returns false only when the single argument already is the
                // configured typed buffer, which is then sent as is. A typed buffer of another
                // kind makes it throw TPEITYPE before any other check. With two or more arguments
                // this shortcut is skipped and the next check throws.
                if ((numInputArgs == 1) && !needConversion(inputBufferId, args[0])) {
                    JatmiLogger.logTrace("TuxedoConversion", "processSendBuf", "< (10) return 1st args");
                    return (TypedBuffer) args[0];
                }
            }

            // only single parameter supported for now.
            if (args.length > 1) {
                JatmiLogger.logWarning("TuxedoConversion", "processSendBuf", "DXF_0058", null);
                throw new TPException(TPException.TPEINVAL, "Multiple interface arguments is not supported.");
            }

            // type check
            Class cls = args[0].getClass();

            if (void.class.equals(cls)) {
                return null;
            }

            // Array arguments are limited to byte arrays (component code 1) for CARRAY, X_OCTET,
            // XML and MBSTRING, and to char arrays (code 5) for STRING. Any other array, including
            // every array meant for FML or VIEW buffers, is rejected here with TPEINVAL.
            if (cls.isArray()) {
                arrayType = true;
                cCls = cls.getComponentType();
                cClsName = cCls.getName();
                cTypeCode = Primitives.getPrimitiveTypeCode(cCls);
                JatmiLogger.logDebug("TuxedoConversion", "processSendBuf", "arrayType = true");
                JatmiLogger.logDebug("TuxedoConversion", "processSendBuf", "cClsName = " + cClsName);
                JatmiLogger.logDebug("TuxedoConversion", "processSendBuf", "cTypeCode = " + cTypeCode);

                // only byte arrays (CARRAY, X_OCTET, XML, MBSTRING) and char
                // arrays (STRING) are allowed.
                boolean allowed = false;

                switch (inputBufferId) {
                case CARRAY:
                case XOCTET:
                case XML:
                case MBSTRING:
                    if (cTypeCode == 1) {
                        allowed = true;
                    }
                    break;
                case STRING:
                    if (cTypeCode == 5) {
                        allowed = true;
                    }
                    break;
                default:
                    break;
                }
                if (!allowed) {
                    JatmiLogger.logWarning("TuxedoConversion", "processSendBuf", "DXF_0059", null);
                    throw new TPException(TPException.TPEINVAL, "Array type input argument is not supported " + " for class " + cClsName + ".");
                }
            }
            clsName = cls.getName();

            // For a non-array argument this code drives the compatibility checks below; for an
            // array the component code cTypeCode is used instead.
            objTypeCode = Primitives.getPrimitiveTypeCode(cls);

            JatmiLogger.logDebug("TuxedoConversion", "processSendBuf", "Argument Class Name: " + clsName);
            JatmiLogger.logDebug("TuxedoConversion", "processSendBuf", "Input Buffer Id    : " + inputBufferId);
            JatmiLogger.logDebug("TuxedoConversion", "processSendBuf", "Type code          : " + objTypeCode);

            // Input Buffer
            switch (inputBufferId) {
            case CARRAY:
            case XOCTET:
            case XML:
                // CARRAY, X_OCTET and XML take byte data only: a byte array, or a non-array whose
                // code is 1. XML also lets a TypedXML through unchanged.
                if ((arrayType && cTypeCode != 1) || (!arrayType && objTypeCode != 1)) {
                    // special case for XML: a TypedXML is accepted as is
                    if ((inputBufferId == BufferType.XML) && (args[0] instanceof TypedXML)) {
                    } else {
                        unsupported = true;
                    }
                }
                break;

            case STRING:
                // STRING takes a char array or a non-array of code 8. For example, a char[] of
                // 'h','i' passes with cTypeCode 5 and is packed below as "hi".
                if ((arrayType && cTypeCode != 5) || (!arrayType && objTypeCode != 8)) {
                    unsupported = true;
                }
                break;

            case FML:
                // The structured types refuse codes below 10, so a primitive value can never
                // become FML, VIEW or X_ buffer content. A typed buffer passes only if it is the
                // class that matches the configured type.
                if (objTypeCode < 10) {
                    unsupported = true;
                } else if (args[0] instanceof TypedBuffer) {
                    // symantics check
                    if (!(args[0] instanceof TypedFML)) {
                        unsupported = true;
                    }
                }
                break;

            case FML32:
                if (objTypeCode < 10) {
                    unsupported = true;
                } else if (args[0] instanceof TypedBuffer) {
                    if (!(args[0] instanceof TypedFML32)) {
                        unsupported = true;
                    }
                }
                break;

            case VIEW:
                if (objTypeCode < 10) {
                    unsupported = true;
                } else if (args[0] instanceof TypedBuffer) {
                    if (!(args[0] instanceof TypedView)) {
                        unsupported = true;
                    }
                }
                break;

            case VIEW32:
                if (objTypeCode < 10) {
                    unsupported = true;
                } else if (args[0] instanceof TypedBuffer) {
                    if (!(args[0] instanceof TypedView32)) {
                        unsupported = true;
                    }
                }
                break;

            case XCTYPE:
                if (objTypeCode < 10) {
                    unsupported = true;
                } else if (args[0] instanceof TypedBuffer) {
                    if (!(args[0] instanceof TypedXCType)) {
                        unsupported = true;
                    }
                }
                break;

            case XCOMMON:
                if (objTypeCode < 10) {
                    unsupported = true;
                } else if (args[0] instanceof TypedBuffer) {
                    if (!(args[0] instanceof TypedXCommon)) {
                        unsupported = true;
                    }
                }
                break;

            // MBSTRING and NONE have no compatibility rule, so MBSTRING accepts any argument and
            // packs non-byte objects as the bytes of toString(). NONE is rejected in the
            // serialization switch.
            default:
                break;
            }

            // Throw exception if not supported type.
            if (unsupported) {
                // The message names the argument class, with [] appended for arrays, followed by
                // the configured BufferType name.
                String fromType;
                if (arrayType) {
                    StringBuilder sb = new StringBuilder(cClsName);
                    sb.append("[]");
                    fromType = sb.toString();
                } else {
                    fromType = clsName;
                }

                Object[] objs = new Object[2];
                objs[0] = fromType;
                objs[1] = inputBufferId.toString();
                JatmiLogger.logWarning("TuxedoConversion", "processSendBuf", "DXF_0060", objs);
                throw new TPException(TPException.TPEINVAL, "Converting from " + fromType + " to " + inputBufferId + " is not supported.");
            }

            // Serialize the argument.
            Serializer serial = null;
            // conv is assigned only on the FML, FML32 and view paths, where it is passed to the
            // FieldSerializer together with the buffer.
            Accessors.AccessorName conv;
            switch (inputBufferId) {
            case STRING:
                JatmiLogger.logDebug("TuxedoConversion", "processSendBuf", "InputBufferType: STRING");
                if (args == null) {
                    JatmiLogger.logTrace("TuxedoConversion", "processSendBuf", "< (40) return empty STRING");
                    return new TypedString();
                }
                if (args.length > 1) {
                    JatmiLogger.logTrace("TuxedoConversion", "processSendBuf", "<*(50) return TPEINVAL");
                    throw new TPException(TPException.TPEINVAL, "ERROR: Buffer type \"STRING\" can only take a single argument.");
                }

                // Optimization in the case the argument is a TypedString.
                if (args[0] instanceof TypedString) {
                    JatmiLogger.logTrace("TuxedoConversion", "processSendBuf", "< processSendBuffer(60) return args[0]");
                    return (TypedString) args[0];
                }

                // Pack the String buffer.
                String str;
                // A primitive char[] becomes a String of its characters; any other argument,
                // including a Character array, goes through toString().
                if (arrayType) {
                    if (cCls.isPrimitive()) // char
                    {
                        char[] ca = (char[]) args[0];
                        str = new String(ca);
                        JatmiLogger.logDebug("TuxedoConversion", "processSendBuf", "byte[] to String: " + str);
                    } else // Character
                    {
                        str = args[0].toString();
                        JatmiLogger.logDebug("TuxedoConversion", "processSendBuf", "Character[] to String: " + str);
                    }
                } else {
                    str = args[0].toString();
                    JatmiLogger.logDebug("TuxedoConversion", "processSendBuf", "Object to String: " + str);
                }
                JatmiLogger.logTrace("TuxedoConversion", "processSendBuf", "< (70) return new TypedString");
                return new TypedString(str);

            case CARRAY:
                JatmiLogger.logDebug("TuxedoConversion", "processSendBuf", "InputBufferType: CARRAY");
                if (args == null) {
                    JatmiLogger.logTrace("TuxedoConversion", "processSendBuf", "< (80) return empty CARRAY");
                    return new TypedCArray();
                }
                if (args.length > 1) {
                    JatmiLogger.logTrace("TuxedoConversion", "processSendBuf", "<*(90) return TPEINVAL");
                    throw new TPException(TPException.TPEINVAL, "ERROR: Buffer type \"CARRAY\" can only take a single argument.");
                }

                if (args[0] instanceof TypedCArray) {
                    JatmiLogger.logTrace("TuxedoConversion", "processSendBuf", "< (100) return args[0]");
                    return (TypedBuffer) args[0];
                }

                // Convert argument to byte array.
                byte[] data = convertToByteArray(args[0]);
                // convertToByteArray returns a byte[] argument itself, so the buffer shares the
                // caller's array. For example, a 3-byte array gives a send size of 3 and carray
                // holding those same 3 bytes.
                TypedCArray carray = new TypedCArray();
                carray.setSendSize(data.length);
                carray.carray = data;
                JatmiLogger.logTrace("TuxedoConversion", "processSendBuf", "< (110) return new TypedCArray");
                return carray;

            case XOCTET:
                JatmiLogger.logDebug("TuxedoConversion", "processSendBuf", "InputBufferType: X_OCTET");
                if (args == null) {
                    JatmiLogger.logTrace("TuxedoConversion", "processSendBuf", "< (120) return empty X_OCTET");
                    return new TypedXOctet();
                }
                if (args.length > 1) {
                    JatmiLogger.logTrace("TuxedoConversion", "processSendBuf", "<*(130) return TPEINVAL");
                    throw new TPException(TPException.TPEINVAL, "ERROR: Buffer type \"X_OCTET\" can only take a single argument.");
                }

                if (args[0] instanceof TypedXOctet) {
                    JatmiLogger.logTrace("TuxedoConversion", "processSendBuf", "< (140) return args[0]");
                    return (TypedBuffer) args[0];
                }

                // Convert argument to byte array.
                data = convertToByteArray(args[0]);
                // Built the same way as the CARRAY buffer; only the buffer class is different.
                TypedXOctet xoctet = new TypedXOctet();
                xoctet.setSendSize(data.length);
                xoctet.carray = data;
                JatmiLogger.logTrace("TuxedoConversion", "processSendBuf", "< (150) return new TypedXOctet");
                return xoctet;

            case MBSTRING:
                JatmiLogger.logDebug("TuxedoConversion", "processSendBuf", "InputBufferType: MBSTRING");
                if (args == null) {
                    JatmiLogger.logTrace("TuxedoConversion", "processSendBuf", "< (190) return empty MBSTRING");
                    return new TypedMBString();
                }
                if (args.length > 1) {
                    JatmiLogger.logTrace("TuxedoConversion", "processSendBuf", "<*(200) return TPEINVAL");
                    throw new TPException(TPException.TPEINVAL, "ERROR: Buffer type \"MBSTRING\" can only take a single argument.");
                }

                if (args[0] instanceof TypedMBString) {
                    JatmiLogger.logTrace("TuxedoConversion", "processSendBuf", "<*(210) return args[0]");
                    return (TypedBuffer) args[0];
                }

                // Convert argument to byte array.
                data = convertToByteArray(args[0]);
                TypedMBString mbstring = new TypedMBString();
                // The MBSTRING buffer takes its bytes through setBytes instead of a send size and
                // a carray field.
                mbstring.setBytes(data);
                JatmiLogger.logTrace("TuxedoConversion", "processSendBuf", "< (210) return new TypedXML");
                return mbstring;

            case XML:
                JatmiLogger.logDebug("TuxedoConversion", "processSendBuf", "InputBufferType: XML");
                // Unlike the other byte-based types, XML has no empty-buffer case, so a missing or
                // extra argument is TPEINVAL.
                if ((args == null) || (args.length > 1)) {
                    JatmiLogger.logTrace("TuxedoConversion", "processSendBuf", "<*(160) return TPEINVAL");
                    throw new TPException(TPException.TPEINVAL, "ERROR: Buffer type \"XML\" requires a single argument.");
                }

                // Optimization in the case the argument is a TypedXML.
                if (args[0] instanceof TypedXML) {
                    JatmiLogger.logTrace("TuxedoConversion", "processSendBuf", "< (170) return args[0]");
                    return (TypedBuffer) args[0];
                }

                byte[] xmlData;

                // An XmlObject is sent as its xmlText, a byte array as is, and anything else as
                // the bytes of toString(). Both text cases use the platform default charset of
                // String.getBytes.
                if (args[0] instanceof XmlObject) {
                    xmlData = ((XmlObject) args[0]).xmlText().getBytes();
                } else if (arrayType && (cTypeCode == 1)) {
                    xmlData = (byte[]) args[0];
                    JatmiLogger.logDebug("TuxedoConversion", "processSendBuf", "data.length = " + xmlData.length);
                } else {
                    xmlData = args[0].toString().getBytes();
                }

                // The TypedXML is sized to the byte count, so 42 bytes of XML text give new
                // TypedXML(42) holding that array.
                TypedXML xml = new TypedXML(xmlData.length);
                xml.xmlarray = xmlData;
                JatmiLogger.logTrace("TuxedoConversion", "processSendBuf", "< (180) return new TypedXML");
                return xml;

            case FML:
                JatmiLogger.logDebug("TuxedoConversion", "processSendBuf", "InputBufferType: FML");
                if (args == null) {
                    JatmiLogger.logTrace("TuxedoConversion", "processSendBuf", "< (220) return new TypedFML");
                    return new TypedFML();
                }

                if (args.length == 1) {
                    // optimization in case argument is TypedFML
                    if (args[0] instanceof TypedFML) {
                        JatmiLogger.logTrace("TuxedoConversion", "processSendBuf", "< (230) return arg[0] as TypedFML");
                        return (TypedBuffer) args[0];
                    }

                    // Checks the code again, this time on the instance rather than its class, and
                    // refuses anything below 10 as a primitive that cannot be mapped to fields.
                    objTypeCode = Primitives.getPrimitiveTypeCode(args[0]);
                    if (objTypeCode < 10) {
                        JatmiLogger.logTrace("TuxedoConversion", "processSendBuf", "<*(235) TPEINVAL");
                        throw new TPException(TPException.TPEINVAL, "Cannot convert primitive into FML buffer.");
                    }
                } else
                    // parameterized FML buffers are not supported
                {
                    conv = Accessors.AccessorName.CONVENTIONS_TUX;
                    JatmiLogger.logFatal("TuxedoConversion", "processSendBuf", "DXF_0061", null);
                    throw new TPException(TPException.TPEINVAL, "Can not handle parameterized FML buffer.");

                }

                cls = args[0].getClass();
                // The convention comes from the argument's class alone. Unlike the view path, the
                // configured property is not applied here and conventionConfig stays unchanged.
                conv = Accessors.determineConvention(cls);
                // Fills _argumentNames and _argumentList from the fields declared by the
                // argument's class, one entry per field, replacing the arrays from any earlier
                // send.
                getArgumentsList(args[0]);

                // The field table check runs after the argument scan, so a missing setFldClasses
                // call shows up only here, as TPEINVAL.
                if (_fldTables == null) {
                    JatmiLogger.logFatal("TuxedoConversion", "processSendBuf", "DXF_0077", null);
                    throw new TPException(TPException.TPEINVAL, "No fieldTableClasses configured for FML transformation.");
                }

                TypedFML retFML = new TypedFML();
                // FieldSerializer writes into retFML using the cached field tables.
                // serializeArguments skips null values, so a null Java field produces no FML
                // field.
                serial = new FieldSerializer(retFML, _fldTables, conv);
                serializeArguments(_argumentNames, _argumentList, serial);
                JatmiLogger.logTrace("TuxedoConversion", "processSendBuf", "< (240) return serialize TypedFML");
                return retFML;

            case FML32:
                JatmiLogger.logDebug("TuxedoConversion", "processSendBuf", "InputBufferType: FML32");

                if (args == null) {
                    JatmiLogger.logTrace("TuxedoConversion", "processSendBuf", "< (250) return new TypedFML32");
                    return new TypedFML32();
                }

                if (args.length == 1) {
                    // optimization in case argument is TypedFML32
                    if (args[0] instanceof TypedFML32) {
                        JatmiLogger.logTrace("TuxedoConversion", "processSendBuf", "< (260) return arg[0] as TypedFML");
                        return (TypedBuffer) args[0];
                    }

                    objTypeCode = Primitives.getPrimitiveTypeCode(args[0]);
                    if (objTypeCode < 10) {
                        JatmiLogger.logTrace("TuxedoConversion", "processSendBuf", "<*(265) TPEINVAL");
                        throw new TPException(TPException.TPEINVAL, "Cannot convert primitive into FML32 buffer.");
                    }
                } else
                // parameterized FML32 buffers are not supported
                {
                    conv = Accessors.AccessorName.CONVENTIONS_TUX;
                    JatmiLogger.logWarning("TuxedoConversion", "processSendBuf", "DXF_0062", null);
                    JatmiLogger.logTrace("TuxedoConversion", "processSendBuf", "<*(267) TPEINVAL");
                    throw new TPException(TPException.TPEINVAL, "Can not handle parameterized FML32 buffer.");
                }

                cls = args[0].getClass();
                conv = Accessors.determineConvention(cls);
                getArgumentsList(args[0]);

                if (_fldTables32 == null) {
                    JatmiLogger.logFatal("TuxedoConversion", "processSendBuf", "DXF_0078", null);
                    throw new TPException(TPException.TPEINVAL, "No fieldTableClasses32 configured for FML32 transformation.");
                }

                // Same steps as the FML path, but with the 32-bit buffer and the tables cached by
                // setFldClasses32.
                TypedFML32 retFML32 = new TypedFML32();

                // use the cached fldTable for FML32 operations.
                serial = new FieldSerializer(retFML32, _fldTables32, conv);
                serializeArguments(_argumentNames, _argumentList, serial);
                JatmiLogger.logTrace("TuxedoConversion", "processSendBuf", "< (270) return serialize TypedFML32");
                return retFML32;

            case VIEW:
            case VIEW32:
            case XCTYPE:
            case XCOMMON:
                JatmiLogger.logDebug("TuxedoConversion", "processSendBuf", "InputBufferType: " + inputBufferId.toString());
                // VIEW, VIEW32, X_C_TYPE and X_COMMON share one path: choose the candidate view
                // classes, read the argument's values, then try each candidate in turn until
                // serialization succeeds.
                ArrayList list = null;
                // parameterized view buffers are not supported
                if ((args != null) && (args.length > 1)) {
                    JatmiLogger.logWarning("TuxedoConversion", "processSendBuf", "DXF_0063", null);
                    JatmiLogger.logTrace("TuxedoConversion", "processSendBuf", "<*(275) TPEINVAL");
                    throw new TPException(TPException.TPEINVAL, "Can not handle parameterized " + inputBufferId.toString() + " buffer.");
                } else {
                    switch (inputBufferId) {
                    case VIEW:
                        if ((args != null) && (args.length == 1) && (args[0] instanceof TypedView)) {
                            JatmiLogger.logTrace("TuxedoConversion", "processSendBuf", "< (278) return args[0]");
                            return (TypedBuffer) args[0];
                        }
                        // A configured input subtype takes priority over the view file list.
                        // getViewBuffers instantiates each named class again, so every send works
                        // with fresh buffer objects.
                        if (inSubType != null) {
                            list = getViewBuffers(inSubType);
                        } else {
                            list = getViewBuffers(viewClassNames);
                        }

                        break;

                    case VIEW32:
                        if ((args != null) && (args.length == 1) && (args[0] instanceof TypedView32)) {
                            JatmiLogger.logTrace("TuxedoConversion", "processSendBuf", "< (279) return args[0]");
                            return (TypedBuffer) args[0];
                        }
                        if (inSubType != null) {
                            list = getViewBuffers(inSubType);
                        } else {
                            // VIEW32 falls back to viewClassNames32, while X_C_TYPE and X_COMMON
                            // below fall back to viewClassNames.
                            list = getViewBuffers(viewClassNames32);
                        }

                        break;

                    case XCTYPE:
                        if ((args != null) && (args.length == 1) && (args[0] instanceof TypedXCType)) {
                            JatmiLogger.logTrace("TuxedoConversion", "processSendBuf", "< (279.1) return args[0]");
                            return (TypedBuffer) args[0];
                        }
                        if (inSubType != null) {
                            list = getViewBuffers(inSubType);
                        } else {
                            list = getViewBuffers(viewClassNames);
                        }
                        break;

                    case XCOMMON:
                        if ((args != null) && (args.length == 1) && (args[0] instanceof TypedXCommon)) {
                            JatmiLogger.logTrace("TuxedoConversion", "processSendBuf", "< (279.2) return args[0]");
                            return (TypedBuffer) args[0];
                        }
                        if (inSubType != null) {
                            list = getViewBuffers(inSubType);
                        } else {
                            list = getViewBuffers(viewClassNames);
                        }
                        break;

                    default:
                        break;
                    }
                }

                // a view class must be configured
                if ((list == null) || (list.size() == 0)) {
                    // Reached when neither a subtype nor a view file list is configured, or when
                    // the list holds no names, leaving no candidate class.
                    JatmiLogger.logWarning("TuxedoConversion", "processSendBuf", "DXF_0064", null);
                    JatmiLogger.logTrace("TuxedoConversion", "processSendBuf", "<*(279.3) TPEINVAL");
                    throw new TPException(TPException.TPEINVAL, "Must specify a value for the view class attribute.");
                }

                cls = args[0].getClass();
                conv = Accessors.determineConvention(cls);

                // A BEAN convention detected from the class gives way to the configured convention
                // property when one is set. The result is stored in conventionConfig and so also
                // reaches later STRING and FML reply deserializers.
                if ((conv == Accessors.AccessorName.CONVENTIONS_BEAN) && (Accessors.isConventionPropertySet())) {
                    conv = Accessors.getConventionProperty();
                }
                conventionConfig = conv;
                JatmiLogger.logDebug("TuxedoConversion", "processSendBuf", "convention:" + conv);

                // A typed view argument is read through its own getters and any other object
                // through its declared fields; both fill the same pair of name and value arrays.
                if ((args[0] instanceof TypedView) || (args[0] instanceof TypedView32) || (args[0] instanceof TypedXCType) || (args[0] instanceof TypedXCommon)) {
                    getViewArgumentsList(args[0], conv);
                } else {
                    getArgumentsList(args[0]);
                }

                // Try each configured view class until one accepts the arguments.
                TypedBuffer viewBuf = null;
                boolean gotit = false;
                if (null != args) {
                    Iterator iter = list.iterator();
                    // Candidates are tried in list order, and the first view class that serializes
                    // every non-null argument without an exception is returned. Any exception, not
                    // only TPException, moves on to the next candidate, and the partly filled
                    // candidate is dropped.
                    while (iter.hasNext()) {
                        viewBuf = (TypedBuffer) iter.next();
                        JatmiLogger.logDebug("TuxedoConversion", "processSendBuf", "class = " + viewBuf.getClass().getName());
                        try {
                            // Serialize the arguments into the view buffer.
                            serial = new FieldSerializer(viewBuf, conv);

                            // A failure on any argument abandons this candidate and moves on to
                            // the next one.
                            serializeArguments(_argumentNames, _argumentList, serial);
                            JatmiLogger.logTrace("TuxedoConversion", "processSendBuf", "< (279.4) return viewBuf");
                            return viewBuf;
                        } catch (Exception e) {
                            // try the next view class
                        }
                    }

                }
                // Reached after every candidate has failed; the message names the argument class,
                // not the view classes that were tried.
                JatmiLogger.logWarning("TuxedoConversion", "processSendBuf", "DXF_0065", null);
                JatmiLogger.logTrace("TuxedoConversion", "processSendBuf", "< (279.5) TPEINVAL");
                throw new TPException(TPException.TPEINVAL, "No VIEW class found to match input buffer of type " + cls.getName() + ".");

            case NONE:
                JatmiLogger.logDebug("TuxedoConversion", "processSendBuf", "InputBufferType: NONE");
                // NONE never carries data. The empty case already returned earlier, so reaching
                // this point with an argument always throws.
                if ((null != args) && (args.length > 0)) {
                    JatmiLogger.logTrace("TuxedoConversion", "processSendBuf", "<*(20) return TPEINVAL");
                    throw new TPException(TPException.TPEINVAL, "ERROR: Buffer type \"NONE\" can not have input argument.");
                } else {
                    JatmiLogger.logTrace("TuxedoConversion", "processSendBuf", "< (30) return null");
                    return null;
                }

            default:
                // UNKNOWN ends here; for example, an input type string of "FML16" maps to UNKNOWN
                // and is rejected with TPEINVAL.
                Object[] objs = new Object[1];
                objs[0] = inputBufferId.toString();
                JatmiLogger.logWarning("TuxedoConversion", "processSendBuf", "DXF_0066", objs);
                JatmiLogger.logTrace("TuxedoConversion", "processSendBuf", "<*(190) return TPEINVAL");
                throw new TPException(TPException.TPEINVAL, "ERROR: Cannot serialize to buffer type \"" + inputBufferId.toString());
            } // endswitch
        } // endif sanity
    }

    /**
     * Converts the received reply from Tuxedo into the type expected by the
     * interface.
     * 
     * @param returnType
     *            The class expected by the interface
     * @param reply
     *            The received reply from Tuxedo.
     * @return The converted reply - or <code>null</code> if no conversion was
     *         necessary.
     * @throws TPException
     */
    public Object processReplyBuffer(Class returnType, Reply reply) throws TPException {

        // Works in three steps. It checks the Java return type against the configured output type,
        // checks the received buffer's type name against that same type, and then converts the
        // buffer according to its actual type. A null reply buffer returns null before any check
        // runs.
        JatmiLogger.logTrace("TuxedoConversion", "processReplyBuffer", "> (reply " + reply + ")");

        Object replyObj = null;
        TypedBuffer replyBuf = reply.getReplyBuffer();

        // Handle null case
        if (replyBuf == null) {
            JatmiLogger.logTrace("TuxedoConversion", "processReplyBuffer", "< (10) return null");
            return null;
        }

        Class returnTypeClass = replyBuf.getClass();

        boolean arrayType = false;
        Class ctype = null;
        // rname is the type name the buffer reports, such as "X_OCTET". code and ccode are the
        // Primitives codes of the return type and its component, using the same numbering as
        // processSendBuffer.
        String rname = replyBuf.getType();
        String name = returnType.getName();
        String cname = null;

        int code = Primitives.getPrimitiveTypeCode(returnType);

        int ccode = -1;
        boolean supported = true;
        boolean mismatch = false;
        boolean allowed = false;

        Debug.debug("Real Type Name: " + rname);

        // Array return types follow the send rules: byte arrays only for CARRAY, X_OCTET, XML and
        // MBSTRING, and char arrays only for STRING. Anything else is TPEINVAL before the buffer
        // is even examined.
        if (returnType.isArray()) {
            arrayType = true;
            ctype = returnType.getComponentType();
            ccode = Primitives.getPrimitiveTypeCode(ctype);
            cname = ctype.getName();
            JatmiLogger.logDebug("TuxedoConversion", "processReplyBuffer", " returnType: " + ctype.getName() + "[]");

            // only byte arrays (CARRAY, X_OCTET, XML, MBSTRING) and char
            // arrays (STRING) are allowed.
            switch (outputBufferId) {
            case CARRAY:
            case XOCTET:
            case XML:
            case MBSTRING:
                if (ccode == 1) {
                    allowed = true;
                }
                break;

            case STRING:
                if (ccode == 5) {
                    allowed = true;
                }
                break;
            default:
                break;
            }
            if (!allowed) {
                JatmiLogger.logWarning("TuxedoConversion", "processReplyBuffer", "DXF_0067", null);
                JatmiLogger.logTrace("TuxedoConversion", "processReplyBuffer", ">*(15) TPEINVAL");
                throw new TPException(TPException.TPEINVAL, "Array type input argument is not supported.");
            }
        } else {
            JatmiLogger.logDebug("TuxedoConversion", "processReplyBuffer", "returnType: " + returnType.getName());
        }

        switch (outputBufferId) {
        case CARRAY:
        case XOCTET:
        case XML:
            // A reply whose reported type differs from the configured output type is a mismatch,
            // and it is raised before any conversion is attempted.
            if (((outputBufferId == BufferType.CARRAY) && !("CARRAY".equalsIgnoreCase(rname)))
                    || ((outputBufferId == BufferType.XOCTET) && !("X_OCTET".equalsIgnoreCase(rname)))
                    || ((outputBufferId == BufferType.XML) && !("XML".equalsIgnoreCase(rname)))) {
                mismatch = true;
                break;
            }

            if (outputBufferId == BufferType.XML) {
                // When the return type's code is 10, a non-array passes only if it is exactly
                // TypedXML, and an array only if its component code is 1. The byte-data check
                // below is skipped in that case.
                if (code == 10) {
                    // not a TypedXML class
                    if ((arrayType && (ccode != 1))
                            || (!arrayType && !name.equals("weblogic.wtc.jatmi.TypedXML")))
                    {
                        supported = false;
                    }
                    break;
                }
            }

            // Otherwise only byte data is allowed: a byte array, or a non-array return type with
            // code 1.
            if ((arrayType && (ccode != 1)) || (!arrayType && (code != 1))) {
                supported = false;
            }

            break;

        case STRING:
            if (!("STRING".equalsIgnoreCase(rname))) {
                mismatch = true;
                break;
            }

            // STRING replies can be returned only as a char array or as a non-array type of code
            // 8.
            if ((arrayType && (ccode != 5)) || (!arrayType && (code != 8))) {
                supported = false;
            }

            break;

        case MBSTRING:
            // MBSTRING checks only the type name here; the return type is checked later in the
            // conversion switch, which demands byte[] or Byte[].
            if (!("MBSTRING".equalsIgnoreCase(rname))) {
                mismatch = true;
                break;
            }

            break;

        case FML:
            // The code check runs before the name comparison, so a primitive return type with a
            // structured configured type fails as unsupported rather than as a mismatch.
            if (code < 10) {
                supported = false;
                break;
            }

            if (!("FML".equalsIgnoreCase(rname))) {
                mismatch = true;
            }
            break;

        case FML32:
            // FML32 has no code check, so primitive return types get through and are handled by
            // extractPrimitiveReturnValue below.
            if (!("FML32".equalsIgnoreCase(rname))) {
                mismatch = true;
            }
            break;

        case VIEW:
            if (code < 10) {
                supported = false;
                break;
            }

            if (!("VIEW".equalsIgnoreCase(rname))) {
                mismatch = true;
            }

            break;

        case VIEW32:
            if (code < 10) {
                supported = false;
                break;
            }

            if (!("VIEW32".equalsIgnoreCase(rname))) {
                mismatch = true;
            }
            break;

        case XCTYPE:
            if (code < 10) {
                supported = false;
                break;
            }

            if (!("X_C_TYPE".equalsIgnoreCase(rname))) {
                mismatch = true;
            }
            break;

        case XCOMMON:
            if (code < 10) {
                supported = false;
                break;
            }

            if (!("X_COMMON".equalsIgnoreCase(rname))) {
                mismatch = true;
            }
            break;

        default:
            break;
        }

        if (mismatch) {
            Object[] objs = new Object[2];
            objs[0] = outputBufferId.toString();
            objs[1] = rname;

            // err_return only selects the log key and message wording; both branches throw
            // TPEINVAL.
            if (err_return) {
                JatmiLogger.logWarning("TuxedoConversion", "processReplyBuffer", "DXF_0094", objs);
                JatmiLogger.logTrace("TuxedoConversion", "processReplyBuffer", ">*(15.1) TPEINVAL");
                throw new TPException(TPException.TPEINVAL, "Error buffer mismatch, expecting " + outputBufferId + " but received " + rname + ".");
            } else {
                JatmiLogger.logWarning("TuxedoConversion", "processReplyBuffer", "DXF_0068", objs);
                JatmiLogger.logTrace("TuxedoConversion", "processReplyBuffer", ">*(15.2) TPEINVAL");
                throw new TPException(TPException.TPEINVAL, "Reply buffer mismatch, expecting " + outputBufferId + " but received " + rname + ".");
            }
        }

        // The message names the configured type and the Java return type, with [] appended for
        // arrays.
        if (!supported) {
            String toType;
            if (arrayType) {
                StringBuilder sb = new StringBuilder(cname);
                sb.append("[]");
                toType = sb.toString();
            } else {
                toType = name;
            }
            Object[] objs = new Object[2];
            objs[0] = outputBufferId.toString();
            objs[1] = toType;
            JatmiLogger.logWarning("TuxedoConversion", "processReplyBuffer", "DXF_0069", objs);
            JatmiLogger.logTrace("TuxedoConversion", "processReplyBuffer", ">*(15.2) TPEINVAL");
            throw new TPException(TPException.TPEINVAL, "Converting from " + outputBufferId + " to " + toType + " is not supported.");
        }

        /*
         * Primitive return types are read from a single FML32 field.
         */
        if ((outputBufferId == BufferType.FML32) && (code < 8)) {
            // A primitive return type with an FML32 reply (code below 8) is read from the buffer's
            // single field. This returns before the void and instance checks below and before
            // tpurcode is read.
            return extractPrimitiveReturnValue((FML) replyBuf, returnType, code);
        }

        /* set the tpurcode */
        tpurcode = reply.gettpurcode();

        Object obj;

        // A void method discards the reply but still goes through all the validation above.
        if (void.class.equals(returnType)) {
            JatmiLogger.logTrace("TuxedoConversion", "processReplyBuffer", "< (20) return null");
            return null;
        }

        JatmiLogger.logDebug("TuxedoConversion", "processReplyBuffer", "Reply Buffer Class: " + replyBuf.getClass().getName());
        JatmiLogger.logDebug("TuxedoConversion", "processReplyBuffer", "Reply Buffer Type: " + replyBuf.getType());
        JatmiLogger.logDebug("TuxedoConversion", "processReplyBuffer", "Reply Buffer Subtype: " + replyBuf.getSubtype());

        /*
         * See if the object we returned is already an instance of the return
         * class type. If so, we can just return this object.
         */
        if (returnType.isInstance(replyBuf)) {
            // If the received buffer's class already extends or implements the return type, the
            // buffer is returned unchanged with no deserialization.
            JatmiLogger.logTrace("TuxedoConversion", "processReplyBuffer", "< (30) return buffer directly");
            return replyBuf;
        }

        /*
         * The reply buffer is not an instance of the return type, so convert
         * it according to its buffer type.
         */
        Deserializer deserial = null;
        Accessors.AccessorName conv;
        // Dispatch uses the type name the buffer reports, which the mismatch check has already
        // tied to the configured output type.
        BufferType bufType = convertBufferTypeStringToId(replyBuf.getType());
        JatmiLogger.logDebug("TuxedoConversion", "processReplyBuffer", "buffer type: " + bufType);

        switch (bufType) {
        case XML:
            JatmiLogger.logDebug("TuxedoConversion", "processReplyBuffer", "ReplyBufferType: XML");

            TypedXML xmlBuf = (TypedXML) replyBuf;
            boolean isXmlObject = false;
            // Only the interfaces the return type declares directly are compared with XmlObject,
            // so a type that reaches XmlObject only through another interface is not recognised
            // here.
            Class[] supers = returnType.getInterfaces();
            for (int i = 0; i < supers.length; i++) {
                JatmiLogger.logDebug("TuxedoConversion", "processReplyBuffer", "interface " + i + " : " + supers[i].getName());
                if (supers[i].equals(XmlObject.class)) {
                    isXmlObject = true;
                    break;
                }
            }

            if (isXmlObject) {
                XmlObject ret;
                try {
                    // The bytes are decoded with the platform default charset before parsing, and
                    // any Throwable from the parser becomes TPEINVAL.
                    ret = XmlObject.Factory.parse(new String(xmlBuf.xmlarray));
                } catch (Throwable t) {
                    throw new TPException(TPException.TPEINVAL, "ERROR: Error parsing XML buffer.(" + t.getMessage() + ")");
                }

                // If the return class has a public static SchemaType field named type, the parsed
                // object is retyped with changeType; otherwise the parsed document is returned as
                // it is.
                SchemaType schema = getSchemaType(returnType);
                if (schema != null) {
                    ret.changeType(schema);
                }
                return ret;
            } else if (arrayType && (ccode == 1)) {
                replyObj = xmlBuf.xmlarray;
            } else if (returnType.isAssignableFrom(String.class)) {
                replyObj = new String(xmlBuf.xmlarray);
            } else {
                throw new TPException(TPException.TPEITYPE,
                        "ERROR: Operations returning XML buffer " + "must have a return type of String, "
                                + "TypedXML, or a type derived from XmlObject.");
            }
            return replyObj;

        case STRING:
            // StringDeserializer receives conventionConfig, which an earlier view send on this
            // instance may have replaced.
            JatmiLogger.logDebug("TuxedoConversion", "processReplyBuffer", "ReplyBufferType: STRING");
            // we don't care what convention is specifided here
            deserial = new StringDeserializer((TypedString) replyBuf, conventionConfig);
            break;

        case CARRAY:
        case XOCTET:
        case MBSTRING:
            JatmiLogger.logDebug("TuxedoConversion", "processReplyBuffer", "ReplyBufferType: CARRAY/XOCTET");
            // Byte-based replies map only to byte[], which returns the buffer's own array, or to
            // Byte[], which boxes each element, so {1, 2} becomes two Byte objects. Any other
            // return type is TPEINVAL.
            if (returnType.isArray()) {
                byte[] data;
                if (bufType == BufferType.CARRAY) {
                    data = ((TypedCArray) replyBuf).carray;
                } else if (bufType == BufferType.MBSTRING) {
                    data = ((TypedMBString) replyBuf).getBytes();
                } else {
                    data = ((TypedXOctet) replyBuf).carray;
                }

                if (returnType.getComponentType().equals(byte.class)) {
                    return data;
                } else if (returnType.getComponentType().equals(Byte.class)) {
                    Byte[] retByteArray = new Byte[data.length];
                    for (int i = 0; i < data.length; i++) {
                        retByteArray[i] = new Byte(data[i]);
                    }
                    return retByteArray;
                } else {
                    throw new TPException(TPException.TPEINVAL, "ERROR: " + replyBuf.getType() + " buffer must return to byte[] or Byte[].");
                }
            } else {
                throw new TPException(TPException.TPEINVAL, "ERROR: " + replyBuf.getType() + " buffer must return to byte[] or Byte[].");
            }
        case FML:
            // FML and FML32 replies are resolved through the field tables cached by setFldClasses
            // and setFldClasses32, using conventionConfig as the convention.
            JatmiLogger.logDebug("TuxedoConversion", "processReplyBuffer", "ReplyBufferType: FML");
            JatmiLogger.logDebug("TuxedoConversion", "processReplyBuffer", "Real ReplyBufferType: " + replyBuf.getType());

            // we don't care what the convention is specified here.
            deserial = new FieldDeserializer((FML) replyBuf, _fldTables, conventionConfig);
            break;
        case FML32:
            JatmiLogger.logDebug("TuxedoConversion", "processReplyBuffer", "ReplyBufferType: FML32");
            JatmiLogger.logDebug("TuxedoConversion", "processReplyBuffer", "Real ReplyBufferType: " + replyBuf.getType());
            deserial = new FieldDeserializer((FML) replyBuf, _fldTables32, conventionConfig);
            break;
        case VIEW:
            // View replies take their convention from the buffer's own class, and the configured
            // property replaces BEAN as on the send path. conventionConfig is not updated here.
            conv = Accessors.determineConvention(replyBuf.getClass());
            if ((conv == Accessors.AccessorName.CONVENTIONS_BEAN) && (Accessors.isConventionPropertySet())) {
                conv = Accessors.getConventionProperty();
            }
            JatmiLogger.logDebug("TuxedoConversion", "processReplyBuffer", "ReplyBufferType: VIEW");
            JatmiLogger.logDebug("TuxedoConversion", "processReplyBuffer", "Real ReplyBufferType: " + replyBuf.getType());
            deserial = new FieldDeserializer(replyBuf, conv);
            break;
        case VIEW32:
            conv = Accessors.determineConvention(replyBuf.getClass());
            if ((conv == Accessors.AccessorName.CONVENTIONS_BEAN) && (Accessors.isConventionPropertySet())) {
                conv = Accessors.getConventionProperty();
            }
            JatmiLogger.logDebug("TuxedoConversion", "processReplyBuffer", "ReplyBufferType: VIEW32");
            JatmiLogger.logDebug("TuxedoConversion", "processReplyBuffer", "Real ReplyBufferType: " + replyBuf.getType());
            JatmiLogger.logDebug("TuxedoConversion", "processReplyBuffer", "conventionConfig: " + conventionConfig);
            deserial = new FieldDeserializer(replyBuf, conv);
            break;
        case XCTYPE:
            conv = Accessors.determineConvention(replyBuf.getClass());
            if ((conv == Accessors.AccessorName.CONVENTIONS_BEAN) && (Accessors.isConventionPropertySet())) {
                conv = Accessors.getConventionProperty();
            }
            JatmiLogger.logDebug("TuxedoConversion", "processReplyBuffer", "ReplyBufferType: X_C_TYPE");
            JatmiLogger.logDebug("TuxedoConversion", "processReplyBuffer", "Real ReplyBufferType: " + replyBuf.getType());
            deserial = new FieldDeserializer(replyBuf, conv);
            break;
        case XCOMMON:
            conv = Accessors.determineConvention(replyBuf.getClass());
            if ((conv == Accessors.AccessorName.CONVENTIONS_BEAN) && (Accessors.isConventionPropertySet())) {
                conv = Accessors.getConventionProperty();
            }
            JatmiLogger.logDebug("TuxedoConversion", "processReplyBuffer", "ReplyBufferType: X_COMMON");
            JatmiLogger.logDebug("TuxedoConversion", "processReplyBuffer", "Real ReplyBufferType: " + replyBuf.getType());
            deserial = new FieldDeserializer(replyBuf, conv);
            break;
        case UNKNOWN:
            // A received UNKNOWN type gets this far only when the configured output type is NONE
            // or unrecognised, because a recognised type would already have raised a mismatch.
            JatmiLogger.logWarning("TuxedoConversion", "processReplyBuffer", "DXF_0070", null);
            JatmiLogger.logTrace("TuxedoConversion", "processReplyBuffer", "<*(40) TPEITYPE");
            throw new TPException(TPException.TPEITYPE, "ERROR: Unknow reply buffer type(" + replyBuf.getType() + ")");

        default:
            break;
        }

        // Every case that falls through has set deserial, which builds an object of returnType
        // from the buffer.
        obj = deserial.deserialize(returnType, "");
        JatmiLogger.logDebug("TuxedoConversion", "processReplyBuffer",
                "Reply Return: " + obj.getClass().getName() + " , object: " + obj.toString());

        return obj;

    }

    /**
     * This method compares the buffer type configured with the one received to
     * see if this is going to be use directly as the send buffer, or if a
     * conversion needs to take place. In most cases if the buffer type matches
     * the send buffer type then conversion will not be necessary. If it does
     * not then an exception will be thrown.
     * 
     * @param bufId
     *            The buffer id of the configured buffer.
     * @param arg
     *            The received argument
     * @return True if the arguments need to be transformed. False if the buffer
     *         is already transformed.
     * @throws TPException
     */
    protected boolean needConversion(BufferType bufId, Object arg) throws TPException {
        // Returns false only when arg is the typed buffer class that matches bufId. For VIEW and
        // VIEW32 with inSubType set, the argument's canonical class name must also equal inSubType
        // exactly, so pkg.AcctView matches the subtype "pkg.AcctView" but not "AcctView". Any
        // other typed buffer class throws TPEITYPE, and any other object returns true.
        String argClassName;

        switch (bufId) {
        case CARRAY:
            JatmiLogger.logDebug("TuxedoConversion", "needConversion", "buftype: CARRAY");
            if (arg instanceof TypedCArray) {
                JatmiLogger.logDebug("TuxedoConversion", "needConversion", "argument: an instance of TypedCArray");
                return false;
            }
            break;

        case XOCTET:
            JatmiLogger.logDebug("TuxedoConversion", "needConversion", "buftype: X_OCTET");
            if (arg instanceof TypedXOctet) {
                JatmiLogger.logDebug("TuxedoConversion", "needConversion", "argument: an instance of TypedXOctet");
                return false;
            }
            break;

        case STRING:
            JatmiLogger.logDebug("TuxedoConversion", "needConversion", "buftype: STRING");
            if (arg instanceof TypedString) {
                JatmiLogger.logDebug("TuxedoConversion", "needConversion", "argument: an instance of TypedString");
                return false;
            }
            break;

        case MBSTRING:
            JatmiLogger.logDebug("TuxedoConversion", "needConversion", "buftype: MBSTRING");
            if (arg instanceof TypedMBString) {
                JatmiLogger.logDebug("TuxedoConversion", "needConversion", "argument: an instance of TypedMBString");
                return false;
            }
            break;

        case FML:
            JatmiLogger.logDebug("TuxedoConversion", "needConversion", "buftype: FML");
            if (arg instanceof TypedFML) {
                JatmiLogger.logDebug("TuxedoConversion", "needConversion", "argument: an instance of TypedFML");
                return false;
            }
            break;

        case FML32:
            JatmiLogger.logDebug("TuxedoConversion", "needConversion", "buftype: FML32");
            if (arg instanceof TypedFML32) {
                JatmiLogger.logDebug("TuxedoConversion", "needConversion", "argument: an instance of TypedFML32");
                return false;
            }
            break;

        case VIEW:
            JatmiLogger.logDebug("TuxedoConversion", "needConversion", "buftype: VIEW");
            if (arg instanceof TypedView) {
                JatmiLogger.logDebug("TuxedoConversion", "needConversion", "argument: an instance of TypedView");

                // If subtype class was configured, also check the leaf class.
                if (inSubType != null) {
                    // Loads and instantiates the subtype classes, so an unloadable or
                    // unconstructable name fails here with TPESYSTEM before the names are
                    // compared.
                    getClassList(inSubType, false);

                    argClassName = arg.getClass().getCanonicalName();
                    if (argClassName.equals(inSubType)) {
                        JatmiLogger.logDebug("TuxedoConversion", "needConversion", "argument: an instance of TypedView and also an instance of " + inSubType);
                        return false;
                    }
                    // A name mismatch leaves the switch, and because the argument is a typed view
                    // it then hits the TPEITYPE check below.
                    break;
                }
                return false;
            }
            break;

        case VIEW32:
            JatmiLogger.logDebug("TuxedoConversion", "needConversion", "buftype: VIEW32");
            if (arg instanceof TypedView32) {
                JatmiLogger.logDebug("TuxedoConversion", "needConversion", "argument: an instance of TypedView32");

                // If subtype class was configured, also check the leaf class.
                if (inSubType != null) {
                    getClassList(inSubType, false);

                    argClassName = arg.getClass().getCanonicalName();
                    if (argClassName.equals(inSubType)) {
                        JatmiLogger.logDebug("TuxedoConversion", "needConversion", "argument: an instance of TypedView32 and also an instance of " + inSubType);
                        return false;
                    }
                    break;
                }
                return false;
            }
            break;

        case XML:
            JatmiLogger.logDebug("TuxedoConversion", "needConversion", "buftype: XML");
            if (arg instanceof TypedXML) {
                JatmiLogger.logDebug("TuxedoConversion", "needConversion", "argument: an instance of TypedXML");
                return false;
            }
            break;

        case XCTYPE:
            JatmiLogger.logDebug("TuxedoConversion", "needConversion", "buftype: X_C_TYPE");
            if (arg instanceof TypedXCType) {
                JatmiLogger.logDebug("TuxedoConversion", "needConversion", "argument: an instance of TypedXCType");
                return false;
            }
            break;

        case XCOMMON:
            JatmiLogger.logDebug("TuxedoConversion", "needConversion", "buftype: X_COMMON");
            if (arg instanceof TypedXCommon) {
                JatmiLogger.logDebug("TuxedoConversion", "needConversion", "argument: an instance of TypedXCommon");
                return false;
            }
            break;

        case UNKNOWN:
        default:
            // NONE and UNKNOWN have no matching buffer class, so a typed buffer argument always
            // throws below.
            JatmiLogger.logDebug("TuxedoConversion", "needConversion", "buftype: UNKNOWN");
            break;
        }

        // put this here to reduce repeated code
        if ((arg instanceof TypedString) || (arg instanceof TypedCArray) || (arg instanceof TypedMBString) || (arg instanceof TypedXCType)
                || (arg instanceof TypedXCommon) || (arg instanceof TypedXOctet) || (arg instanceof TypedView) || (arg instanceof TypedView32)
                || (arg instanceof TypedFML) || (arg instanceof TypedFML32) || (arg instanceof TypedXML)) {
            // This is an instance of a buffer class that didn't match the configured
            // buffer type.
            throw new TPException(TPException.TPEITYPE, "Actual buffer type does not match configured buffer type");
        } else {
            // Plain Java objects, arrays and primitive wrappers always take the conversion path.
            return true;
        }
    }

    /**
     * This method returns the class name of a Java Object.
     */
    private String getObjectClassName(Object o) {
        // getName returns JVM names for arrays, so a byte[] yields "[B".
        Class c = o.getClass();
        return c.getName();
    }

    /**
     * This method will take a string designation for the buffer type and return
     * the matching BufferType for use in a switch statement for easy comparison.
     * 
     * @param bufType
     *            The string representation of the buffer type (e.g. "CARRAY",
     *            "FML", etc.)
     * @return The BufferType of the buffer type - NONE for null, or UNKNOWN if
     *         the string value doesn't match a known buffer type.
     */
    private BufferType convertBufferTypeStringToId(String bufType) {
        // Matching ignores case but not surrounding spaces, so "x_octet" gives XOCTET while " fml"
        // gives UNKNOWN.
        if (bufType == null) {
            return BufferType.NONE;
        }

        if (bufType.equalsIgnoreCase("STRING")) {
            return BufferType.STRING;
        }

        if (bufType.equalsIgnoreCase("CARRAY")) {
            return BufferType.CARRAY;
        }

        if (bufType.equalsIgnoreCase("FML")) {
            return BufferType.FML;
        }

        if (bufType.equalsIgnoreCase("FML32")) {
            return BufferType.FML32;
        }

        if (bufType.equalsIgnoreCase("XML")) {
            return BufferType.XML;
        }

        if (bufType.equalsIgnoreCase("VIEW")) {
            return BufferType.VIEW;
        }

        if (bufType.equalsIgnoreCase("VIEW32")) {
            return BufferType.VIEW32;
        }

        if (bufType.equalsIgnoreCase("X_COMMON")) {
            return BufferType.XCOMMON;
        }

        if (bufType.equalsIgnoreCase("X_C_TYPE")) {
            return BufferType.XCTYPE;
        }

        if (bufType.equalsIgnoreCase("X_OCTET")) {
            return BufferType.XOCTET;
        }

        if (bufType.equalsIgnoreCase("MBSTRING")) {
            return BufferType.MBSTRING;
        }
        return BufferType.UNKNOWN;
    }

    /**
     * Converts an arbitrary object to a byte array.
     * 
     * @param obj
     *            The object to be converted.
     * @return the bytes of the object
     */
    private byte[] convertToByteArray(Object obj) {
        JatmiLogger.logTrace("TuxedoConversion", "convertToByteArray", "> (obj " + obj + ")");
        byte[] data;
        // A byte[] is returned itself, not copied. A Byte[] is unboxed into a new array of the
        // same length, and a null element throws NullPointerException. Any other object becomes
        // toString().getBytes() in the platform default charset, so Integer 42 gives the two bytes
        // of "42".
        if (obj instanceof byte[]) {
            data = (byte[]) obj;
        } else if (obj instanceof java.lang.Byte[]) {
            Byte[] byteData = (Byte[]) obj;
            data = new byte[byteData.length];
            for (int i = 0; i < byteData.length; i++) {
                data[i] = byteData[i].byteValue();
            }
        } else {
            data = obj.toString().getBytes();
        }
        JatmiLogger.logTrace("TuxedoConversion", "convertToByteArray", "< (10) return ");
        return data;
    }

    /**
     * Queries the target Class for a SchemaType object. This object represents
     * the Xml bean for the Class. Uses the following logic...
     * <ol>
     * <li>Check to see if XmlObject is assignable from returnType. If not, then
     * return null.</li>
     * <li>Get the field named type from the returnType Class.</li>
     * <li>If the getField call succeeded, check the field's type to see it is
     * of type SchemaType.</li>
     * <li>If it is a SchemaType, check the field's modifiers to see if it is
     * static.</li>
     * <li>If it is static, then obtain the SchemaType by using
     * field.get(null).</li>
     * </ol>
     * 
     * @param returnType
     *            The class for which the SchemaType is to be obtained.
     * @return The SchemaType or null if not successful.
     */
    private SchemaType getSchemaType(Class returnType) {
        SchemaType schemaType = null;

        // getField finds only public fields, inherited ones included. A missing or inaccessible
        // field leaves the result null, and a non-static field of that type is ignored.
        if (XmlObject.class.isAssignableFrom(returnType)) {
            try {
                Field f = returnType.getField("type");
                if (SchemaType.class.isAssignableFrom(f.getType())) {
                    if (Modifier.isStatic(f.getModifiers())) {
                        schemaType = (SchemaType) f.get(null);
                    }
                }
            } catch (NoSuchFieldException x) {
                // Failed. Do nothing.
            } catch (IllegalAccessException x) {
                // Failed. Do nothing.
            }
        }
        return schemaType;
    }

    /**
     * This method calls the serialize method for each of the given arguments.
     * 
     * @param paramNames
     *            The list of parameter names.
     * @param args
     *            The arguments to be serialized (null for those that don't need
     *            serialization).
     * @param serial
     *            The serializer.
     * @throws TPException
     */
    private void serializeArguments(String[] paramNames, Object[] args, Serializer serial) throws TPException {
        // paramNames and args are parallel arrays from getArgumentsList or getViewArgumentsList. A
        // null array or a null entry writes nothing, so null values simply do not appear in the
        // buffer.
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                if (args[i] != null) {
                    serial.serialize(args[i], paramNames[i]);
                }
            }
        }
    }

    /**
     * This method creates an ArrayList of Objects from the comma separated list
     * of class names passed into it.
     * 
     * @param inClassNames
     *            Comma separated list of class names.
     * @param trackNames
     *            If true, then this method will create a ClassTracker object to
     *            concatenate the class name and the actual class object. This
     *            is used specifically by the View buil code to provide direct
     *            access to the object by it's simple name, which is originally
     *            resolved from the full object name in the configuration. If
     *            false, then instanced objects are returned.
     * @return An ArrayList of either instances of the class, or ClassTracker
     *         objects.
     * @throws TPException
     */
    private ArrayList getClassList(String inClassNames, boolean trackNames) throws TPException {
        // StringTokenizer splits on commas only and drops empty tokens, so "a.B,,c.D" gives two
        // names, while "a.B, c.D" passes " c.D" with its space to loadClass, which fails. An empty
        // string gives an empty list.
        StringTokenizer classNames = new StringTokenizer(inClassNames, ",");
        ArrayList list = new ArrayList();
        while (classNames.hasMoreTokens()) {
            String name = "";
            Class newClass = null;
            Object newObj = null;

            try {
                name = classNames.nextToken();
                JatmiLogger.logDebug("TuxedoConversion", "getClassList", "getClassList: Getting class for " + name);
                // Classes are loaded through the current thread's context class loader, so which
                // classes can be found depends on the calling thread.
                newClass = Thread.currentThread().getContextClassLoader().loadClass(name);
            } catch (Exception e) {
                throw new TPException(TPException.TPESYSTEM, "Unable to find class for " + name + ". (" + e.getMessage() + ")");
            }

            // With trackNames the class is only loaded, and the kept name is the part after the
            // last dot, so "pkg.sub.Acct" becomes "Acct".
            if (trackNames) {
                int index = name.lastIndexOf('.');
                if (index >= 0) {
                    name = name.substring(index + 1);
                }
                ClassTracker ct = new ClassTracker(name, newClass);
                list.add(ct);
            } else {
                try {
                    // Otherwise each class needs an accessible no-argument constructor, and every
                    // call creates new instances.
                    newObj = newClass.newInstance();
                    list.add(newObj);
                } catch (Exception e) {
                    throw new TPException(TPException.TPESYSTEM, "Cannot create instance of class " + name);
                }
            }
        } // end loop through class name entries.

        return list;
    }

    /**
     * @param use32
     *            if true use FML32 else use normal FML
     * @return an array of FldTbl objects
     * @throws TPException
     *             in common exception cases
     * 
     *             A small utility method for
     *             {@link #setFldClasses(String)}, it takes the list of classes
     *             already set and turns it into an array of the appropriate
     *             FldTbl objects
     */
    private FldTbl[] getFieldTables(boolean use32) throws TPException {
        FldTbl[] fldTbls = null;
        String fldClsNames;

        if (use32) {
            fldClsNames = fldClassNames32;
        } else {
            fldClsNames = fldClassNames;
        }

        // Returns null both for an unset list and for a list that yields no names, so callers
        // treat both cases as having no field tables.
        if (fldClsNames == null) {
            return null;
        }

        /*
         * instantiate the configured field table classes
         */

        ArrayList list = getClassList(fldClsNames, false);
        JatmiLogger.logDebug("TuxedoConversion", "getFieldTables", "getFieldTables: list.size() = " + list.size());
        if (list.size() > 0) {

            // an array of loaded FldTbl objects
            fldTbls = new FldTbl[list.size()];
            // toArray into a FldTbl[] throws ArrayStoreException when a listed class is not a
            // FldTbl; setFldClasses wraps that failure as TPESYSTEM.
            list.toArray(fldTbls);
            return fldTbls;
        }
        return null;
    }

    /**
     * This method generates an ArrayList of TypedBuffer objects (subclasses of
     * TypedBuffer, specifically) using the view class name configured in the
     * passed in parameter.
     * 
     * @param viewClsNames
     *            Comma delimited list of view class names
     * @return ArrayList of TypedBuffer subclasses representing the subclasses
     *         listed in the configuration parameters.
     * @throws TPException
     */
    private ArrayList getViewBuffers(String viewClsNames) throws TPException {
        // A null list gives null, which the view send path reports as a missing view class;
        // otherwise the listed classes are instantiated afresh.
        if (viewClsNames == null) {
            return null;
        }

        return getClassList(viewClsNames, false);
    }

    /**
     * This method obtains a list of arguments from the object. It iterates
     * through all of the fields declared by the object's class and builds the
     * _argumentList object.
     * 
     * @param obj
     *            The object to obtain the argument list from.
     * 
     */
    private void getArgumentsList(Object obj) {
        JatmiLogger.logTrace("TuxedoConversion", "getArgumentsList", "> (" + obj + ")");

        Class cls = obj.getClass();
        // getDeclaredFields covers every field the class itself declares, static ones included,
        // but none inherited from a superclass, and their order is not fixed by the platform.
        Field[] fa = cls.getDeclaredFields();

        _argumentNames = new String[fa.length];
        _argumentList = new Object[fa.length];

        try {
            JatmiLogger.logDebug("TuxedoConversion", "getArgumentsList", "number of fields: " + fa.length);
            for (int i = 0; i < fa.length; i++) {
                Debug.debug("add " + fa[i].getName() + " to list");
                _argumentNames[i] = fa[i].getName();
                // setAccessible lets private fields be read as well.
                fa[i].setAccessible(true);
                _argumentList[i] = fa[i].get(obj);
            }
        } catch (Exception e) {
            JatmiLogger.logDebug("TuxedoConversion", "getArgumentsList", "Exception: " + e.getMessage());
            JatmiLogger.logExceptionWarn("TuxedoConversion", "getArgumentsList", "DXF_0071", e);
            // On any failure both arrays become null, which serializeArguments treats as nothing
            // to write, so the buffer goes out with no fields instead of the call failing.
            _argumentNames = null;
            _argumentList = null;
        }

        JatmiLogger.logTrace("TuxedoConversion", "getArgumentsList", "< (10) return");
    }

    /**
     * This method obtains a list of arguments from the object. It iterates
     * through the public getter methods declared by the object's class and
     * builds the _argumentList object.
     * 
     * @param obj
     *            The object to obtain the argument list from.
     * @param conv
     *            indicates the type of convention being used (bean mode or
     *            regular).
     * @throws TPException
     * 
     */
    private void getViewArgumentsList(Object obj, Accessors.AccessorName conv) throws TPException {
        JatmiLogger.logTrace("TuxedoConversion", "getViewArgumentsList", "> (" + obj + ")");

        Class cls = obj.getClass();
        // getMethods returns public methods, inherited ones included; only those declared by the
        // argument's own class are used below.
        Method[] methods = cls.getMethods();
        String name = null;
        String fldName = null;
        Object value = null;

        ArrayList nameA = new ArrayList();
        ArrayList objA = new ArrayList();

        for (int i = 0; i < methods.length; i++) {
            Method method = methods[i];

            // If the method's declared class is the same as the object's class,
            // then the method is not inherited from another class.
            if (method.getDeclaringClass() != cls) {
                JatmiLogger.logDebug("TuxedoConversion", "getViewArgumentsList", "belongs to super class");
            } else {
                // The skip test looks at characters 1 to 4 for "etC_" or "etL_" with a leading g
                // or s, so getC_count and setL_total are dropped, as is any name ending in
                // AssociatedFieldHandling.
                name = method.getName();
                char c;
                JatmiLogger.logDebug("TuxedoConversion", "getViewArgumentsList", "Method Name: " + name);

                // If it's a C or Long method, then skip it. We only want the
                // type methods.
                // If it's a get/setXXXAssociatedFieldHandling, then skip it.
                if (((name.length() > 5) && ((name.startsWith("etC_", 1)) || (name.startsWith("etL_", 1)))

                && (((c = name.charAt(0)) == 'g') || (c == 's')))

                || (name.endsWith("AssociatedFieldHandling"))) {

                    JatmiLogger.logDebug("TuxedoConversion", "getViewArgumentsList", "skip it");
                    continue;
                }

                // getterNameToField returns null for names it does not treat as accessors under
                // conv, and those methods are skipped.
                fldName = Accessors.getterNameToField(name, conv);
                if (fldName == null) {
                    continue;
                }

                Class[] args = method.getParameterTypes();
                Class fieldType = method.getReturnType();
                boolean isArray = false;
                int count = 1; // Default assumes not an array.
                boolean setCount = false;

                JatmiLogger.logDebug("TuxedoConversion", "getViewArgumentsList", " -------- ");
                JatmiLogger.logDebug("TuxedoConversion", "getViewArgumentsList", "Field Name: " + fldName);
                JatmiLogger.logDebug("TuxedoConversion", "getViewArgumentsList", "Return Type: " + fieldType.getName());
                JatmiLogger.logDebug("TuxedoConversion", "getViewArgumentsList", "" + "Number of Arguments:" + args.length);
                JatmiLogger.logDebug("TuxedoConversion", "getViewArgumentsList", " -------- ");

                // Only methods with a non-void result and no parameters are invoked and recorded;
                // methods that take parameters add no entry.
                if ((void.class.equals(fieldType)) || (args.length > 1)) {
                    continue;
                } else if (args.length == 1) {
                    if (java.lang.Integer.TYPE.equals(args[0])) {
                        // Just set the isArray flag to interpret the Object as
                        // an array.
                        isArray = true;
                    } else {
                        // Other one parm methods are skipped just like the
                        // more than 1 parm methods.
                        continue;
                    }
                } else {
                    try {
                        // The getter is called on the argument itself, and a failure in any getter
                        // stops the whole send with TPEINVAL.
                        value = method.invoke(obj, (Object[]) null);
                    } catch (Exception e) {
                        Object[] objs = new Object[1];
                        objs[0] = fldName;
                        JatmiLogger.logFatal("TuxedoConversion", "getViewArgumentsList", "DXF_0072", objs);
                        throw new TPException(TPException.TPEINVAL, "Cannot determine size of array field " + name + ". (" + e.getMessage() + ")");
                    }

                    nameA.add(fldName);
                    objA.add(value);
                }
            }
        }

        // These arrays replace any left by an earlier send. Their order follows getMethods, which
        // the platform does not fix.
        _argumentNames = new String[nameA.size()];
        _argumentList = new Object[nameA.size()];

        _argumentNames = (String[]) nameA.toArray(_argumentNames);
        _argumentList = (Object[]) objA.toArray(_argumentList);

        JatmiLogger.logTrace("TuxedoConversion", "getViewArgumentsList", "< (10) return");
    }

    /**
     * Registers the view class under the given view name with the ViewHelper.
     * 
     * @param viewname
     *            Name of View.
     * @param viewclass
     *            View class
     * @param flags
     *            unused
     */
    private void updateViewMap(String viewname, Class viewclass, int flags) throws TPException {
        // Both null checks run before the ViewHelper registry is touched. The registry is obtained
        // through getInstance rather than being held by this instance.
        if (viewname == null) {
            throw new TPException(TPException.TPEINVAL, "ViewName not specified.");
        }
        if (viewclass == null) {
            throw new TPException(TPException.TPEINVAL, "ViewClass not specified.");
        }

        ViewHelper vinst = ViewHelper.getInstance();
        vinst.setViewClass(viewname, viewclass);
    }

    /**
     * Extracts a primitive return value from an FML buffer holding a single
     * return field.
     * 
     * @param fbfr
     *            the FML instance (FBfr for example)
     * @param returnType
     *            the return type
     * @param code
     *            the primitive type code as per {@link Primitives}.
     * @return the converted primitive value for example as a Byte for a byte
     *         return type.
     */
    private Object extractPrimitiveReturnValue(FML fbfr, Class returnType, int code) throws TPException {
        // Walks the FML entries, rejects a second field, checks the single field's id against the
        // requested primitive code, and then coerces its value. For example, a long method (code
        // 4) with one TUX_RTNLONG field returns CoercionUtil.toLong of that value, and an int
        // method (code 3) also accepts TUX_RTNLONG.
        int count = 0;
        Map.Entry entry = null;
        int fid;
        Object obj = null;

        boolean match = true;

        // verify that the number of elements is only 1...
        Iterator iter;
        try {
            iter = fbfr.Fiterator();
        } catch (Ferror fe) {
            JatmiLogger.logExceptionWarn("TuxedoConversion", "extractPrimitiveReturnValue", "DXF_0073", fe);
            throw new TPException(TPException.TPEINVAL, "Unable to get FML32 itrator, " + "Ferror(" + fe.getMessage() + ").");
        }
        while (iter.hasNext()) {
            // count is raised before the entry is read, so the error fires as soon as a second
            // entry exists, before that entry is examined.
            if (++count > 1) {
                Object[] objs = new Object[1];
                objs[0] = returnType.getName();
                JatmiLogger.logWarning("TuxedoConversion", "extractPrimitiveReturnValue", "DXF_0074", objs);
                throw new TPException(TPException.TPEINVAL, "Complex return type can not be mapped to simple primitive return type." + "(type "
                        + returnType.getName() + ")");
            }

            entry = (Map.Entry) iter.next();

            FmlKey key = (FmlKey) entry.getKey();
            fid = key.get_fldid();
            obj = entry.getValue();

            Debug.debug("fid = " + fid);
            switch (fid) {
            // TUX_RTNCHAR serves char, byte and boolean returns (codes 5, 1 and 0).
            case TUX_RTNCHAR:
                Debug.debug("fid: TUX_RTNCHAR");
                switch (code) {
                case 5:
                case 1:
                case 0:
                    break;
                default:
                    match = false;
                }
                break;
            case TUX_RTNSHORT:
                Debug.debug("fid: TUX_RTNSHORT");
                if (code != 2) {
                    match = false;
                }
                break;
            case TUX_RTNLONG:
                Debug.debug("fid: TUX_RTNLONG");
                switch (code) {
                case 3:
                case 4:
                    break;
                default:
                    match = false;
                    break;
                }
                break;
            case TUX_RTNDOUBLE:
                Debug.debug("fid: TUX_RTNDOUBLE");
                if (code != 7) {
                    match = false;
                }
                break;
            case TUX_RTNFLOAT:
                Debug.debug("fid: TUX_RTNFLOAT");
                if (code != 6) {
                    match = false;
                }
                break;
            // Any other field id, TUX_RTNSTRING included, is TPEINVAL.
            default:
                Object[] objs = new Object[1];
                objs[0] = new Integer(fid);
                JatmiLogger.logWarning("TuxedoConversion", "extractPrimitiveReturnValue", "DXF_0075", objs);
                throw new TPException(TPException.TPEINVAL, "Unsupported primitive return type." + "(field id " + fid + ")");
            }

            if (!match) {
                Object[] objs = new Object[1];
                objs[0] = returnType.getName();
                JatmiLogger.logWarning("TuxedoConversion", "extractPrimitiveReturnValue", "DXF_0076", objs);
                throw new TPException(TPException.TPEINVAL, "Actual return type does not match expected return type." + "(" + returnType.getName() + ")");
            }
        } // end while (iter.hasNext());

        // With no fields the loop never ran and obj is still null when it reaches these coercions.
        switch (code) {
        case 0:
            return CoercionUtil.toBoolean(obj, "TUX_RTNCHAR");
        case 1:
            return CoercionUtil.toByte(obj, "TUX_RTNCHAR");
        case 2:
            return CoercionUtil.toShort(obj, "TUX_RTNSHORT");
        case 3:
            return CoercionUtil.toInteger(obj, "TUX_RTNLONG");
        case 4:
            return CoercionUtil.toLong(obj, "TUX_RTNLONG");
        case 5:
            return CoercionUtil.toCharacter(obj, "TUX_RTNCHAR");
        case 6:
            return CoercionUtil.toFloat(obj, "TUX_RTNFLOAT");
        case 7:
            return CoercionUtil.toDouble(obj, "TUX_RTNDOUBLE");
        default:
            break;
        }

        // For any code not listed above, the raw field value is returned without coercion.
        return obj;

    }
}
