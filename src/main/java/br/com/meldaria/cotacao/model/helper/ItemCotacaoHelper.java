/*
 * Supplies dynamic-form settings for two entities over TGFITC, ItemCotacao and ColetaItemCotacao,
 * chosen by the name stored through setMainEntityName, which must be called before any getter.
 * getIgnoredFields reads two system parameters up front and then builds a per-entity list. For
 * ColetaItemCotacao it also drops the currency columns when mge.cotacao.trabalha.moeda is false.
 * Both entities add NUMEROOS when the OS-number parameter is false. getInvisibleFields and
 * getToolBarManager branch on the same name, and any other name yields an empty list and a default
 * toolbar.
 */
package br.com.meldaria.cotacao.model.helper;

import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;
import br.com.meldaria.modelcore.util.DynaformToolBarManager;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.util.ArrayList;
import java.util.Collection;

public class ItemCotacaoHelper extends DynaformHelperAdapter {

	private final String ITEM_COTACAO = "ItemCotacao";
	private final String COLETA_ITEM_COTACAO = "ColetaItemCotacao";
	/**
	 * Holds the name given to setMainEntityName. Every getter calls equals on it, so a missing
	 * call ends in NullPointerException.
	 */
	private String entityName;

	@SuppressWarnings("unchecked")
	public Collection<String> getIgnoredFields() throws Exception {
		// Both parameters are read before the branch, so every call fetches them even when the
		// name matches neither entity. An exception from either read aborts the call before any
		// list is built.
		boolean trabMoeCot = isTrabMoeCot();
		boolean usaNroOsCot = isUsaNroOsCot();

		Collection<String> fields = new ArrayList();
		// ItemCotacao ignores 49 fixed columns, or 50 when NUMEROOS is added.
		if (entityName.equals(ITEM_COTACAO)) {
			fields = new ArrayList();
			fields.add("TGFITC.CABECALHO");
			fields.add("TGFITC.DIFERENCIADOR");
			fields.add("TGFITC.ALIQICMS");
			fields.add("TGFITC.ALIQIPI");
			fields.add("TGFITC.CODCONTATO");
			fields.add("TGFITC.CODMOEDA");
			fields.add("TGFITC.CODPARC");
			fields.add("TGFITC.CODTIPVENDA");
			fields.add("TGFITC.CONFIABFORN");
			fields.add("TGFITC.CUSGER");
			fields.add("TGFITC.CUSMEDICM");
			fields.add("TGFITC.CUSREP");
			fields.add("TGFITC.CUSSEMICM");
			fields.add("TGFITC.CUSVARIAVEL");
			fields.add("TGFITC.DHENTREGA");
			fields.add("TGFITC.DIFALIQICMS");
			fields.add("TGFITC.DTCOLETAPRECO");
			fields.add("TGFITC.DTMOEDA");
			fields.add("TGFITC.FATMINIMO");
			fields.add("TGFITC.FRETE");
			fields.add("TGFITC.GARANTIA");
			fields.add("TGFITC.ICMS");
			fields.add("TGFITC.IPI");
			fields.add("TGFITC.MELHOR");
			fields.add("TGFITC.OUTROS");
			fields.add("TGFITC.PERCACRESC");
			fields.add("TGFITC.PERCDESC");
			fields.add("TGFITC.PRAZOENTREGA");
			fields.add("TGFITC.PRAZOMEDIO");
			fields.add("TGFITC.PRAZOVALPROP");
			fields.add("TGFITC.PRECO");
			fields.add("TGFITC.PRECOCALC");
			fields.add("TGFITC.QUALATEND");
			fields.add("TGFITC.QUALPROD");
			fields.add("TGFITC.RESULTCOT");
			fields.add("TGFITC.SITUACAO");
			fields.add("TGFITC.TAXAJURO");
			fields.add("TGFITC.VLRACRESC");
			fields.add("TGFITC.VLRDESC");
			fields.add("TGFITC.VLRMOEDA");
			fields.add("TGFITC.VLRSUBST");
			fields.add("TGFITC.SEQITEMCOT");
			fields.add("TGFITC.TIPOCOLPRECO");
			fields.add("TGFITC.DTLIMPRECO");
			fields.add("TGFITC.ULTVLRUNITCOMP");
			fields.add("TGFITC.ULTCUSGER");
			fields.add("TGFITC.ULTCUSREP");
			fields.add("TGFITC.ULTCUSVAR");
			fields.add("TGFITC.MODFRETE");

			// Se desativado tambem nao mostrar o campo das abas
			if (!usaNroOsCot)
				fields.add("TGFITC.NUMEROOS");

		} else if (entityName.equals(COLETA_ITEM_COTACAO)) {
			// ColetaItemCotacao starts from 24 fixed columns. With both parameters false it grows
			// to 28: the three currency columns plus NUMEROOS. With both true it stays at 24.
			fields.add("TGFITC.CABECALHO");
			fields.add("TGFITC.CENTRESULT");
			fields.add("TGFITC.CODLOCAL");
			fields.add("TGFITC.CODPROD");
			fields.add("TGFITC.DHINICIAL");
			fields.add("TGFITC.DHFINAL");
			fields.add("TGFITC.DIFERENCIADOR");
			fields.add("TGFITC.DTENVIOCOT");
			fields.add("TGFITC.DTLIMITE");
			fields.add("TGFITC.EMPRESA");
			fields.add("TGFITC.FORNECAPROVADO");
			fields.add("TGFITC.MELHORFORNEC");
			fields.add("TGFITC.MELHORPRECO");
			fields.add("TGFITC.NUMCOTACAO");
			fields.add("TGFITC.RESPMINCOT");
			fields.add("TGFITC.SEQITEMCOT");
			fields.add("TGFITC.STATUSENVIO");
			fields.add("TGFITC.STATUSPRECIFICACAO");
			fields.add("TGFITC.TOTALPARCEIROS");
			fields.add("TGFITC.USURESP");
			fields.add("TGFITC.USUSOL");
			fields.add("TGFITC.STATUSPRODCOT");
			fields.add("TGFITC.CODPROJ");
			fields.add("TGFITC.CODNAT");

			// Sem cotacao multimoeda nao mostra os campos de moeda
			if (!trabMoeCot) {
				fields.add("TGFITC.VLRMOEDA");
				fields.add("TGFITC.CODMOEDA");
				fields.add("TGFITC.DTMOEDA");
			}

			// Se desativado nao mostrar o campo das abas
			if (!usaNroOsCot)
				fields.add("TGFITC.NUMEROOS");
		}
		return fields;
	}

	@SuppressWarnings("unchecked")
	public Collection<String> getInvisibleFields() throws Exception {
		// Unlike getIgnoredFields, this list depends on no parameter. Some columns, such as
		// CABECALHO and DIFERENCIADOR, appear in both lists for the same entity.
		Collection<String> fields = new ArrayList();

		if (entityName.equals(COLETA_ITEM_COTACAO)) {
			fields.add("TGFITC.CABECALHO");
			fields.add("TGFITC.QTDCOTADA");
		} else if (entityName.equals(ITEM_COTACAO)) {
			fields.add("TGFITC.CODPRODESP");
			fields.add("TGFITC.DIFERENCIADOR");
			fields.add("TGFITC.CABECALHO");
			fields.add("TGFITC.ULTVLRUNITCOMP");
			fields.add("TGFITC.ULTCUSGER");
			fields.add("TGFITC.ULTCUSREP");
			fields.add("TGFITC.ULTCUSVAR");
		}

		return fields;
	}

	public void setMainEntityName(String mainEntityName) {
		this.entityName = mainEntityName;
	}

	@Override
	public DynaformToolBarManager getToolBarManager() throws Exception {
		DynaformToolBarManager toolBar = new DynaformToolBarManager();
		// Only ItemCotacao turns on the grid printer and the add button. ColetaItemCotacao turns
		// off just the copy button and keeps every other manager default.
		if (this.entityName.equals(ITEM_COTACAO)) {
			toolBar.setUsePersonalizedFilter(false);
			toolBar.setUseGridConfigger(true);
			toolBar.setUseDBNavigator(true);
			toolBar.setUseGridPrinter(true);
			toolBar.setUseFormConfigger(true);
			toolBar.setUseDBNavNavigationButtons(true);
			toolBar.setUseDBNavAddButton(true);
			toolBar.setUseDBNavCopyButton(false);
			toolBar.setUseDBNavRemoveButton(false);
			toolBar.setUseDBNavRefreshButton(false);
			toolBar.setUseDBNavCancelButton(true);
			toolBar.setUseDBNavSaveButton(true);
		} else if (this.entityName.equals(COLETA_ITEM_COTACAO)) {
			toolBar.setUseDBNavCopyButton(false);
		}
		return toolBar;
	}

	/**
	 * Controls whether getIgnoredFields drops VLRMOEDA, CODMOEDA and DTMOEDA for
	 * ColetaItemCotacao. The cast assumes the parameter holds a Boolean.
	 */
	public boolean isTrabMoeCot() throws Exception {
		return (Boolean) MGECoreParameter.getParameter("mge.cotacao.trabalha.moeda");
	}

	/**
	 * A false value adds NUMEROOS to the ignored list of either entity.
	 */
	public boolean isUsaNroOsCot() throws Exception {
		return (Boolean) MGECoreParameter.getParameter("mge.cotacao.usa.numero.os.requisicao");
	}

	/**
	 * Read and cast the same way as the two parameters above.
	 */
	public boolean isDtPadraoMoeCot() throws Exception {
		return (Boolean) MGECoreParameter.getParameter("mge.cotacao.data.padrao.moeda.cotacao");
	}
}
