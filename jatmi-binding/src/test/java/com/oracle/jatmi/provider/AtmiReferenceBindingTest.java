/*
 * Tests that call services through the ATMI reference binding. start() advertises one handler per
 * service on a TuxedoDomain at a loopback port, deploys a Client component with three references
 * to it, and keeps the bank proxy that most tests call. The TUX reference sets buffer types, field
 * tables and the view class per method, so each test picks a conversion by the method it calls.
 * System.out is copied into a buffer so that the domain's sign-on lines can be counted, and the
 * binding's log file is read to check error codes. All tests share the static state.
 */
package com.oracle.jatmi.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.tuscany.sca.host.embedded.SCADomain;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.oracle.jatmi.AtmiBindingException;
import com.oracle.jatmi.Composites;
import com.oracle.jatmi.transform.TuxedoConversion;

import standin.tuxedo.TuxedoDomain;
import weblogic.wtc.jatmi.FldTbl;
import weblogic.wtc.jatmi.Reply;
import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TPReplyException;
import weblogic.wtc.jatmi.TypedCArray;
import weblogic.wtc.jatmi.TypedFML;
import weblogic.wtc.jatmi.TypedFML32;
import weblogic.wtc.jatmi.TypedMBString;
import weblogic.wtc.jatmi.TypedString;
import weblogic.wtc.jatmi.TypedView32;
import weblogic.wtc.jatmi.TypedXML;
import weblogic.wtc.jatmi.TypedXOctet;

/**
 * Reference calls through Tuscany to the Tuxedo domain stand-in.
 */
public class AtmiReferenceBindingTest {

	/** The application's FML32 field table: field names are the Java field names. */
	public static class Fields32 implements FldTbl {
		/**
		 * Each id combines a value shifted left by 25 with a distinct field number from 1 to 5.
		 * The TUX/fml32 handler uses these ids, and IDS lets name_to_Fldid find them by Java field
		 * name.
		 */
		static final int NAME = (5 << 25) | 1, AMOUNTS = (1 << 25) | 2, ADDRESS = (10 << 25) | 3,
				CITY = (5 << 25) | 4, TOTAL = (1 << 25) | 5;
		static final Map<String, Integer> IDS = new HashMap<String, Integer>();
		static {
			IDS.put("name", NAME);
			IDS.put("amounts", AMOUNTS);
			IDS.put("address", ADDRESS);
			IDS.put("city", CITY);
			IDS.put("total", TOTAL);
		}

		public String[] getFldNames() {
			// The names come out in HashMap order, so their sequence is not fixed.
			return IDS.keySet().toArray(new String[0]);
		}

		public int name_to_Fldid(String name) {
			Integer id = IDS.get(name);
			// -1 marks a name that the table does not hold.
			return id == null ? -1 : id;
		}
	}

	/** The application's 16-bit FML field table. */
	public static class Fields implements FldTbl {
		/**
		 * The 16-bit table shifts by 13 instead of 25.
		 */
		static final int ID = (1 << 13) | 1, NAME = (5 << 13) | 2;

		public String[] getFldNames() {
			return new String[] { "id", "name" };
		}

		public int name_to_Fldid(String name) {
			return "id".equals(name) ? ID : "name".equals(name) ? NAME : -1;
		}
	}

	public static class Address {
		public String city;
	}

	public static class Request {
		public String name;
		public int[] amounts;
		public Address address;
	}

	public static class Account {
		public String name;
		public int total;
	}

	/**
	 * Two parties, one for each concurrent refuse call in concurrentFailuresKeepTheirOwnCodes.
	 */
	private static final CyclicBarrier bothRefused = new CyclicBarrier(2);

	/** The error reply of refuse: built once both concurrent calls have their failure. */
	public static class Receipt {
		public String name;

		public Receipt() throws Exception {
			// Each Receipt being built waits here until a second one is under way, so both refuse
			// replies are converted at the same time. A Receipt built alone waits up to 10 seconds
			// and then the constructor throws.
			bothRefused.await(10, TimeUnit.SECONDS);
		}
	}

	public static class Small {
		public int id;
		public String name;
	}

	/** The application's VIEW32 class. */
	public static class EmpView extends TypedView32 {
		private static final long serialVersionUID = 1L;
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
	 * The real console, so that output still appears and stop() can restore it.
	 */
	private static final PrintStream console = System.out;
	/**
	 * A copy of everything printed, which signOns reads. Writes and reads both lock it.
	 */
	private static final ByteArrayOutputStream stdout = new ByteArrayOutputStream();
	/**
	 * Gets the body of each TUX/post request. The capacity is 4, and add throws once it is full.
	 */
	private static final BlockingQueue<String> posted = new ArrayBlockingQueue<String>(4);
	/**
	 * Holds the TUX/post handler until a test or stop() counts it down, so a caller that waited
	 * for that reply would block.
	 */
	private static final CountDownLatch postRelease = new CountDownLatch(1);
	private static TuxedoDomain tuxedo;
	private static SCADomain domain;
	private static Bank bank;

	private static Reply string(String text) {
		return new Reply(new TypedString(text), 0);
	}

	/**
	 * Every byte-array handler answers with its input reversed, so a round trip checks the
	 * conversion both ways: {1,2,3,4} comes back as {4,3,2,1}.
	 */
	private static byte[] reversed(byte[] data) {
		byte[] r = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			r[i] = data[data.length - 1 - i];
		}
		return r;
	}

	/**
	 * Builds a <binding.atmi> element in the binding namespace with the given attribute text and
	 * extra children, plus a networkAddress set to address. Non-empty attribute text must start
	 * with a space.
	 */
	private static String binding(String attributes, String children, String address) {
		return "    <binding.atmi xmlns=\"binding-atmi.xsd\"" + attributes + ">\n" + children
				+ "      <workStationParameters>\n        <networkAddress>" + address + "</networkAddress>\n"
				+ "      </workStationParameters>\n    </binding.atmi>\n";
	}

	/**
	 * Input and output buffer types for the single method named target.
	 */
	private static String bufferTypes(String target, String in, String out) {
		return "      <inputBufferType target=\"" + target + "\">" + in + "</inputBufferType>\n"
				+ "      <outputBufferType target=\"" + target + "\">" + out + "</outputBufferType>\n";
	}

	@BeforeClass
	public static void start() throws Exception {
		// Copies System.out byte by byte to the console and into stdout, with autoflush on, so
		// that sign-on lines printed during the tests can be counted.
		System.setOut(new PrintStream(new java.io.OutputStream() {
			public void write(int b) {
				console.write(b);
				synchronized (stdout) {
					stdout.write(b);
				}
			}
		}, true));

		// Port 0 lets the domain take a free port; the live address below reads it back with
		// getPort.
		tuxedo = new TuxedoDomain(0);
		// Service names are the reference name and the method name joined by /.
		tuxedo.advertise("TUX/upper", req -> string(req.toString().toUpperCase()));
		tuxedo.advertise("TUX/carray", req -> {
			TypedCArray r = new TypedCArray();
			r.carray = reversed(((TypedCArray) req).carray);
			return new Reply(r, 0);
		});
		tuxedo.advertise("TUX/octet", req -> {
			TypedXOctet r = new TypedXOctet();
			r.carray = reversed(((TypedXOctet) req).carray);
			return new Reply(r, 0);
		});
		tuxedo.advertise("TUX/mbstring", req -> {
			TypedMBString r = new TypedMBString();
			r.setBytes(reversed(((TypedMBString) req).getBytes()));
			return new Reply(r, 0);
		});
		tuxedo.advertise("TUX/xml", req -> {
			TypedXML r = new TypedXML(0);
			// Replaces every a>, so <a>x</a> comes back as <b>x</b>.
			r.xmlarray = new String(((TypedXML) req).xmlarray).replace("a>", "b>").getBytes();
			return new Reply(r, 0);
		});
		tuxedo.advertise("TUX/fml32", req -> {
			try {
				TypedFML32 in = (TypedFML32) req;
				// ADDRESS holds a nested FML32 buffer, built from the Address object, and CITY is
				// read from it.
				TypedFML32 address = (TypedFML32) in.Fget(Fields32.ADDRESS, 0);
				TypedFML32 out = new TypedFML32();
				out.Fchg(Fields32.NAME, 0, in.Fget(Fields32.NAME, 0) + " of " + address.Fget(Fields32.CITY, 0));
				int total = 0;
				// Adds up every occurrence of AMOUNTS.
				for (int i = 0; i < in.Foccur(Fields32.AMOUNTS); i++) {
					total += (Integer) in.Fget(Fields32.AMOUNTS, i);
				}
				out.Fchg(Fields32.TOTAL, 0, total);
				return new Reply(out, 0);
			} catch (Exception e) {
				// Any FML error reaches the caller as TPESVCERR.
				throw new TPException(TPException.TPESVCERR, e.toString());
			}
		});
		tuxedo.advertise("TUX/count", req -> {
			TypedFML32 out = new TypedFML32();
			try {
				// The reply's only field is the occurrence count, under
				// TuxedoConversion.TUX_RTNLONG; three amounts give the 3 that count returns.
				out.Fchg(TuxedoConversion.TUX_RTNLONG, 0, ((TypedFML32) req).Foccur(Fields32.AMOUNTS));
			} catch (Exception e) {
				throw new TPException(TPException.TPESVCERR, e.toString());
			}
			return new Reply(out, 0);
		});
		tuxedo.advertise("TUX/fml", req -> {
			try {
				TypedFML in = (TypedFML) req;
				TypedFML out = new TypedFML();
				// Adds 1 to id and upper-cases name.
				out.Fchg(Fields.ID, 0, (Integer) in.Fget(Fields.ID, 0) + 1);
				out.Fchg(Fields.NAME, 0, in.Fget(Fields.NAME, 0).toString().toUpperCase());
				return new Reply(out, 0);
			} catch (Exception e) {
				throw new TPException(TPException.TPESVCERR, e.toString());
			}
		});
		tuxedo.advertise("TUX/view32", req -> {
			EmpView in = (EmpView) req;
			EmpView out = new EmpView();
			// The same change as TUX/fml, but on the VIEW32 class.
			out.setEmpno(in.getEmpno() + 1);
			out.setEname(in.getEname().toUpperCase());
			return new Reply(out, 0);
		});
		tuxedo.advertise("TUX/post", req -> {
			// Records the request before it blocks, so the test sees the request arrive while the
			// handler is still waiting.
			posted.add(req.toString());
			try {
				postRelease.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return null;
		});
		tuxedo.advertise("TUX/fail", req -> {
			// Fails with TPESVCFAIL, user code 7 and a STRING reply. fail receives this as a
			// declared AtmiBindingException.
			throw new TPReplyException(TPException.TPESVCFAIL, 7, new Reply(new TypedString("rejected " + req), 7));
		});
		tuxedo.advertise("TUX/crash", req -> {
			// The same failure as TUX/fail. The test expects it wrapped in
			// UndeclaredThrowableException, which is how a proxy delivers a checked exception that
			// the method does not declare.
			throw new TPReplyException(TPException.TPESVCFAIL, 7, new Reply(new TypedString("crashed " + req), 7));
		});
		tuxedo.advertise("TUX/refuse", req -> {
			// The request text is the user code to fail with, so each concurrent caller can tell
			// its own code from the other's.
			int code = Integer.parseInt(req.toString());
			TypedFML32 receipt = new TypedFML32();
			try {
				receipt.Fchg(Fields32.NAME, 0, "refused " + req);
			} catch (Exception e) {
				throw new TPException(TPException.TPESVCERR, e.toString());
			}
			// The error buffer is FML32, as the errorBufferType set for the refuse target says.
			throw new TPReplyException(TPException.TPESVCFAIL, code, new Reply(receipt, code));
		});
		tuxedo.advertise("TUX/empty", req -> new Reply(new TypedFML32(), 0));
		tuxedo.advertise("TOUPPER", req -> string(req.toString().toUpperCase()));
		// MAPSVC is reached only through the map element of the MAPPED reference.
		tuxedo.advertise("MAPSVC", req -> string("mapped " + req));
		// LONGREFERENCENA is the first 15 characters of LONGREFERENCENAME/upper. Per JBE_0061, the
		// binding calls it in place of the longer name.
		tuxedo.advertise("LONGREFERENCENA", req -> string("long " + req));

		// All three references point at this one listener.
		String live = "//127.0.0.1:" + tuxedo.getPort();
		// Field tables and the view class are nested classes, so they are named by binary name,
		// Outer$Inner.
		String test = AtmiReferenceBindingTest.class.getName();
		// TUX carries every per-method setting, including three invalid input buffer types that
		// failuresAndBadBufferTypesArriveAsFaults expects to be refused. MAPPED maps its upper
		// method to MAPSVC. LONGREFERENCENAME has nothing but the address.
		domain = Composites.deploy("references",
				"<component name=\"Client\">\n"
				+ "  <implementation.java class=\"com.oracle.jatmi.provider.Client\"/>\n"
				+ "  <reference name=\"TUX\">\n"
				+ binding("",
						"      <fieldTables>" + test + "$Fields</fieldTables>\n"
						+ "      <fieldTables32>" + test + "$Fields32</fieldTables32>\n"
						+ "      <viewFiles32>" + test + "$EmpView</viewFiles32>\n"
						+ "      <serviceType target=\"post\">oneway</serviceType>\n"
						+ bufferTypes("carray", "CARRAY", "CARRAY") + bufferTypes("octet", "X_OCTET", "X_OCTET")
						+ bufferTypes("mbstring", "MBSTRING", "MBSTRING") + bufferTypes("xml", "XML", "XML")
						+ bufferTypes("fml32", "FML32", "FML32") + bufferTypes("count", "FML32", "FML32")
						+ bufferTypes("empty", "FML32", "FML32")
						+ "      <errorBufferType target=\"refuse\">FML32</errorBufferType>\n"
						+ bufferTypes("fml", "FML", "FML") + bufferTypes("view32", "VIEW32", "VIEW32")
						+ bufferTypes("badView", "VIEW/a/b", "STRING") + bufferTypes("badSub", "CARRAY/x", "STRING")
						+ bufferTypes("badType", "FOO", "STRING"),
						live)
				+ "  </reference>\n"
				+ "  <reference name=\"MAPPED\">\n"
				+ binding("", "      <map target=\"upper\">MAPSVC</map>\n", live)
				+ "  </reference>\n"
				+ "  <reference name=\"LONGREFERENCENAME\">\n"
				+ binding("", "", live)
				+ "  </reference>\n"
				+ "</component>");
		// The Bank proxy from the Client component, which most tests call.
		bank = domain.getService(References.class, "Client").bank();
	}

	@AfterClass
	public static void stop() throws Exception {
		// Releases any TUX/post handler still waiting, so that no handler thread stays blocked for
		// up to 20 seconds.
		postRelease.countDown();
		domain.close();
		tuxedo.close();
		System.setOut(console);
	}

	/**
	 * For methods whose interface does not declare the fault: unwraps the AtmiBindingException
	 * from the proxy's UndeclaredThrowableException. A normal return fails the test, and any other
	 * exception propagates.
	 */
	private static AtmiBindingException undeclaredFault(Runnable call) {
		try {
			call.run();
		} catch (UndeclaredThrowableException e) {
			return (AtmiBindingException) e.getCause();
		}
		throw new AssertionError("expected a fault");
	}

	private static String log() throws Exception {
		return new String(Files.readAllBytes(Paths.get(System.getProperty("com.oracle.jatmi.APPDIR"), "jatmi0.log")));
	}

	private static int signOns(String line) {
		synchronized (stdout) {
			// line is used as a regular expression. With a limit of -1, split keeps trailing empty
			// parts, so n matches give n+1 parts even when the last match ends the text.
			return stdout.toString().split(line, -1).length - 1;
		}
	}

	@Test
	public void stringRequestResponse() {
		assertEquals("HELLO TUXEDO", bank.upper("hello tuxedo"));
	}

	@Test
	public void byteArrayBuffers() {
		byte[] data = { 1, 2, 3, 4 };
		byte[] back = { 4, 3, 2, 1 };
		// carray, octet and mbstring reach CARRAY, X_OCTET and MBSTRING through their per-method
		// buffer types.
		assertArrayEquals(back, bank.carray(data));
		assertArrayEquals(back, bank.octet(data));
		assertArrayEquals(back, bank.mbstring(data));
		assertEquals("<b>x</b>", new String(bank.xml("<a>x</a>".getBytes())));
	}

	@Test
	public void fmlBuffersThroughTheApplicationsFieldTables() {
		Request request = new Request();
		request.name = "Ann";
		request.amounts = new int[] { 10, 20, 12 };
		request.address = new Address();
		request.address.city = "Oslo";
		// address becomes a nested buffer and amounts become three occurrences. The reply fills
		// Account with Ann of Oslo and 10+20+12 = 42.
		Account account = bank.fml32(request);
		assertEquals("Ann of Oslo", account.name);
		assertEquals(42, account.total);
		assertEquals(3, bank.count(request));

		Small small = new Small();
		small.id = 1;
		small.name = "bo";
		// Goes through the 16-bit Fields table: id 1 and bo come back as 2 and BO.
		Small back = bank.fml(small);
		assertEquals(2, back.id);
		assertEquals("BO", back.name);
	}

	@Test
	public void view32ThroughTheApplicationsViewClass() {
		Emp emp = new Emp();
		emp.empno = 41;
		emp.ename = "eve";
		// 41 and eve come back as 42 and EVE.
		Emp back = bank.view32(emp);
		assertEquals(42, back.empno);
		assertEquals("EVE", back.ename);
	}

	@Test
	public void onewayCallDoesNotWaitForTheService() throws Exception {
		long begin = System.nanoTime();
		// post is oneway, so it returns while the handler still waits on postRelease. The
		// 10-second bound is half of the handler's 20-second wait, so a caller that waited for the
		// reply would fail the timing check.
		bank.post("ping");
		assertEquals("ping", posted.poll(10, TimeUnit.SECONDS));
		assertTrue("the caller waited for the service", System.nanoTime() - begin < TimeUnit.SECONDS.toNanos(10));
		// Releases the handler now instead of leaving it blocked until stop().
		postRelease.countDown();
	}

	@Test
	public void failuresAndBadBufferTypesArriveAsFaults() throws Exception {
		try {
			// fail declares AtmiBindingException, so the fault arrives unwrapped with the
			// handler's code, user code and STRING data.
			bank.fail("x");
			fail("TPFAIL must arrive as a fault");
		} catch (AtmiBindingException e) {
			assertEquals(TPException.TPESVCFAIL, e.getTperrno());
			assertEquals(7, e.getTpurcode());
			assertEquals("rejected x", e.getData());
		}
		AtmiBindingException crash = undeclaredFault(() -> bank.crash("y"));
		assertEquals(TPException.TPESVCFAIL, crash.getTperrno());
		assertEquals("crashed y", crash.getData());

		// No TUX/missing service is advertised, so the domain answers TPENOENT.
		assertEquals(TPException.TPENOENT, undeclaredFault(() -> bank.missing("z")).getTperrno());

		// code 4 from the binding itself: no call reaches the domain (which would answer TPENOENT)
		assertEquals(TPException.TPEINVAL, undeclaredFault(() -> bank.badView("z")).getTperrno());
		assertEquals(TPException.TPEINVAL, undeclaredFault(() -> bank.badSub("z")).getTperrno());
		assertEquals(TPException.TPEINVAL, undeclaredFault(() -> bank.badType("z")).getTperrno());
		// an empty reply for an int: the conversion's failure arrives as a binding fault too
		assertEquals(TPException.TPEINVAL, undeclaredFault(() -> bank.empty(new Request())).getTperrno());
		// badView, badSub and badType each leave their own code in the log: JBE_0023, JBE_0024 and
		// JBE_0029.
		String log = log();
		assertTrue(log.contains("JBE_0023:Incorrect syntax VIEW/a/b for the input buffer type."));
		assertTrue(log.contains("JBE_0024:The \"/\" is not allowed in input buffer type CARRAY."));
		assertTrue(log.contains("JBE_0029:Invalid input buffer type FOO."));
	}

	@Test
	public void concurrentFailuresKeepTheirOwnCodes() throws Exception {
		// Two threads keep both refuse calls in flight together, and the Receipt barrier holds
		// each until the other has its failure. Error state shared between calls would then show
		// up as swapped or equal codes.
		ExecutorService callers = Executors.newFixedThreadPool(2);
		List<Future<Integer>> tpurcodes = new ArrayList<Future<Integer>>();
		for (String code : new String[] { "1", "2" }) {
			tpurcodes.add(callers.submit(() -> {
				try {
					bank.refuse(code);
					return -1;
				} catch (AtmiBindingException e) {
					return e.getTpurcode();
				}
			}));
		}
		// Futures are read in the order they were submitted: the call sent "1" must come back with
		// user code 1.
		assertEquals(1, (int) tpurcodes.get(0).get(20, TimeUnit.SECONDS));
		assertEquals(2, (int) tpurcodes.get(1).get(20, TimeUnit.SECONDS));
		callers.shutdown();
	}

	@Test
	public void serviceNames() throws Exception {
		// This asks Client for a reference by name instead of going through bank.
		References client = domain.getService(References.class, "Client");
		// TUX/upper: reference/method, as stringRequestResponse calls it
		assertEquals("mapped x", client.upper("MAPPED").upper("x"));
		// The 17-character reference name followed by /upper is longer than 15 characters, so the
		// LONGREFERENCENA handler answers with long x.
		assertEquals("long x", client.upper("LONGREFERENCENAME").upper("x"));
		assertTrue(log().contains("JBE_0061:Service name LONGREFERENCENAME/upper is longer than 15 characters, LONGREFERENCENA is called."));
	}

	@Test
	public void sessionsFailOverArePooledClosedWhenIdleAndRefusedAfterClose() throws Exception {
		// The line the domain prints for each session it opens with these credentials, so counting
		// it counts sign-ons.
		String signOn = "TuxedoDomain: session opened for user scott, client teller, group bank";
		// Providers from the references composite are already registered with the singleton pool
		// manager, so counts are taken relative to this one.
		int providers = WSCSessionPoolMgr.getInstance().list.size();
		// Nothing listens on the first port, so opening a session there fails and getWSCSession
		// moves on to the live listener.
		SCADomain sessions = Composites.deploy("sessions",
				"<component name=\"Client\">\n"
				+ "  <implementation.java class=\"com.oracle.jatmi.provider.Client\"/>\n"
				+ "  <reference name=\"TOUPPER\">\n"
				+ binding(" requires=\"legacy\"",
						"      <authentication>\n"
						+ "        <userName>scott</userName>\n        <clientName>teller</clientName>\n"
						+ "        <groupName>bank</groupName>\n        <passwordIdentifier>app</passwordIdentifier>\n"
						+ "      </authentication>\n",
						"//127.0.0.1:" + Composites.freePort() + ",//127.0.0.1:" + tuxedo.getPort())
				+ "  </reference>\n"
				+ "</component>");
		// The started flag in start() keeps a repeated start from adding the provider twice.
		assertEquals(providers + 1, WSCSessionPoolMgr.getInstance().list.size()); // registered once
		Upper upper = sessions.getService(References.class, "Client").upper("TOUPPER");
		assertEquals("A", upper.upper("a"));
		assertEquals("B", upper.upper("b"));
		// Two calls and one sign-on: the first call's session went back to the pool and the second
		// call reused it.
		assertEquals(1, signOns(signOn));

		boolean closed = false;
		for (AtmiReferenceBindingProvider provider : WSCSessionPoolMgr.getInstance().list) {
			// A tick this large puts every idle session of every registered provider past
			// IDLE_TICKS, so each is closed, the other composite's included.
			closed |= provider.processTimer(Long.MAX_VALUE / 2);
		}
		assertTrue(closed);
		assertEquals("C", upper.upper("c"));
		// The pool is empty now, so this call signs on again.
		assertEquals(2, signOns(signOn));

		// Closing the domain stops the provider: it leaves the pool manager's list, and its
		// invokers are shut down.
		sessions.close();
		assertEquals(providers, WSCSessionPoolMgr.getInstance().list.size());
		try {
			// The proxy obtained earlier still exists, but its invoker was shut down, so the call
			// fails with TPESYSTEM.
			upper.upper("d");
			fail("a call after the domain closed must be refused");
		} catch (AtmiBindingException e) {
			assertEquals(TPException.TPESYSTEM, e.getTperrno());
		}
	}
}
