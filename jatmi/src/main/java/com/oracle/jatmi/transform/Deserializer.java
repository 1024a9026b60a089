package com.oracle.jatmi.transform;

import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TypedBuffer;

/**
 * Deserializer of TypedBuff into instances of Java class
 * with fields corresponding to FML attributes.
 * Deserialization is a reverse operation to the serialization.
 *
 */
public abstract class Deserializer {
    /**
     * TypedBuffer to deserialize
     */
    protected TypedBuffer _buff;
    /**
     * Accessor naming convention that subclasses use to map FML attributes to Java fields.
     */
    protected Accessors.AccessorName _conventions;

    /**
     * Both arguments are stored as given, so any change to the buffer before deserialize runs is
     * seen by it.
     */
    public Deserializer(TypedBuffer buff, Accessors.AccessorName conv) {
        _buff = buff;
        _conventions = conv;
    }

    /**
     * Creates new instance of java class object and deserilizes given TypedBuffer into it.
     *
     * @param cls java class of requested data
     * @param name name of the java class
     * @return instance of java class that represents data in buffer with requested structure
     */
    public abstract Object deserialize(Class cls, String name) throws TPException;
}
