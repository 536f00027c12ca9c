/*
 * Gives its form a toolbar with the personalized filter, the form configurer and the copy button
 * turned off, leaving every other option at the DynaformToolBarManager defaults.
 */
package br.com.meldaria.cotacao.model.helper;

import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;
import br.com.meldaria.modelcore.util.DynaformToolBarManager;

public class MultiplasDatasEntregaDynaformHelper extends DynaformHelperAdapter {
	@Override
	public DynaformToolBarManager getToolBarManager() throws Exception {

		DynaformToolBarManager toolBar = new DynaformToolBarManager();
		toolBar.setUsePersonalizedFilter(false);
		toolBar.setUseFormConfigger(false);
		toolBar.setUseDBNavCopyButton(false);

		return toolBar;
	}
}
