/*
 * Configures the dynamic form for ColetaItemCotacao. A caller first passes the entity name through
 * setMainEntityName, and getIgnoredFields and getToolBarManager then branch on that stored name.
 * For ColetaItemCotacao, getIgnoredFields returns a fixed list of TGFITC columns, plus NUMEROOS
 * when the OS-number parameter is false. The toolbar keeps navigation, cancel, save and the grid
 * and form configurers. Any other name gets an empty list and an untouched toolbar.
 */
package br.com.meldaria.cotacao.model.helper;

import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;
import br.com.meldaria.modelcore.util.DynaformToolBarManager;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.util.ArrayList;
import java.util.Collection;

public class ColetaItemCotacaoManualHelper extends DynaformHelperAdapter {

	private final String ITEM_COTACAO = "ItemCotacao";
	private final String COLETA_ITEM_COTACAO = "ColetaItemCotacao";
	/**
	 * Set only by setMainEntityName. Both getters call equals on it, so they throw
	 * NullPointerException if it was never set.
	 */
	private String entityName;

	@SuppressWarnings("unchecked")
	public Collection<String> getIgnoredFields() throws Exception {
		Collection<String> fields = new ArrayList();

		if (entityName.equals(COLETA_ITEM_COTACAO)) {
			fields = new ArrayList();
			fields.add("TGFITC.CENTRESULT");
			fields.add("TGFITC.CODNAT");
			fields.add("TGFITC.CODPARC");
			fields.add("TGFITC.CODPROJ");
			fields.add("TGFITC.DHFINAL");
			fields.add("TGFITC.DHINICIAL");
			fields.add("TGFITC.DTENVIOCOT");
			fields.add("TGFITC.DTLIMITE");
			fields.add("TGFITC.EMPRESA");
			fields.add("TGFITC.MELHORFORNEC");
			fields.add("TGFITC.FORNECAPROVADO");
			fields.add("TGFITC.MELHORPRECO");
			fields.add("TGFITC.PRECOCALC");
			fields.add("TGFITC.RESPMINCOT");
			fields.add("TGFITC.SEQITEMCOT");
			fields.add("TGFITC.STATUSENVIO");
			fields.add("TGFITC.STATUSPRECIFICACAO");
			fields.add("TGFITC.STATUSPRODCOT");
			fields.add("TGFITC.TOTALPARCEIROS");
			fields.add("TGFITC.USURESP");
			fields.add("TGFITC.USUSOL");

			// Se desativado nao mostrar o campo das abas
			if (!this.isUsaNroOsCot())
				fields.add("TGFITC.NUMEROOS");

		}

		return fields;
	}

	public void setMainEntityName(String mainEntityName) {
		this.entityName = mainEntityName;
	}

	@Override
	public DynaformToolBarManager getToolBarManager() throws Exception {
		DynaformToolBarManager toolBar = new DynaformToolBarManager();
		// Other names skip every setter, so the fresh DynaformToolBarManager keeps its own
		// defaults.
		if (this.entityName.equals(COLETA_ITEM_COTACAO)) {
			toolBar.setUsePersonalizedFilter(false);
			toolBar.setUseGridConfigger(true);
			toolBar.setUseDBNavigator(true);
			toolBar.setUseGridPrinter(false);
			toolBar.setUseFormConfigger(true);
			toolBar.setUseDBNavNavigationButtons(true);
			toolBar.setUseDBNavAddButton(false);
			toolBar.setUseDBNavCopyButton(false);
			toolBar.setUseDBNavRemoveButton(false);
			toolBar.setUseDBNavRefreshButton(false);
			toolBar.setUseDBNavCancelButton(true);
			toolBar.setUseDBNavSaveButton(true);
			toolBar.setUseDBNavAttachmentButton(false);
		}
		return toolBar;
	}

	public boolean isUsaNroOsCot() throws Exception {
		// The cast assumes the parameter holds a Boolean. It is fetched on each call rather than
		// kept in a field, so getIgnoredFields reflects the value at the time it runs.
		return (Boolean) MGECoreParameter.getParameter("mge.cotacao.usa.numero.os.requisicao");
	}

}
