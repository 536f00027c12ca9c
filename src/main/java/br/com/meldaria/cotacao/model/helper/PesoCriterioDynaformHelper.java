/*
 * Adjusts the form for PesoCriterioCotacao, whose name arrives through setMainEntityName. For that
 * entity it both ignores and hides the TGFPPC columns DTALTER and CODUSU. The toolbar comes from
 * the superclass, and visitDataSetElement does nothing.
 */
package br.com.meldaria.cotacao.model.helper;

import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;
import br.com.meldaria.modelcore.util.DynaformToolBarManager;

import java.util.ArrayList;
import java.util.Collection;

import org.jdom.Element;

public class PesoCriterioDynaformHelper extends DynaformHelperAdapter {

	private String entityName;

	public void setMainEntityName(String mainEntityName) {
		this.entityName = mainEntityName;
	}

	@Override
	public DynaformToolBarManager getToolBarManager() throws Exception {
		return super.getToolBarManager();
	}

	public Collection<String> getIgnoredFields() throws Exception {
		ArrayList<String> ignoredFields = new ArrayList<String>();

		// Calling equals on the literal means an unset or null entity name gives an empty list
		// instead of throwing.
		if ("PesoCriterioCotacao".equals(this.entityName)) {
			ignoredFields.add("TGFPPC.DTALTER");
			ignoredFields.add("TGFPPC.CODUSU");
		}

		return ignoredFields;
	}

	public Collection<String> getInvisibleFields() throws Exception {
		ArrayList<String> invisibleFields = new ArrayList<String>();

		if ("PesoCriterioCotacao".equals(this.entityName)) {
			invisibleFields.add("TGFPPC.DTALTER");
			invisibleFields.add("TGFPPC.CODUSU");
		}

		return invisibleFields;
	}

	public void visitDataSetElement(Element dataSet) throws Exception {
	}
}
