/*
 * Server reply carrying a session UUID and an available-language string, plus the inherited error
 * code.
 */
package com.cylazo.service.hwr.packet;

import java.util.UUID;

public class DhwrSessionResponseSet extends DhwrServerData {

	private static final long serialVersionUID = 4034815222827332056L;

	public UUID session;
	public String availableLanguage;
}
