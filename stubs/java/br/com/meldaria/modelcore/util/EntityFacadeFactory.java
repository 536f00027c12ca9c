// Stand-in for the ERP platform's entity facade factory.
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;

public class EntityFacadeFactory {

	private static final EntityFacade DWF = new EntityFacade();

	public static EntityFacade getDWFFacade() {
		return DWF;
	}
}
