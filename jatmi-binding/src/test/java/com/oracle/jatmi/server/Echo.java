/*
 * Single-operation service that EchoImpl implements and AtmiServerTest exposes over ATMI.
 */
package com.oracle.jatmi.server;

public interface Echo {
	String echo(String text);
}
