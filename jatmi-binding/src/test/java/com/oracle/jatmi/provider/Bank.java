/*
 * Declares the operations a test calls through Client's TUX reference, which Client.bank()
 * returns. Each method covers one Tuxedo buffer type or one case. The operations take and return
 * Strings, byte arrays, the nested bean types of AtmiReferenceBindingTest, an int, or nothing.
 */
package com.oracle.jatmi.provider;

import com.oracle.jatmi.AtmiBindingException;
import com.oracle.jatmi.provider.AtmiReferenceBindingTest.Account;
import com.oracle.jatmi.provider.AtmiReferenceBindingTest.Emp;
import com.oracle.jatmi.provider.AtmiReferenceBindingTest.Receipt;
import com.oracle.jatmi.provider.AtmiReferenceBindingTest.Request;
import com.oracle.jatmi.provider.AtmiReferenceBindingTest.Small;

/** Reference interface: one method per buffer type and case; reference TUX calls TUX/method. */
public interface Bank {
	String upper(String text);

	byte[] carray(byte[] data);

	byte[] octet(byte[] data);

	byte[] mbstring(byte[] data);

	byte[] xml(byte[] data);

	Account fml32(Request request);

	int count(Request request);

	int empty(Request request);

	Small fml(Small small);

	Emp view32(Emp emp);

	void post(String text);

	/**
	 * fail and refuse are the only operations that declare the checked AtmiBindingException, so
	 * callers must catch or rethrow it for these two alone.
	 */
	String fail(String text) throws AtmiBindingException;

	String crash(String text);

	Receipt refuse(String code) throws AtmiBindingException;

	String missing(String text);

	String badView(String text);

	String badSub(String text);

	String badType(String text);
}
