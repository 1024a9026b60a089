/*
 * Exercises TuxedoConversion, which turns one Java argument into a Tuxedo typed buffer and a reply
 * buffer back into a Java value. It covers STRING, CARRAY, X_OCTET, MBSTRING, XML, FML32, FML and
 * VIEW32, plus the CoercionUtil checks behind field values. Most tests feed the buffer they sent
 * back in as a Reply, so one conversion is checked in both directions. Refusals arrive as
 * TPException with TPEINVAL, except an unloadable field table class, which is refused with
 * TPESYSTEM as soon as it is set.
 */
package com.oracle.jatmi.transform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import weblogic.wtc.jatmi.FldTbl;
import weblogic.wtc.jatmi.Reply;
import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TypedBuffer;
import weblogic.wtc.jatmi.TypedCArray;
import weblogic.wtc.jatmi.TypedFML;
import weblogic.wtc.jatmi.TypedFML32;
import weblogic.wtc.jatmi.TypedMBString;
import weblogic.wtc.jatmi.TypedString;
import weblogic.wtc.jatmi.TypedView32;
import weblogic.wtc.jatmi.TypedXML;
import weblogic.wtc.jatmi.TypedXOctet;

/**
 * TuxedoConversion driven as AtmiBindingInvoker drives it: buffer types and
 * class names first, then processSendBuffer and processReplyBuffer.
 */
public class TuxedoConversionTest {

	/** The application's FML32 field table. */
	public static class CustomerFields32 implements FldTbl {
		/**
		 * Field ids keyed by the bean field names they stand for; the name is what links a Java
		 * field to its FML32 field.
		 */
		static final Map<String, Integer> IDS = new HashMap<String, Integer>();
		static {
			// An FML32 id keeps the field type from bit 25 up and the field number below it: (1 <<
			// 25) | 101 is 33554432 + 101 = 33554533, type 1, number 101.
			IDS.put("id", (1 << 25) | 101);      // FLD_LONG
			IDS.put("name", (5 << 25) | 102);    // FLD_STRING
			// Type 10 makes address an embedded FML32 buffer, which holds the nested Address
			// bean's city.
			IDS.put("address", (10 << 25) | 103); // FLD_FML32
			// The scores array is sent as one occurrence of this field per element.
			IDS.put("scores", (1 << 25) | 104);  // FLD_LONG
			IDS.put("city", (5 << 25) | 105);    // FLD_STRING
		}

		public String[] getFldNames() {
			return IDS.keySet().toArray(new String[0]);
		}

		/**
		 * A name missing from the table gives -1.
		 */
		public int name_to_Fldid(String name) {
			Integer id = IDS.get(name);
			return id == null ? -1 : id;
		}
	}

	/** The application's 16-bit FML field table. */
	public static class CustomerFields implements FldTbl {
		public String[] getFldNames() {
			return new String[] { "id", "name" };
		}

		public int name_to_Fldid(String name) {
			// The 16-bit table shifts the type by 13 instead of 25: (5 << 13) | 202 is 40960 + 202
			// = 41162, a string field numbered 202, and id is 8192 + 201 = 8393.
			return "id".equals(name) ? (1 << 13) | 201 : "name".equals(name) ? (5 << 13) | 202 : -1;
		}
	}

	public static class Address {
		public String city;
	}

	public static class Customer {
		public int id;
		public String name;
		public Address address;
		public int[] scores;
	}

	/**
	 * Holds only the two fields the 16-bit table names.
	 */
	public static class SmallCustomer {
		public int id;
		public String name;
	}

	/** An ordinary bean: private fields behind accessors. */
	public static class Teller {
		/**
		 * No public fields, so sending a Teller depends on its getters.
		 */
		private int id;
		private String name;

		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		/** Not an accessor: the name is the prefix alone. */
		public String get() {
			return name;
		}
	}

	/** The application's VIEW32 class. */
	public static class EmpView extends TypedView32 {
		/**
		 * empno and ename match Emp's field names, which is how values pass between Emp and this
		 * view in view32RoundTrip.
		 */
		private int empno;
		private String ename;

		public int getEmpno() {
			return empno;
		}

		public void setEmpno(int empno) {
			this.empno = empno;
		}

		public String getEname() {
			return ename;
		}

		public void setEname(String ename) {
			this.ename = ename;
		}
	}

	public static class Emp {
		public int empno;
		public String ename;
	}

	/**
	 * The error buffer type is always STRING; a test that needs field tables or a view class sets
	 * them on the result before its first send.
	 */
	private static TuxedoConversion conversion(String in, String out) {
		TuxedoConversion xform = new TuxedoConversion();
		xform.setInputBufferType(in);
		xform.setOutputBufferType(out);
		xform.setErrorBufferType("STRING");
		return xform;
	}

	/**
	 * Lets a lambda that throws the checked TPException be handed to assertRefused.
	 */
	private interface Call {
		Object run() throws TPException;
	}

	/**
	 * Passes only when the call throws TPException with TPEINVAL and a message containing
	 * expected; a normal return fails the test.
	 */
	private static void assertRefused(String expected, Call call) {
		try {
			call.run();
			fail("expected a TPException: " + expected);
		} catch (TPException e) {
			assertEquals(TPException.TPEINVAL, e.gettperrno());
			assertTrue(e.getMessage(), e.getMessage().contains(expected));
		}
	}

	@Test
	public void stringRoundTrip() throws Exception {
		TuxedoConversion xform = conversion("STRING", "STRING");
		TypedBuffer sent = xform.processSendBuffer(new Object[] { "hello" });
		assertEquals("STRING", sent.getType());
		assertEquals("hello", ((TypedString) sent).getStringBuffer().toString());
		// A STRING reply converts to a String for the String return type.
		assertEquals("HELLO", xform.processReplyBuffer(String.class, new Reply(new TypedString("HELLO"), 0)));
	}

	@Test
	public void byteBuffersRoundTrip() throws Exception {
		byte[] data = { 1, 2, 3 };

		TypedCArray carray = (TypedCArray) conversion("CARRAY", "CARRAY").processSendBuffer(new Object[] { data });
		assertArrayEquals(data, carray.carray);
		// Type code 6 keeps a byte array as it is when it is coerced into a field value.
		assertArrayEquals(data, (byte[]) CoercionUtil.toFieldType(data, "photo", 6)); // FLD_CARRAY
		assertArrayEquals(data, (byte[]) conversion("CARRAY", "CARRAY").processReplyBuffer(byte[].class, new Reply(carray, 0)));

		TypedXOctet octet = (TypedXOctet) conversion("X_OCTET", "X_OCTET").processSendBuffer(new Object[] { data });
		assertArrayEquals(data, octet.carray);
		assertArrayEquals(data, (byte[]) conversion("X_OCTET", "X_OCTET").processReplyBuffer(byte[].class, new Reply(octet, 0)));

		TypedMBString mb = (TypedMBString) conversion("MBSTRING", "MBSTRING").processSendBuffer(new Object[] { data });
		assertArrayEquals(data, mb.getBytes());
		assertArrayEquals(data, (byte[]) conversion("MBSTRING", "MBSTRING").processReplyBuffer(byte[].class, new Reply(mb, 0)));

		// The document goes in as bytes in the platform's default charset, and the same array must
		// come back after the round trip.
		byte[] doc = "<a>b</a>".getBytes();
		TypedXML xml = (TypedXML) conversion("XML", "XML").processSendBuffer(new Object[] { doc });
		assertArrayEquals(doc, xml.xmlarray);
		assertArrayEquals(doc, (byte[]) conversion("XML", "XML").processReplyBuffer(byte[].class, new Reply(xml, 0)));
		// An argument that already is a TypedXML is sent as that very object.
		assertSame(xml, conversion("XML", "XML").processSendBuffer(new Object[] { xml }));
	}

	@Test
	public void fml32RoundTripWithEmbeddedBufferAndOccurrences() throws Exception {
		TuxedoConversion xform = conversion("FML32", "FML32");
		// FML32 needs its field table class before the send; refusals shows the send failing
		// without it.
		xform.setFldClasses32(CustomerFields32.class.getName());
		Customer c = new Customer();
		c.id = 7;
		c.name = "Ann";
		c.address = new Address();
		c.address.city = "Oslo";
		c.scores = new int[] { 3, 5 };

		TypedFML32 sent = (TypedFML32) xform.processSendBuffer(new Object[] { c });
		assertEquals(7, sent.Fget((1 << 25) | 101, 0));
		// The two scores became two occurrences of field 104.
		assertEquals(2, sent.Foccur((1 << 25) | 104));
		// City is read from field 105 inside the buffer held in field 103, which shows Address was
		// nested rather than flattened.
		assertEquals("Oslo", ((TypedFML32) sent.Fget((10 << 25) | 103, 0)).Fget((5 << 25) | 105, 0));

		// The sent buffer read as a reply rebuilds the whole Customer, including the nested
		// Address and the scores array from its occurrences.
		Customer back = (Customer) xform.processReplyBuffer(Customer.class, new Reply(sent, 0));
		assertEquals(7, back.id);
		assertEquals("Ann", back.name);
		assertEquals("Oslo", back.address.city);
		assertArrayEquals(new int[] { 3, 5 }, back.scores);

		TypedFML32 rtn = new TypedFML32();
		// A reply holding only the TUX_RTNLONG field is read as a primitive result: asking for
		// long.class yields 42 boxed as a Long, hence 42L.
		rtn.Fchg(TuxedoConversion.TUX_RTNLONG, 0, 42);
		assertEquals(42L, xform.processReplyBuffer(long.class, new Reply(rtn, 0)));
	}

	@Test
	public void fmlRoundTrip() throws Exception {
		TuxedoConversion xform = conversion("FML", "FML");
		// FML takes its 16-bit table through setFldClasses, a setter separate from the FML32 one.
		xform.setFldClasses(CustomerFields.class.getName());
		SmallCustomer c = new SmallCustomer();
		c.id = 9;
		c.name = "Bo";
		TypedFML sent = (TypedFML) xform.processSendBuffer(new Object[] { c });
		// Fname maps the id back to "name", so the buffer uses the ids CustomerFields assigns.
		assertEquals("name", sent.Fname((5 << 13) | 202));
		SmallCustomer back = (SmallCustomer) xform.processReplyBuffer(SmallCustomer.class, new Reply(sent, 0));
		assertEquals(9, back.id);
		assertEquals("Bo", back.name);

		Teller t = new Teller();
		t.id = 4;
		t.name = "Cy";
		// Teller has only private fields, so its values are read through the getters; Cy lands in
		// field (5 << 13) | 202.
		TypedFML teller = (TypedFML) xform.processSendBuffer(new Object[] { t });
		assertEquals("Cy", teller.Fget((5 << 13) | 202, 0));
	}

	@Test
	public void view32RoundTrip() throws Exception {
		TuxedoConversion xform = conversion("VIEW32", "VIEW32");
		// VIEW32 is configured with the view class name, and the send returns an instance of that
		// class, hence the cast to EmpView.
		xform.setViewFiles32(EmpView.class.getName());
		Emp e = new Emp();
		e.empno = 12;
		e.ename = "Eve";
		EmpView sent = (EmpView) xform.processSendBuffer(new Object[] { e });
		assertEquals(12, sent.getEmpno());
		assertEquals("Eve", sent.getEname());
		// The same view instance, read as a reply, fills a fresh Emp.
		Emp back = (Emp) xform.processReplyBuffer(Emp.class, new Reply(sent, 0));
		assertEquals(12, back.empno);
		assertEquals("Eve", back.ename);
	}

	/**
	 * Every case but the unloadable class goes through assertRefused, so each must fail with
	 * TPEINVAL.
	 */
	@Test
	public void refusals() {
		// DXF_0060: an argument the input buffer type cannot take
		assertRefused("Converting from java.lang.Integer to STRING is not supported",
				() -> conversion("STRING", "STRING").processSendBuffer(new Object[] { 5 }));
		// DXF_0058: more than one argument
		assertRefused("Multiple interface arguments",
				() -> conversion("STRING", "STRING").processSendBuffer(new Object[] { "a", "b" }));
		// DXF_0068: a reply of another buffer type
		assertRefused("Reply buffer mismatch, expecting STRING but received CARRAY",
				() -> conversion("STRING", "STRING").processReplyBuffer(String.class, new Reply(new TypedCArray(), 0)));
		// DXF_0078: FML32 without field tables
		assertRefused("No fieldTableClasses32 configured",
				() -> conversion("FML32", "FML32").processSendBuffer(new Object[] { new Customer() }));
		// a field table class that cannot be loaded: refused when it is set, not at the first send
		try {
			// setFldClasses32 loads the class at once, so a bad name fails here with TPESYSTEM and
			// the class name in the message.
			conversion("FML32", "FML32").setFldClasses32("app.NoSuchFields");
			fail("an unknown field table class must be refused");
		} catch (TPException e) {
			assertEquals(TPException.TPESYSTEM, e.gettperrno());
			assertTrue(e.getMessage(), e.getMessage().contains("app.NoSuchFields"));
		}
		// DXF_0079: a coercion out of range
		assertRefused("out of range", () -> CoercionUtil.toShort(100000, "level"));
		// DXF_0010: a value that is not a simple type
		assertRefused("disllowed", () -> CoercionUtil.toInteger(new Object(), "count"));
	}
}
