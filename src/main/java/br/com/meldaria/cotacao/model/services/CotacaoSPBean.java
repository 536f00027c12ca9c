/*
 * Exposes quotation operations as an EJB session bean whose public methods each take a
 * ServiceContext, read input from its request XML and write results into its response body. Most
 * methods share one shape: open a JapeSession, get the DWF entity facade and its JDBC wrapper,
 * open the JDBC session, hand both to a new CotacaoHelper that does the work, then close the JDBC
 * session and the JapeSession in finally. Failures in those methods go through
 * throwsMGEExceptionRollingBack, which marks the container transaction rollback-only before
 * rethrowing. calcularCustosImpostos, salvarProvisaoEntrega, definirProdutoEspecifico and
 * getPreferences do their own work instead of delegating to the helper.
 */
package br.com.meldaria.cotacao.model.services;

import br.com.meldaria.cotacao.simulador.SimuladorCustoImpostos;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * The only state the bean holds is context, set by the container, and FIELDS_TGFITC_COT, which
 * getPreferences fills and getField reads.
 */
public class CotacaoSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;

	/**
	 * Set by setSessionContext and read only by throwsMGEExceptionRollingBack. The EJB container
	 * calls setSessionContext before any business method, so it is set before a failure can occur.
	 */
	protected SessionContext context;

	/**
	 * Field descriptors of the ItemCotacaoParceiro entity, keyed by field name. It is null until
	 * getPreferences assigns it, and getField dereferences it, so getField may only run after that
	 * assignment. A field name absent from this map makes getField mark the field protected.
	 */
	private Map<String, EntityPropertyDescriptor> FIELDS_TGFITC_COT;

	/**
	 * Keys are TABLE.FIELD and each value tells whether the field is always reported as protected.
	 * A false value does not make a field editable by itself: getField still protects it when its
	 * name is absent from FIELDS_TGFITC_COT.
	 */
	private static final Map<String, Boolean> AVAILABLE_FORM_FIELDS = new HashMap<String, Boolean>();
	/**
	 * Maps a field name that has no table to its display label. getPreferences adds these entries
	 * to both the form list and the grid list, always as protected.
	 */
	private static final Map<String, String> CUSTOM_FORM_FIELDS;
	static {
		// These keys belong to the TGFITC_COT table. The entries set to true, such as PRAZOPARC,
		// IPI and ICMS, are reported protected whatever the entity metadata says.
		AVAILABLE_FORM_FIELDS.put("TGFITC_COT.CONDPAGT", false);// pgto
		AVAILABLE_FORM_FIELDS.put("TGFITC_COT.PRAZOPARC", true);// Prazo pgto
		AVAILABLE_FORM_FIELDS.put("TGFITC_COT.QTDPARCPAGT", true);// Parc
		AVAILABLE_FORM_FIELDS.put("TGFITC_COT.OBS", false);
		AVAILABLE_FORM_FIELDS.put("TGFITC_COT.PRECO", false);
		AVAILABLE_FORM_FIELDS.put("TGFITC_COT.IPI", true);
		AVAILABLE_FORM_FIELDS.put("TGFITC_COT.ALIQIPI", false);// Aliq. IPI
		AVAILABLE_FORM_FIELDS.put("TGFITC_COT.ICMS", true);
		AVAILABLE_FORM_FIELDS.put("TGFITC_COT.ALIQICMS", false);// Aliq.ICMS
		AVAILABLE_FORM_FIELDS.put("TGFITC_COT.FRETE", false);
		AVAILABLE_FORM_FIELDS.put("TGFITC_COT.MODFRETE", false);
		AVAILABLE_FORM_FIELDS.put("TGFITC_COT.VLRDESC", true);// Desconto
		AVAILABLE_FORM_FIELDS.put("TGFITC_COT.PERCDESC", false);// Desconto %
		AVAILABLE_FORM_FIELDS.put("TGFITC_COT.VLRSUBST", false);
		AVAILABLE_FORM_FIELDS.put("TGFITC_COT.DHENTREGA", false);
		AVAILABLE_FORM_FIELDS.put("TGFITC_COT.VLRACRESC", false);// Acrescimo
		AVAILABLE_FORM_FIELDS.put("TGFITC_COT.PERCACRESC", false);// Percentual
		AVAILABLE_FORM_FIELDS.put("TGFITC_COT.OUTROS", false);// Outros
		AVAILABLE_FORM_FIELDS.put("TGFITC_COT.TAXAJURO", false);
		AVAILABLE_FORM_FIELDS.put("TGFITC_COT.PRAZOMEDIO", false);
		AVAILABLE_FORM_FIELDS.put("TGFITC_COT.PRAZOENTREGA", false);
		AVAILABLE_FORM_FIELDS.put("TGFITC_COT.GARANTIA", false);

		// Every entry in this group and the next is true, so each listed item, product and header
		// field is always reported as protected.
		AVAILABLE_FORM_FIELDS.put("TGFITC.NUMCOTACAO", true);
		AVAILABLE_FORM_FIELDS.put("TGFITC.DTENVIOCOT", true);
		AVAILABLE_FORM_FIELDS.put("TGFPRO.COMPLDESC", true);
		AVAILABLE_FORM_FIELDS.put("TGFPRO.FABRICANTE", true);
		AVAILABLE_FORM_FIELDS.put("TGFPRO.CARACTERISTICAS", true);
		AVAILABLE_FORM_FIELDS.put("TGFPRO.NCM", true);

		AVAILABLE_FORM_FIELDS.put("TGFCOT.DHINIC", true);
		AVAILABLE_FORM_FIELDS.put("TGFCOT.DHFINAL", true);

		CUSTOM_FORM_FIELDS = new HashMap<String, String>();
		CUSTOM_FORM_FIELDS.put("OBSCOMPRADOR", "Observação do Comprador");
		CUSTOM_FORM_FIELDS.put("QTDCOTADA", "Qtd. cotada");
		CUSTOM_FORM_FIELDS.put("APEMPRESA", "Empresa");
		CUSTOM_FORM_FIELDS.put("PRECOTOTAL", "Preço total");
		CUSTOM_FORM_FIELDS.put("DESCRVOL", "Unidade");
		CUSTOM_FORM_FIELDS.put("REJEITADO", "Rejeição/Motivo");
		CUSTOM_FORM_FIELDS.put("DESCRLOCAL", "Local");
	}

	/**
	 * Uses the same key format as AVAILABLE_GRID_FIELDS' form counterpart. Every value here is
	 * true, so each of these grid fields is reported as protected.
	 */
	private static final Map<String, Boolean> AVAILABLE_GRID_FIELDS = new HashMap<String, Boolean>();
	/**
	 * Extra columns with no table that getPreferences adds to the grid list only, unprotected.
	 */
	private static final Map<String, String> CUSTOM_GRID_FIELDS;
	static {
		AVAILABLE_GRID_FIELDS.put("TGFPRO.CODPROD", true);// Codigo
		AVAILABLE_GRID_FIELDS.put("TGFPRO.MARCA", true);// Marca
		AVAILABLE_GRID_FIELDS.put("TGFITC.CONTROLE", true);// Controle
		AVAILABLE_GRID_FIELDS.put("TGFPAP.CODPROPARC", true);// Cod.
		AVAILABLE_GRID_FIELDS.put("TGFPAP.DESCRPROPARC", true);// Descrição
		AVAILABLE_GRID_FIELDS.put("TGFITC.DTLIMITE", true);// Aguardando
		AVAILABLE_GRID_FIELDS.put("TGFPRO.REFERENCIA", true);
		AVAILABLE_GRID_FIELDS.put("TGFPRO.REFFORN", true);

		CUSTOM_GRID_FIELDS = new HashMap<String, String>();
		CUSTOM_GRID_FIELDS.put("DESCRPROD", "Descrição do produto");
	}

	/**
	 * Copies system parameter values into the response body, one element per parameter under a
	 * fixed tag name that the client reads. For example, the value of com.decimais.custo goes out
	 * as CUSTODEC. Nothing is read from the request. Errors are rethrown through
	 * MGEModelException.throwMe without marking the transaction rollback-only.
	 */
	public void carregarParametros(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			// Buscar parâmetro utiliza local
			XMLUtils.addContentElement(ctx.getBodyElement(),
					"UTILIZALOCAL", MGECoreParameter.getParameter("com.utiliza.local"));
			XMLUtils.addContentElement(ctx.getBodyElement(),
					"UTILIZCONTROLE", MGECoreParameter.getParameter("com.utiliza.controle"));

			// Buscar os parametros da tela.
            XMLUtils.addContentElement(ctx.getBodyElement(), "TRABMOECOT", MGECoreParameter.getParameter("mge.cotacao.trabalha.moeda"));
            XMLUtils.addContentElement(ctx.getBodyElement(), "USANROOSCOT", MGECoreParameter.getParameter("mge.cotacao.usa.numero.os.requisicao"));
            XMLUtils.addContentElement(ctx.getBodyElement(), "EXIGCRCFR", MGECoreParameter.getParameter("fin.exige.centroresultado.financeiro"));
            XMLUtils.addContentElement(ctx.getBodyElement(), "EXIGNATCFR", MGECoreParameter.getParameter("fin.exige.natureza.financeiro"));
            XMLUtils.addContentElement(ctx.getBodyElement(), "ALERTRESPMINCOT", MGECoreParameter.getParameter("mge.cotacao.minimo.respostas"));
            XMLUtils.addContentElement(ctx.getBodyElement(), "CODPRODGENCOT", MGECoreParameter.getParameter("mge.cotacao.diferenciador.produto"));
            XMLUtils.addContentElement(ctx.getBodyElement(), "CUSTODEC", MGECoreParameter.getParameter("com.decimais.custo"));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// The JDBC session is closed before the JapeSession, the reverse of the order in which
			// they were opened. The null check covers a failure that happens before getJdbcWrapper
			// has returned.
			if (jdbc != null) {
				jdbc.closeSession();
			}

			JapeSession.close(hnd);
		}
	}

	/**
	 * Looks up the product whose code comes in the codProd attribute of the required parametros
	 * element. It answers with a produto element holding that product's stock-control, decimal,
	 * grouping, local and brand settings.
	 */
	public void carregaConfigProduto(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			Element parametros = XMLUtils
					.getRequiredChild(ctx.getRequestBody(), "parametros");
			String codProd = XMLUtils.getAttributeAsString(parametros,
					"codProd");
			DynamicVO produtoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{codProd});
			
			// A null lookup result leaves the response without a produto element, the same outcome
			// as the ObjectNotFoundException branch below.
			if (produtoVO != null){
				Element produto = new Element("produto");

				// Monta o elemento de resposta.
				XMLUtils.addContentElement(produto, "TIPCONTEST",
						produtoVO.asString("TIPCONTEST"));
				XMLUtils.addContentElement(produto, "LISCONTEST",
						produtoVO.asString("LISCONTEST"));
				XMLUtils.addContentElement(produto, "TITCONTEST",
						produtoVO.asString("TITCONTEST"));
				XMLUtils.addContentElement(produto, "DECQTD",
						produtoVO.asBigDecimal("DECQTD"));
				XMLUtils.addContentElement(produto, "DECVLR",
						produtoVO.asBigDecimal("DECVLR"));
				XMLUtils.addContentElement(produto, "AGRUPMIN",
						produtoVO.asBigDecimal("AGRUPMIN"));
				XMLUtils.addContentElement(produto, "USALOCAL",
						produtoVO.asString("USALOCAL"));
				XMLUtils.addContentElement(produto, "MARCA",
						produtoVO.asString("MARCA"));
				ctx.getBodyElement().addContent(produto);
			}
		} catch (ObjectNotFoundException ex) {
			// Produto inexistente: nada a retornar.
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
			JapeSession.close(hnd);
		}
	}

	/**
	 * Delegates to CotacaoHelper.aprovarColetaItemCotacao, which reads its own input from ctx. Any
	 * exception marks the container transaction rollback-only, so changes made in that transaction
	 * are not committed.
	 */
	public void aprovarCotacao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			CotacaoHelper helper = new CotacaoHelper(dwfFacade, jdbc);
			helper.aprovarColetaItemCotacao(ctx);
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Mirrors aprovarCotacao but calls desaprovarColetaItemCotacao. It uses the same session order
	 * and the same rollback on failure.
	 */
	public void desaprovarCotacao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			CotacaoHelper helper = new CotacaoHelper(dwfFacade, jdbc);
			helper.desaprovarColetaItemCotacao(ctx);
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
			JapeSession.close(hnd);
		}
	}

	/**
	 * Delegates the update to CotacaoHelper with the facade and an open JDBC session. It adds
	 * nothing to the response and rolls back the container transaction on any failure.
	 */
	public void atualizaProdutoParceiros(ServiceContext ctx)
			throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			CotacaoHelper helper = new CotacaoHelper(dwfFacade, jdbc);
			helper.atualizaProdutoParceiros(ctx);
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}

			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Answers a query rather than changing data. The required parametros element is passed to
	 * possuiFornecedorNaoPendente, and the result is written to the response under the element
	 * name possuiFornecNaoPendenete, which the client must match exactly.
	 */
	public void podeAtualizaProdutoParceiros(ServiceContext ctx)
			throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			CotacaoHelper helper = new CotacaoHelper(dwfFacade, jdbc);
			Element itemCotacaoElem = XMLUtils.getRequiredChild(
					ctx.getRequestBody(), "parametros");
			XMLUtils.addContentElement(ctx.getBodyElement(), "possuiFornecNaoPendenete", helper.possuiFornecedorNaoPendente(itemCotacaoElem));
			
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}

			JapeSession.close(hnd);
		}
	}

	/**
	 * Appends the element returned by CotacaoHelper.buscarValorMoeda to the response. Errors are
	 * not rolled back here. They are replaced by a new Exception that carries only a message, so
	 * the caller sees that text and not the original exception.
	 */
	public void buscarValorMoeda(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		CotacaoHelper helper = null;
		try {
			hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			helper = new CotacaoHelper(dwfFacade, jdbc);
			Element vlrMoedaElem = helper.buscarValorMoeda(ctx);
			ctx.getBodyElement().addContent(vlrMoedaElem);
		} catch (Exception e) {
			// helper is null when the failure happened before it was built, for example in
			// JapeSession.open or openSession, and then the fixed text is used. Otherwise the
			// helper looks the message up by key, with the same text as fallback.
			throw new Exception(helper == null ? "Erro ao buscar o valor de moeda." :
					helper.getDescricaoInternacionalizada("cot_msgErroBuscarMoeda",
					"Erro ao buscar o valor de moeda."));
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
			JapeSession.close(hnd);
		}
	}

	/**
	 * Same structure and error handling as buscarValorMoeda. Nothing is appended to the response
	 * here; the helper receives ctx and any output is left to it.
	 */
	public void calcularValorMoeda(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		CotacaoHelper helper = null;
		try {
			hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			helper = new CotacaoHelper(dwfFacade, jdbc);
			helper.calcularValorMoeda(ctx);
		} catch (Exception e) {
			throw new Exception(helper == null ? "Erro ao calcular os valores de moeda." :
					helper.getDescricaoInternacionalizada("cot_msgErroCalcularMoeda",
					"Erro ao calcular os valores de moeda."));
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
			JapeSession.close(hnd);
		}
	}

	/**
	 * Delegates cancellation to the helper. When the returned text is not empty by
	 * StringUtils.isEmpty, it is passed to the client in an MSG element; otherwise no MSG element
	 * is added.
	 */
	public void cancelarCotacao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			CotacaoHelper helper = new CotacaoHelper(dwfFacade, jdbc);
			String result = helper.cancelarItensCotacao(ctx);
			if(!StringUtils.isEmpty(result)){
				XMLUtils
					.addContentElement(ctx.getBodyElement(), "MSG",	result);
			}

		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
			JapeSession.close(hnd);
		}
	}

	/**
	 * Handles the helper's enviarItensCotacao result the same way cancelarCotacao handles its
	 * result, adding an MSG element only when the text is not empty.
	 */
	public void enviarProdutosCotacao(ServiceContext ctx)
			throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			
			hnd = JapeSession.open();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			CotacaoHelper helper = new CotacaoHelper(dwfFacade, jdbc);
			String result = helper.enviarItensCotacao(ctx);
			if(!StringUtils.isEmpty(result)){
				XMLUtils
					.addContentElement(ctx.getBodyElement(), "MSG",	result);
			}

		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {

			if (jdbc != null) {
				jdbc.closeSession();
			}
			JapeSession.close(hnd);
		}
	}

	/**
	 * Delegates to aprovarMelhorFornecedorItens. Nothing is written to the response, so the client
	 * learns of success only by the absence of an error.
	 */
	public void aprovarMelhorFornecedor(ServiceContext ctx)
			throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			CotacaoHelper helper = new CotacaoHelper(dwfFacade, jdbc);
			helper.aprovarMelhorFornecedorItens(ctx);

		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
			JapeSession.close(hnd);
		}
	}

	/**
	 * Saves through the helper and answers with a cotacao element. Its NUMCOTACAO attribute is the
	 * value salvarCotacao returns, so the client gets the number of the saved quotation in the
	 * same call.
	 */
	public void salvarCotacao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			CotacaoHelper helper = new CotacaoHelper(dwfFacade, jdbc);
			Element cotacElem = new Element("cotacao");
			XMLUtils.setAttibuteValue(cotacElem, "NUMCOTACAO", helper
					.salvarCotacao(ctx));
			ctx.getBodyElement().addContent(cotacElem);

		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {

			if (jdbc != null) {
				jdbc.closeSession();
			}
			JapeSession.close(hnd);
		}
	}

	/**
	 * Adds the element built by the helper's buscaSugestaoFornecedores as a child of the response
	 * body, with rollback on any failure.
	 */
	public void buscaSugestaoFornecedores(ServiceContext ctx)
			throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql nSqlSugestao = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			CotacaoHelper helper = new CotacaoHelper(dwfFacade, jdbc);
			Element sugestaoList = helper.buscaSugestaoFornecedores(ctx,
					nSqlSugestao);
			ctx.getBodyElement().addContent(sugestaoList);

		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			NativeSql.releaseResources(nSqlSugestao);

			if (jdbc != null) {
				jdbc.closeSession();
			}
			JapeSession.close(hnd);
		}
	}

	/**
	 * Adds the element built by the helper's buscaDadosNovoFornecedor as a child of the response
	 * body, with rollback on any failure.
	 */
	public void buscaDadosNovoFornecedor(ServiceContext ctx)
			throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql nSqlSugestao = null;
		try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			hnd = JapeSession.open();
			
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			CotacaoHelper helper = new CotacaoHelper(dwfFacade, jdbc);
			Element sugestaoList = helper.buscaDadosNovoFornecedor(ctx,
					nSqlSugestao);
			ctx.getBodyElement().addContent(sugestaoList);

		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			NativeSql.releaseResources(nSqlSugestao);

			if (jdbc != null) {
				jdbc.closeSession();
			}
			JapeSession.close(hnd);
		}
	}

	/**
	 * Saves through the helper's salvarTransferenciaFornecedor and returns the element that call
	 * produces, so the client receives the result of the save in the same response.
	 */
	public void salvarTransferenciaFornecedor(ServiceContext ctx)
			throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            hnd = JapeSession.open();
            
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			CotacaoHelper helper = new CotacaoHelper(dwfFacade, jdbc);
			Element fornecedores = helper.salvarTransferenciaFornecedor(ctx);
			ctx.getBodyElement().addContent(fornecedores);

		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
			JapeSession.close(hnd);
		}
	}

	/**
	 * Persists through the helper's salvarSugestoesFornecedores. No response content is added, and
	 * any failure marks the transaction rollback-only.
	 */
	public void salvarSugestoesFornecedores(ServiceContext ctx)
			throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql nSqlSugestao = null;
		try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            hnd = JapeSession.open();

			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			CotacaoHelper helper = new CotacaoHelper(dwfFacade, jdbc);
			helper.salvarSugestoesFornecedores(ctx, nSqlSugestao);

		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			NativeSql.releaseResources(nSqlSugestao);

			if (jdbc != null) {
				jdbc.closeSession();
			}
			JapeSession.close(hnd);
		}
	}

	/**
	 * Adds the element built by the helper's buscaUltimasCompras as a child of the response body.
	 */
	public void buscaUltimasCompras(ServiceContext ctx)
			throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql nSqlUltCompras = null;
		try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            hnd = JapeSession.open();

			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			CotacaoHelper helper = new CotacaoHelper(dwfFacade, jdbc);
			Element ultimaCompraList = helper.buscaUltimasCompras(ctx,
					nSqlUltCompras);
			ctx.getBodyElement().addContent(ultimaCompraList);

		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			NativeSql.releaseResources(nSqlUltCompras);
			if (jdbc != null) {
				jdbc.closeSession();
			}
			JapeSession.close(hnd);
		}
	}

	/**
	 * Adds the element built by the helper's buscaFornecedorTransfItens as a child of the response
	 * body.
	 */
	public void buscaFornTransfItens(ServiceContext ctx)
			throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			hnd = JapeSession.open();
			
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			CotacaoHelper helper = new CotacaoHelper(dwfFacade, jdbc);
			Element fornecedores = helper.buscaFornecedorTransfItens(ctx);
			ctx.getBodyElement().addContent(fornecedores);

		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
			JapeSession.close(hnd);
		}
	}

	/**
	 * Adds the element built by the helper's buscaResumoItensAprovForn as a child of the response
	 * body.
	 */
	public void buscaResumoItensAprovForn(ServiceContext ctx)
			throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			hnd = JapeSession.open();
			
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			CotacaoHelper helper = new CotacaoHelper(dwfFacade, jdbc);
			Element fornecedores = helper.buscaResumoItensAprovForn(ctx);
			ctx.getBodyElement().addContent(fornecedores);

		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
			JapeSession.close(hnd);
		}
	}

	/**
	 * Adds the element built by the helper's buscaTipoColetaPreco as a child of the response body.
	 */
	public void buscaTipoColetaPreco(ServiceContext ctx)
			throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql nSqlResumoForn = null;

		try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            hnd = JapeSession.open();
            
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			CotacaoHelper helper = new CotacaoHelper(dwfFacade, jdbc);
			Element tipoColetaPreco = helper.buscaTipoColetaPreco(ctx,
					nSqlResumoForn);
			ctx.getBodyElement().addContent(tipoColetaPreco);

		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			NativeSql.releaseResources(nSqlResumoForn);

			if (jdbc != null) {
				jdbc.closeSession();
			}
			JapeSession.close(hnd);
		}

	}

	/**
	 * Delegates to the helper's fecharItensCotacao. It writes no response content, and a failure
	 * rolls back the container transaction.
	 */
	public void fecharItensCotacao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			CotacaoHelper helper = new CotacaoHelper(dwfFacade, jdbc);
			helper.fecharItensCotacao(ctx);

		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
			JapeSession.close(hnd);
		}

	}

	/**
	 * Delegates to the helper's sugerirMelhorFornecedor. It writes no response content, and a
	 * failure rolls back the container transaction.
	 */
	public void sugerirMelhorFornecedor(ServiceContext ctx)
			throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			CotacaoHelper helper = new CotacaoHelper(dwfFacade, jdbc);
			helper.sugerirMelhorFornecedor(ctx);

		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
			JapeSession.close(hnd);
		}

	}

	/**
	 * Método que chama o simulador para calcular os impostos e custos de uma
	 * cotação e persiste os dados calculados nos itens de coleta da cotação.
	 */
	public void calcularCustosImpostos(ServiceContext ctx) throws Exception {
		// Three session scopes are used. hndCalculo spans the whole call. hnd is reopened per
		// item, first for the lookups and again for the write. hndSimulador wraps only the
		// simulation. Each step therefore runs in its own JapeSession opened inside hndCalculo.
		JapeSession.SessionHandle hnd = null;
		JapeSession.SessionHandle hndCalculo = null;
		JdbcWrapper jdbc = null;
		try {
			hndCalculo = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			CotacaoHelper helper = new CotacaoHelper(dwfFacade, jdbc);
			Element parametros = XMLUtils.getRequiredChild(
					ctx.getRequestBody(), "parametros");
			// new Boolean(String) is true only for the text true in any letter case, so any other
			// content, including 1 or yes, reads as false. Both children are required, so a
			// missing one raises an error before any item is touched.
			Boolean calculaCusto = new Boolean(
					XMLUtils.getRequiredContentChildAsString(parametros,
							"calculaCusto")).booleanValue();
			Boolean calculaImpostos = new Boolean(
					XMLUtils.getRequiredContentChildAsString(parametros,
							"calculaImpostos")).booleanValue();
			// With neither calculation requested, the call returns before reading items, so an
			// empty coletaItensCotacao list is not an error in that case.
			if (!calculaCusto && !calculaImpostos) {
				return;
			}
			Element coletaItensCotacaoElem = XMLUtils.getRequiredChild(
					parametros, "coletaItensCotacao");
			List<Element> coletaItensCotacaoList = coletaItensCotacaoElem.getChildren();
			if (coletaItensCotacaoList == null || coletaItensCotacaoList.isEmpty()) {
				String msg = "Erro ao calcular custos e preços. O XML dos itens não possui registros.";
				throw new Exception(msg);
			}
			// Each child element is one collected item, and items are simulated and saved one at a
			// time. An exception on a later item stops the loop after the execWithTX blocks of
			// earlier items have already run.
			for (Element coletaItemCotacaoElem : coletaItensCotacaoList) {
				// Buscar parâmetros.
				final BigDecimal nuNota = XMLUtils.getContentChildAsBigDecimal(parametros, "nuNota");
				/**
				 * cabecalhoNota - mapa que possui os campos do cabeçalho da nota, CHAVES
				 * SÃO AS COLUNAS DA TABELA TGFCAB
				 */
				final Map<String, Object> cabecalhoNota = new HashMap<String, Object>();

				/**
				 * itemNota - possui os dados do item da nota CHAVES SÃO AS
				 * COLUNAS DA TABELA TGFITE
				 */
				final Map<String, Object> itemNota = new HashMap<String, Object>();

				// These are starting values for company, nature and result centre, used only when
				// the TGFCOT query finds no row. A returned row overwrites all three, even with
				// nulls.
				BigDecimal empresa = new BigDecimal(10);
				BigDecimal natureza = new BigDecimal(600000);
				BigDecimal centroResultado = new BigDecimal(200000);

				// Empresa, natureza e cr da nota modelo.
				BigDecimal empresaModelo = null;
				BigDecimal naturezaModelo = null;
				BigDecimal centroResultModelo = null;

				// Top e Tipo de negociacao da nota modelo.
				BigDecimal topModelo = new BigDecimal(376);
				// topModelo keeps its starting value only when the TGFCAB query finds no row for
				// nuNota; otherwise it becomes that note's CODTIPOPER. The simulated header always
				// uses it, with no fallback.
				BigDecimal tipoNegociacaoModelo = null;
				BigDecimal codTipoVenda = XMLUtils.getContentChildAsBigDecimal(
						coletaItemCotacaoElem, "CODTIPVENDA");
				// Holds the primary-key fields of the collected item, with CABECALHO fixed to N.
				// The same map later keeps these fields from being overwritten by
				// setPropertiesItemCotacao.
				Map<String, Object> camposPkItemCotacao = new HashMap<String, Object>();
				camposPkItemCotacao.put("CABECALHO", "N");
				camposPkItemCotacao.put("CODLOCAL", XMLUtils.getContentChildAsBigDecimal(
						coletaItemCotacaoElem, "CODLOCAL"));
				camposPkItemCotacao.put("CODPARC", XMLUtils.getContentChildAsBigDecimal(
						coletaItemCotacaoElem, "CODPARC"));
				camposPkItemCotacao.put("CODPROD", XMLUtils.getContentChildAsBigDecimal(
						coletaItemCotacaoElem, "CODPROD"));
				camposPkItemCotacao.put("CONTROLE", XMLUtils.getContentChildAsString(
						coletaItemCotacaoElem, "CONTROLE"));
				camposPkItemCotacao.put("DIFERENCIADOR", XMLUtils.getContentChildAsBigDecimal(
						coletaItemCotacaoElem, "DIFERENCIADOR"));
				camposPkItemCotacao.put("NUMCOTACAO", XMLUtils.getContentChildAsBigDecimal(
						coletaItemCotacaoElem, "NUMCOTACAO"));

				hnd = JapeSession.open();
				EntityDAO daoItemCotacao = dwfFacade.getDAOInstance("ItemCotacao");
				EntityPrimaryKey pk = daoItemCotacao.getPrimaryKeyFromMap(camposPkItemCotacao);
				PersistentLocalEntity itemCotacaoEntity = dwfFacade.findEntityByPrimaryKey("ColetaItemCotacao", pk);
				// coletaItemCotacaoVO is the record updated at the end of the item. itemCotVo,
				// reached through its ItemCotacao relation, supplies the quantity, unit, product
				// and controle for the simulation.
				DynamicVO coletaItemCotacaoVO = (DynamicVO) itemCotacaoEntity.getValueObject();
				PersistentLocalEntity itemCotacaoVO = helper.getItemCotacaoLocalEntityByVo(coletaItemCotacaoVO
						.asDymamicVO("ItemCotacao"));
				DynamicVO itemCotVo = (DynamicVO) itemCotacaoVO.getValueObject();

				NativeSql sqlCodEmp = null;
				NativeSql sqlNotaModelo = null;
				try {
					try {

						// The JDBC session is opened for these two queries and closed in the inner
						// finally below, once per item.
						jdbc.openSession();
						// Buscar criterios da cotação(Empresa, C.R e Natureza).
						sqlCodEmp = new NativeSql(jdbc);
						StringBuffer sqlSb = new StringBuffer();
						sqlSb.append("SELECT");
						sqlSb.append("	CODEMP AS CODEMP,");
						sqlSb.append("	CODCENCUS AS CODCENCUS,");
						sqlSb.append("	CODNAT AS CODNAT");
						sqlSb.append("		FROM TGFCOT ");
						sqlSb.append("		WHERE NUMCOTACAO = :NUMCOTACAO ");
						sqlCodEmp.appendSql(sqlSb.toString());
						sqlCodEmp.setNamedParameter("NUMCOTACAO", XMLUtils
								.getContentChildAsBigDecimal(
										coletaItemCotacaoElem, "NUMCOTACAO"));
						// Columns are read by position in SELECT order: 1 is CODEMP, 2 is
						// CODCENCUS and 3 is CODNAT.
						ResultSet rsEmp = sqlCodEmp.executeQuery();
						if (rsEmp.next()) {
							empresa = rsEmp.getBigDecimal(1);
							centroResultado = rsEmp.getBigDecimal(2);
							natureza = rsEmp.getBigDecimal(3);
						}

						// Buscar na TGFCAB da nota modelo a empresa, C.R., natureza,
						// Top e Tipo de Negociacao.
						sqlSb = new StringBuffer();
						sqlSb.append("SELECT ");
						sqlSb.append("       * ");
						sqlSb.append("FROM TGFCAB ");
						sqlSb.append("WHERE NUNOTA = :NUNOTA ");
						sqlNotaModelo = new NativeSql(jdbc);
						sqlNotaModelo.appendSql(sqlSb.toString());
						sqlNotaModelo.setNamedParameter("NUNOTA", nuNota);
						// rsEmp is reused for the model note. When no row is found, every model
						// value stays null and topModelo keeps its starting value.
						rsEmp = sqlNotaModelo.executeQuery();
						if (rsEmp.next()) {
							empresaModelo = rsEmp.getBigDecimal("CODEMP");
							centroResultModelo = rsEmp.getBigDecimal("CODCENCUS");
							naturezaModelo = rsEmp.getBigDecimal("CODNAT");
							topModelo = rsEmp.getBigDecimal("CODTIPOPER");
							tipoNegociacaoModelo = rsEmp.getBigDecimal("CODTIPVENDA");
						}
					} catch (Exception ex) {
						throw ex;
					} finally {
						NativeSql.releaseResources(sqlCodEmp);
						NativeSql.releaseResources(sqlNotaModelo);
						JdbcWrapper.closeSession(jdbc);
					}
				} finally {
					JapeSession.close(hnd);
				}

				JapeSession.SessionHandle hndSimulador = null;
				SimuladorCustoImpostos.DadosSimulacao dadosSimulacao = null;
				BigDecimal quantidade = itemCotVo.asBigDecimalOrZero("QTDCOTADA");
				try {
					hndSimulador = JapeSession.open();
					if (jdbc == null) {
						jdbc = dwfFacade.getJdbcWrapper();
						jdbc.openSession();
					}

					BigDecimal codParc = XMLUtils.getContentChildAsBigDecimal(coletaItemCotacaoElem, "CODPARC");
					
					// The simulation needs a negotiation type. The item's CODTIPVENDA wins unless
					// it is null or zero, in which case the model note's value is used. If both
					// are null or zero, this item fails with the message below and the loop stops.
					if( ( codTipoVenda == null || codTipoVenda.compareTo(BigDecimal.ZERO) == 0) 
							&& ( tipoNegociacaoModelo == null || tipoNegociacaoModelo.compareTo(BigDecimal.ZERO) == 0) ){
						throw new Exception("Não encontramos tipo de negociação para o modelo de notas usado no calculo de custos"
								+ " e impostos, portanto estes não serão calculados.");
					}
					
					// Each header value prefers the quotation's own value and falls back to the
					// model note's value when that is null or zero. Example: TGFCOT gives CODEMP 0
					// and the model note has CODEMP 3, so 3 is used; if TGFCOT gives 2, then 2 is
					// used whatever the model says.
					cabecalhoNota.put("CODTIPVENDA", (codTipoVenda == null || codTipoVenda.compareTo(BigDecimal.ZERO) == 0) ? tipoNegociacaoModelo : codTipoVenda);
					cabecalhoNota.put("CODTIPOPER", topModelo);
					cabecalhoNota.put("CODEMP", empresa == null || empresa.compareTo(BigDecimal.ZERO) == 0 ? empresaModelo : empresa);
					cabecalhoNota.put("CODPARC", codParc);
					cabecalhoNota.put("CODCENCUS", centroResultado == null || centroResultado.compareTo(BigDecimal.ZERO) == 0
							? centroResultModelo : centroResultado);
					cabecalhoNota.put("CODNAT", natureza == null || natureza.compareTo(BigDecimal.ZERO) == 0 ? naturezaModelo : natureza);
					// NUMNOTA is a fixed value on the simulated header, the same for every item.
					cabecalhoNota.put("NUMNOTA", new BigDecimal(72152));

					String volume = itemCotVo.asString("CODVOL");
					BigDecimal codigoProduto = itemCotVo.asBigDecimalOrZero("CODPROD");
					String controle = itemCotVo.asString("CONTROLE");
					BigDecimal valorUnitario = XMLUtils.getContentChildAsBigDecimal(coletaItemCotacaoElem, "PRECO");

					// The item takes the header's resolved company, so header and item agree in
					// the simulation.
					itemNota.put("CODEMP", cabecalhoNota.get("CODEMP"));
					// An absent unit becomes the text 0, and an absent controle becomes a single
					// space a few lines below, so the item map never holds null for these keys.
					itemNota.put("CODVOL", volume == null ? new String("0") : volume);
					DynamicVO prodVO = (DynamicVO) dwfFacade
							.findEntityByPrimaryKeyAsVO("Produto", new Object[] { codigoProduto });
					// Produto controlado por lote recebe um controle fixo.
					if("L".equals(prodVO.asString("TIPCONTEST"))){
						itemNota.put("CONTROLE", String.valueOf(1));	
					}else{
						itemNota.put("CONTROLE", controle == null ? new String(" ") : controle);
					}
					itemNota.put("CODPROD", codigoProduto == null ? BigDecimal.ZERO : codigoProduto);
					itemNota.put("VLRUNIT", valorUnitario == null ? BigDecimal.ZERO : valorUnitario);
					// VLRTOT is quantity times unit price: QTDCOTADA 4 and PRECO 2.50 give 10.00.
					// An absent PRECO counts as zero, and QTDCOTADA comes from asBigDecimalOrZero,
					// so either one absent yields a zero total.
					itemNota.put("VLRTOT", quantidade.multiply((BigDecimal) itemNota.get("VLRUNIT")));
					itemNota.put("QTDNEG", quantidade);
					itemNota.put("ATUALESTOQUE", BigDecimal.ZERO);
					
					
					// The property is set on the session opened for the simulation, just before
					// simular runs, so it is present during that call.
					JapeSession.putProperty("br.com.meldaria.cotacao.simulacao.custos", true);

					// simular receives the header and item maps, the collected item record and
					// both flags. Its result is the only input that the persistence step below
					// takes from the simulation.
					dadosSimulacao = SimuladorCustoImpostos.simular(cabecalhoNota,
							itemNota, coletaItemCotacaoVO, calculaCusto, calculaImpostos);
				} catch (Exception ex) {
					throw ex;
				} finally {
					JapeSession.close(hndSimulador);
				}
				// dadosSimulacao is assigned twice, so it is not effectively final and cannot be
				// read inside the anonymous TXBlock. This final copy can.
				final SimuladorCustoImpostos.DadosSimulacao dados = dadosSimulacao;

				try {
					hnd = JapeSession.open();
					if (jdbc == null) {
						jdbc = dwfFacade.getJdbcWrapper();
						jdbc.openSession();
					}

					// Holds the persistent field names of ItemCotacao. setPropertiesItemCotacao
					// copies an XML child only when its name is in this map.
					final Map<String, Object> camposItemCotacao = daoItemCotacao
							.getSQLProvider().getPersistentFieldsByName();
					// The copy from XML, the computed values and setValueObject all run inside one
					// execWithTX block for this item.
					hnd.execWithTX(new JapeSession.TXBlock() {

						public void doWithTx() throws Exception {
							// XML values are applied first, so the computed tax and cost values
							// set afterwards replace any same-named fields the client sent, such
							// as ICMS or IPI.
							setPropertiesItemCotacao(daoItemCotacao,
									coletaItemCotacaoVO,
									coletaItemCotacaoElem,
									camposItemCotacao, camposPkItemCotacao);

							// When calculaImpostos is false, the tax fields keep whatever the XML
							// copy set, unlike the cost fields, which are cleared in the else
							// branch below.
							if (calculaImpostos) {
								coletaItemCotacaoVO.setProperty("ALIQICMS",
										dados.aliquotaICMS);
								coletaItemCotacaoVO.setProperty("ALIQIPI",
										dados.aliquotaIPI);
								// ICMS and IPI are stored per unit: a dados.vlrICMS of 18.00 over
								// quantity 4 gives 4.5. A zero quantity stores zero instead of
								// dividing, because BigDecimal division by zero throws
								// ArithmeticException.
								coletaItemCotacaoVO.setProperty("ICMS",
										quantidade.signum() == 0 ? BigDecimal.ZERO : dados.vlrICMS.divide(
												quantidade, 
												BigDecimalUtil.MATH_CTX));
								coletaItemCotacaoVO.setProperty("IPI",
										quantidade.signum() == 0 ? BigDecimal.ZERO : dados.vlrIPI.divide(
												quantidade, 
												BigDecimalUtil.MATH_CTX));
								coletaItemCotacaoVO.setProperty("VLRSUBST",
										dados.vlrST);
							}

							if (calculaCusto) {
								coletaItemCotacaoVO.setProperty("CUSMEDICM",
										dados.entradaComICMS);
								coletaItemCotacaoVO.setProperty("CUSSEMICM",
										dados.entradaSemICMS);
								coletaItemCotacaoVO.setProperty("CUSREP",
										dados.custoReposicao);
								coletaItemCotacaoVO.setProperty("CUSVARIAVEL",
										dados.custoVariavel);
								// A simulated price that getValueOrZero turns into zero is stored
								// as null, so a dados.preco of 0 leaves PRECOCALC null rather than
								// 0.
								coletaItemCotacaoVO.setProperty("PRECOCALC",
										BigDecimalUtil.getValueOrZero(dados.preco).compareTo(BigDecimal.ZERO) == 0 ? 
												null  : dados.preco);
								coletaItemCotacaoVO.setProperty("CUSGER",
										dados.custoGerencial);
							} else {
								// Without cost calculation, any earlier cost results on the record
								// are cleared to null, including PRECOCALC.
								coletaItemCotacaoVO.setProperty("CUSMEDICM",
										null);
								coletaItemCotacaoVO.setProperty("CUSSEMICM",
										null);
								coletaItemCotacaoVO.setProperty("CUSREP",
										null);
								coletaItemCotacaoVO.setProperty("CUSVARIAVEL",
										null);
								coletaItemCotacaoVO.setProperty("PRECOCALC",
										null);
								coletaItemCotacaoVO.setProperty("CUSGER",
										null);
							}

							// The changed VO is written back to the entity found at the start of
							// this item, inside the same transaction block as the property
							// changes.
							itemCotacaoEntity
									.setValueObject((EntityVO) coletaItemCotacaoVO);
						}

					});
				} catch (Exception ex) {
					throw ex;
				} finally {
					JapeSession.close(hnd);
				}
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			// Closes the JDBC session and the outer hndCalculo handle on every exit path,
			// including the early return when neither calculation is requested.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hndCalculo);
		}
	}

	/**
	 * Replaces the set of delivery forecasts for one collected item: it deletes the existing rows,
	 * then creates one row per previsao child of params. It then checks that their quantities add
	 * up to QTDCOTADA, and any check failure marks the transaction rollback-only.
	 */
	public void salvarProvisaoEntrega(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

			// params is required, so a request without it fails before anything is removed.
			Element params = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "params");

			// All key parts come as attributes of params. CABECALHO is read from the request here,
			// whereas calcularCustosImpostos and definirProdutoEspecifico fix it to N.
			BigDecimal numCotacao = XMLUtils.getAttributeAsBigDecimal(params, "NUMCOTACAO");
			BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal(params, "CODPROD");
			BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(params, "CODPARC");
			String controle = XMLUtils.getAttributeAsString(params, "CONTROLE");
			// An absent CONTROLE becomes a single space, so the delete criteria and the new rows
			// use the same value.
			if (controle == null) {
				controle = " ";
			}
			BigDecimal codLocal = XMLUtils.getAttributeAsBigDecimal(params, "CODLOCAL");
			String cabecalho = XMLUtils.getAttributeAsString(params, "CABECALHO");
			BigDecimal diferenciador = XMLUtils.getAttributeAsBigDecimal(params, "DIFERENCIADOR");
			BigDecimal qtdCotada = XMLUtils.getAttributeAsBigDecimal(params, "QTDCOTADA");
			
			// All existing forecasts for this key are removed first, so the request replaces the
			// whole set rather than adding to it.
			entityFacade.removeByCriteria(new FinderWrapper("MultiplasDatasEntrega",
					"this.NUMCOTACAO = ? AND this.CODPROD = ? AND this.CODPARC = ? " +
					"AND this.CONTROLE = ? AND this.CODLOCAL = ? " +
					"AND this.CABECALHO = ? AND this.DIFERENCIADOR = ?",
					new Object[] { numCotacao, codProd, codParc, controle, 
							codLocal, cabecalho, diferenciador }));

			
			BigDecimal acumulado = BigDecimal.ZERO;
			// Each previsao must carry QTDENTREGA and DATAENTREGA. Rows are created as they are
			// read, so a later check failure comes after earlier rows were created, and the
			// rollback in catch keeps them from being committed.
			for (Element previsaoElem : (List<Element>) params.getChildren("previsao")) {
				BigDecimal qtd = XMLUtils.getRequiredContentChildAsBigDecimal(previsaoElem, "QTDENTREGA");
				// compareTo treats 0 and 0.00 as equal, so a zero at any scale is rejected.
				// Negative quantities are not rejected by this check.
				if (BigDecimal.ZERO.compareTo(qtd) == 0) {
					throw new IllegalStateException("Não é possível incluir uma previsão com valor zero.");
				}
				Timestamp previsao = XMLUtils.getRequiredContentChildAsTimeStamp(previsaoElem, "DATAENTREGA");
				acumulado = acumulado.add(qtd);
				// Only the date parts are compared, so a forecast for today passes and one for
				// yesterday fails, whatever the times are.
				if (TimeUtils.compareOnlyDates(previsao, TimeUtils.getNow()) < 0) {
					throw new IllegalStateException("A data de previsão deve ser posterior à data de negociação.");
				}
				// Starts from a VO with the entity's default values and fills in the key together
				// with this forecast's date and quantity.
				DynamicVO multiplasDatasVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("MultiplasDatasEntrega");
				
				multiplasDatasVO.setProperty("NUMCOTACAO", numCotacao);
				multiplasDatasVO.setProperty("CODPROD", codProd);
				multiplasDatasVO.setProperty("CODPARC", codParc);
				multiplasDatasVO.setProperty("CONTROLE", controle);
				multiplasDatasVO.setProperty("CODLOCAL", codLocal);
				multiplasDatasVO.setProperty("CABECALHO", cabecalho);
				multiplasDatasVO.setProperty("DIFERENCIADOR", diferenciador);
				multiplasDatasVO.setProperty("DATAENTREGA", previsao);
				multiplasDatasVO.setProperty("QTDENTREGA", qtd);
				
				entityFacade.createEntity("MultiplasDatasEntrega", (EntityVO) multiplasDatasVO);
			}
			// The sum must equal QTDCOTADA by value. With QTDCOTADA 10, forecasts of 4 and 6 pass,
			// while 4 and 5 fail with this message. Sending no previsao children passes only when
			// QTDCOTADA is zero.
			if (acumulado.compareTo(qtdCotada) != 0) {
				throw new IllegalStateException("O total negociado não bate com o total provisionado.");
			}
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Sets CODPRODESP on each collected item listed as an item child of params. Each record is
	 * found by its full primary key, with CABECALHO fixed to N.
	 */
	public void definirProdutoEspecifico(ServiceContext serviceCtx)throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			Element params = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "params");

			EntityDAO daoColetaItemCotacao = dwfFacade.getDAOInstance("ColetaItemCotacao");
			
			for (Element itemElem : (List<Element>) params.getChildren("item")) {
				
				BigDecimal codProdEsp = XMLUtils.getContentChildAsBigDecimal(itemElem, "CODPRODESP");
				
				Map<String, Object> camposPk = new HashMap<String, Object>();
				camposPk.put("CABECALHO", "N");
				camposPk.put("CODLOCAL", XMLUtils.getContentChildAsBigDecimal(itemElem, "CODLOCAL"));
				camposPk.put("CODPARC", XMLUtils.getContentChildAsBigDecimal(itemElem, "CODPARC"));
				camposPk.put("CODPROD", XMLUtils.getContentChildAsBigDecimal(itemElem, "CODPROD"));
				// CONTROLE passes through ComercialUtils.getControleParaCusto before it becomes
				// part of the key, so the lookup uses that form rather than the raw XML text.
				camposPk.put("CONTROLE", ComercialUtils.getControleParaCusto(XMLUtils.getContentChildAsString(itemElem, "CONTROLE")));
				camposPk.put("DIFERENCIADOR", XMLUtils.getContentChildAsBigDecimal(itemElem, "DIFERENCIADOR"));
				camposPk.put("NUMCOTACAO", XMLUtils.getContentChildAsBigDecimal(itemElem, "NUMCOTACAO"));

				EntityPrimaryKey pk =  daoColetaItemCotacao.getPrimaryKeyFromMap(camposPk);
				PersistentLocalEntity coletaCotacaoEntity = dwfFacade.findEntityByPrimaryKey("ColetaItemCotacao", pk);
				DynamicVO vo = (DynamicVO) coletaCotacaoEntity.getValueObject();
				vo.setProperty("CODPRODESP", codProdEsp);
				// Each item is written as it is processed. A failure on a later item reaches the
				// catch, which marks the container transaction rollback-only.
				coletaCotacaoEntity.setValueObject((EntityVO)vo);
			}
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Copies the child elements of itemCotacaoElem onto itemCotacaoVO by element name. A child is
	 * applied only when its name is not a key in camposPkItemCotacao and is present in
	 * camposItemCotacao; other children are ignored. Values are converted from text by the DAO's
	 * getFieldTypedValue for that field. An element with no children is an error rather than a
	 * no-op. Example: children PRECO and CODPROD apply only PRECO, since CODPROD is a key field.
	 */
	public void setPropertiesItemCotacao(EntityDAO daoItemCotacao,
			DynamicVO itemCotacaoVO, Element itemCotacaoElem,
			Map<String, Object> camposItemCotacao,
			Map<String, Object> camposPkItemCotacao) throws Exception {
		List<Element> propertiesItemCotacaoList = itemCotacaoElem.getChildren();
		if (propertiesItemCotacaoList == null
				|| propertiesItemCotacaoList.isEmpty()) {
			String msg = "Erro ao salvar Itens de cotação. O XML dos itens não possui propriedades.";
			throw new Exception(msg);
		}
		String propertyName;
		for (Element propertyElem : propertiesItemCotacaoList) {
			propertyName = propertyElem.getName();
			if (!camposPkItemCotacao.containsKey(propertyName)
					&& camposItemCotacao.containsKey(propertyName)) {
				itemCotacaoVO.setProperty(propertyName, daoItemCotacao.getFieldTypedValue(propertyElem.getValue(), propertyName)
						);
			}
		}
	}
	

	/**
	 * Builds the lists of fields the client can choose from for the form and the grid. It returns
	 * them inside the user's saved configuration element for the requested key.
	 */
	public void getPreferences(ServiceContext serviceCtx)
			throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			// Must be assigned before the loop below, because getField reads FIELDS_TGFITC_COT to
			// decide protection.
			FIELDS_TGFITC_COT = DataDictionaryUtils
					.getDao("ItemCotacaoParceiro", dwfEntityFacade)
					.getSQLProvider().getAllFieldsByName();

			// Metadata of all the listed entities is gathered into one collection and passed
			// through the same getField filter.
			Collection<FieldMetadata> fieldsColl = DataDictionaryUtils
					.getFieldsMetadata("Produto");
			fieldsColl.addAll(DataDictionaryUtils
					.getFieldsMetadata("ItemCotacaoParceiro"));
			fieldsColl.addAll(DataDictionaryUtils
					.getFieldsMetadata("ItemCotacao"));
			fieldsColl.addAll(DataDictionaryUtils
					.getFieldsMetadata("CabecalhoCotacao"));
			fieldsColl
					.addAll(DataDictionaryUtils.getFieldsMetadata("Empresa"));

			fieldsColl.addAll(DataDictionaryUtils.getFieldsMetadata("Volume"));

			fieldsColl.addAll(DataDictionaryUtils
					.getFieldsMetadata("RelacionamentoParceiroProduto"));

			Element root = getRootXml(serviceCtx);

			Element availableFormFields = new Element("camposFormDisponiveis");
			Element availableGridFields = new Element("camposGradeDisponiveis");
			Element formField;
			Element gridField;
			for (FieldMetadata f : fieldsColl) {
				// A field accepted for the form is also shown in the grid. A JDOM element can have
				// only one parent, so the form list gets a clone and the grid list gets the
				// original.
				formField = getField(f, AVAILABLE_FORM_FIELDS);

				if (formField != null) {
					availableFormFields.addContent((Element) formField.clone());
					availableGridFields.addContent(formField);
				}

				// getField accepts every user field regardless of the map, and the form check
				// already put user fields into the grid. Excluding them here keeps a user field
				// from appearing in the grid twice.
				gridField = getField(f, AVAILABLE_GRID_FIELDS);
				if (gridField != null && (!f.isUserField())) {
					availableGridFields.addContent(gridField);
				}
			}

			// Custom form fields go into both lists as protected, while custom grid fields go only
			// into the grid, unprotected.
			setCustomFields(CUSTOM_FORM_FIELDS, availableFormFields, true);
			setCustomFields(CUSTOM_FORM_FIELDS, availableGridFields, true);

			setCustomFields(CUSTOM_GRID_FIELDS, availableGridFields, false);

			// The lists are appended to the root taken from the saved configuration, so the stored
			// settings and the available fields travel in one element.
			root.addContent(availableFormFields);
			root.addContent(availableGridFields);

			serviceCtx.getBodyElement().addContent(root);
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns the configuration saved for the authenticated user under the chave attribute of the
	 * required config element. When none is stored it returns a new empty config element, so the
	 * caller always has an element to append to.
	 */
	private Element getRootXml(ServiceContext svcCtx) throws Exception {

		Element requestBody = svcCtx.getRequestBody();
		Element configXML = XMLUtils.getRequiredChild(requestBody, "config");

		String key = XMLUtils.getRequiredAttributeAsString(configXML, "chave");
		BigDecimal userID = ((AuthenticationInfo) svcCtx.getAutentication()).getUserID();

		Element root = ConfigUtils.getConfigAsXML(userID, key);
		if (root == null) {
			root = new Element("config");
		}

		return root;
	}

	/**
	 * Returns a campo element for a field that is either a user field or listed in map as
	 * TABLE.FIELD. It returns null for all other fields and for any field whose entity type is 4.
	 * Protection is the map's value when the field is listed; when that value is false or the
	 * field is unlisted, the field is protected if its name is not in FIELDS_TGFITC_COT. Example:
	 * TGFPRO.NCM maps to true and is protected.
	 */
	private Element getField(FieldMetadata f, Map<String, Boolean> map) {

		Element field = null;
		if ((f.isUserField() || map.containsKey(f.getTableName() + "."
				+ f.getName())) && (4 != f.getEntityType())) {
			field = new Element("campo");
			field.setAttribute("nome", f.getName());
			field.setAttribute("tabela", f.getTableName());
			field.setAttribute("requeridoSistema", "false");

			boolean protegido = map.containsKey(f.getTableName() + "."
					+ f.getName()) ? map.get((f.getTableName() + "."
					+ f.getName())).booleanValue() : false;
			if (!protegido) {
				// Matching is by bare field name, so a field from another table that shares a name
				// with an ItemCotacaoParceiro field counts as present and stays unprotected.
				protegido = !FIELDS_TGFITC_COT.containsKey(f.getName());
			}

			field.setAttribute("protegidoSistema", String.valueOf(protegido));
			field.setAttribute("userField", String
					.valueOf(f.isUserField()));
			XMLUtils.addCDATAContentElement(field, "descricao", f
					.getDescription());
		}

		return field;
	}

	/**
	 * Appends one campo element per map entry, with an empty tabela, the key as nome and the value
	 * as the CDATA description. The same protect value is used for protegidoSistema on every
	 * entry.
	 */
	private void setCustomFields(Map<String, String> map, Element availableFields,
			Boolean protect) {
		for( Map.Entry<String, String> entry : map.entrySet()){
			Element field = new Element("campo");
			field.setAttribute("nome", entry.getKey());
			field.setAttribute("tabela", "");
			field.setAttribute("requeridoSistema", "false");
			field.setAttribute("protegidoSistema", protect.toString());

			XMLUtils.addCDATAContentElement(field, "descricao", entry.getValue());
			availableFields.addContent(field);
		}
	}

	public void ejbCreate() throws CreateException {
	}

	public void setSessionContext(SessionContext ctx) throws EJBException,
			RemoteException {
		this.context = ctx;
	}

	/**
	 * Every session a business method opens is closed in its finally block before it returns, so
	 * activation, passivation and removal have nothing to release.
	 */
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	/**
	 * Marks the container transaction rollback-only, then rethrows through
	 * MGEModelException.throwMe. The helper-backed methods rely on this so that a failed call
	 * leaves the container transaction uncommitted.
	 */
	private void throwsMGEExceptionRollingBack(Throwable e)
			throws MGEModelException {
		context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}

}
