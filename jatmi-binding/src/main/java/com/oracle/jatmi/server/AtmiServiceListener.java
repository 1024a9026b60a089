package com.oracle.jatmi.server;

import java.lang.reflect.InvocationTargetException;

import org.apache.tuscany.sca.invocation.Invoker;
import org.apache.tuscany.sca.invocation.Message;
import org.apache.tuscany.sca.invocation.MessageFactory;

/**
 * Passes an ATMI request to the SCA service it is registered for.
 */
public class AtmiServiceListener {

	private Invoker invoker;
	private MessageFactory messageFactory;

	public AtmiServiceListener(Invoker invoker, MessageFactory messageFactory) {
		this.invoker = invoker;
		this.messageFactory = messageFactory;
	}

	/**
	 * Invokes the service with input as its only argument.
	 * @param input	The request
	 * @return	The service's answer
	 * @throws InvocationTargetException	with the service's fault as its cause
	 */
	public String sendReceive(String input) throws InvocationTargetException {
		Message msg = messageFactory.createMessage();
		// The service takes the request as its only argument, so the body is a one-element array.
		msg.setBody(new Object[] { input });
		Message response;
		try {
			response = invoker.invoke(msg);
		} catch (RuntimeException e) {
			// the runtime throws a component's undeclared exception instead of a fault
			throw new InvocationTargetException(e);
		}
		if (response.isFault()) {
			// A fault body must be a Throwable, or this cast throws ClassCastException.
			throw new InvocationTargetException((Throwable) response.getBody());
		}
		// A normal answer must be a String, or this cast throws ClassCastException.
		return (String) response.getBody();
	}
}
