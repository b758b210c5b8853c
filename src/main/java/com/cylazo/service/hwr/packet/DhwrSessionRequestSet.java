/*
 * Client request with a key and model name, plus the inherited session field.
 */
package com.cylazo.service.hwr.packet;

public class DhwrSessionRequestSet extends DhwrClientData {
	private static final long serialVersionUID = 1L;
	
	public String key;
	public String modelName;
	
}
