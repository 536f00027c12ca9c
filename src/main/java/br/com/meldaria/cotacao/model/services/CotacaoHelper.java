/*
 * Runs the purchase-quotation service operations: each public method reads its request XML under
 * "parametros", loads the quotation header, its items (ItemCotacao) and the per-supplier price
 * collections (ColetaItemCotacao) through the entity facade, and writes changes back with
 * setValueObject or createEntity. Items and collections are found by a seven-part key built from
 * XML children: items use partner zero and CABECALHO "S", collections use their own partner and
 * "N". Operations that change collection situations first switch off automatic item-status
 * recalculation through a session property and then set the item status themselves. Supplier
 * suggestions, purchase history, currency rates and order summaries come from native SQL, released
 * in finally blocks.
 */
package br.com.meldaria.cotacao.model.services;

import br.com.meldaria.cotacao.model.entitylisteners.ColetaItemCotacaoListener;
import br.com.meldaria.cotacao.model.to.DadosNotificacaoParceiro;
import br.com.meldaria.cotacao.model.to.FornecedorResumo;
import br.com.meldaria.cotacao.model.to.ProdutoResumo;
import br.com.meldaria.cotacao.model.to.Sugestao;
import br.com.meldaria.cotacao.model.util.ConsultasCotacao;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.ObjectNotFoundException;

import org.jdom.Element;

/**
 * Holds no state of its own beyond the two collaborators, so one instance can serve several
 * operations within the same session.
 */
public class CotacaoHelper {

	/**
	 * Used for every entity lookup, creation and update; the JDBC wrapper is only handed to each
	 * new NativeSql.
	 */
	private final EntityFacade dwfFacade;
	private final JdbcWrapper jdbc;

	public CotacaoHelper(EntityFacade dwfFacade, JdbcWrapper jdbc) {
		this.dwfFacade = dwfFacade;
		this.jdbc = jdbc;
	}

	/**
	 * True when at least one active contact of the partner is flagged for quotation notifications;
	 * buscaTipoColetaPreco turns this into ONLINE or MANUAL.
	 */
	public boolean contatoAcessaPortalCotacao(BigDecimal codParc) throws Exception {
		return !getContatosPortalCotacao(codParc).isEmpty();
	}

	/** Os contatos ativos do parceiro com acesso ao portal de cotação. */
	public Collection<DynamicVO> getContatosPortalCotacao(BigDecimal codParc) throws Exception {
		// The partner code is the only bound parameter; enfileirarEmails queues one message for
		// each contact returned here.
		return dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Contato", "this.CODPARC = ? AND this.ENVIANOTIFCOTA = 'S' AND this.ATIVO = 'S'",
				new Object[] { codParc }));
	}

	public PersistentLocalEntity getItemCotacaoLocalEntityByVo(DynamicVO vo) throws Exception {
		return getEntityByVo("ItemCotacao", vo);
	}

	public PersistentLocalEntity getColetaItemCotacaoLocalEntityByVo(DynamicVO vo) throws Exception {
		return getEntityByVo("ColetaItemCotacao", vo);
	}

	/**
	 * Builds the primary key from the VO's property map through the entity's DAO and then loads
	 * the entity, so a VO reached through a relationship can be turned back into a writable
	 * entity.
	 */
	private PersistentLocalEntity getEntityByVo(String entidade, DynamicVO vo) throws Exception {
		return dwfFacade.findEntityByPrimaryKey(entidade, dwfFacade.getDAOInstance(entidade).getPrimaryKeyFromMap(vo.getProperties()));
	}

	public String getDescricaoInternacionalizada(String chave, String padrao) {
		String descricao = I18nServerSideBundle.getString(chave, CotacaoHelper.class);
		// Falls back to the given default text when the bundle has no entry for the key.
		return descricao == null ? padrao : descricao;
	}

	/** Chave de TGFITC a partir dos elementos NUMCOTACAO, CODPROD, CONTROLE, CODLOCAL e DIFERENCIADOR. */
	private Object[] getChaveItem(Element elem, BigDecimal codParc, String cabecalho) {
		// An empty or null CONTROLE becomes a single space and a missing CODLOCAL or DIFERENCIADOR
		// becomes zero, so the key is always complete; e.g. an element with NUMCOTACAO 5, CODPROD
		// 10 and nothing else gives {5, 10, codParc, " ", 0, cabecalho, 0}. The order matches
		// camposChave in salvarCotacao.
		String controle = XMLUtils.getContentChildAsString(elem, "CONTROLE");
		return new Object[] { XMLUtils.getContentChildAsBigDecimal(elem, "NUMCOTACAO"), XMLUtils.getContentChildAsBigDecimal(elem, "CODPROD"),
				codParc, StringUtils.isEmpty(controle) ? " " : controle,
				BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(elem, "CODLOCAL")), cabecalho,
				BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(elem, "DIFERENCIADOR")) };
	}

	private PersistentLocalEntity getItemCotacao(Element itemElem) throws Exception {
		// Item rows are keyed with partner zero and CABECALHO "S".
		return dwfFacade.findEntityByPrimaryKey("ItemCotacao", getChaveItem(itemElem, BigDecimal.ZERO, "S"));
	}

	private PersistentLocalEntity getColetaItemCotacao(Element coletaElem) throws Exception {
		// The partner comes from the element's own CODPARC child and CABECALHO is "N"; a missing
		// CODPARC leaves null in that key position.
		return dwfFacade.findEntityByPrimaryKey("ColetaItemCotacao",
				getChaveItem(coletaElem, XMLUtils.getContentChildAsBigDecimal(coletaElem, "CODPARC"), "N"));
	}

	/** As coletas de preço (fornecedores) do item. */
	private Collection<PersistentLocalEntity> getColetasItem(DynamicVO itemVO) throws Exception {
		// Filters only by the five item fields, with CONTROLE, CODLOCAL and DIFERENCIADOR taken as
		// stored on the item VO.
		return dwfFacade.findByDynamicFinder(new FinderWrapper("ColetaItemCotacao", "this.NUMCOTACAO = ? AND this.CODPROD = ?"
				+ " AND this.CONTROLE = ? AND this.CODLOCAL = ? AND this.DIFERENCIADOR = ?", new Object[] { itemVO.asBigDecimal("NUMCOTACAO"),
				itemVO.asBigDecimal("CODPROD"), itemVO.asString("CONTROLE"), itemVO.asBigDecimal("CODLOCAL"), itemVO.asBigDecimal("DIFERENCIADOR") }));
	}

	/** Os elementos da lista de parametros (itensCotacao, coletaItensCotacao). */
	@SuppressWarnings("unchecked")
	private List<Element> getLista(ServiceContext ctx, String lista) throws Exception {
		// Both "parametros" and the named list are required; every child of the list is returned,
		// whatever its name.
		return (List<Element>) XMLUtils.getRequiredChild(XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros"), lista).getChildren();
	}

	/** Cria (sem NUMCOTACAO) ou atualiza o cabeçalho da cotação e grava os seus itens. */
	public BigDecimal salvarCotacao(ServiceContext ctx) throws Exception {
		Element cotacaoElem = XMLUtils.getRequiredChild(XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros"), "cotacao");
		EntityDAO daoCabecalho = dwfFacade.getDAOInstance("CabecalhoCotacao");
		Set<String> camposCabecalho = new HashSet<String>(daoCabecalho.getPersistentFieldsByName().keySet());
		// Removed so setCampos never writes the key from the request; for a new header the number
		// is generated on createEntity and read back from the created value object.
		camposCabecalho.remove("NUMCOTACAO");
		BigDecimal numCotacao = XMLUtils.getContentChildAsBigDecimal(cotacaoElem, "NUMCOTACAO");
		// A request without NUMCOTACAO creates a header from default values; with it, the existing
		// header is loaded and updated in place.
		if (numCotacao == null) {
			DynamicVO cabecalhoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CabecalhoCotacao");
			setCampos(daoCabecalho, cabecalhoVO, cotacaoElem, camposCabecalho);
			numCotacao = ((DynamicVO) dwfFacade.createEntity("CabecalhoCotacao", (EntityVO) cabecalhoVO).getValueObject()).asBigDecimal("NUMCOTACAO");
		} else {
			PersistentLocalEntity cabecalho = dwfFacade.findEntityByPrimaryKey("CabecalhoCotacao", new Object[] { numCotacao });
			DynamicVO cabecalhoVO = (DynamicVO) cabecalho.getValueObject();
			setCampos(daoCabecalho, cabecalhoVO, cotacaoElem, camposCabecalho);
			cabecalho.setValueObject((EntityVO) cabecalhoVO);
		}

		EntityDAO daoItem = dwfFacade.getDAOInstance("ItemCotacao");
		String[] camposChave = { "NUMCOTACAO", "CODPROD", "CODPARC", "CONTROLE", "CODLOCAL", "CABECALHO", "DIFERENCIADOR" };
		for (Element itemElem : getLista(ctx, "itensCotacao")) {
			// The product must exist; the first match found is kept to supply the default unit
			// below.
			BigDecimal codProd = XMLUtils.getRequiredContentChildAsBigDecimal(itemElem, "CODPROD");
			Collection<DynamicVO> produtos = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Produto", "this.CODPROD = ?", new Object[] { codProd }));
			if (produtos.isEmpty()) {
				throw new Exception(mensagem("cot_msgProdutoInexistente",
						"O produto %s não existe e não pode ser incluído na cotação.", codProd.toPlainString()));
			}
			// The element's NUMCOTACAO is replaced by the saved header number so getChaveItem
			// builds the key for this quotation, which matters when the header was just created.
			itemElem.removeChild("NUMCOTACAO");
			XMLUtils.addContentElement(itemElem, "NUMCOTACAO", numCotacao);
			PersistentLocalEntity item = null;
			DynamicVO itemVO;
			try {
				item = getItemCotacao(itemElem);
				itemVO = (DynamicVO) item.getValueObject();
			} catch (ObjectNotFoundException e) {
				itemVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ItemCotacao");
				Object[] chave = getChaveItem(itemElem, BigDecimal.ZERO, "S");
				for (int i = 0; i < camposChave.length; i++) {
					itemVO.setProperty(camposChave[i], chave[i]);
				}
				itemVO.setProperty("STATUSPRODCOT", "O");
			}
			// Only these four fields are taken from the request; all other item fields keep their
			// stored or default values.
			setCampos(daoItem, itemVO, itemElem, Arrays.asList("QTDCOTADA", "CODVOL", "DTLIMITE", "RESPMINCOT"));
			if (StringUtils.isEmpty(itemVO.asString("CODVOL"))) {
				itemVO.setProperty("CODVOL", produtos.iterator().next().asString("CODVOL"));
			}
			// A missing minimum number of responses is taken from the
			// "mge.cotacao.minimo.respostas" system parameter.
			if (itemVO.asBigDecimal("RESPMINCOT") == null) {
				itemVO.setProperty("RESPMINCOT", MGECoreParameter.getParameter("mge.cotacao.minimo.respostas"));
			}
			// A null entity means the item was not found above and must be created rather than
			// updated.
			if (item == null) {
				dwfFacade.createEntity("ItemCotacao", (EntityVO) itemVO);
			} else {
				item.setValueObject((EntityVO) itemVO);
			}
		}
		return numCotacao;
	}

	/** Copia para o VO os campos informados que vierem como elementos filhos, com o tipo do campo na entidade. */
	@SuppressWarnings("unchecked")
	private void setCampos(EntityDAO dao, DynamicVO vo, Element elem, Collection<String> campos) throws Exception {
		// Children whose names are not listed are ignored; the DAO converts each text to the
		// field's type, and a repeated child name overwrites the earlier value.
		for (Element campoElem : (List<Element>) elem.getChildren()) {
			if (campos.contains(campoElem.getName())) {
				vo.setProperty(campoElem.getName(), dao.getFieldTypedValue(campoElem.getText(), campoElem.getName()));
			}
		}
	}

	/** Parceiros sugeridos para o item pelos critérios escolhidos (S/N) e a data inicial opcional. */
	public Element buscaSugestaoFornecedores(ServiceContext ctx, NativeSql nSql) throws Exception {
		Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");
		// Only the first element of itensCotacao is used.
		DynamicVO itemVO = (DynamicVO) getItemCotacao(getLista(ctx, "itensCotacao").get(0)).getValueObject();
		Timestamp dataInicio = TimeUtils.toTimestamp(XMLUtils.getContentChildAsString(parametros, "DATAINICIO"));
		// A missing DATAINICIO selects the criterion queries without a period.
		boolean usaPeriodo = dataInicio != null;

		// Insertion-ordered map and set keep criteria in this order and partner codes in the order
		// found, each code only once; e.g. partner 15 returned by both JAFORNECERAM and JACOTARAM
		// appears once.
		Map<String, String> criterios = new LinkedHashMap<String, String>();
		criterios.put("JAFORNECERAM", ConsultasCotacao.queJaForneceram(usaPeriodo));
		criterios.put("JACOTARAM", ConsultasCotacao.queJaCotaram(usaPeriodo));
		criterios.put("PERFILCONSUMO", ConsultasCotacao.quePerfilConsumo());
		criterios.put("PERFILCONSUMOTODOS", ConsultasCotacao.quePerfilConsumoTodos());
		Set<String> parceiros = new LinkedHashSet<String>();
		for (Map.Entry<String, String> criterio : criterios.entrySet()) {
			if ("S".equals(XMLUtils.getContentChildAsString(parametros, criterio.getKey()))) {
				// A fresh NativeSql is built for each criterion flagged "S", replacing the one
				// passed in; DATAINICIO is bound even when null.
				nSql = new NativeSql(jdbc);
				nSql.appendSql(criterio.getValue().replace("--#DTINTERVALO", ""));
				setParametrosItem(nSql, itemVO);
				nSql.setNamedParameter("DATAINICIO", dataInicio);
				try {
					ResultSet rs = nSql.executeQuery();
					while (rs.next()) {
						// The first column of every criterion query is read as the partner code.
						parceiros.add(rs.getBigDecimal(1).toPlainString());
					}
				} finally {
					NativeSql.releaseResources(nSql);
				}
			}
		}

		Element sugestoes = new Element("sugestoes");
		if (!parceiros.isEmpty()) {
			// Codes are joined as text, e.g. "15,22", and passed with usaInClause true.
			for (Sugestao sugestao : buscaDadosSugestao(true, String.join(",", parceiros), dataInicio)) {
				sugestoes.addContent(XMLUtils.buildXMLElementFromObject(sugestao, "sugestao"));
			}
		}
		return sugestoes;
	}

	private void setParametrosItem(NativeSql nSql, DynamicVO itemVO) {
		// These five item fields are the named parameters shared by the criterion, link, supplier
		// and summary queries.
		for (String campo : new String[] { "NUMCOTACAO", "CODPROD", "CONTROLE", "CODLOCAL", "DIFERENCIADOR" }) {
			nSql.setNamedParameter(campo, itemVO.getProperty(campo));
		}
	}

	/** Código, nome, acesso ao portal, última compra e número de notas dos parceiros (lista de códigos). */
	private List<Sugestao> buscaDadosSugestao(boolean usaInClause, String parceiros, Timestamp dataInicio) throws Exception {
		String sql = ConsultasCotacao.queDadosSugestao(usaInClause, ConsultasCotacao.getCampoApresentacao("Parceiro"));
		NativeSql nSql = new NativeSql(jdbc);
		// The date filter replaces #WHEREDATAINICIO only when a date is given, otherwise the
		// marker is removed; String.format then places the comma-separated codes into the query's
		// placeholder as text.
		nSql.appendSql(String.format(sql.replace("#WHEREDATAINICIO", dataInicio == null ? "" : "AND N.DTNEG >= :DATAINICIO"), parceiros));
		nSql.setNamedParameter("DATAINICIO", dataInicio);
		List<Sugestao> sugestoes = new ArrayList<Sugestao>();
		try {
			ResultSet rs = nSql.executeQuery();
			while (rs.next()) {
				sugestoes.add(new Sugestao().createFromResultSet(rs));
			}
		} finally {
			NativeSql.releaseResources(nSql);
		}
		return sugestoes;
	}

	/** Os dados de sugestão de um parceiro digitado pelo comprador e se ele já está no item. */
	public Element buscaDadosNovoFornecedor(ServiceContext ctx, NativeSql nSql) throws Exception {
		BigDecimal codParc = XMLUtils.getRequiredContentChildAsBigDecimal(XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros"), "CODPARC");
		// The partner must exist and be active before any item lookup.
		if (dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Parceiro", "this.CODPARC = ? AND this.ATIVO = 'S'", new Object[] { codParc })).isEmpty()) {
			throw new Exception(mensagem("cot_msgParceiroInvalido",
					"O parceiro %s não existe ou está inativo.", codParc.toPlainString()));
		}
		DynamicVO itemVO = (DynamicVO) getItemCotacao(getLista(ctx, "itensCotacao").get(0)).getValueObject();
		// Called with usaInClause false and a single code; the first returned row becomes the
		// "sugestao" element.
		Element sugestao = XMLUtils.buildXMLElementFromObject(buscaDadosSugestao(false, codParc.toPlainString(), null).get(0), "sugestao");
		// vinculadoItem is "S" when the partner already has a collection on this item.
		XMLUtils.addContentElement(sugestao, "vinculadoItem", possuiVinculo(itemVO, codParc) ? "S" : "N");
		return sugestao;
	}

	private boolean possuiVinculo(DynamicVO itemVO, BigDecimal codParc) throws Exception {
		NativeSql nSql = new NativeSql(jdbc);
		nSql.appendSql(ConsultasCotacao.queVinculoItemCotacaoParceiro());
		setParametrosItem(nSql, itemVO);
		nSql.setNamedParameter("CODPARC", codParc);
		try {
			// Only whether the link query returns at least one row is checked.
			return nSql.executeQuery().next();
		} finally {
			NativeSql.releaseResources(nSql);
		}
	}

	/** Inclui cada parceiro escolhido em cada item em que ainda não está (o listener completa a coleta). */
	@SuppressWarnings("unchecked")
	public void salvarSugestoesFornecedores(ServiceContext ctx, NativeSql nSql) throws Exception {
		// Only children named CODPARC are read; each text is parsed with new BigDecimal, so
		// non-numeric text throws NumberFormatException.
		List<Element> parceiros = XMLUtils.getRequiredChild(XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros"), "parceiros").getChildren("CODPARC");
		for (Element itemElem : getLista(ctx, "itensCotacao")) {
			DynamicVO itemVO = (DynamicVO) getItemCotacao(itemElem).getValueObject();
			for (Element parceiroElem : parceiros) {
				BigDecimal codParc = new BigDecimal(parceiroElem.getTextTrim());
				// Every chosen partner is checked against every listed item, so partners already
				// on an item are skipped there.
				if (!possuiVinculo(itemVO, codParc)) {
					DynamicVO coletaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ColetaItemCotacao");
					// The new collection takes the item's key, quantity and unit, and starts as a
					// pending ("P") non-header row for the partner.
					for (String campo : new String[] { "NUMCOTACAO", "CODPROD", "CONTROLE", "CODLOCAL", "DIFERENCIADOR", "QTDCOTADA", "CODVOL" }) {
						coletaVO.setProperty(campo, itemVO.getProperty(campo));
					}
					coletaVO.setProperty("CODPARC", codParc);
					coletaVO.setProperty("CABECALHO", "N");
					coletaVO.setProperty("SITUACAO", "P");
					dwfFacade.createEntity("ColetaItemCotacao", (EntityVO) coletaVO);
				}
			}
		}
	}

	/** As notas de compra confirmadas do produto desde a data. */
	public Element buscaUltimasCompras(ServiceContext ctx, NativeSql nSql) throws Exception {
		Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");
		// A new NativeSql replaces the one passed in; both CODPROD and DATAINIC are required.
		nSql = new NativeSql(jdbc);
		nSql.appendSql(ConsultasCotacao.queUltimasCompras(ConsultasCotacao.getCampoApresentacao("Parceiro")));
		nSql.setNamedParameter("CODPROD", XMLUtils.getRequiredContentChildAsBigDecimal(parametros, "CODPROD"));
		nSql.setNamedParameter("DATAINIC", XMLUtils.getRequiredContentChildAsTimeStamp(parametros, "DATAINIC"));
		Element ultimasCompras = new Element("ultimasCompras");
		try {
			ResultSet rs = nSql.executeQuery();
			while (rs.next()) {
				Element compra = new Element("ultimaCompra");
				// Every column becomes a child element named after its label, so the response
				// mirrors whatever columns the query returns.
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					XMLUtils.addContentElement(compra, rs.getMetaData().getColumnLabel(i), rs.getObject(i));
				}
				ultimasCompras.addContent(compra);
			}
		} finally {
			NativeSql.releaseResources(nSql);
		}
		return ultimasCompras;
	}

	public Element buscaTipoColetaPreco(ServiceContext ctx, NativeSql nSql) throws Exception {
		BigDecimal codParc = XMLUtils.getRequiredContentChildAsBigDecimal(XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros"), "CODPARC");
		return new Element("TIPOCOLPRECO").setText(contatoAcessaPortalCotacao(codParc) ? "ONLINE" : "MANUAL");
	}

	/**
	 * Envia os itens aos fornecedores online pendentes e enfileira um e-mail por contato notificado.
	 * Retorna "" quando tudo foi enviado, senão a mensagem dos itens não enviados.
	 */
	public String enviarItensCotacao(ServiceContext ctx) throws Exception {
		Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");
		BigDecimal numCotacao = XMLUtils.getRequiredAttributeAsBigDecimal(XMLUtils.getRequiredChild(parametros, "preferenciasCotacao"), "numCotacao");
		// A null CODEMP becomes zero; it becomes part of the notification key.
		BigDecimal codEmp = ((DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoCotacao", new Object[] { numCotacao })).asBigDecimalOrZero("CODEMP");
		List<String> semFornecedorOnline = new ArrayList<String>();
		List<String> naoEnviados = new ArrayList<String>();
		Map<String, DadosNotificacaoParceiro> notificacoes = new LinkedHashMap<String, DadosNotificacaoParceiro>();

		for (Element itemElem : getLista(ctx, "itensCotacao")) {
			PersistentLocalEntity item = getItemCotacao(itemElem);
			DynamicVO itemVO = (DynamicVO) item.getValueObject();
			String produto = getNomeItem(itemVO);
			// Items with status A, F or C are not sent and are reported in the second message
			// list.
			if (Arrays.asList("A", "F", "C").contains(itemVO.asString("STATUSPRODCOT"))) {
				naoEnviados.add(produto);
				continue;
			}
			boolean possuiOnline = false;
			for (PersistentLocalEntity coleta : getColetasItem(itemVO)) {
				DynamicVO coletaVO = (DynamicVO) coleta.getValueObject();
				// Only ONLINE collections count; pending ones move to "E" and the product line
				// "\n- <item name>" is appended to that partner's notification body.
				if ("ONLINE".equals(coletaVO.asString("TIPOCOLPRECO"))) {
					possuiOnline = true;
					if ("P".equals(coletaVO.asString("SITUACAO"))) {
						coletaVO.setProperty("SITUACAO", "E");
						coleta.setValueObject((EntityVO) coletaVO);
						DadosNotificacaoParceiro dados = getDadosNotificacao(notificacoes, coletaVO, numCotacao, codEmp);
						dados.setCorpoEmail(dados.getCorpoEmail() + "\n- " + produto);
					}
				}
			}
			// An item with no ONLINE collection is not stamped with a send date and is reported in
			// the first message list.
			if (!possuiOnline) {
				semFornecedorOnline.add(produto);
				continue;
			}
			// The item VO is read again after the collection updates instead of reusing the one
			// from the start of the loop.
			itemVO = (DynamicVO) item.getValueObject();
			itemVO.setProperty("DTENVIOCOT", TimeUtils.getNow());
			item.setValueObject((EntityVO) itemVO);
		}

		// Emails are queued only after all items are processed, so each partner gets one message
		// listing all of its items.
		for (DadosNotificacaoParceiro dados : notificacoes.values()) {
			enfileirarEmails(dados);
		}

		StringBuilder msg = new StringBuilder();
		if (!semFornecedorOnline.isEmpty()) {
			msg.append(getDescricaoInternacionalizada("cot_msgItensSemFornecedorOnline", "Itens sem fornecedor online, não enviados: "))
					.append(String.join("; ", semFornecedorOnline)).append(". ");
		}
		if (!naoEnviados.isEmpty()) {
			msg.append(getDescricaoInternacionalizada("cot_msgItensAprovadosFechadosCancelados", "Itens aprovados, fechados ou cancelados, não enviados: "))
					.append(String.join("; ", naoEnviados)).append(".");
		}
		// trim drops the trailing space; the result is "" when both lists are empty.
		return msg.toString().trim();
	}

	/** Os dados da notificação do parceiro da coleta na empresa, criados no primeiro produto enviado a ele. */
	private DadosNotificacaoParceiro getDadosNotificacao(Map<String, DadosNotificacaoParceiro> notificacoes, DynamicVO coletaVO,
			BigDecimal numCotacao, BigDecimal codEmp) throws Exception {
		// Key is partner plus "/" plus company, e.g. "15/1"; since codEmp is fixed for the call,
		// there is one entry per partner.
		String chave = coletaVO.asString("CODPARC") + "/" + codEmp;
		DadosNotificacaoParceiro dados = notificacoes.get(chave);
		if (dados == null) {
			// Partner data comes from the collection's Parceiro relationship.
			DynamicVO parceiroVO = coletaVO.asDymamicVO("Parceiro");
			dados = new DadosNotificacaoParceiro();
			dados.setCodParceiro(parceiroVO.asBigDecimal("CODPARC"));
			dados.setCodEmp(codEmp);
			dados.setNomeParceiro(parceiroVO.asString("NOMEPARC"));
			dados.setRazaoSocialParc(parceiroVO.asString("RAZAOSOCIAL"));
			dados.setAssuntoEmail(mensagem("cot_assuntoEmailCotacao", "Cotação de compra nº %s", numCotacao));
			dados.setCorpoEmail("");
			notificacoes.put(chave, dados);
		}
		return dados;
	}

	/** Um e-mail na fila de mensagens para cada contato do parceiro notificado pela cotação. */
	private void enfileirarEmails(DadosNotificacaoParceiro dados) throws Exception {
		// The product list is saved first because setCorpoEmail below overwrites the body for each
		// contact; without this, the second contact's message would embed the first contact's
		// whole text.
		String produtos = dados.getCorpoEmail();
		for (DynamicVO contatoVO : getContatosPortalCotacao(dados.getCodParceiro())) {
			dados.setNomeContato(contatoVO.asString("NOMECONTATO"));
			dados.setEmailContato(contatoVO.asString("EMAIL"));
			dados.setCorpoEmail(mensagem("cot_corpoEmailCotacao",
					"Prezado(a) %s (%s),\n\nOs produtos abaixo aguardam a sua cotação no portal de cotação:%s",
					dados.getNomeContato(), dados.getRazaoSocialParc(), produtos));
			// Each message enters the queue with status "P" and the current time.
			DynamicVO mensagemVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("FilaMensagem");
			mensagemVO.setProperty("DTENTRADA", TimeUtils.getNow());
			mensagemVO.setProperty("STATUS", "P");
			mensagemVO.setProperty("EMAIL", dados.getEmailContato());
			mensagemVO.setProperty("ASSUNTO", dados.getAssuntoEmail());
			mensagemVO.setProperty("MENSAGEM", dados.getCorpoEmail());
			dwfFacade.createEntity("FilaMensagem", (EntityVO) mensagemVO);
		}
	}

	/** Se algum fornecedor do item já passou de pendente (P). */
	public boolean possuiFornecedorNaoPendente(Element itemCotacaoElem) throws Exception {
		// Returns true at the first collection that is not "P"; an item without collections gives
		// false.
		for (PersistentLocalEntity coleta : getColetasItem((DynamicVO) getItemCotacao(itemCotacaoElem).getValueObject())) {
			if (!"P".equals(((DynamicVO) coleta.getValueObject()).asString("SITUACAO"))) {
				return true;
			}
		}
		return false;
	}

	/** Grava QTDCOTADA, CODVOL e DTLIMITE do item e regrava os seus fornecedores (o listener copia quantidade e unidade). */
	public void atualizaProdutoParceiros(ServiceContext ctx) throws Exception {
		// The "parametros" element itself carries both the item key and the fields to save.
		Element itemElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");
		PersistentLocalEntity item = getItemCotacao(itemElem);
		DynamicVO itemVO = (DynamicVO) item.getValueObject();
		setCampos(dwfFacade.getDAOInstance("ItemCotacao"), itemVO, itemElem, Arrays.asList("QTDCOTADA", "CODVOL", "DTLIMITE"));
		item.setValueObject((EntityVO) itemVO);
		for (PersistentLocalEntity coleta : getColetasItem(itemVO)) {
			// Each collection of the item is written back with its own unchanged value object.
			coleta.setValueObject(coleta.getValueObject());
		}
	}

	public Element buscarValorMoeda(ServiceContext ctx) throws Exception {
		Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");
		Element moeda = new Element("moeda");
		XMLUtils.addContentElement(moeda, "VLRMOEDA", getValorMoeda(XMLUtils.getRequiredContentChildAsBigDecimal(parametros, "CODMOEDA"),
				XMLUtils.getRequiredContentChildAsTimeStamp(parametros, "DTMOEDA")));
		return moeda;
	}

	/** A última cotação da moeda até a data. */
	private BigDecimal getValorMoeda(BigDecimal codMoeda, Timestamp data) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		// Rows are sorted newest first and only the first is read, i.e. the latest rate on or
		// before the date; no row raises an error.
		sql.appendSql("SELECT COTACAO FROM TSICMO WHERE CODMOEDA = :CODMOEDA AND DTMOV <= :DTMOEDA ORDER BY DTMOV DESC");
		sql.setNamedParameter("CODMOEDA", codMoeda);
		sql.setNamedParameter("DTMOEDA", data);
		try {
			ResultSet rs = sql.executeQuery();
			if (!rs.next()) {
				throw new Exception(getDescricaoInternacionalizada("cot_msgErroBuscarMoeda", "Erro ao buscar o valor de moeda."));
			}
			return rs.getBigDecimal(1);
		} finally {
			NativeSql.releaseResources(sql);
		}
	}

	/** Grava a moeda, a data e o valor da moeda nas coletas informadas. */
	public void calcularValorMoeda(ServiceContext ctx) throws Exception {
		Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");
		BigDecimal codMoeda = XMLUtils.getRequiredContentChildAsBigDecimal(parametros, "CODMOEDA");
		// When this parameter is true the current time is used and DTMOEDA is not read from the
		// request.
		Timestamp dtMoeda = MGECoreParameter.getParameterAsBoolean("mge.cotacao.data.padrao.moeda.cotacao") ? TimeUtils.getNow()
				: XMLUtils.getRequiredContentChildAsTimeStamp(parametros, "DTMOEDA");
		BigDecimal vlrMoeda = getValorMoeda(codMoeda, dtMoeda);
		// The same currency, date and rate are written to every listed collection.
		for (Element coletaElem : getLista(ctx, "coletaItensCotacao")) {
			PersistentLocalEntity coleta = getColetaItemCotacao(coletaElem);
			DynamicVO coletaVO = (DynamicVO) coleta.getValueObject();
			coletaVO.setProperty("CODMOEDA", codMoeda);
			coletaVO.setProperty("DTMOEDA", dtMoeda);
			coletaVO.setProperty("VLRMOEDA", vlrMoeda);
			coleta.setValueObject((EntityVO) coletaVO);
		}
	}

	public void sugerirMelhorFornecedor(ServiceContext ctx) throws Exception {
		// Switches off automatic item status first, since all collections are rewritten with
		// RESULTCOT and MELHOR.
		desligaStatusAutomatico();
		Map<String, BigDecimal> pesos = new LinkedHashMap<String, BigDecimal>();
		// Each CRITERIO names a collection field read with asBigDecimal; without any weight rows,
		// price alone counts with weight 1.
		for (DynamicVO pesoVO : dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("PesoCriterioCotacao", null))) {
			pesos.put(pesoVO.asString("CRITERIO"), pesoVO.asBigDecimalOrZero("PESO"));
		}
		if (pesos.isEmpty()) {
			pesos.put("PRECO", BigDecimal.ONE);
		}
		for (Element itemElem : getLista(ctx, "itensCotacao")) {
			PersistentLocalEntity itemEntity = getItemCotacao(itemElem);
			DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
			Map<PersistentLocalEntity, DynamicVO> coletas = new LinkedHashMap<PersistentLocalEntity, DynamicVO>();
			List<DynamicVO> respondidas = new ArrayList<DynamicVO>();
			for (PersistentLocalEntity coleta : getColetasItem(itemVO)) {
				DynamicVO coletaVO = (DynamicVO) coleta.getValueObject();
				coletas.put(coleta, coletaVO);
				if (coletaRespondida(coletaVO)) {
					respondidas.add(coletaVO);
				}
			}
			// An item without an answered collection stops the whole operation with an error.
			if (respondidas.isEmpty()) {
				throw new Exception(mensagem("cot_msgItemSemResposta", "O item %s não possui coleta de preço respondida.", getNomeItem(itemVO)));
			}
			// Finds the best value per criterion among answered collections: multiplying compareTo
			// by -1 makes smaller win for CRITERIOS_MENOR_MELHOR; null values are skipped.
			// Example: prices 10 and 8 give 8.
			Map<String, BigDecimal> melhores = new HashMap<String, BigDecimal>();
			for (String criterio : pesos.keySet()) {
				for (DynamicVO coletaVO : respondidas) {
					BigDecimal valor = coletaVO.asBigDecimal(criterio);
					BigDecimal melhor = melhores.get(criterio);
					if (valor != null && (melhor == null || valor.compareTo(melhor) * (CRITERIOS_MENOR_MELHOR.contains(criterio) ? -1 : 1) > 0)) {
						melhores.put(criterio, valor);
					}
				}
			}
			DynamicVO melhorVO = null;
			// Each criterion score is 1 at the best value, best/value where smaller is better,
			// value/best otherwise, and 0 when missing. Example: weights PRECO 2 and PRAZOENTREGA
			// 1, price at best (1) and term 10 against best 5 (0.5) give (2 + 0.5) × 100 / 3 =
			// 83.3333.
			for (DynamicVO coletaVO : respondidas) {
				BigDecimal soma = BigDecimal.ZERO;
				BigDecimal somaPesos = BigDecimal.ZERO;
				for (Map.Entry<String, BigDecimal> peso : pesos.entrySet()) {
					BigDecimal valor = coletaVO.asBigDecimal(peso.getKey());
					BigDecimal melhor = melhores.get(peso.getKey());
					// quem não informou o critério fica com nota 0 nele
					BigDecimal nota = valor == null ? BigDecimal.ZERO : valor.compareTo(melhor) == 0 ? BigDecimal.ONE : CRITERIOS_MENOR_MELHOR.contains(peso.getKey())
							? melhor.divide(valor, BigDecimalUtil.MATH_CTX) : valor.divide(melhor, BigDecimalUtil.MATH_CTX);
					soma = soma.add(nota.multiply(peso.getValue()));
					somaPesos = somaPesos.add(peso.getValue());
				}
				BigDecimal resultado = soma.multiply(new BigDecimal(100)).divide(somaPesos, BigDecimalUtil.MATH_CTX).setScale(4, RoundingMode.HALF_UP);
				coletaVO.setProperty("RESULTCOT", resultado);
				// Higher result wins; on a tie the lower PRECO wins, otherwise the earlier
				// collection is kept.
				int comparacao = melhorVO == null ? 1 : resultado.compareTo(melhorVO.asBigDecimal("RESULTCOT"));
				if (comparacao > 0 || (comparacao == 0 && coletaVO.asBigDecimal("PRECO").compareTo(melhorVO.asBigDecimal("PRECO")) < 0)) {
					melhorVO = coletaVO;
				}
			}
			// Every collection of the item, answered or not, is written with MELHOR "S" only for
			// the chosen VO, compared by identity.
			for (Map.Entry<PersistentLocalEntity, DynamicVO> coleta : coletas.entrySet()) {
				coleta.getValue().setProperty("MELHOR", coleta.getValue() == melhorVO ? "S" : "N");
				coleta.getKey().setValueObject((EntityVO) coleta.getValue());
			}
			// The item records the chosen partner and its price.
			itemVO.setProperty("MELHORFORNEC", melhorVO.asBigDecimal("CODPARC"));
			itemVO.setProperty("MELHORPRECO", melhorVO.asBigDecimal("PRECO"));
			itemEntity.setValueObject((EntityVO) itemVO);
		}
	}

	/** Critérios em que o menor valor é o melhor; nos demais, o maior. */
	private static final List<String> CRITERIOS_MENOR_MELHOR = Arrays.asList("PRECO", "PRAZOENTREGA", "TAXAJURO");

	/** Desliga o recálculo do status do item pelo ColetaItemCotacaoListener: quem altera as coletas define o status. */
	private void desligaStatusAutomatico() {
		// The property stays in the JapeSession after this method returns, so it also applies to
		// the updates made later in the same operation.
		JapeSession.putProperty("habilita.atualizacao.statusproduto.rotina.cotacao", "false");
	}

	/** Coleta respondida pelo fornecedor: situação R ou G e preço informado. */
	private boolean coletaRespondida(DynamicVO coletaVO) {
		String situacao = coletaVO.asString("SITUACAO");
		// A missing price counts as zero, so a collection with situation R or G but no positive
		// price is not answered.
		return ("R".equals(situacao) || "G".equals(situacao)) && coletaVO.asBigDecimalOrZero("PRECO").signum() > 0;
	}

	private String getNomeItem(DynamicVO itemVO) {
		// Gives text like "10 - <product description>" through the item's Produto relationship.
		return itemVO.asString("CODPROD") + " - " + itemVO.asDymamicVO("Produto").asString("DESCRPROD");
	}

	private String mensagem(String chave, String padrao, Object... argumentos) {
		// The arguments must match the %s placeholders of both the default and the translated
		// text.
		return String.format(getDescricaoInternacionalizada(chave, padrao), argumentos);
	}

	public void aprovarColetaItemCotacao(ServiceContext ctx) throws Exception {
		desligaStatusAutomatico();
		for (Element coletaElem : getLista(ctx, "coletaItensCotacao")) {
			// Each listed collection is approved separately; an error on one stops the loop after
			// the earlier ones were already approved.
			aprovarColeta((DynamicVO) getColetaItemCotacao(coletaElem).getValueObject());
		}
	}

	/** Aprova a coleta: as outras coletas respondidas do item ficam não aprovadas e o item, aprovado. */
	private void aprovarColeta(DynamicVO coletaVO) throws Exception {
		// The item is reached through the collection's ItemCotacao relationship and then loaded as
		// a writable entity.
		PersistentLocalEntity itemEntity = getItemCotacaoLocalEntityByVo(coletaVO.asDymamicVO("ItemCotacao"));
		DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
		String statusItem = itemVO.asString("STATUSPRODCOT");
		// Closed or cancelled items cannot be approved, and an already approved item must be
		// disapproved first.
		if ("F".equals(statusItem) || "C".equals(statusItem)) {
			throw new Exception(mensagem("cot_msgItemFechadoCancelado", "O item %s está fechado ou cancelado.", getNomeItem(itemVO)));
		}
		if ("A".equals(statusItem)) {
			throw new Exception(mensagem("cot_msgItemJaAprovado", "O item %s já está aprovado: desaprove-o antes.", getNomeItem(itemVO)));
		}
		BigDecimal codParc = coletaVO.asBigDecimal("CODPARC");
		if (!coletaRespondida(coletaVO)) {
			throw new Exception(mensagem("cot_msgColetaNaoRespondida", "O fornecedor %s não respondeu a cotação do item %s.",
					codParc, getNomeItem(itemVO)));
		}
		// The approved partner's collection becomes "A" and every other answered collection "N";
		// unanswered collections keep their situation.
		for (PersistentLocalEntity coleta : getColetasItem(itemVO)) {
			DynamicVO vo = (DynamicVO) coleta.getValueObject();
			if (codParc.compareTo(vo.asBigDecimal("CODPARC")) == 0 || coletaRespondida(vo)) {
				vo.setProperty("SITUACAO", codParc.compareTo(vo.asBigDecimal("CODPARC")) == 0 ? "A" : "N");
				coleta.setValueObject((EntityVO) vo);
			}
		}
		itemVO.setProperty("STATUSPRODCOT", "A");
		itemVO.setProperty("FORNECAPROVADO", codParc);
		itemEntity.setValueObject((EntityVO) itemVO);
	}

	public void desaprovarColetaItemCotacao(ServiceContext ctx) throws Exception {
		desligaStatusAutomatico();
		for (Element coletaElem : getLista(ctx, "coletaItensCotacao")) {
			DynamicVO coletaVO = (DynamicVO) getColetaItemCotacao(coletaElem).getValueObject();
			PersistentLocalEntity itemEntity = getItemCotacaoLocalEntityByVo(coletaVO.asDymamicVO("ItemCotacao"));
			DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
			// Items with status A may be disapproved; only F and C are rejected.
			if (Arrays.asList("F", "C").contains(itemVO.asString("STATUSPRODCOT"))) {
				throw new Exception(mensagem("cot_msgItemFechadoCancelado", "O item %s está fechado ou cancelado.", getNomeItem(itemVO)));
			}
			for (PersistentLocalEntity coleta : getColetasItem(itemVO)) {
				DynamicVO vo = (DynamicVO) coleta.getValueObject();
				// Approved and not-approved collections go back to "R" when OBS is empty,
				// otherwise to "G".
				if ("A".equals(vo.asString("SITUACAO")) || "N".equals(vo.asString("SITUACAO"))) {
					vo.setProperty("SITUACAO", StringUtils.isEmpty(vo.asString("OBS")) ? "R" : "G");
					coleta.setValueObject((EntityVO) vo);
				}
			}
			itemVO.setProperty("FORNECAPROVADO", null);
			itemEntity.setValueObject((EntityVO) itemVO);
			// O item volta ao status calculado pelas coletas.
			JapeSession.putProperty("habilita.atualizacao.statusproduto.rotina.cotacao", "true");
			// Recalculation runs for this one collection with the flag on and is switched off
			// again so later iterations keep setting statuses by hand.
			new ColetaItemCotacaoListener().atualizaNovoStatusProduto(coletaVO);
			desligaStatusAutomatico();
		}
	}

	public void aprovarMelhorFornecedorItens(ServiceContext ctx) throws Exception {
		desligaStatusAutomatico();
		for (Element itemElem : getLista(ctx, "itensCotacao")) {
			DynamicVO itemVO = (DynamicVO) getItemCotacao(itemElem).getValueObject();
			DynamicVO melhorVO = null;
			// If several collections are marked MELHOR, the last one found is approved.
			for (PersistentLocalEntity coleta : getColetasItem(itemVO)) {
				DynamicVO vo = (DynamicVO) coleta.getValueObject();
				if ("S".equals(vo.asString("MELHOR"))) {
					melhorVO = vo;
				}
			}
			if (melhorVO == null) {
				throw new Exception(mensagem("cot_msgItemSemSugestao", "O item %s não possui sugestão de melhor fornecedor.", getNomeItem(itemVO)));
			}
			// aprovarColeta applies the same status checks as a manual approval.
			aprovarColeta(melhorVO);
		}
	}

	public Element buscaFornecedorTransfItens(ServiceContext ctx) throws Exception {
		Set<FornecedorResumo> fornecedores = new LinkedHashSet<FornecedorResumo>();
		for (Element itemElem : getLista(ctx, "itensCotacao")) {
			NativeSql sql = new NativeSql(jdbc);
			// The item's supplier codes are selected by the embedded subquery and named by TGFPAR,
			// ordered by name.
			sql.appendSql("SELECT P.CODPARC, P.NOMEPARC FROM TGFPAR P WHERE P.CODPARC IN (" + ConsultasCotacao.queFornecedoresItemCotacao()
					+ ") ORDER BY P.NOMEPARC");
			setParametrosItem(sql, (DynamicVO) getItemCotacao(itemElem).getValueObject());
			try {
				ResultSet rs = sql.executeQuery();
				while (rs.next()) {
					// Results from all items are gathered in one insertion-ordered set.
					fornecedores.add(FornecedorResumo.parseFornFromResult(rs));
				}
			} finally {
				NativeSql.releaseResources(sql);
			}
		}
		Element fornecedoresElem = new Element("fornecedores");
		for (FornecedorResumo fornecedor : fornecedores) {
			fornecedoresElem.addContent(XMLUtils.buildXMLElementFromObject(fornecedor, "fornecedor"));
		}
		return fornecedoresElem;
	}

	public Element salvarTransferenciaFornecedor(ServiceContext ctx) throws Exception {
		Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");
		BigDecimal codParcOrigem = XMLUtils.getRequiredContentChildAsBigDecimal(parametros, "CODPARCORIGEM");
		BigDecimal codParcDestino = XMLUtils.getRequiredContentChildAsBigDecimal(parametros, "CODPARCDESTINO");
		// This session flag is set before any collection is removed or created and is not cleared
		// in this method.
		JapeSession.putProperty("transferindoItensEntreFornecedores", "true");
		for (Element itemElem : getLista(ctx, "itensCotacao")) {
			DynamicVO itemVO = (DynamicVO) getItemCotacao(itemElem).getValueObject();
			// The origin collection is loaded by the item key with the origin partner and
			// CABECALHO "N".
			PersistentLocalEntity origem = dwfFacade.findEntityByPrimaryKey("ColetaItemCotacao", getChaveItem(itemElem, codParcOrigem, "N"));
			DynamicVO origemVO = (DynamicVO) origem.getValueObject();
			// An origin that is approved or closed, or a destination already on the item, stops
			// the transfer with an error.
			if ("A".equals(origemVO.asString("SITUACAO")) || "F".equals(origemVO.asString("SITUACAO"))) {
				throw new Exception(mensagem("cot_msgTransfOrigemAprovada", "O fornecedor %s está aprovado ou fechado no item %s.",
						codParcOrigem, getNomeItem(itemVO)));
			}
			if (possuiVinculo(itemVO, codParcDestino)) {
				throw new Exception(mensagem("cot_msgTransfDestinoNoItem", "O fornecedor %s já está no item %s.", codParcDestino, getNomeItem(itemVO)));
			}
			// The clone keeps every value of the origin except the partner, and clears the
			// contact.
			DynamicVO destinoVO = origemVO.buildClone();
			destinoVO.setProperty("CODPARC", codParcDestino);
			destinoVO.setProperty("CODCONTATO", null);
			// A inclusão religa o recálculo do status do item; a exclusão da origem se faz sem ele.
			desligaStatusAutomatico();
			origem.remove();
			dwfFacade.createEntity("ColetaItemCotacao", (EntityVO) destinoVO);
		}
		// Returns the refreshed supplier list for the same items.
		return buscaFornecedorTransfItens(ctx);
	}

	public String cancelarItensCotacao(ServiceContext ctx) throws Exception {
		desligaStatusAutomatico();
		StringBuilder fechados = new StringBuilder();
		for (Element itemElem : getLista(ctx, "itensCotacao")) {
			PersistentLocalEntity itemEntity = getItemCotacao(itemElem);
			DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
			// Closed items are skipped and named in the result; items of any other status are
			// cancelled.
			if ("F".equals(itemVO.asString("STATUSPRODCOT"))) {
				fechados.append(fechados.length() == 0 ? "" : ", ").append(getNomeItem(itemVO));
				continue;
			}
			// Every collection of a cancelled item becomes "C", whatever its situation.
			for (PersistentLocalEntity coleta : getColetasItem(itemVO)) {
				DynamicVO vo = (DynamicVO) coleta.getValueObject();
				vo.setProperty("SITUACAO", "C");
				coleta.setValueObject((EntityVO) vo);
			}
			itemVO.setProperty("STATUSPRODCOT", "C");
			itemEntity.setValueObject((EntityVO) itemVO);
		}
		// Returns null when nothing was skipped, unlike enviarItensCotacao, which returns "".
		return fechados.length() == 0 ? null
				: mensagem("cot_msgItensFechadosNaoCancelados", "Os itens a seguir estão fechados e não foram cancelados: %s.", fechados);
	}

	public void fecharItensCotacao(ServiceContext ctx) throws Exception {
		desligaStatusAutomatico();
		for (Element itemElem : getLista(ctx, "itensCotacao")) {
			PersistentLocalEntity itemEntity = getItemCotacao(itemElem);
			DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
			// Only approved items can be closed; the error stops the loop after earlier items were
			// already closed in this call.
			if (!"A".equals(itemVO.asString("STATUSPRODCOT"))) {
				throw new Exception(mensagem("cot_msgItemNaoAprovado", "O item %s não está aprovado.", getNomeItem(itemVO)));
			}
			for (PersistentLocalEntity coleta : getColetasItem(itemVO)) {
				DynamicVO vo = (DynamicVO) coleta.getValueObject();
				// Only the approved collection is moved to "F"; the others keep their situation.
				if ("A".equals(vo.asString("SITUACAO"))) {
					vo.setProperty("SITUACAO", "F");
					coleta.setValueObject((EntityVO) vo);
				}
			}
			itemVO.setProperty("STATUSPRODCOT", "F");
			itemEntity.setValueObject((EntityVO) itemVO);
		}
	}

	public Element buscaResumoItensAprovForn(ServiceContext ctx) throws Exception {
		// CODPARC is optional here.
		BigDecimal codParc = XMLUtils.getContentChildAsBigDecimal(XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros"), "CODPARC");
		Map<FornecedorResumo, List<ProdutoResumo>> pedidos = new LinkedHashMap<FornecedorResumo, List<ProdutoResumo>>();
		for (Element itemElem : getLista(ctx, "itensCotacao")) {
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(ConsultasCotacao.queFornResumoItensAprovados(dwfFacade).replace("#FILTROCODPARC#", "AND IT.CODPARC = :CODPARC"));
			setParametrosItem(sql, (DynamicVO) getItemCotacao(itemElem).getValueObject());
			sql.setNamedParameter("CODPARC", codParc);
			// Without a partner the ONLYCODPARC block is removed from the query; with one, only
			// its comment markers are removed, keeping the partner filter.
			if (codParc == null) {
				sql.removeSQLBlock("ONLYCODPARC");
			} else {
				sql.removeSQLComment("ONLYCODPARC");
			}
			try {
				ResultSet rs = sql.executeQuery();
				while (rs.next()) {
					FornecedorResumo fornecedor = FornecedorResumo.parseItemFromResult(rs);
					// Products are grouped by supplier in the order suppliers first appear across
					// all items.
					if (!pedidos.containsKey(fornecedor)) {
						pedidos.put(fornecedor, new ArrayList<ProdutoResumo>());
					}
					pedidos.get(fornecedor).add(ProdutoResumo.parseFromXMLeRS(itemElem, rs));
				}
			} finally {
				NativeSql.releaseResources(sql);
			}
		}
		Element fornecedoresElem = new Element("fornecedores");
		for (Map.Entry<FornecedorResumo, List<ProdutoResumo>> pedido : pedidos.entrySet()) {
			BigDecimal total = BigDecimal.ZERO;
			for (ProdutoResumo produto : pedido.getValue()) {
				// The supplier total is the sum of quantity times price with additions and
				// discounts, e.g. 2 × 5.00 + 1 × 3.00 = 13.00, and the item count is the list
				// size.
				total = total.add(produto.getQtde().multiply(produto.getPrecoAcrescDesc()));
			}
			pedido.getKey().setQtdItens((float) pedido.getValue().size());
			pedido.getKey().setTotalItens(total);
			Element cabPedido = FornecedorResumo.getXmlItemFornecedorResumo(pedido.getKey());
			for (ProdutoResumo produto : pedido.getValue()) {
				cabPedido.addContent(ProdutoResumo.getXmlItemProdutoResumo(produto));
			}
			fornecedoresElem.addContent(cabPedido);
		}
		return fornecedoresElem;
	}
}
