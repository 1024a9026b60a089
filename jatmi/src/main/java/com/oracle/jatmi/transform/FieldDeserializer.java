package com.oracle.jatmi.transform;

import com.oracle.jatmi.JatmiLogger;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

import weblogic.wtc.jatmi.FML;
import weblogic.wtc.jatmi.Ferror;
import weblogic.wtc.jatmi.FldTbl;
import weblogic.wtc.jatmi.FmlKey;
import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TypedBuffer;
import weblogic.wtc.jatmi.TypedFML32;
import weblogic.wtc.jatmi.TypedView32;

/**
 * FieldDeserializer is used to extract objects from a field buffer (FML/FML32 or VIEW/VIEW32).
 */
public class FieldDeserializer extends Deserializer
{
	/**
	 * Field descriptions of the buffer.
	 */
	private ITuxClass tuxClass;
	/**
	 * Flag to indicate buffer is a 32-bit type (FML32 or VIEW32).
	 */
	private boolean is32Bit;
	/**
	 * Indicate current buffer is FML/FML32.
	 */
	private boolean isFML;

	/**
	 * Warning mechanism for relaxed javabean checks.  When not set (the default) a failure
	 * to read an FML field is not considered an error.  Set to "no" to force full error checking
	 * and have exceptions thrown on missing/invalid javabean fields.
	 */
	private static String relaxed_check;

	/**
	 * This constructs a FieldDeserializer capable of deserializing FML/FML32 buffer.
	 * @param buff the field buffer (TypedFML or TypedFML32) used to transform.
	 * @param fldTables containing field definitions.
	 * @param conv the naming conventions used to map java fields to Tuxedo field table fields.
	 */
	public FieldDeserializer(FML buff, FldTbl[] fldTables, Accessors.AccessorName conv)
	{
		// The FML argument is cast to TypedBuffer, so it must also be a TypedBuffer or the
		// constructor throws ClassCastException.
		super((TypedBuffer) buff, conv);

		// The setting is read on every construction and kept in a static field shared by all
		// instances; any value other than "no" (in any case) keeps the relaxed behaviour.
		if ((relaxed_check = System.getenv("RELAXED_CHECK_JAVABEAN")) == null) //check valid environment variable
			relaxed_check = "yes"; //if not set be relaxed in the check

		JatmiLogger.logTrace("FieldDeserializer", "FieldDeserializer", "> () for FML/FML32");
		if (buff instanceof TypedFML32)
		{
			is32Bit = true;
			JatmiLogger.logDebug("FieldDeserializer", "FieldDeserializer", "Buffer: TypedFML32");
		}
		else
		{
			is32Bit = false;
			JatmiLogger.logDebug("FieldDeserializer", "FieldDeserializer", "Buffer: TypedFML");
		}

		tuxClass = new TuxClassFMLSerialize(is32Bit);
		// Tables are added in array order; a null array throws NullPointerException, and an empty
		// one leaves no field names to look up.
		for (int i=0; i< fldTables.length; i++)
		{
			((TuxClassFMLSerialize) tuxClass).addTable(fldTables[i]);
		}
		// The buffer gets the same tables, so names resolve both through tuxClass and through the
		// buffer itself.
		buff.setFieldTables(fldTables);
		isFML = true;
		JatmiLogger.logTrace("FieldDeserializer", "FieldDeserializer", "< (10)");
	}

	/**
	 * This constructs a FieldDeserializer capable of deserializing VIEW/VIEW32 buffer.
	 * @param buff the field buffer (TypedView or TypedView32) used to transform.
	 * @param conv the naming conventions used to map java fields to Tuxedo field table fields.
	 * @exception TPException raised while building the VIEW description.
	 */
	public FieldDeserializer(TypedBuffer buff, Accessors.AccessorName conv) throws TPException
	{
		// The VIEW description is built from the buffer and the naming conventions; there are no
		// field tables here.
		super(buff, conv);

		if ((relaxed_check = System.getenv("RELAXED_CHECK_JAVABEAN")) == null) //check valid environment variable
			relaxed_check = "yes"; //if not set be relaxed in the check

		JatmiLogger.logTrace("FieldDeserializer", "FieldDeserializer", "> () for VIEW/VIEW32");
		if (buff instanceof TypedView32)
		{
			is32Bit = true;
			JatmiLogger.logDebug("FieldDeserializer", "FieldDeserializer", "Buffer: TypedView32");
		}
		else
		{
			is32Bit = false;
			JatmiLogger.logDebug("FieldDeserializer", "FieldDeserializer", "Buffer: TypedView");
		}

		tuxClass = new TuxClassViewSerialize(buff, conv);
		isFML = false;
		JatmiLogger.logTrace("FieldDeserializer", "FieldDeserializer", "< ()");
	}

	/**
	 * Deserialize the field in the FML/FML32 or VIEW/VIEW32 buffer to object.
	 * @param cls the class type of the object.
	 * @param name the name of the element in the field buffer to store the object.
	 * @return the object that is deserialized from the field buffer.
	 * @exception TPException any exception has occurred when deserializing the field.
	 */
	@Override
	public Object deserialize(Class cls, String name) throws TPException
	{
		JatmiLogger.logTrace("FieldDeserializer", "deserialize", "> (cls " + cls.getName() + ", name " + name + ")");

		// Arrays are dispatched before a type code is taken, because their handling depends on the
		// component type.
		if (cls.isArray())
		{
			return deserializeArray(cls, name);
		}
		int typeCode = Primitives.getPrimitiveTypeCode(cls);
		JatmiLogger.logDebug("FieldDeserializer", "deserialize", "typeCode: " + typeCode);

        // JAVA PRIMITIVE OR STRING
		if (typeCode < 10)
		{
			Object obj = null;
			ITuxField tuxField = null;
			if (!StringUtil.isEmpty(name))
			{
				tuxField = tuxClass.getField(name);
			}
			// No field has this name, or the name is null or empty. Fall back to coercing the
			// single value the buffer holds, if there is exactly one.
			if (tuxField == null)
			{
                Object value = null;
                String fname = "";
                boolean doCoerce = false;
                if (isFML) {
    				FML fml = (FML) _buff;
                    // Coerce only when the buffer holds exactly one simple (non FML32/VIEW) field.
                    int fcnt = 0;
                    Map.Entry entry = null;
                    int fid = -1;
                    FmlKey fmlkey = null;
                    boolean isComplex = false;
                    Iterator iter;
                    try {
                        iter = fml.Fiterator();
                    } catch (Ferror fe) {
                        JatmiLogger.logException("FieldDeserializer", "deserialize",
                                                 "DXF_0014", fe);
                        throw new TPException(TPException.TPEINVAL,
                                              "Unable to get iterator, exception: " +
                                              fe.getMessage());
                    }
                    while (iter.hasNext()) {
                        // Every iterator entry counts, so a second occurrence of the same field
                        // makes the buffer complex as well.
                        if (++fcnt > 1) {
                            isComplex = true; // More than one field present in buffer return an error
                            break;
                        }
                        entry = (Map.Entry) iter.next();
                        fmlkey = (FmlKey)entry.getKey();
                        fid = fmlkey.get_fldid();
                        value = entry.getValue();
                        try {
                            // A failed Fname only logs a warning; the coercion below then gets the
                            // previous fname, which starts out empty.
                            fname = fml.Fname(fid);
                        } catch (Ferror fe) {
                            Object[] objs = {fid, fe.getMessage()};
                            JatmiLogger.logWarning("FieldDeserialize", "deserialize",
                                                   "DXF_0015", objs);
                        }
                        switch (fml.Fldtype(fid)) {
                        case 9:
                        case 10:
                        case 11:
                            isComplex = true;  // embedded buffer field
                            break;
                        default:
                        }
                        if (isComplex) {
                            break;
                        }
                    }
                    // An empty buffer leaves fcnt at 0, so it ends in the "Cannot find field"
                    // error below.
                    if (!isComplex && fcnt == 1) {
                        doCoerce = true;
                    }
                } else {
                    // Identify method return java field with only one field
                    // Use first one if multiple fields are found in object
                    Class<?> vCls = _buff.getClass();
                    Method[] methods = vCls.getMethods();
                    String mName = null;
                    int vcount = 0;
                    JatmiLogger.logDebug("FieldDeserializer", "deserialize",
                                         "Transfrom from class: " + vCls.getName() +
                                         " to simple primitive type.");
                    JatmiLogger.logDebug("FieldDeserializer", "deserialize",
                                         "number of methods: " + methods.length);
                    for (int i = 0; i < methods.length; i++) {
                        Method method = methods[i];
                        // getMethods also returns inherited public methods; only getters declared
                        // by the buffer's own class count as view fields.
                        if (method.getDeclaringClass() != vCls) {
                            JatmiLogger.logDebug("FieldDeserializer", "deserialize",
                                                 "Method " + method.getName() + " belongs to super class, skip it.");
                            continue;
                        }
                        mName = method.getName();
                        char c = mName.charAt(0);
                        Debug.debug("Method Name(" + i + "): " + mName);
                        // && binds tighter than ||, so a name is skipped if it is longer than 5
                        // characters with "etC_" or "etL_" at index 1 after a 'g' or 's' (e.g.
                        // "getC_amount", "setL_name"), or if it ends with
                        // "AssociatedFieldHandling" at any length.
                        if ((mName.length() > 5) &&
                            (mName.startsWith("etC_", 1) || mName.startsWith("etL_", 1)) &&
                            (c == 'g' || c == 's') ||
                            mName.endsWith("AssociatedFieldHandling")) {
                            JatmiLogger.logDebug("FieldDeserializer", "deserialize",
                                                 "skip count, length, and associated field accessor.");
                            continue; // Skip count, length and associated field method
                        }
                        if (c == 'g' && mName.startsWith("get"))
                        {
                            // A null result means the getter maps to no field under these
                            // conventions, and the method is ignored.
                            fname = Accessors.getterNameToField(mName, _conventions);
                            if (fname != null)
                            {
                                JatmiLogger.logDebug("FieldDeserializer", "deserialize", "Field Name: "+fname);
                                Class<?>[] args = method.getParameterTypes();
                                Class<?> fieldType = method.getReturnType();
                                JatmiLogger.logDebug("FieldDeserializer","deserialize"," ----- Field: " + fname + " -----");
                                JatmiLogger.logDebug("FieldDeserializer","deserialize","Return Type: " + fieldType.getName());
                                JatmiLogger.logDebug("FieldDeserializer", "deserialize", "Number of Arguments: " + args.length);
                                JatmiLogger.logDebug("FieldDeserializer", "deserialize","---------------------------------");
                                // Getters that take arguments are neither counted nor a reason to
                                // stop; only no-argument getters are candidates.
                                if (void.class.equals(fieldType)) {
                                    // no field if return type void.
                                    JatmiLogger.logDebug("FieldDeserializer", "deserialize",
                                                         "skip void return type");
                                    continue;
                                } else if (args.length == 0) {
                                    // could be class or field
                                    if (vcount < 1) {
                                        try {
                                            value = method.invoke(_buff, (Object[]) null);
                                            ++vcount;
                                            continue;
                                        } catch (Exception e) {
                                            Object[] objs = {_buff.getType()};
                                            JatmiLogger.logFatal("CoercionUtil",
                                                                 "checkType","DXF_0016",
                                                                 objs);
                                            throw new TPException(TPException.TPEINVAL,"Cannot retrieve object from "
                                                                  + _buff.getType() + " buffer.");
                                        }
                                    } else {
                                        break;
                                    }
                                }
                            }
                        }
                        else
                        {
                            JatmiLogger.logDebug("FieldDeserializer", "deserialize", "skip setter or other none getter!");
                        }
                    }
                    // vcount is only 0 or 1 here; with no usable getter the method falls through
                    // to the error below.
                    if (vcount == 1) {
                        doCoerce = true;
                    }
                }
                if (doCoerce) {
                    // Codes 0 to 8 select a coercion; any other code below 10 falls through to the
                    // error.
                    switch (typeCode) {
                    case 0:
                        return CoercionUtil.toBoolean(value, fname);
                    case 1:
                        return CoercionUtil.toByte(value, fname);
                    case 2:
                        return CoercionUtil.toShort(value, fname);
                    case 3:
                        return CoercionUtil.toInteger(value, fname);
                    case 4:
                        return CoercionUtil.toLong(value, fname);
                    case 5:
                        return CoercionUtil.toCharacter(value, fname);
                    case 6:
                        return CoercionUtil.toFloat(value, fname);
                    case 7:
                        return CoercionUtil.toDouble(value, fname);
                    case 8:
                        return CoercionUtil.toString(value, fname);
                    }
                }
				Object[] objs = {name};
				JatmiLogger.logFatal("FieldDeserializer", "deserialize", "DXF_0017", objs);
				JatmiLogger.logDebug("FieldDeserializer", "deserialize", "<*(10) return TPEINVAL");
				throw new TPException(TPException.TPEINVAL,
						"Cannot find field named " + name + " in TUXEDO buffer.");
			}
			try
			{
				obj = tuxField.getValue(_buff);
			}
			catch (Throwable t)
			{
				// For FML, unless RELAXED_CHECK_JAVABEAN is "no", a read failure yields null, and
				// deserializeFields then leaves that bean field unset. VIEW buffers always throw
				// here.
				if (isFML && !relaxed_check.equalsIgnoreCase("no"))
				{
					JatmiLogger.logTrace("FieldDeserializer", "deserialize", "<(19) return null");
					return null;
				}
				Object[] objs = {name, t.getMessage()};
				JatmiLogger.logFatal("FieldDeserializer", "deserialize", "DXF_0018", objs);
				JatmiLogger.logTrace("FieldDeserializer", "deserialize", "<*(20) return TPEINVAL");
				throw new TPException(TPException.TPEINVAL,
				"Cannot get value from buffer for field named " + name + ". (" + t.getMessage() + ")");
			}
			// The raw buffer value is converted to the Java type chosen by typeCode.
			return CoercionUtil.toJavaType(obj, name, typeCode);
		}
		else
		{
	        // JAVA FIELD or JAVABEAN
	        ITuxField tuxField = null;
			if (!StringUtil.isEmpty(name))
			{
				tuxField = tuxClass.getField(name);
			}
			if (tuxField != null)
			{
				// Only a type-10 field, read as TypedFML32, can hold a nested object. The outer
				// buffer is cast to TypedFML32 to share its field tables with the nested reader.
				if (isFML && tuxField.getType() == 10)
				{
					TypedFML32 embeddedFML32;
					try
					{
						embeddedFML32 = (TypedFML32) tuxField.getValue(_buff);
					}
					catch (Throwable t)
					{
						Object[] objs = {name, t.getMessage()};
						JatmiLogger.logFatal("FieldDeserializer", "deserialize", "DXF_0019", objs);
						Debug.trace("<*FieldDeserializer.deserialize(30) return TPEINVAL");
						throw new TPException(TPException.TPEINVAL,
						"Error retriving embedded FML32 field named named " + name + " from buffer. ("
						+ t.getMessage() + ")");
					}
					FldTbl[] fieldTables = ((TypedFML32)_buff).getFieldTables();
					// Create nested FieldDeserializer
					FieldDeserializer embeddedDeserial = new FieldDeserializer(embeddedFML32, fieldTables, _conventions);
					// The nested reader looks up the object's fields inside the embedded buffer,
					// not in the outer one.
					return embeddedDeserial.deserializeFields(cls, name);
				}
				else
				{
					Object[] objs = {name};
					JatmiLogger.logFatal("FieldDeserializer", "deserialize", "DXF_0020", objs);
					JatmiLogger.logTrace("FieldDeserializer", "deserialize", "<*(40) return TPEINVAL");
					throw new TPException(TPException.TPEINVAL,
					"Conversion of complex object to primitive field type disallowed, name " + name);
				}
			}
			else
			{
				// With no field under this name, the object's own fields are read by their names
				// from this same buffer.
				Object result = deserializeFields(cls, name);
				JatmiLogger.logTrace("FieldDeserializer", "deserialize", "< (50) return " + result);
				return result;
			}
		}
	}

	/**
	 * Deserialize the buffer fields into a new instance of the given class.
	 * @param cls the class type of the object.
	 * @param name the name of the element.
	 * @return the object that is deserialized from the buffer, or null if it cannot be instantiated.
	 * @exception TPException if no field could be deserialized or any other error occurred.
	 */
	private Object deserializeFields(Class<?> cls, String name) throws TPException
	{
		JatmiLogger.logTrace("FieldDeserializer", "deserializeFields", "> (cls " + cls.getName() + ", name " + name + ")");
		Object obj = null;
		// construct the object to store data from the buffer.
		try
		{
			// This needs an accessible no-argument constructor. On failure null is returned rather
			// than thrown, so the caller leaves its field unset.
			obj = cls.newInstance();
		}
		catch (Throwable t)
		{
			Object[] objs = {cls.getName(), name};
			JatmiLogger.logFatal("FieldDeserializer", "deserializeFields", "DXF_0021", objs);
			JatmiLogger.logTrace("FieldDeserializer", "deserializeField", "< (10) return null");
			return null;
		}
		IJavaClass javaClass  = new JavaClassSerialize(cls, _conventions);
		IJavaField[] javaFields = javaClass.getFields();
		int count = 0;
		for (int i = 0; i < javaFields.length; i++)
		{
			// Retrieve the field value from the buffer.
			Object fldValue = deserialize((Class) javaFields[i].getType(), javaFields[i].getName());
			// Null values are not set, so the field keeps whatever the constructor gave it.
			if (fldValue != null) {
                javaFields[i].setValue(obj, fldValue);
                count++;
			}
		}
		// A bean with no field filled throws, and the exception is not caught by an enclosing
		// deserializeFields, so an empty nested bean aborts the outer one as well.
		if (count == 0) {
	        JatmiLogger.logTrace("FieldDeserializer", "deserialize", "<*(10) return TPEINVAL");
	        throw new TPException(TPException.TPEINVAL, "Error receive empty buffer.");
		}
		JatmiLogger.logTrace("FieldDeserializer", "deserialize", "< (20) return " + obj);
		return obj;
	}

	/**
	 * Construct the byte array from the object.
	 * @param arg the object that represents the byte array.
	 * @return the object that is constructed from the byte.
	 */
	private Object convertToByteArray(Object arg)
	{
		// arg must be a byte[]; e.g. {1, 2} becomes Byte[]{1, 2}.
		int dim = Array.getLength(arg);
		Byte[] ret = new Byte[dim];
		for (int i = 0; i < dim; i++)
		{
			ret[i] = new Byte(Array.getByte(arg, i));
		}
		return ret;
	}

	/**
	 * Deserialize the multi dimensional array from the buffer. Only byte arrays read
	 * from a CARRAY field are supported.
	 * @param compClass the class type of the component of the array.
	 * @param name the name of the element in the field buffer to store the multi dimensional array.
	 * @return the object that is deserialized from the field buffer.
	 * @exception TPException any exception has occurred when deserializing the field.
	 */
	private Object deserializeMultiDimArray(Class<?> compClass, String name) throws TPException
	{
		JatmiLogger.logTrace("FieldDeserializer", "deserializeMultiDimArray", "> (Class " + compClass.getName() + ", name " + name + ")");
		// For a byte[][] target, compClass is byte[] and baseType is byte.
		Class<?> baseType = compClass.getComponentType();
		int baseTypeCode = Primitives.getPrimitiveTypeCode(baseType);

		ITuxField tuxField = null;
		if (!StringUtil.isEmpty(name))
		{
			tuxField = tuxClass.getField(name);
		}
		if (tuxField == null)
		{
			Object[] objs = {name};
			JatmiLogger.logFatal("FieldDeserializer", "deserializeMultiDimArray", "DXF_0022", objs);
			JatmiLogger.logTrace("FieldDeserializer", "deserializeMultiDimArray", "<*(10) return TPEINVAL");
			throw new TPException(TPException.TPEINVAL, "Cannot find field named " + name);
		}

		int fldType = tuxField.getType();
		// Only a byte or Byte base type read from a type-6 (CARRAY) field is accepted; every other
		// combination ends in the error below.
		if (baseTypeCode == 1 && fldType == 6)
		{
			// One row is built per occurrence of the field.
			int fldCount = tuxField.getSize(_buff);
			// With no occurrences the result is null, not an empty array.
			if (fldCount == 0)
			{
				return null;
			}

			// For byte[][] with 3 occurrences this creates byte[3][] whose rows are filled below.
			Object objArray = Array.newInstance(compClass, fldCount);

			for (int i = 0; i < fldCount; i++)
			{
                Object obj;
				try
				{
					obj = tuxField.getValue(_buff);
				}
				catch (Throwable t)
				{
					Object[] objs = {name};
					JatmiLogger.logFatal("FieldDeserializer", "deserializeMultiDimArray", "DXF_0024", objs);
					JatmiLogger.logTrace("FieldDeserializer", "deserialize", "<*(30) return TPEINVAL");
					throw new TPException(TPException.TPEINVAL, "Cannot get value from buffer for field named " + name);
				}
				// Rows of a Byte[][] target are boxed, since the field value is a byte[].
				if (baseType == Byte.class)
				{
					obj = convertToByteArray(obj);
				}
				Array.set(objArray, i, obj);
			}
			return objArray;
		}
		else
		{
			Object[] objs = {name};
			JatmiLogger.logFatal("FieldDeserializer", "deserializeMultiDimArray", "DXF_0023", objs);
			JatmiLogger.logDebug("FieldDeserializer", "deserializeMultiDimArray", "<*(20) return TPEINVAL");
			throw new TPException(TPException.TPEINVAL,
			"Cannot deserialize to a multi-dimensional array other than for CARRAYs, name = " + name);
		}
	}

	/**
	 * Deserialize the array of a primitive type from the buffer.
	 * @param compClass the class type of the component of the primitive array.
	 * @param compTypeCode the primitive type of the component of the array.
	 * @param name the name of the element in the field buffer to store the array.
	 * @return the object that is deserialized from the field buffer.
	 * @exception TPException any exception has occurred when deserializing the field.
	 */
	private Object deserializePrimitiveArray(Class<?> compClass, int compTypeCode, String name)
			throws TPException
	{
		JatmiLogger.logTrace("FieldDeserializer", "deserializePrimitiveArray", "> (Class " + compClass.getName() + ", compTypeCode " + compTypeCode + ", name " + name + ")");
		Object obj = null;
		ITuxField tuxField = null;
		if (!StringUtil.isEmpty(name))
		{
			tuxField = tuxClass.getField(name);
		}
		if (tuxField == null)
		{
			Object[] values = null;
			String fname = "";
			boolean doCoerce = false;
			int count = 0;
			if (isFML) {
				FML fml = (FML) _buff;
				// Collect the occurrences of the first simple field; any other field marks the buffer as complex.
				int fcnt = 0;
				Map.Entry entry = null;
				int fid = -1;
				FmlKey fmlkey = null;
				boolean isComplex = false;
				int occ = 0;
				int nfid = -1;
				Iterator iter;
				try {
					iter = fml.Fiterator();
				} catch (Ferror fe) {
					Object[] objs = {name};
					JatmiLogger.logFatal("FieldDeserializer", "deserializePrimitiveArray",
							"DXF_0025", objs);
					throw new TPException(TPException.TPEINVAL, "Unable to get iterator, exception: " +
							fe.getMessage());
				}
				while (iter.hasNext()) {
					entry = (Map.Entry) iter.next();
					fmlkey = (FmlKey)entry.getKey();
					nfid = fmlkey.get_fldid();
					// fid is -1 until a simple field with at least one occurrence has been chosen;
					// that field's occurrences become the values.
					if (fid == -1) {
						switch (fml.Fldtype(nfid)) {
						case 9:
						case 10:
						case 11:
							isComplex = true;
							break;
						default:
						}
						if (!isComplex) {
							// Foccur sizes the values array, and the current entry is stored as
							// element 0. A field with no occurrences is passed over, and the next
							// entry is tried.
							occ = fml.Foccur(nfid);
							if (occ > 0) {
								fid = nfid;
								values = new Object[occ];
								values[0] = entry.getValue();
								try {
									fname = fml.Fname(fid);
								} catch (Ferror fe) {
									Object[] objs = {fid, fe.getMessage()};
									JatmiLogger.logFatal("FieldDeserializer",
											"deserializePrimitiveArray",
											"DXF_0026", objs);
								}
							}
						}
						if (!isComplex) {
							continue;
						}
					} else {
						// Further occurrences of the chosen field fill the remaining slots up to
						// occ; any other field id marks the buffer as complex.
						if (fid == nfid) {
							if (++fcnt < occ) {
								values[fcnt] = entry.getValue();
							}
							continue;
						}
						isComplex = true;
					}
					break;
				}
				if (!isComplex) {
					doCoerce = true;
				}
				Object[] objs = {name};
				JatmiLogger.logFatal("FieldDeserializer", "deserializePrimitiveArray", "DXF_0028", objs);
				JatmiLogger.logTrace("FieldDeserializer", "deserializePrimitiveArray",
						"<*(10) return TPEINVAL");
				throw new TPException(TPException.TPEINVAL,
						"Cannot find field named " + name + " in TUXEDO buffer.");
			} else {
				// Without a named field, VIEW, VIEW32, XCTYPE and XCOMMON buffers are always
				// rejected for primitive arrays.
				JatmiLogger.logWarning("FieldDeserializer", "deserializePrimitiveArray",
						"DXF_0027", null);
				throw new TPException(TPException.TPEINVAL,
						"Transform from VIEW/VIEW32/XCTYPE/XCOMMON into primitive return type " +
						"is not supported.");
			}
		}
		else
		{
			int fldType = tuxField.getType();
			// A byte or Byte array from a type-6 (CARRAY) field is read as one value holding all
			// the bytes, not one element per occurrence.
			if (compTypeCode == 1 && fldType == 6)
			{
				try
				{
					obj = tuxField.getValue(_buff);
				}
				catch (Throwable t)
				{
					Object[] objs = {name, t.getMessage()};
					JatmiLogger.logFatal("FieldDeserializer", "deserializePrimitiveArray", "DXF_0029", objs);
					JatmiLogger.logTrace("FieldDeserializer", "deserializePrimitiveArray", "<*(20) return TPEINVAL");
					throw new TPException(TPException.TPEINVAL,
					"Cannot get value from buffer for field named " + name + ". (" + t.getMessage() + ")");
				}
				if (compClass == Byte.class)
				{
					obj = convertToByteArray(obj);
				}
			}
			else
			{
				// Other arrays get one element per occurrence, each converted with compTypeCode;
				// with no occurrences the result is null.
				int fldCount = tuxField.getSize(_buff);
				if (fldCount == 0)
				{
					return null;
				}

				obj = Array.newInstance(compClass, fldCount);

				for (int i = 0; i < fldCount; i++)
				{
					Object value = null;

					try
					{
						value = tuxField.getValue(_buff);
					}
					catch (Throwable t)
					{
						Object[] objs = {name, t.getMessage()};
						JatmiLogger.logFatal("FieldDeserializer", "deserializePrimitiveArray", "DXF_0030", objs);
						JatmiLogger.logTrace("FieldDeserializer", "deserializePrimitiveArray", "<*(30) return TPEINVAL");
						throw new TPException(TPException.TPEINVAL,
						"Cannot get value from buffer for field named " + name + ". (" + t.getMessage() + ")");
					}

					Object element = CoercionUtil.toJavaType(value, name, compTypeCode);
					Array.set(obj, i, element);
				}
			}
		}
		JatmiLogger.logTrace("FieldDeserializer", "deserializePrimitiveArray", "< (30) return "+obj);
		return obj;
	}

	/**
	 * Deserialize the array of a complex object type. The array size is taken from the
	 * embedded FML32 field, or else from the largest size of the component's fields.
	 * @param compClass the class type of the component of the object array.
	 * @param compTypeCode the primitive type of the component of the array.
	 * @param name the name of the element in the field buffer to store the object array.
	 * @return the object that is deserialized from the field buffer, or null if no elements are found.
	 * @exception TPException any exception has occurred when deserializing the field.
	 */
	private Object deserializeObjectArray(Class<?> compClass, int compTypeCode, String name)
			throws TPException
	{
		JatmiLogger.logTrace("FieldDeserializer", "deserializeObjectArray", "> (Class " + compClass.getName() + ", compTypeCode " + compTypeCode + ", name " + name + ")");
		IJavaClass javaClass  = new JavaClassSerialize(compClass, _conventions);
		IJavaField[] javaFields = javaClass.getFields();
		int maxDim = 0;
        // A named FML field must be type 10 (embedded FML32), and its occurrence count gives the
        // array length.
        if (isFML)
		{
            ITuxField tuxField = null;
            if (!StringUtil.isEmpty(name))
            {
            	tuxField = tuxClass.getField(name);
            }
            if (tuxField != null)
            {
            	int fldType = tuxField.getType();
            	if(fldType != 10){
        			Object[] objs = {name};
        			JatmiLogger.logFatal("FieldDeserializer", "deserializeObjectArray", "DXF_0031", objs);
        			JatmiLogger.logTrace("FieldDeserializer", "deserializeObjectArray", "<*(20) return TPEINVAL");
        			throw new TPException(TPException.TPEINVAL,
        			"Conversion of complex object to primitive field type, name = " + name);
            	}
            	maxDim = tuxField.getSize(_buff);
            }
        }

		// Otherwise the length is the largest occurrence count among the component's fields; e.g.
		// fields with 2 and 3 occurrences give an array of 3.
		if (maxDim == 0)
		{
			for (int i = 0; i < javaFields.length; i++)
			{
				String fldName = javaFields[i].getName();
			    ITuxField tuxField = tuxClass.getField(fldName);
			    if (tuxField != null)
			    {
			        int curDim = tuxField.getSize(_buff);
			        if (curDim > maxDim)
			        {
			            maxDim = curDim;
			        }
			    }
			}
		}

		Object obj = null;
		// With no occurrences anywhere the result is null, not an empty array.
		if( maxDim == 0 ) {
			return obj;  // no elements found
		}

		try
		{
			obj = Array.newInstance(compClass, maxDim);
		}
		catch (Throwable t)
		{
			Object[] objs = {name};
			JatmiLogger.logFatal("FieldDeserializer", "deserializeObjectArray", "DXF_0032", objs);
			JatmiLogger.logTrace("FieldDeserializer", "deserializeObjectArray", "<*(30) return TPEINVAL");
			throw new TPException(TPException.TPEINVAL, "Error creating return array type, name = " + name);
		}

		for (int i = 0; i < maxDim; i++)
		{
			// This will pass the parent field name, not the embedded
			// fields with their occurrence index numbers appended.
			Object element = deserialize(compClass, name);
			Array.set(obj, i, element);
		}
		JatmiLogger.logTrace("FieldDeserializer", "deserializeObjectArray", "< (40) return "+obj);
		return obj;
	}

	/**
	 * Deserialize the array from the buffer, dispatching on the component type.
	 * @param cls the class type of the array.
	 * @param name the name of the element in the field buffer to store the array.
	 * @return the object that is deserialized from the field buffer.
	 * @exception TPException any exception has occurred when deserializing the field.
	 */
	private Object deserializeArray(Class<?> cls, String name) throws TPException
	{
		JatmiLogger.logTrace("FieldDeserializer", "deserializeArray", "> (cls " + cls.getName() + ", name " + name + ")");
		if (!cls.isArray())
		{
			Object[] objs = {name};
			JatmiLogger.logFatal("FieldDeserializer", "deserializeArray", "DXF_0033", objs);
			JatmiLogger.logTrace("FieldDeserializer", "deserializeArray", "<*(10) return TPEINVAL");
			throw new TPException(TPException.TPEINVAL, "Array type expected, name = " + name);
		}
		Class<?> compClass = cls.getComponentType();
		Object ret;
		// Arrays of arrays go to deserializeMultiDimArray, which accepts only byte CARRAY fields.
		if (compClass.isArray())
		{
			ret = deserializeMultiDimArray(compClass, name);
		}
		else
		{
			int compTypeCode = Primitives.getPrimitiveTypeCode(compClass);
			// Codes below 10 are primitives or String; anything else is read as an array of beans.
			if (compTypeCode < 10)
			{
				ret = deserializePrimitiveArray(compClass, compTypeCode, name);
			}
			else
			{
				ret = deserializeObjectArray(compClass, compTypeCode, name);
			}
		}
		JatmiLogger.logTrace("FieldDeserializer", "deserializeArray", "< (20) return " + ret);
		return ret;
	}
}
