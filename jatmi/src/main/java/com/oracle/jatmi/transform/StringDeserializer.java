package com.oracle.jatmi.transform;

import com.oracle.jatmi.JatmiLogger;

import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TypedString;

/**
 * Deserializes Java objects from TUXEDO typed buffers in STRING format.
 */
public class StringDeserializer extends Deserializer {

	/**
	 * Creates a new <code>StringDeserializer</code> instance 
	 * @param buff		The TUXEDO string buffer
	 * @param conv		The accessor convention to use
	 */
	public StringDeserializer(TypedString buff, Accessors.AccessorName conv) {
		super(buff, conv);
	}
	
	/**
	 * Unmarshall a value from the string receive buffer
	 * @param cls		Class bound to the buffer, must be a primitive type and not an array
	 * @param name		Name bound to the buffer (if empty, "(ReturnType)" is used)
	 * @return			The converted value
	 * @throws TPException	if unmarshalling fails
	 */
	@Override
	public Object deserialize(Class cls, String name) throws TPException {
		JatmiLogger.logTrace("StringDeserializer", "deserialize"
				, "> (cls " + cls.getName() + ", name " + name + ")");
		Object obj = null;
		
		// Arrays are rejected before the type code is looked up.
		if (cls.isArray()) {
			JatmiLogger.logFatal("StringDeserializer", "deserialize", "DXF_0051", null);
			JatmiLogger.logTrace("StringDeserializer", "deserialize"
					, "<*(10) retun TPEINVAL");
			throw new TPException(TPException.TPEINVAL, "Cannot deserialize a string to an array type.");
		}
		
		int typeCode = Primitives.getPrimitiveTypeCode(cls);
		// Only type codes below 10 can be converted from the string content.
		if (typeCode >= 10) {
			JatmiLogger.logFatal("StringDeserializer", "deserialize", "DXF_0052", null);
			JatmiLogger.logTrace("StringDeserializer", "deserialize"
					, "<*(20) retun TPEINVAL");
			throw new TPException(TPException.TPEINVAL, "Cannot deserialize a string to a non-primitive type");
		}
		
		StringBuffer stringBuff = ((TypedString)_buff).getStringBuffer();
		// An empty name is replaced, so toJavaType always receives a non-empty name.
		if (StringUtil.isEmpty(name)) {
			name = "(ReturnType)";
		}
		// The entire buffer content is converted as one value.
		obj = CoercionUtil.toJavaType(stringBuff.toString(), name, typeCode);
		JatmiLogger.logTrace("StringDeserializer", "deserialize"
				, "< (30) retun " + obj);
		return obj;
	}
}
