/*
 * Component class that only declares the BANK reference for the processor test.
 */
package com.oracle.jatmi.impl;

import org.osoa.sca.annotations.Reference;

import com.oracle.jatmi.server.Echo;

public class BankClient {
	@Reference(name = "BANK")
	public Echo bank;
}
