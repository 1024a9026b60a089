package com.oracle.jatmi.transform;

import com.oracle.jatmi.JatmiLogger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;
import java.util.TreeSet;

/**
 * Introspector that retrieves a summary of the serializable fields of a Java class
 */
public class JavaClassSerialize implements IJavaClass {

	private Class javaClass;
	private Accessors.AccessorName conventions;
	private Class[] derivationList;

	/**
	 * Creates a new <code>JavaClassSerialize</code> instance 
	 * @param myClass	The class to reflect
	 * @param conv		The accessor convention to use
	 */
	public JavaClassSerialize(Class myClass, Accessors.AccessorName conv) {
		javaClass = myClass;
		conventions = conv;
	}
	
	/**
	 * Collects the serializable fields of the class: public non-static getters and setters and
	 * public non-static, non-final fields. They are ordered base class first, and within each
	 * class level primitives come before other types.
	 */
	public IJavaField[] getFields() {
		JatmiLogger.logTrace("JavaClassSerialize", "getField", "> ()");
		Stack cstack = new Stack();
		Class curClass = javaClass;
		// Walks up to, but not including, Object. For C extends B extends A this pushes C, B, A.
		do {
			cstack.push(curClass);
			curClass = curClass.getSuperclass();
		} while (curClass != Object.class);
		// Popping reverses the stack, so index 0 is the topmost base class and the last index is
		// javaClass. For the example above: A=0, B=1, C=2. getLevel depends on this array, so it
		// must be built before any getLevel call.
		this.derivationList = new Class[cstack.size()];
		for (int i = 0; i < derivationList.length; i++) {
			derivationList[i] = (Class)cstack.pop();
		}
		
		// First, group the fields per level into two sets, primitive and complex
		TreeSet[] primitives = new TreeSet[derivationList.length];
		TreeSet[] complex = new TreeSet[derivationList.length];
		
		// Create a hashmap to describe the field names found so far
		// We'll normalize each field at the end of the search
        HashMap fieldMap = new HashMap(64);
        
		// Process each method here, look for getters and setters, ignore static methods
        Method[] methods = javaClass.getMethods();
        // getMethods returns public methods, inherited ones included, so levels can span the whole
        // hierarchy.
        for (int i = 0; i < methods.length; i++) {
        	Method method = methods[i];
        	
        	// Ignore static methods
        	int modifiers = method.getModifiers();
        	if (Modifier.isStatic(modifiers)) {
        		continue;
        	}
        	
        	// Disregard any methods found in the Object class
        	Class declaringClass = method.getDeclaringClass();
        	if (declaringClass == Object.class) {
        		continue;
        	}
        	
        	// Get the field name of a getter
        	String name = Accessors.getterNameToField(method.getName(), conventions);
        	// A name that maps to a getter is never tried as a setter, even when the getter checks
        	// below reject the method.
        	if (name != null) {
        		boolean isPrefix = false;
	            Class[] args = method.getParameterTypes();
	            if (args.length != 0)
	                // Accessors must not take any input arguments
	                continue;
	            else if (void.class == method.getReturnType())
	                // Getter must not be void:
	                continue;
	            else if (boolean.class == method.getReturnType() && method.getName().startsWith("is"))
	            	// Boolean "is" getters take precedence
	            	isPrefix = true;
	            
	            // If no fieldMap entry exists, prepare a new one
	            JavaFieldSerialize javaField = (JavaFieldSerialize)fieldMap.get(name);
	            // Getters, setters and public fields with the same name merge into one map entry.
	            if (javaField == null) {
	            	javaField = new JavaFieldSerialize(name);
	            	fieldMap.put(name, javaField);
	            }
	            
	            // As we are dealing with a getter
	            int level = getLevel(declaringClass);
	            javaField.addGetter(method, level, isPrefix);
        		continue;
        	}
        	
            // Get the field name of a setter
        	name = Accessors.setterNameToField(method.getName(), conventions);
        	if (name == null) {
        		continue;
        	}
        	
            // Note we do no strict matching of the method type (inferred from the return type of the accessor)
            Class[] args = method.getParameterTypes();
            // Only single-argument void methods count as setters. The argument type is not checked
            // against the getter's return type.
            if (args.length != 1) {
                // This setter must take a single argument
                continue;
            } else if (void.class != method.getReturnType()) {
                // Setter must be void:
                continue;
            }

            // If no fieldMap entry exists, prepare a new one
            JavaFieldSerialize javaField = (JavaFieldSerialize)fieldMap.get(name);
            if (javaField == null) {
            	javaField = new JavaFieldSerialize(name);
            	fieldMap.put(name, javaField);
            }
            
            // As we are dealing with a setter
            int level = getLevel(declaringClass);
            javaField.addSetter(method, level);
        }

        // Process public fields now, skipping static and final ones
        Field[] fields = javaClass.getFields();
        // getFields also returns inherited public fields.
        for (int i = 0; i < fields.length; i++) {
        	Field field = fields[i];
        	
        	// Ignore final and static fields
        	int modifiers = field.getModifiers();
        	if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
        		continue;
        	}
        	
        	Class declaringClass = field.getDeclaringClass();
			if (declaringClass == Object.class) {
				continue;
			}
			
            String name = field.getName();
            JavaFieldSerialize javaField = (JavaFieldSerialize)fieldMap.get(name);
            if (javaField == null) {
            	javaField = new JavaFieldSerialize(name);
            	fieldMap.put(name, javaField);
            }
            
            // Populate this field of this class
            int level = getLevel(declaringClass);
            javaField.addPublicField(field, level);
        }
        
        // Make sure we have something to work with
        if (fieldMap.size() == 0) {
        	JatmiLogger.logTrace("JavaClassSerialize", "getField", "< (10) return");
        	return new JavaFieldSerialize[0];
        }
        
        // Normalize each field, and group by level
        Iterator iter = fieldMap.values().iterator();
        while (iter.hasNext()) {
        	JavaFieldSerialize javaField = (JavaFieldSerialize)iter.next();

        	javaField.normalizeField();
        	int level = javaField.getLevel();
        	// Only true primitives go first. Wrapper types such as Integer are grouped with the
        	// complex fields.
        	if (((Class)javaField.getType()).isPrimitive()) {
        		if (primitives[level] == null) {
        			primitives[level] = new TreeSet();
        		}
        		primitives[level].add(javaField);
        		continue;
        	}
        	if (complex[level] == null) {
        		complex[level] = new TreeSet();
        	}
        	complex[level].add(javaField);
        }
        
        // Now, serialize in order of classes, primitives before complex fields at each level
        JavaFieldSerialize[] fArray = new JavaFieldSerialize[fieldMap.size()];
        int j = 0;
        // Output order is base class first. Within each level, primitives come before complex
        // fields, and each set is in its natural TreeSet order.
        for (int i = 0; i < derivationList.length; i++) {
        	if (primitives[i] != null) {
        		iter = primitives[i].iterator();
        		while (iter.hasNext()) {
        			fArray[j++] = (JavaFieldSerialize)iter.next();
        		}
        	}
        	if (complex[i] != null) {
        		iter = complex[i].iterator();
        		while (iter.hasNext()) {
        			fArray[j++] = (JavaFieldSerialize)iter.next();
        		}
        	}

        }
        JatmiLogger.logTrace("JavaClassSerialize", "getField", "< (20) return fArray");
        return fArray;
    }
	
	// Get level of the declaring class in the hierarchy, base classes first
	private int getLevel(Class declaringClass) {
		for (int i = 0; i < derivationList.length; i++) {
			// Reference compare of class objects
			if (declaringClass == derivationList[i]) {
				return i;
			}
		}
		// NOT FOUND!
		return -1;
	}
}
