package com.oracle.jatmi.transform;

import com.oracle.jatmi.JatmiLogger;

import java.lang.reflect.Array;

import weblogic.wtc.jatmi.FML;
import weblogic.wtc.jatmi.FldTbl;
import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TypedBuffer;
import weblogic.wtc.jatmi.TypedFML32;
import weblogic.wtc.jatmi.TypedView32;

/**
 * Serializes Java objects into TUXEDO typed buffers in FML, FML32, VIEW, and VIEW32 formats.
 */
public class FieldSerializer extends Serializer {
	private ITuxClass tuxClass;
	private boolean is32Bit;
	private boolean isFML;
		
	/**
	 * Creates a new <code>FieldSerializer</code> instance for FML/FML32 buffers
	 * @param buff	Buffer to construct
	 * @param fldTables	FldTbl array which describes this FML buffer
	 * @param conv	Accessor convention used by this buffer
	 */
	public FieldSerializer(FML buff, FldTbl[] fldTables, Accessors.AccessorName conv) {
		super((TypedBuffer) buff, conv);
		if (buff instanceof TypedFML32) {
			is32Bit = true;
		}
		else {
			is32Bit = false;
		}
		tuxClass = new TuxClassFMLSerialize(is32Bit);
		// Every field name from every table becomes resolvable by name. A name defined in more
		// than one table resolves to the entry from the later table, because addTable overwrites
		// by name.
		for (int i = 0; i < fldTables.length; i++) {
			((TuxClassFMLSerialize)tuxClass).addTable(fldTables[i]);
		}
		// The buffer is given the same tables that the name lookup was built from.
		buff.setFieldTables(fldTables);
		isFML = true;
	}
	
	/**
	 * Creates a new <code>FieldSerializer</code> instance for VIEW/VIEW32 buffers
	 * @param buff	Buffer to construct
	 * @param conv	Accessor convetion used by this buffer
	 * @throws TPException		if initialization of the VIEW/VIEW32 fails
	 */
	public FieldSerializer(TypedBuffer buff, Accessors.AccessorName conv) throws TPException{
		super(buff, conv);
		if (buff instanceof TypedView32) {
			is32Bit = true;
		}
		else {
			is32Bit = false;
		}
		// VIEW field metadata comes from the buffer and the accessor convention, not from field
		// tables.
		tuxClass = new TuxClassViewSerialize(buff, _conventions);
		isFML = false;
	}
	
	/**
	 * Places an object into the buffer using the specified field name
	 * @param arg	The data to be marshalled into the buffer
	 * @param name	The field name to bind the data to
	 * @throws TPException	if marshalling fails
	 */
	@Override
	public void serialize(Object arg, String name)
			throws TPException {
		
		// Checked before getClass. A null member reached through serializeFields also fails the
		// whole call here.
		if (arg == null) {
			JatmiLogger.logFatal("FieldSerializer", "serialize", "DXF_0034", new Object[] { name });
			throw new TPException(TPException.TPEINVAL, "Cannot add null field, name = " + name);
		}
        Class argClass = arg.getClass();	
        JatmiLogger.logDebug("FieldSerializer", "serialize", "serialize(" + argClass.getName() + ", " + name + ")");
		
		if (argClass.isArray() == false) {
			int typeCode = Primitives.getPrimitiveTypeCode(argClass);
			// Type codes below 10 are handled as single scalar values. Any other type is treated
			// as a composite object.
			if (typeCode < 10) {
				int fldType = 0;
				
				// Get mapping type from TuxClass introspection data
				ITuxField tuxField = tuxClass.getField(name);
				if (tuxField == null) {
					JatmiLogger.logFatal("FieldSerializer", "serialize", "DXF_0035", new Object[] { name });
					throw new TPException(TPException.TPEINVAL, "Cannot find field named " + name + " in TUXEDO buffer class.");
				}
				fldType = tuxField.getType();
				
				// Coerce the Java value to the type of the target field
				Object obj = CoercionUtil.toFieldType(arg, name, fldType);
				
				// Now set the value for this scalar field
				try {
					tuxField.setValue(_buff, obj);
				}
				catch (Throwable t) {
					JatmiLogger.logFatal("FieldSerializer", "serialize", "DXF_0036", new Object[] { name });
					throw new TPException(TPException.TPEINVAL, "Error adding field to TUXEDO buffer, name = " + name);
				}
			} else {			
				// Find out if we have a field that will accept this complex type
				ITuxField tuxField = tuxClass.getField(name);
				// A field matching the object's name takes precedence, and the object goes in as
				// an embedded buffer. Only when no such field exists are the object's members
				// flattened into this buffer under their own names.
				if (tuxField != null) {
					serializeEmbeddedField(arg, name, tuxField);
					return;
				}
				else {
					// Drop back to processing any fields in this object
					serializeFields(arg);
				}
				
			}
		}
		else {
			// Decompose the array into individual values or instances
			serializeArray(arg, name);
		}
	}
	
	/**
	 * Serializes each member of the object under the member's own name, in the order getFields
	 * returns them. Members that are objects recurse through serialize.
	 */
	private void serializeFields(Object arg) throws TPException {
        Class argClass = arg.getClass();	
        JatmiLogger.logDebug("FieldSerializer", "serializeField", "serializeFields(" + argClass.getName() + ")");
		IJavaClass javaClass = new JavaClassSerialize(argClass, _conventions);
		
		// Now walk the fields and attempt to grab the generated values
		IJavaField[] javaFields = javaClass.getFields();
		for (int i = 0; i < javaFields.length; i++) {
			serialize(javaFields[i].getValue(arg), javaFields[i].getName());
		}
	}
	
	/**
	 * Adds each element of the array under the same field name. The exception is a CARRAY field,
	 * which takes a whole byte[] or Byte[] as one value.
	 */
	private void serializeArray(Object arg, String name) throws TPException {
		Debug.debug("serializeArray(" + arg.getClass().getName() + ")");
				
		ITuxField tuxField = tuxClass.getField(name);
		
		// Figure out the java type used in this field
		Class compClass = arg.getClass().getComponentType();
		int compTypeCode = Primitives.getPrimitiveTypeCode(compClass);
		
		// If we cannot find this field, and it is a primitive type, we cannot continue
		if (compTypeCode < 10 && tuxField == null) {
			JatmiLogger.logFatal("FieldSerializer", "serializeArray", "DXF_0037", new Object[] { name });
			throw new TPException(TPException.TPEINVAL, "Cannot find field named " + name + " in TUXEDO bufer.");
		}
		
		// -1 means there is no field. It never equals 6, so the CARRAY branch is skipped.
		int fldType = -1;
		if (tuxField != null) {
			fldType = tuxField.getType();
			}
		
		// CARRAY field
		if ((6 == fldType)) {
			if (compClass == byte.class) {
				try {
					tuxField.setValue(_buff, arg);
				}
				catch (Throwable t) {
					JatmiLogger.logFatal("FieldSerializer", "serializeArray", "DXF_0038", new Object[] { name });
					throw new TPException(TPException.TPEINVAL, "Error adding field to TUXEDO buffer, name = " + name);
				}
				return;
			}
			else if (compClass == Byte.class) {
				// Byte[] is unboxed into a byte[] so the CARRAY receives the same form as the
				// byte[] case.
				int dim = Array.getLength(arg);
				byte[] bytes = new byte[dim];
				for (int i = 0; i < dim; ++i) {
					bytes[i] = ((Byte)Array.get(arg, i)).byteValue();
				}
				try {
					tuxField.setValue(_buff, bytes);
				}
				catch (Throwable t) {
					JatmiLogger.logFatal("FieldSerializer", "serializeArray", "DXF_0039", new Object[] { name });
					throw new TPException(TPException.TPEINVAL, "Error adding field to TUXEDO buffer, name = " + name);
				}
				return;
			}
			else if (!compClass.isArray()) {
				JatmiLogger.logFatal("FieldSerializer", "serializeArray", "DXF_0040", new Object[] { name });
				throw new TPException(TPException.TPEINVAL, "Cannot add array other than byte[] or Byte[] to CARRAY field, name = " + name);
			}
		}
		
		int dim = Array.getLength(arg);
		// setValue is called once per element. For example, int[] {1, 2, 3} makes three calls,
		// each value coerced to the field's type.
		if (compTypeCode < 10) {
			for (int i = 0; i < dim; i++) {
				// We have a sequence of primitives, loop over the values as individual elements
								
				Object obj = CoercionUtil.toFieldType(Array.get(arg, i), name, fldType);
				try {
					tuxField.setValue(_buff, obj);
				}
				catch (Throwable t) {
					JatmiLogger.logFatal("FieldSerializer", "serializeArray", "DXF_0041", new Object[] { name });
					throw new TPException(TPException.TPEINVAL, "Error adding field to TUXEDO buffer, name = " + name);
				}
			}
		}
		else {
			// We have a sequence of objects, loop over the values as individual non-primitive objects
			for (int i = 0; i < dim; i++) {
				// Each element goes back through serialize, so it may become a scalar, an embedded
				// buffer or flattened members.
				serialize(Array.get(arg, i), name);
			}
		}
	}
	
	/**
	 * Writes an object as a nested FML32 buffer inside a field of type 10. Any other field type,
	 * or a VIEW buffer, is rejected.
	 */
	private void serializeEmbeddedField(Object arg, String name, ITuxField tuxField) throws TPException {
		JatmiLogger.logTrace("FieldSerializer", "serializeEmbeddedField"
				, "> (" + arg.getClass().getName() + ", " + name + ")");
		// Embedded objects are only supported in FML32 fields of type FML32 (10)
		if (isFML && tuxField.getType() == 10) {
			if (!is32Bit) {
				JatmiLogger.logFatal("FieldSerializer", "serializeEmbeddedField", "DXF_0043", new Object[] { name });
				JatmiLogger.logTrace("FieldSerializer", "serializeEmbeddedField", "<*(20) return TPEINVAL");
				throw new TPException(TPException.TPEINVAL, "Cannot serialize embedded object into non-FML32 field, name = " + name);
			}
			
			// Create a new FML32 buffer to hold this object
			FldTbl[] fieldTables = ((TypedFML32)_buff).getFieldTables();
			TypedFML32 embeddedFML32 = new TypedFML32(fieldTables);
			
			// Push this object into the FML32 buffer using a new instance of this serializer class
			FieldSerializer embeddedSerializer = new FieldSerializer(embeddedFML32, fieldTables, _conventions);
			// Members are written at the top level of the nested buffer. Members that are objects
			// nest again through the same path.
			embeddedSerializer.serializeFields(arg);
			
			// Now push this FML32 buffer into the parent as an embedded field
			try {
				// The nested buffer is fully built before it is added to the parent.
				tuxField.setValue(_buff, embeddedFML32);
			}
			catch (Throwable t) {
				JatmiLogger.logFatal("FieldSerializer", "serializeEmbeddedField", "DXF_0044", new Object[] { name });
				JatmiLogger.logTrace("FieldSerializer", "serializeEmbeddedField"
						, "<*(30) return TPEINVAL");
				throw new TPException(TPException.TPEINVAL, "Error adding field to TUXEDO buffer, name = " + name);
			}
			JatmiLogger.logTrace("FieldSerializer", "serializeEmbeddedField", "<*(40) return");
			return;
		}
		
		// Not an FML buffer, or the target field is not an embedded FML32 field
		JatmiLogger.logFatal("FieldSerializer", "serializeEmbeddedField", "DXF_0042", new Object[] { name });
		JatmiLogger.logTrace("FieldSerializer", "serializeEmbeddedField"
				, "<*(10) return TPEINVAL");
		throw new TPException(TPException.TPEINVAL, "Cannot serialize complex object into non-FML32 field, name = " + name);
	}
}
