/*
 * Serializable base for client messages; holds a session UUID that subclasses inherit.
 */
package com.cylazo.service.hwr.packet;

import java.io.Serializable;
import java.util.UUID;

public class DhwrClientData implements Serializable {
	
	private static final long serialVersionUID = 3493967855551997647L;
	
	public UUID session;
}
