/*
 * Serves a supplier quotation portal as an EJB session bean. Each public method reads a
 * "parametros" element from the ServiceContext request body and adds XML elements, attributes or
 * JSON text in CDATA to the response body. Each public method except getProfileID opens a
 * JapeSession, and most also open a JdbcWrapper session, closing them in finally. Errors come back
 * as MGEModelException, and the three writing methods also mark the container transaction
 * rollback-only. Read methods fill #...# placeholders in ConsultasCotacao SQL templates and turn
 * result sets into JSON arrays. salvaColetaParceiro stages a supplier price in ItemCotacaoParceiro
 * with STATUSPROD 'P', responderCotacao copies staged rows onto ColetaItemCotacao and deletes
 * them, and recusarCotacaoProduto refuses items and drops their staged rows.
 */
package br.com.meldaria.cotacao.model.services;

import br.com.meldaria.cotacao.model.util.ConsultasCotacao;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.DateTimeUtil;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.helper.ConfiguracaoRecursoHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.metadata.FieldOption;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Apart from serialVersionUID, the only instance state is the container-supplied SessionContext,
 * so service methods share nothing between calls except what the database holds.
 */
public class PortalCotacaoSPBean implements SessionBean  {
	private static final long serialVersionUID = 1L;
	/**
	 * Set by the container through setSessionContext and read only by
	 * throwsMGEExceptionRollingBack; a write method that fails before this is set would get a
	 * NullPointerException instead of a rollback.
	 */
	protected SessionContext	context;
	
    /**
     * Adds the raw value of the location-display parameter as an EXIBELOCALCOT child of the
     * response body. The lookup runs inside an open JapeSession, which the finally block closes
     * even when the lookup or cast fails.
     */
    public void carregaParametros(ServiceContext ctx) throws MGEModelException{
    	JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			// The cast assumes the parameter is stored as a Boolean; any other type raises
			// ClassCastException, which the catch turns into an MGEModelException.
			Boolean exibeLocalCot = (Boolean) MGECoreParameter.getParameter("mge.cotacao.exibe.local.cot");
			XMLUtils.addContentElement(ctx.getBodyElement(), "EXIBELOCALCOT", exibeLocalCot);			
			
		}
		catch (final Exception e) {
			MGEModelException.throwMe(e);
		}
		finally {
			JapeSession.close(hnd);
		}
    }
	
	
	/**
	 * Works out which partner and contact the caller is, first from the optional Base64 "sid"
	 * attribute and then from the authenticated user. It answers with a "resposta" element holding
	 * both codes, whether portal access is allowed, a warning text when it is not, two display
	 * parameters and the user locale.
	 */
	public void validaSessaoParceiroB2b(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            
			Element parametrosElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");
			String sid = XMLUtils.getAttributeAsString(parametrosElem, "sid");
			
			BigDecimal codParc = null, codContato = null;
			
			// A null or empty sid skips decoding and leaves both codes null, so only the
			// authentication info can supply them.
			if (sid != null && !sid.isEmpty()) {					
				Map<String, String> params = getMapaParamFromBase64(sid);
				
				String strCodParc = params.get("codParc");
				String strCodContato = params.get("contato");
				
				// Parse errors are swallowed. If codParc is malformed, the exception also skips
				// the contact line, so both codes stay null. If only the contact is malformed,
				// codParc keeps its parsed value and codContato stays null.
				try {			
					if (StringUtils.isNotEmpty(strCodParc))
						codParc = new BigDecimal(strCodParc);
					if (StringUtils.isNotEmpty(strCodContato))
						codContato = new BigDecimal(strCodContato);
				} catch (NumberFormatException ex) {				
				}				
			}						
			
			Element resp = new Element("resposta");
			
			AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();
			
			// Authentication wins over the sid whenever it carries a partner code, and the contact
			// is then taken from it too, even when that contact is null.
			if (authInfo != null && authInfo.getCodParc() != null) {
				codParc = authInfo.getCodParc();
				codContato = authInfo.getCodContato();				
			}
			
			// getValueOrZero writes 0 for an unknown code, so the client always receives both
			// attributes.
			XMLUtils.setAttibuteValue(resp, "codParceiro", BigDecimalUtil.getValueOrZero(codParc));
			XMLUtils.setAttibuteValue(resp, "codContato", BigDecimalUtil.getValueOrZero(codContato));
							
			boolean acessaPortalCotacao = false;
			
			// Access needs both codes. The Contato entity is looked up by the composite key
			// (partner, contact), and its ENVIANOTIFCOTA flag becomes the answer. With either code
			// missing the answer stays false.
			if (codParc != null && codContato != null) {
				PersistentLocalEntity contatoParceiroEntity = dwfEntityFacade.findEntityByPrimaryKey("Contato", new Object[] {codParc, codContato});
				DynamicVO contatoParceiroVO = (DynamicVO) contatoParceiroEntity.getValueObject();
				
				acessaPortalCotacao = contatoParceiroVO.asBoolean("ENVIANOTIFCOTA");
			}
			
			// The warning is looked up through CotacaoHelper by message key, with the literal text
			// as the fallback, and is only added when access is denied.
			if (!acessaPortalCotacao) {
				CotacaoHelper helper = new CotacaoHelper(dwfEntityFacade, jdbc);
				XMLUtils.setAttibuteValue(resp, "msgWarningAcessoPortal", helper.getDescricaoInternacionalizada("cot_msgWarningAcessoPortalCotacao", "A tela do portal de cota\u00c3\u00a7\u00c3\u00a3o somente pode ser acessada por fornecedores com devido acesso, uma vez que, as informa\u00c3\u00a7\u00c3\u00b5es dispon\u00c3\u00adveis nessa tela s\u00c3\u00a3o por fornecedor."));
			}
			
			XMLUtils.setAttibuteValue(resp, "acessaPortalCotacao", acessaPortalCotacao);
			// The two display parameters are echoed as stored, without the Boolean cast used
			// elsewhere.
			XMLUtils.setAttibuteValue(resp, "exibeLocalCot", MGECoreParameter.getParameter("mge.cotacao.exibe.local.cot"));
			XMLUtils.setAttibuteValue(resp, "exibeReferencias", MGECoreParameter.getParameter("mge.cotacao.exibe.referencias"));
			
			if (authInfo != null)
				XMLUtils.setAttibuteValue(resp, "userLocale", authInfo.getLocale());
			
			ctx.getBodyElement().addContent(resp);
		}
		catch (final Exception e) {
			MGEModelException.throwMe(e);
		}
		finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	
	/**
	 * Reports the application profile id in a "resposta" element. Unlike the other service
	 * methods, it opens no JapeSession.
	 */
	public void getProfileID(ServiceContext ctx) throws MGEModelException {
		try {			
			String profileID = ApplicationProfileManager.getInstance().getProfileId();
			Element resp = new Element("resposta");
			XMLUtils.setAttibuteValue(resp, "profileID", profileID);
			ctx.getBodyElement().addContent(resp);
		}
		catch (final Exception e) {
			MGEModelException.throwMe(e);
		}
	}
	
    /**
     * Decodes the Base64 sid with the platform default charset and splits it into key/value pairs
     * on "&" and then "=". For example, "codParc=12&contato=3" gives {codParc=12, contato=3}. A
     * duplicate key keeps its last value. A pair without "=" throws
     * ArrayIndexOutOfBoundsException, and so does an empty decoded string. The exception
     * propagates to the caller.
     */
    private Map<String, String> getMapaParamFromBase64(String str) throws Exception {
        Map<String, String> mapa = new HashMap<String, String>();
        String sidConverted = new String(Base64Impl.decode(str));
        String[] arrayParams = sidConverted.split("&");
        String aux = "";
        String[] array = null;
		
		for(int i = 0; i < arrayParams.length; i++ ){
			aux = arrayParams[i];
			array = aux.split("=");
			// Only the text between the first and second "=" is kept, so in "k=a=b" the key k gets
			// "a".
			mapa.put(array[0], array[1]);
		}		
        
        return mapa;
    }
	
	/**
	 * Each child of "parametros" names an entity ("nome"), and its children name the fields
	 * wanted. The data dictionary metadata for those fields is returned as "metadata" elements,
	 * each tagged with a grid column name of the form Entity.field.
	 */
	public void getMetadados(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			Element parametrosElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");
			
			List<Element> entidades = parametrosElem.getChildren();
			Map<String, String> mapNomeCampoNomeGrid = new HashMap<String, String>();
			Map<FieldMetadata, String> mapMetadadoNomeGrid = new HashMap<FieldMetadata, String>();
			List<FieldMetadata> metadados = new ArrayList<FieldMetadata>();
			
			for (Element entidade : entidades) {
				String nomeEntidade = XMLUtils.getAttributeAsString(entidade, "nome");
				List<Element> campos = entidade.getChildren();
				Collection<String> camposBusca = new ArrayList<String>();
				
				for (Element campo : campos) {
					String nomeCampo = XMLUtils.getAttributeAsString(campo, "nome");
					// The grid name is built from the field name as requested, before any
					// substitution. For example, Produto with campoApresentacao gives
					// "Produto.campoApresentacao".
					String nomeCampoApresentacao = String.format("%s.%s", nomeEntidade, nomeCampo);
					
					// The match is case-insensitive. Any requested name containing
					// campoApresentacao is swapped for the entity's presentation field from
					// ConsultasCotacao, so the dictionary is searched under the real field name.
					if (nomeCampo.toLowerCase().contains("campoApresentacao".toLowerCase()))
						nomeCampo = ConsultasCotacao.getCampoApresentacao(nomeEntidade);
					
					// The map is keyed by field name only and is shared across entities. The
					// lookup below runs before the next entity is processed, so each entity
					// resolves against the names it just put in.
					mapNomeCampoNomeGrid.put(nomeCampo, nomeCampoApresentacao);
					camposBusca.add(nomeCampo);
				}
				
				Collection<FieldMetadata> metadadosEntidade = DataDictionaryUtils.getFieldsMetadata(nomeEntidade, camposBusca, false);
				metadados.addAll(metadadosEntidade);
				
				// A metadata entry whose name was never put into the map gets a null
				// columnGridName.
				for (FieldMetadata f : metadadosEntidade)
					mapMetadadoNomeGrid.put(f, mapNomeCampoNomeGrid.get(f.getName()));
			}
			
			Element resposta = new Element("resposta");
			// Output order follows the request's entity order, then the order of the metadata the
			// dictionary returned for each entity.
			Iterator<FieldMetadata> ite = metadados.iterator();
			
			while (ite.hasNext()) {
				Element field = new Element("metadata");
				FieldMetadata f = ite.next();
				String columnGridName = mapMetadadoNomeGrid.get(f);
				XMLUtils.addAttributeElement(field, "columnGridName", columnGridName);
				XMLUtils.addAttributeElement(field, "name", f.getName());
				XMLUtils.addAttributeElement(field, "description", f.getDescription());
				XMLUtils.addAttributeElement(field, "size", f.getSize());
				XMLUtils.addAttributeElement(field, "userType", f.getUserType());
				resposta.addContent(field);
			}
			
			ctx.getBodyElement().addContent(resposta);
		}
		catch (final Exception e) {
			MGEModelException.throwMe(e);
		}
		finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Returns only the count of the partner's quotation items matching the optional product and
	 * quotation filters, as totalColetasParceiro.
	 */
	public void buscaTotalColetaParceiro(ServiceContext ctx) throws MGEModelException {		
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			
			Element elemParametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");
			BigDecimal codParc = XMLUtils.getRequiredAttributeAsBigDecimal(elemParametros, "codParc");
			String filterProd = XMLUtils.getAttributeAsString(elemParametros, "filtroProduto");
			String filterCotacao = XMLUtils.getAttributeAsString(elemParametros, "filtroCotacao");
			
			int totalColetasParceiro = getTotalColetasParceiro(jdbc, codParc, filterProd, filterCotacao);
			
			Element resposta = new Element("resposta");
			XMLUtils.setAttibuteValue(resposta, "totalColetasParceiro", totalColetasParceiro);
			ctx.getBodyElement().addContent(resposta);
		} 		
		catch (Exception e) {
			MGEModelException.throwMe(e);
		}
		finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
		
	}
	
	/**
	 * Returns one page of the partner's past negotiations as JSON in "ultimasNegociacoes", plus a
	 * totalItens element with the matching row count. The filters are product, quotation number
	 * and situation, and the sort order is optional.
	 */
	public void buscaUltimaNegociacaoProdutos(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql nSqlColetas = null;
		
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			hnd = JapeSession.open();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			Element elemParametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");
			BigDecimal codParc = XMLUtils.getRequiredAttributeAsBigDecimal(elemParametros, "codParc");
			BigDecimal linhaInicio = XMLUtils.getAttributeAsBigDecimal(elemParametros, "linhaInicial");
			BigDecimal linhaFim = XMLUtils.getAttributeAsBigDecimal(elemParametros, "linhaFinal");
			String filterProd = XMLUtils.getAttributeAsString(elemParametros, "filtroProduto");
			String filterCotacao = XMLUtils.getAttributeAsString(elemParametros, "filtroCotacao");
			String campoOrdenacao = XMLUtils.getAttributeAsString(elemParametros, "compoOrdenacao");
			String direcaoOrdenacao = XMLUtils.getAttributeAsString(elemParametros, "direcaoOrdenacao");
			String filtroSituacao = XMLUtils.getAttributeAsString(elemParametros, "filtroSituacao");
			
			nSqlColetas = new NativeSql(jdbc);			
			String sql = ConsultasCotacao.queryUltNegItensCotados();
			nSqlColetas.setNamedParameter("CODPARC", codParc);
			
			// Every placeholder must be replaced in each branch, or the literal #...# text would
			// stay in the SQL. An all-digit filter matches by code or by description: "123"
			// becomes "AND (P.CODPROD =123 OR UPPER(P.DESCRPROD) LIKE '%123%')". Any other text
			// matches by description only, with quotes doubled: "abc" becomes "LIKE '%ABC%'".
			if (null != filterProd && !(StringUtils.isEmpty(filterProd))){
				if (isNumber(filterProd)){
					sql = sql.replaceAll("#FILTERCODPROD#", "    AND (P.CODPROD =" + filterProd + " OR UPPER(P.DESCRPROD) LIKE '%"+filterProd.toUpperCase()+"%')");
					sql = sql.replaceAll("#FILTERNOMEPROD#", " ");
				}else{
					sql = sql.replace("#FILTERNOMEPROD#", "    AND UPPER(P.DESCRPROD) LIKE '%"+escapeSql(filterProd.toUpperCase())+"%'");
					sql = sql.replaceAll("#FILTERCODPROD#", " ");
				}				
			}else{
				sql = sql.replaceAll("#FILTERCODPROD#", " ");
				sql = sql.replaceAll("#FILTERNOMEPROD#", " ");
			}
			
			// The quotation filter goes through sqlNumero, so "57" becomes "AND I.NUMCOTACAO =57".
			if (null != filterCotacao && !(StringUtils.isEmpty(filterCotacao))){
				sql = sql.replaceAll("#FILTERCOTACAO#", "    AND I.NUMCOTACAO ="+sqlNumero(filterCotacao)+"");				
			}else{
				sql = sql.replaceAll("#FILTERCOTACAO#", " ");
			}
			
			// Sorting is applied only when both the field and the direction are given and pass
			// isOrdenacaoValida; otherwise the placeholder is blanked. For example, "dtlimite"
			// with "desc" gives " ORDER BY DTLIMITE DESC ".
			if((campoOrdenacao != null && !StringUtils.isEmpty(campoOrdenacao)) && (direcaoOrdenacao != null && !StringUtils.isEmpty(direcaoOrdenacao)) && isOrdenacaoValida(campoOrdenacao, direcaoOrdenacao)){
				String ordenacao = String.format(" ORDER BY %s %s ", campoOrdenacao.toUpperCase(), direcaoOrdenacao.toUpperCase());
				sql = sql.replaceAll("#ORDENACAO#", ordenacao);
			}else{
				sql = sql.replaceAll("#ORDENACAO#", " ");
			}
			
			// Each situation fragment starts with "OR" so fragments can be chained. The leading OR
			// is stripped further down.
			String whereSitRespondi = "OR (I.SITUACAO in ('R', 'G') AND ITCAB.STATUSPRODCOT not in ('A', 'F') AND (I.PRECO > 0 OR I.PRECO IS NOT NULL))";			
			String whereSitRecusei = "OR I.SITUACAO = 'C' ";
			String whereSitPerdi = "OR (I.SITUACAO in ('N','R','G')  AND I.PRECO > 0 AND ITCAB.STATUSPRODCOT in ('A', 'F')) ";
			String whereSitGanhei = "OR (I.SITUACAO IN ('A','F') AND (I.PRECO > 0 AND I.PRECO IS NOT NULL))";
			String whereSitNaoRespondi = "OR (I.SITUACAO = 'N' AND (I.PRECO = 0 OR I.PRECO IS  NULL)) ";
			
			StringBuilder sbWhereSituacoes = new StringBuilder();
			sbWhereSituacoes.append("");
			String whereSituacaoFiltro = "";
			
			// A missing filter, an empty filter or "TODAS" (in any case) removes the situation
			// condition entirely.
			if (filtroSituacao != null && !filtroSituacao.isEmpty() && !"TODAS".equalsIgnoreCase(filtroSituacao)){
				if("RESPONDIDO".equalsIgnoreCase(filtroSituacao))
					sbWhereSituacoes.append(whereSitRespondi);
				if("GANHEI".equalsIgnoreCase(filtroSituacao))
					sbWhereSituacoes.append(whereSitGanhei);
				if("RECUSEI".equalsIgnoreCase(filtroSituacao))
					sbWhereSituacoes.append(whereSitRecusei);
				if("PERDI".equalsIgnoreCase(filtroSituacao))
					sbWhereSituacoes.append(whereSitPerdi);
				if("NAORESPONDI".equalsIgnoreCase(filtroSituacao))
					sbWhereSituacoes.append(whereSitNaoRespondi);
								
				whereSituacaoFiltro = sbWhereSituacoes.toString();								
				// replaceFirst drops the first "OR", which is always the leading one. For example,
				// GANHEI produces " AND 1=1 AND ( (I.SITUACAO IN ('A','F') AND (I.PRECO > 0 AND
				// I.PRECO IS NOT NULL)))".
				whereSituacaoFiltro = " AND 1=1 AND ("+whereSituacaoFiltro.replaceFirst("OR", "")+")";				
				sql = sql.replaceAll("#FILTROSITUACAO#", whereSituacaoFiltro);
				
			}else{
				sql = sql.replaceAll("#FILTROSITUACAO#", "");
			}
			
			// The tagged BUSCAITENS section is processed only for this page query; the count in
			// getTotalUltimasNegociacoes does not process it.
			nSqlColetas.appendSql(sql);
			nSqlColetas.removeSQLComment("BUSCAITENS");		
			// linhaInicial and linhaFinal are optional attributes, so these row-range parameters
			// may be bound as null.
			nSqlColetas.setNamedParameter("LINHAINICIO", linhaInicio);
			nSqlColetas.setNamedParameter("LINHAFIM", linhaFim);
			ResultSet rsColetasParceiro = nSqlColetas.executeQuery();
			
			// The total is a separate query run on the same connection with the same product,
			// quotation and situation filters but no row range. It fills registrosServidor for the
			// client's paging.
			int totalUltimasNegociacoes = getTotalUltimasNegociacoes(jdbc, dwfEntityFacade, codParc, filterProd, filterCotacao, filtroSituacao);
			
			Element total = new Element("totalItens");
			XMLUtils.setAttibuteValue(total, "registrosServidor", totalUltimasNegociacoes);
			// The JSON rows are added to the body before the totalItens element.
			XMLUtils.addCDATAContentElement(ctx.getBodyElement() ,"ultimasNegociacoes", resultSetToJsonObject(rsColetasParceiro));			
			ctx.getBodyElement().addContent(total);

		}
		catch (final Exception e) {
			MGEModelException.throwMe(e);
		}
		finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);			
		}
	}
	
	/**
	 * Returns the partner's three latest negotiations for one product as JSON in
	 * "ultimasColetasParceiro". The row range is fixed at 1 to 3, and the stock location is bound
	 * only when the location parameter is on.
	 */
	public void buscaTresUltimasNegociacoesProduto(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql nSqlColetas = null;
		
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			hnd = JapeSession.open();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			Element elemParametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");
			
			BigDecimal codParc = XMLUtils.getRequiredAttributeAsBigDecimal(elemParametros, "codParc");
			BigDecimal codLocal = XMLUtils.getAttributeAsBigDecimal(elemParametros, "codLocal");
			BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(elemParametros, "codProd");
			// A missing controle becomes a single space, the same default the write methods use
			// for CONTROLE.
			String controle = XMLUtils.getAttributeAsString(elemParametros, "controle") == null ? " " : XMLUtils.getRequiredAttributeAsString(elemParametros, "controle");
			BigDecimal linhaInicio = BigDecimal.ONE;
			BigDecimal linhaFim = new BigDecimal(3);
			
			nSqlColetas = new NativeSql(jdbc);
			// The parameter selects the query variant and whether CODLOCAL is bound. A null value
			// would fail when unboxed at the if below, and the catch would rethrow it as
			// MGEModelException.
			Boolean exibeLocalCot = (Boolean) MGECoreParameter.getParameter("mge.cotacao.exibe.local.cot");
			String sql = "";
			
			sql = ConsultasCotacao.queryUltimosItensCotados(exibeLocalCot);
			
			nSqlColetas.appendSql(sql);
			nSqlColetas.setNamedParameter("CODPARC", codParc);
			
			if (exibeLocalCot) {
				nSqlColetas.setNamedParameter("CODLOCAL", codLocal);
			}
			
			nSqlColetas.setNamedParameter("CODPROD", codProd);	
			nSqlColetas.setNamedParameter("CONTROLE", controle);
			
			nSqlColetas.setNamedParameter("LINHAINICIO", linhaInicio);
			nSqlColetas.setNamedParameter("LINHAFIM", linhaFim);
			
			// The SQLSERVER-tagged section is processed only when the dialect is not Oracle, as
			// decided by isOraclDb.
			if(!isOraclDb()){
				nSqlColetas.removeSQLComment("SQLSERVER");
			}
			
			ResultSet rsColetasParceiro = nSqlColetas.executeQuery();			
			
			XMLUtils.addCDATAContentElement(ctx.getBodyElement() ,"ultimasColetasParceiro", resultSetToJsonObject(rsColetasParceiro));			
		}
		catch (final Exception e) {
			MGEModelException.throwMe(e);
		}
		finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);			
		}
	}
	
	/**
	 * Counts the partner's items by reusing the item-list template, with the CONS.* select list
	 * swapped for "COUNT(*) AS TOTALCOLETAS". It uses the #FILTROPROD#/#FILTROCOTACAO#
	 * placeholders rather than the list's #FILTER...# ones. Its product filter also matches the
	 * partner's own product code and description (PAP).
	 */
	private int getTotalColetasParceiro(JdbcWrapper jdbc, BigDecimal codParc, String filterProd, String filterCotacao) throws Exception{
		NativeSql nSqlColetas = new NativeSql(jdbc);
		Boolean exibeLocalCot = (Boolean) MGECoreParameter.getParameter("mge.cotacao.exibe.local.cot");
		String sqlColetasParceiro = ConsultasCotacao.queryItensParceiro(exibeLocalCot);
		String sql = sqlColetasParceiro.replace("CONS.*", "COUNT(*) AS TOTALCOLETAS");
		
		if (null != filterProd && !(StringUtils.isEmpty(filterProd))){
			if (isNumber(filterProd)){
				// All-digit input is compared as a quoted string against both CODPROPARC and
				// CODPROD, and also matched in both descriptions. For example, "88" matches
				// PAP.CODPROPARC = '88' or PRO.CODPROD = '88'.
				sql = sql.replace("#FILTROPROD#", "    AND ((PAP.CODPROPARC ='" + filterProd + "' OR UPPER(PAP.DESCRPROPARC) LIKE '%"+filterProd.toUpperCase()+"%') OR (PRO.CODPROD ='" + filterProd + "' OR UPPER(PRO.DESCRPROD) LIKE '%"+filterProd.toUpperCase()+"%'))");
			}else{
				sql = sql.replace("#FILTROPROD#", "    AND ((UPPER(PAP.DESCRPROPARC) LIKE '%"+escapeSql(filterProd.toUpperCase())+"%') OR (UPPER(PRO.DESCRPROD) LIKE '%"+escapeSql(filterProd.toUpperCase())+"%'))");				
			}
			nSqlColetas.setNamedParameter("FILTROPROD", filterProd);
		}
		else{
			// Without a product filter, the placeholder is removed, and FILTROPROD is not bound.
			sql = sql.replace("#FILTROPROD#", "");
		}			
		
		if (null != filterCotacao && !(StringUtils.isEmpty(filterCotacao))){
			sql = sql.replace("#FILTROCOTACAO#", "    AND ITC.NUMCOTACAO = "+sqlNumero(filterCotacao)+" ");            	
			nSqlColetas.setNamedParameter("FILTROCOTACAO", filterCotacao);
		}
		else {
			sql = sql.replace("#FILTROCOTACAO#", "");
		}
				
		nSqlColetas.appendSql(sql);		
		nSqlColetas.setNamedParameter("CODPARC", codParc);				
		
		// The ORACLE and SQLSERVER sections are handled in opposite ways depending on the dialect,
		// so only the current dialect's tagged section remains.
		if(isOraclDb()){			
        	nSqlColetas.removeSQLBlock("SQLSERVER");
        	nSqlColetas.removeSQLComment("ORACLE");
		}else{
			nSqlColetas.removeSQLBlock("ORACLE");
			nSqlColetas.removeSQLComment("SQLSERVER");
		}		
		
		// For the count, WHERELINHA and COLETASPARCEIRO are removed as blocks and TOTALITENS is
		// processed as a comment. buscaColetaParceiro does the reverse for the page query.
		nSqlColetas.removeSQLBlock("WHERELINHA");
		nSqlColetas.removeSQLBlock("COLETASPARCEIRO");		
		nSqlColetas.removeSQLComment("TOTALITENS");		
		ResultSet rsCount = nSqlColetas.executeQuery();
		
		int totalColetas = 0;
		
		// An empty result yields 0. The result set is closed before returning.
		if (rsCount.next()) {
			totalColetas = rsCount.getInt("TOTALCOLETAS");
		}
		
		rsCount.close();
		
		return totalColetas;
	}
	
	/**
	 * Counts past negotiations with the same template as buscaUltimaNegociacaoProdutos, its CON.*
	 * select list replaced by COUNT(*). The value is read from column 1. Any change to the filter
	 * building in that method must be repeated here, or the reported total will not match the rows
	 * listed.
	 */
	private int getTotalUltimasNegociacoes(JdbcWrapper jdbc, EntityFacade dwfEntityFacade, BigDecimal codParc, String filterProd, String filterCotacao, String filtroSituacao) throws Exception{
		NativeSql nSqlColetas = new NativeSql(jdbc);
		String sqlItensCotados = "";
		String sql = "";				
		
		sqlItensCotados = ConsultasCotacao.queryUltNegItensCotados();			
		// Only the first "CON.*" occurrence matters to the count; replace changes every
		// occurrence, so the template must not use that text elsewhere.
		sql = sqlItensCotados.replace("CON.*", "COUNT(*)");
		
		if (null != filterProd && !(StringUtils.isEmpty(filterProd))){			
			if (isNumber(filterProd)){
				sql = sql.replaceAll("#FILTERCODPROD#", "    AND (P.CODPROD =" + filterProd + " OR UPPER(P.DESCRPROD) LIKE '%"+filterProd.toUpperCase()+"%')");
				sql = sql.replaceAll("#FILTERNOMEPROD#", " ");
			}else{
				sql = sql.replace("#FILTERNOMEPROD#", "    AND UPPER(P.DESCRPROD) LIKE '%"+escapeSql(filterProd.toUpperCase())+"%'");
				sql = sql.replaceAll("#FILTERCODPROD#", " ");
			}				
		}else{
			sql = sql.replaceAll("#FILTERCODPROD#", " ");
			sql = sql.replaceAll("#FILTERNOMEPROD#", " ");
		}
		
		if (null != filterCotacao && !(StringUtils.isEmpty(filterCotacao))){
			sql = sql.replaceAll("#FILTERCOTACAO#", "    AND I.NUMCOTACAO ="+sqlNumero(filterCotacao)+"");				
		}else{
			sql = sql.replaceAll("#FILTERCOTACAO#", " ");
		}
		
		
		String whereSitRespondi = "OR (I.SITUACAO in ('R', 'G') AND ITCAB.STATUSPRODCOT not in ('A', 'F') AND (I.PRECO > 0 OR I.PRECO IS NOT NULL))";			
		String whereSitRecusei = "OR I.SITUACAO = 'C' ";
		String whereSitPerdi = "OR (I.SITUACAO in ('N','R','G')  AND I.PRECO > 0 AND ITCAB.STATUSPRODCOT in ('A', 'F')) ";
		String whereSitGanhei = "OR (I.SITUACAO IN ('A','F') AND (I.PRECO > 0 AND I.PRECO IS NOT NULL))";
		String whereSitNaoRespondi = "OR (I.SITUACAO = 'N' AND (I.PRECO = 0 OR I.PRECO IS  NULL)) ";
		
		StringBuilder sbWhereSituacoes = new StringBuilder();
		sbWhereSituacoes.append("");
		String whereSituacaoFiltro = "";
		
		// The situation filter uses the same fragments and the same leading-OR stripping as the
		// page query, so the counted rows match the listed rows.
		if (filtroSituacao != null && !filtroSituacao.isEmpty() && !"TODAS".equalsIgnoreCase(filtroSituacao)){
			if(filtroSituacao.equalsIgnoreCase("RESPONDIDO"))
				sbWhereSituacoes.append(whereSitRespondi);
			if(filtroSituacao.equalsIgnoreCase("GANHEI"))
				sbWhereSituacoes.append(whereSitGanhei);
			if(filtroSituacao.equalsIgnoreCase("RECUSEI"))
				sbWhereSituacoes.append(whereSitRecusei);
			if(filtroSituacao.equalsIgnoreCase("PERDI"))
				sbWhereSituacoes.append(whereSitPerdi);
			if(filtroSituacao.equalsIgnoreCase("NAORESPONDI"))
				sbWhereSituacoes.append(whereSitNaoRespondi);
							
			whereSituacaoFiltro = sbWhereSituacoes.toString();								
			whereSituacaoFiltro = " AND 1=1 AND ("+whereSituacaoFiltro.replaceFirst("OR", "")+")";				
			sql = sql.replaceAll("#FILTROSITUACAO#", whereSituacaoFiltro);
		}else{
			sql = sql.replaceAll("#FILTROSITUACAO#", "");
		}
		
		nSqlColetas.appendSql(sql);
		// Only CODPARC is bound here; no row range is bound, unlike the page query.
		nSqlColetas.setNamedParameter("CODPARC", codParc);

		
		ResultSet rsCount = nSqlColetas.executeQuery();
		
		int totalColetas = 0;
		
		if (rsCount.next()) {
			totalColetas = rsCount.getInt(1);
		}
		
		rsCount.close();
		
		return totalColetas;
	}
	
	/**
	 * Saves one supplier price in the staging entity ItemCotacaoParceiro. If a pending row with
	 * the same key exists it is overwritten; otherwise a new one is created. Request attributes
	 * here are upper-case (CODLOCAL, CODPROD, ...), and all of them are copied onto the value
	 * object.
	 */
	public void salvaColetaParceiro(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();			
			boolean exibeLocalCot = (Boolean)MGECoreParameter.getParameter("mge.cotacao.exibe.local.cot");			
			jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
			Element itemParceiro = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");			
			BigDecimal codLocal = XMLUtils.getAttributeAsBigDecimal(itemParceiro, "CODLOCAL");			
			BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(itemParceiro, "CODPARC");
			BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal(itemParceiro, "CODPROD");
			
			String controle = XMLUtils.getAttributeAsString(itemParceiro, "CONTROLE") == null ? " " : XMLUtils.getAttributeAsString(itemParceiro, "CONTROLE");
			
			BigDecimal diferenciador = XMLUtils.getAttributeAsBigDecimal(itemParceiro, "DIFERENCIADOR");
			BigDecimal numCotacao = XMLUtils.getAttributeAsBigDecimal(itemParceiro, "NUMCOTACAO");
			
			StringBuffer sqlWhere = new StringBuffer();
			// Placeholder order must match the params arrays below. With locations on, seven
			// values are bound: CABECALHO 'N', location, product, control, differentiator,
			// quotation, partner. With locations off, six are bound and CODLOCAL is fixed at -1 in
			// the SQL, matching the -1 preencheItemParceiroVo stores.
			sqlWhere.append("this.CABECALHO = ? ");
			if(exibeLocalCot){
				sqlWhere.append("AND this.CODLOCAL = ? ");
			}else{
				sqlWhere.append("AND this.CODLOCAL = -1 ");
			}
			sqlWhere.append("AND this.CODPROD = ? ");
			sqlWhere.append("AND this.CONTROLE = ? ");
			sqlWhere.append("AND this.DIFERENCIADOR = ? ");
			sqlWhere.append("AND this.NUMCOTACAO = ? ");
			sqlWhere.append("AND this.CODPARC = ? ");
			// Only pending 'P' rows are matched, so a row with another status leads to a new row
			// being created.
			sqlWhere.append("AND this.STATUSPROD = 'P' ");
						
			Collection<PersistentLocalEntity> resultQueryList = new ArrayList();			
			Object[] params = null;
			
			if(exibeLocalCot){
				params = new Object[] {"N", codLocal, codProd, controle, diferenciador, numCotacao, codParc};
			}else{
				params = new Object[] {"N", codProd, controle, diferenciador, numCotacao, codParc};
			}
			
			resultQueryList = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemCotacaoParceiro", sqlWhere.toString(), params));
			
			// When several rows match, only the first one returned is updated.
			boolean existePrecoParceiro = resultQueryList.size() > 0 ? true : false;
			DynamicVO itemCotacaoParceiroVO = null;
			
			if(existePrecoParceiro){
				PersistentLocalEntity localEntity = resultQueryList.iterator().next();				
				itemCotacaoParceiroVO = (DynamicVO) localEntity.getValueObject();
				// The row is refilled from the request, then setValueObject writes it back to the
				// existing entity.
				preencheItemParceiroVo(itemCotacaoParceiroVO,itemParceiro);
				localEntity.setValueObject((EntityVO)itemCotacaoParceiroVO);				
			}else{
				itemCotacaoParceiroVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemCotacaoParceiro");
				preencheItemParceiroVo(itemCotacaoParceiroVO,itemParceiro);
				dwfEntityFacade.createEntity("ItemCotacaoParceiro", (EntityVO) itemCotacaoParceiroVO);	
			}		
		}
		catch (final Exception e) {
			// Marks the transaction rollback-only before rethrowing, so neither the update nor the
			// create is committed.
			throwsMGEExceptionRollingBack(e);
		}
		finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Refuses one quotation item for a partner. Every matching ColetaItemCotacao row gets
	 * situation C, the given reason and the current time, and the partner's staged
	 * ItemCotacaoParceiro rows for that item are deleted. Request attributes here are lower-case
	 * (codLocal, codProd, ...).
	 */
	public void recusarCotacaoProduto(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			Element itemRecusado = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");	
			boolean exibeLocalCot = (Boolean)MGECoreParameter.getParameter("mge.cotacao.exibe.local.cot");			
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			hnd = JapeSession.open();
			jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();			
			
			BigDecimal codLocal = XMLUtils.getAttributeAsBigDecimal(itemRecusado, "codLocal");
			BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(itemRecusado, "codParc");
			BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal(itemRecusado, "codProd");
			String controle = XMLUtils.getAttributeAsString(itemRecusado, "controle")== null ? " " : XMLUtils.getAttributeAsString(itemRecusado, "controle");
			BigDecimal diferenciador = XMLUtils.getAttributeAsBigDecimal(itemRecusado, "diferenciador");
			BigDecimal numCotacao = XMLUtils.getAttributeAsBigDecimal(itemRecusado, "numCotacao");
			String motivoRecusa = XMLUtils.getAttributeAsString(itemRecusado, "motivoRecusa");
			StringBuffer sqlWhereItens = new StringBuffer();
			// CABECALHO is fixed in the SQL, so the params hold six values with locations on and
			// five with locations off. With locations off, CODLOCAL is not constrained at all, so
			// every location's rows for the item match.
			sqlWhereItens.append("this.CABECALHO = 'N' ");
			if(exibeLocalCot){
				sqlWhereItens.append("AND this.CODLOCAL = ? ");
			}
			sqlWhereItens.append("AND this.CODPROD = ? ");
			sqlWhereItens.append("AND this.CONTROLE = ? ");
			sqlWhereItens.append("AND this.DIFERENCIADOR = ? ");
			sqlWhereItens.append("AND this.NUMCOTACAO = ? ");			
			sqlWhereItens.append("AND this.CODPARC = ? ");
			
			Collection<PersistentLocalEntity> resultQueryListColetas = new ArrayList();
			
			Object[] params = null;
			
			if(exibeLocalCot){
				params = new Object[] {codLocal, codProd, controle, diferenciador, numCotacao, codParc};
			}else{
				params = new Object[] {codProd, controle, diferenciador, numCotacao, codParc};
			}			
			
			resultQueryListColetas = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ColetaItemCotacao", sqlWhereItens.toString(), params));
			
			// Every matching collection row is refused, not only the first.
			for (PersistentLocalEntity localEntity : resultQueryListColetas) {				
				DynamicVO coletaItemParceiroVO = null;					
				coletaItemParceiroVO = (DynamicVO) localEntity.getValueObject();					
				coletaItemParceiroVO.setProperty("SITUACAO", "C");	
				coletaItemParceiroVO.setProperty("OBS", motivoRecusa);	
				
				// The database clock is preferred for the refusal time, with the server clock used
				// when it returns null. It is read once per row.
				Timestamp horaAtualDB = DateTimeUtil.getCurrentDateTimeFromDB(jdbc);
				
	        	if(horaAtualDB == null){
	        		horaAtualDB = new Timestamp(System.currentTimeMillis());
	        	}
				
				coletaItemParceiroVO.setProperty("DTCOLETAPRECO", horaAtualDB);
				localEntity.setValueObject((EntityVO)coletaItemParceiroVO);				
			}
						
			// The same WHERE text and params are reused on ItemCotacaoParceiro, so both entities
			// must expose these columns. There is no STATUSPROD condition, so staged rows in any
			// status are removed.
			Collection<PersistentLocalEntity> resultQueryListPrecoParceiro = new ArrayList();
			resultQueryListPrecoParceiro = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemCotacaoParceiro", sqlWhereItens.toString(), params));
			
			for (PersistentLocalEntity localEntity : resultQueryListPrecoParceiro) {				
				localEntity.remove();
			}
			
			// The client gets status "true" only when everything succeeded; any exception rolls
			// back and rethrows instead.
			Element resposta = new Element("result");			
			XMLUtils.addAttributeElement(resposta, "status", "true");
			ctx.getBodyElement().addContent(resposta);			
		}
		catch (final Exception e) {
			throwsMGEExceptionRollingBack(e);
		}
		finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Submits every staged price of one partner. Each pending staged row that has a price or a
	 * rejection code is copied onto its collection rows by atualizaColetaItemCotacao and then
	 * deleted. The number of rows handled is returned as totalRespondido.
	 */
	public void responderCotacao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			boolean exibeLocalCot = (Boolean)MGECoreParameter.getParameter("mge.cotacao.exibe.local.cot");			
			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			hnd = JapeSession.open();
			jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
			BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(parametros, "codParc");            
			
			StringBuffer sqlWherePrecosParceiro = new StringBuffer();
			sqlWherePrecosParceiro.append("this.STATUSPROD='P'");
			sqlWherePrecosParceiro.append("AND this.CODPARC = ? ");
			// A row qualifies by having either a positive price or a positive REJEITADO code, so
			// refusals are submitted through the same path as prices.
			sqlWherePrecosParceiro.append("AND (this.PRECO > 0 or this.REJEITADO>0 )");
			// With locations on, rows with CODLOCAL >= 0 qualify; with locations off, only -1 rows
			// qualify. Rows staged under the other setting are skipped.
			if(exibeLocalCot){
				sqlWherePrecosParceiro.append("AND this.CODLOCAL>=0");
			}else{
				sqlWherePrecosParceiro.append("AND this.CODLOCAL=-1");
			}
			Object[] params = null;
			
			params = new Object[] {codParc};			
			
			Collection<PersistentLocalEntity> resultQueryListPrecoParceiro = new ArrayList();
			resultQueryListPrecoParceiro = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemCotacaoParceiro", sqlWherePrecosParceiro.toString(), params));
			
			for (PersistentLocalEntity localEntity : resultQueryListPrecoParceiro) {
				DynamicVO precoParceiroVo = (DynamicVO) localEntity.getValueObject();					
				// Each row is copied before remove(), so the collection rows are updated even
				// though the staged row disappears.
				atualizaColetaItemCotacao(dwfEntityFacade, jdbc, precoParceiroVo);
				localEntity.remove();
			}
			
			Element resposta = new Element("result");
			// The size is of the collection fetched before the deletions. For example, three
			// staged rows give totalRespondido 3.
			XMLUtils.addAttributeElement(resposta, "totalRespondido", resultQueryListPrecoParceiro.size());
			ctx.getBodyElement().addContent(resposta);			
		}
		catch (final Exception e) {
			throwsMGEExceptionRollingBack(e);
		}
		finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Counts the partner's rows selected by the REJEICAOOUTROS section of the item template, with
	 * WHERELINHA, COLETASPARCEIRO and TOTALITENS all removed as blocks. The count is returned as
	 * countRejeitados.
	 */
	public void getTotalRejeicaoOutrosSemObs(ServiceContext ctx) throws MGEModelException {		
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql nSqlColetas = null;
		
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			hnd = JapeSession.open();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			boolean exibeLocalCot = (Boolean)MGECoreParameter.getParameter("mge.cotacao.exibe.local.cot");			
			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");
			BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(parametros, "codParc");
			nSqlColetas = new NativeSql(jdbc);
			
			String sqlColetasParceiro = ConsultasCotacao.queryItensParceiro(exibeLocalCot);
			// Only the select list is swapped. CODPARC is the only bound parameter, and no filter
			// placeholders are replaced here.
			String sql = sqlColetasParceiro.replace("CONS.*", "COUNT(*)");
			
			nSqlColetas.appendSql(sql);
			nSqlColetas.removeSQLBlock("WHERELINHA");
			nSqlColetas.removeSQLBlock("COLETASPARCEIRO");
			nSqlColetas.removeSQLBlock("TOTALITENS");
			nSqlColetas.removeSQLComment("REJEICAOOUTROS");			
			nSqlColetas.setNamedParameter("CODPARC", codParc);
			ResultSet rsCount = nSqlColetas.executeQuery();
			int totalColetas = 0;
			if (rsCount.next()) {
				totalColetas = rsCount.getInt(1);
			}
			
			Element result = new Element("result");			
			XMLUtils.addAttributeElement(result, "countRejeitados", totalColetas);
			ctx.getBodyElement().addContent(result);
		} 		
		catch (Exception e) {
			MGEModelException.throwMe(e);
		}
		finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
		
	}
	
	/**
	 * Main listing for the portal. It returns one page of the partner's items as JSON in
	 * "coletas", the unfiltered and filtered totals, the configured form fields as JSON, and the
	 * exibeHistoricoPortal flag. Filtering and sorting follow the same rules as the negotiation
	 * listing.
	 */
	public void buscaColetaParceiro(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			hnd = JapeSession.open();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			Element elemParametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");			
			BigDecimal codParc = XMLUtils.getRequiredAttributeAsBigDecimal(elemParametros, "codParc");
			String campoOrdenacao = XMLUtils.getAttributeAsString(elemParametros, "compoOrdenacao");
			String direcaoOrdenacao = XMLUtils.getAttributeAsString(elemParametros, "direcaoOrdenacao");
			String filterProd = XMLUtils.getAttributeAsString(elemParametros, "filtroProduto");
			String filterCotacao = XMLUtils.getAttributeAsString(elemParametros, "filtroCotacao");
			BigDecimal linhaInicio = XMLUtils.getAttributeAsBigDecimal(elemParametros, "linhaInicial");
			BigDecimal linhaFim = XMLUtils.getAttributeAsBigDecimal(elemParametros, "linhaFinal");			
			Boolean exibeLocalCot = (Boolean) MGECoreParameter.getParameter("mge.cotacao.exibe.local.cot");
			String sql = ConsultasCotacao.queryItensParceiro(exibeLocalCot);
			
			if (null != filterProd && !(StringUtils.isEmpty(filterProd))){
				if (isNumber(filterProd)){
					// Product and quotation filters go through the same digit check, quote
					// doubling and sqlNumero used elsewhere, applied with the PRO and ITC aliases.
					sql = sql.replaceAll("#FILTERCODPROD#", "    AND (PRO.CODPROD =" + filterProd + " OR UPPER(PRO.DESCRPROD) LIKE '%"+filterProd.toUpperCase()+"%')");
					sql = sql.replaceAll("#FILTERNOMEPROD#", " ");
				}else{
					sql = sql.replace("#FILTERNOMEPROD#", "    AND UPPER(PRO.DESCRPROD) LIKE '%"+escapeSql(filterProd.toUpperCase())+"%'");
					sql = sql.replaceAll("#FILTERCODPROD#", " ");
				}				
			}else{
				sql = sql.replaceAll("#FILTERCODPROD#", " ");
				sql = sql.replaceAll("#FILTERNOMEPROD#", " ");
			}
			
			if (null != filterCotacao && !(StringUtils.isEmpty(filterCotacao))){
				sql = sql.replaceAll("#FILTERCOTACAO#", "    AND ITC.NUMCOTACAO ="+sqlNumero(filterCotacao)+"");				
			}else{
				sql = sql.replaceAll("#FILTERCOTACAO#", " ");
			}
			
			if((campoOrdenacao != null && !StringUtils.isEmpty(campoOrdenacao)) && (direcaoOrdenacao != null && !StringUtils.isEmpty(direcaoOrdenacao)) && isOrdenacaoValida(campoOrdenacao, direcaoOrdenacao)){				
				// Known sort fields are qualified with the alias of the table they belong to. For
				// example, "preco" with "asc" gives " ORDER BY COT.PRECO ASC ". Any other field
				// that passed validation is written unqualified.
				Map<String, String> campoTabela = new HashMap();
				campoTabela.put("CODPROD", "ITC");
				campoTabela.put("DTLIMITE", "ITC");
				campoTabela.put("DESCRPROD", "PRO");
				campoTabela.put("QTDCOTADA", "ITC");
				campoTabela.put("PRECO", "COT");
				
				String abrevTabela = campoTabela.get(campoOrdenacao.toUpperCase());
				String ordenacao = null;
				
				if(abrevTabela == null || abrevTabela.isEmpty())
					ordenacao = String.format(" ORDER BY %s %s ", campoOrdenacao.toUpperCase(), direcaoOrdenacao.toUpperCase());
				else
					ordenacao = String.format(" ORDER BY %s.%s %s ", abrevTabela, campoOrdenacao.toUpperCase(), direcaoOrdenacao.toUpperCase());
				
				sql = sql.replaceAll("#ORDENACAO#", ordenacao);
			}else{
				sql = sql.replaceAll("#ORDENACAO#", " ");
			}
			
			// Two counts are produced: the partner's unfiltered total (qtdColetasParceiro) and the
			// filtered total (registrosServidor). The second query runs only when a filter is
			// present; otherwise it reuses the first value.
			int totalColetasParceiro = getTotalColetasParceiro(jdbc, codParc, null, null);
			int totalBusca = 0;
			
			if( (null != filterProd && !(StringUtils.isEmpty(filterProd)))  ||  (null != filterCotacao && !(StringUtils.isEmpty(filterCotacao)))){
				totalBusca = getTotalColetasParceiro(jdbc, codParc, filterProd, filterCotacao);
			}else{
				totalBusca = totalColetasParceiro;
			}
			
			Element total = new Element("totalItens");
			XMLUtils.setAttibuteValue(total, "registrosServidor", totalBusca);
			XMLUtils.setAttibuteValue(total, "qtdColetasParceiro", totalColetasParceiro);
			
			NativeSql nSqlColetas = new NativeSql(jdbc);
			nSqlColetas.appendSql(sql);
			// Here WHERELINHA and COLETASPARCEIRO are processed as comments and TOTALITENS is
			// dropped as a block. This is the reverse of getTotalColetasParceiro, which lets the
			// same template serve both the page and the count.
			nSqlColetas.removeSQLComment("WHERELINHA");
			nSqlColetas.removeSQLComment("COLETASPARCEIRO");
			nSqlColetas.removeSQLBlock("TOTALITENS");
			
			nSqlColetas.setNamedParameter("CODPARC", codParc);
			// The page bounds come from the optional linhaInicial and linhaFinal attributes and
			// may be null.
			nSqlColetas.setNamedParameter("LINHAINICIO", linhaInicio);
			nSqlColetas.setNamedParameter("LINHAFIM", linhaFim);
			
			ResultSet rsColetasParceiro = nSqlColetas.executeQuery();
			XMLUtils.addCDATAContentElement(ctx.getBodyElement() ,"coletas", resultSetToJsonObject(rsColetasParceiro));
			
			List<JsonObject> lstFormObj = getCamposFormulario();
			// List.toString joins the JsonObject texts as "[a, b]", which reads as a JSON array.
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "camposFormulario", lstFormObj.toString());			
			
			boolean exibeHistoricoPortal = getExibeHistoricoPortal();			
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "exibeHistoricoPortal", Boolean.valueOf(exibeHistoricoPortal));
			
			ctx.getBodyElement().addContent(total);			
		} 		
		catch (Exception e) {
			MGEModelException.throwMe(e);
		}
		finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
		
	}
	
	/**
	 * Copies one staged price onto every matching ColetaItemCotacao row and sets each row's
	 * situation from the REJEITADO code. It then makes the partner-product relation (the
	 * lowest-sequence TGFPAP row) carry the partner's code and description, updating it when there
	 * is exactly one match and creating one otherwise.
	 */
	private void atualizaColetaItemCotacao(EntityFacade dwfEntityFacade, JdbcWrapper jdbc, DynamicVO precoParceiroVo) throws Exception{		
		CotacaoHelper helper = new CotacaoHelper(dwfEntityFacade, jdbc);
		boolean exibeLocalCot = (Boolean)MGECoreParameter.getParameter("mge.cotacao.exibe.local.cot");
		
		BigDecimal codParc = precoParceiroVo.asBigDecimal("CODPARC");
		BigDecimal codProd = precoParceiroVo.asBigDecimal("CODPROD");
		BigDecimal codLocal = precoParceiroVo.asBigDecimal("CODLOCAL");
		BigDecimal diferenciador = precoParceiroVo.asBigDecimal("DIFERENCIADOR");
		BigDecimal numCotacao = precoParceiroVo.asBigDecimal("NUMCOTACAO");
		
		// A null CONTROLE becomes a single space, matching how the write methods store a blank
		// control.
		String controle = precoParceiroVo.asString("CONTROLE") == null ? " " : precoParceiroVo.asString("CONTROLE");
		
		StringBuffer sqlWhere = new StringBuffer();
		sqlWhere.append("this.CABECALHO = ? ");
		if(exibeLocalCot)
			sqlWhere.append("AND this.CODLOCAL = ? ");
		sqlWhere.append("AND this.CODPROD = ? ");
		sqlWhere.append("AND this.CONTROLE = ? ");
		sqlWhere.append("AND this.DIFERENCIADOR = ? ");
		sqlWhere.append("AND this.NUMCOTACAO = ? ");			
		sqlWhere.append("AND this.CODPARC = ? ");
		
		Collection<PersistentLocalEntity> resultQueryList = new ArrayList();	
		Object[] params = null;
		
		// The order of the values must follow the placeholders: with locations on, CABECALHO 'N',
		// location, product, control, differentiator, quotation, partner; with locations off, the
		// location is left out.
		if(exibeLocalCot){
			params = new Object[] {"N", codLocal, codProd, controle, diferenciador, numCotacao, codParc};
		}else{
			params = new Object[] {"N", codProd, controle, diferenciador, numCotacao, codParc};
		}
		
		resultQueryList = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ColetaItemCotacao", sqlWhere.toString(), params));
		
		for (PersistentLocalEntity localEntity : resultQueryList) {
			DynamicVO coletaItemCotacaoVo = (DynamicVO) localEntity.getValueObject();
			String obs = precoParceiroVo.asString("OBS") == null ? "" : precoParceiroVo.asString("OBS");			
			// Numeric amounts default to zero when absent. Delivery date, payment terms,
			// instalment term and instalment count are copied as they are and may be null.
			coletaItemCotacaoVo.setProperty("PRECO", precoParceiroVo.asBigDecimalOrZero("PRECO"));
			coletaItemCotacaoVo.setProperty("PERCDESC", precoParceiroVo.asBigDecimalOrZero("PERCDESC"));
			coletaItemCotacaoVo.setProperty("VLRDESC", precoParceiroVo.asBigDecimalOrZero("VLRDESC"));
			coletaItemCotacaoVo.setProperty("DHENTREGA", precoParceiroVo.asTimestamp("DHENTREGA"));
			coletaItemCotacaoVo.setProperty("ALIQIPI", precoParceiroVo.asBigDecimalOrZero("ALIQIPI"));
			coletaItemCotacaoVo.setProperty("IPI", precoParceiroVo.asBigDecimalOrZero("IPI"));
			coletaItemCotacaoVo.setProperty("ALIQICMS", precoParceiroVo.asBigDecimalOrZero("ALIQICMS"));
			coletaItemCotacaoVo.setProperty("ICMS", precoParceiroVo.asBigDecimalOrZero("ICMS"));
			coletaItemCotacaoVo.setProperty("VLRSUBST", precoParceiroVo.asBigDecimalOrZero("VLRSUBST"));
			coletaItemCotacaoVo.setProperty("FRETE", precoParceiroVo.asBigDecimalOrZero("FRETE"));
			coletaItemCotacaoVo.setProperty("CONDPAGT", precoParceiroVo.asString("CONDPAGT"));
			coletaItemCotacaoVo.setProperty("PRAZOPARC", precoParceiroVo.asBigDecimal("PRAZOPARC"));
			coletaItemCotacaoVo.setProperty("QTDPARCPAGT", precoParceiroVo.asBigDecimal("QTDPARCPAGT"));
			
			BigDecimal rejeitado = precoParceiroVo.asBigDecimalOrZero("REJEITADO");
			
			// REJEITADO 0 means answered: situation R, or G when an observation exists. For
			// example, OBS "entrega parcial" gives G. Codes 1 and 2 refuse the item (C) with a
			// fixed, localized reason. Code 3 refuses it with the partner's own observation. Any
			// other code leaves SITUACAO and OBS unchanged but still copies the prices.
			switch (rejeitado.intValue()) {
				case 0:
					if(StringUtils.isEmpty(obs))
						coletaItemCotacaoVo.setProperty("SITUACAO", "R");				
					else
						coletaItemCotacaoVo.setProperty("SITUACAO", "G");
					
					coletaItemCotacaoVo.setProperty("OBS", obs);
					break;
				case 1:
					coletaItemCotacaoVo.setProperty("SITUACAO", "C");
					coletaItemCotacaoVo.setProperty("OBS", helper.getDescricaoInternacionalizada("cot_motivoRecusaOp1", "N\u00c3\u00a3o trabalho com este produto/marca"));
					break;
				case 2:
					coletaItemCotacaoVo.setProperty("SITUACAO", "C");
					coletaItemCotacaoVo.setProperty("OBS", helper.getDescricaoInternacionalizada("cot_motivoRecusaOp2", "N\u00c3\u00a3o tenho o produto em estoque"));
					break;
				case 3:
					coletaItemCotacaoVo.setProperty("SITUACAO", "C");
					coletaItemCotacaoVo.setProperty("OBS", obs);
					break;
			}
			
			// The database time is read once per collection row, with the server clock as the
			// fallback when it is null.
			Timestamp horaAtualDB = DateTimeUtil.getCurrentDateTimeFromDB(jdbc);
			
        	if(horaAtualDB == null){
        		horaAtualDB = new Timestamp(System.currentTimeMillis());
        	}
			
			coletaItemCotacaoVo.setProperty("DTCOLETAPRECO", horaAtualDB);
			coletaItemCotacaoVo.setProperty("MODFRETE", precoParceiroVo.asString("MODFRETE"));
			
			localEntity.setValueObject((EntityVO)coletaItemCotacaoVo);
		}
		
		// A correlated subquery restricts the match to the relation row with the lowest SEQUENCIA
		// for this product and partner.
		StringBuilder sqlRelacaoProPar = new StringBuilder();
		sqlRelacaoProPar
			.append(" this.CODPROD = ?")
			.append(" AND this.CODPARC = ?")
			.append(" AND this.SEQUENCIA = (SELECT MIN(PA.SEQUENCIA) FROM TGFPAP PA ")
			.append(" WHERE PA.CODPARC = this.CODPARC AND PA.CODPROD = this.CODPROD)");
		
		Collection<PersistentLocalEntity> resultQueryPapList = new ArrayList();
		Object[] pap = null;				
		pap = new Object[] {codProd, codParc};
		
		resultQueryPapList = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("RelacionamentoParceiroProduto", sqlRelacaoProPar.toString(), pap));
		DynamicVO relProdParc = null;		
		String newCodProParc = precoParceiroVo.asString("CODPROPARC")==null ? "" : precoParceiroVo.asString("CODPROPARC");
		String newDescrProParc = precoParceiroVo.asString("DESCRPROPARC")==null ? "" : precoParceiroVo.asString("DESCRPROPARC");
		
		// Exactly one match means update. Zero matches, or several rows sharing the minimum
		// sequence, lead to creating a new relation.
		if(resultQueryPapList.size()==1){
			PersistentLocalEntity localEntity = resultQueryPapList.iterator().next();
			relProdParc = (DynamicVO) localEntity.getValueObject(); 
			String oldCodProParc = relProdParc.asString("CODPROPARC")==null ? "" : relProdParc.asString("CODPROPARC");
			String oldDescrProParc = relProdParc.asString("DESCRPROPARC")==null ? "" : relProdParc.asString("DESCRPROPARC");
			
			// The comparison ignores case, with null treated as empty. For example, "ab-1" against
			// "AB-1" counts as unchanged, and nothing is written.
			if(!oldCodProParc.toLowerCase().equals(newCodProParc.toLowerCase()) || !oldDescrProParc.toLowerCase().equals(newDescrProParc.toLowerCase())){
				relProdParc.setProperty("CODPROPARC", newCodProParc);
				relProdParc.setProperty("DESCRPROPARC", newDescrProParc);
				localEntity.setValueObject((EntityVO)relProdParc);
			}
		}else{
			// A new relation takes both its unit and the partner's unit from the product's CODVOL,
			// so the Produto entity for codProd must exist.
			relProdParc  = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("RelacionamentoParceiroProduto");
			relProdParc.setProperty("CODPARC", codParc);
			relProdParc.setProperty("CODPROD", codProd);
			relProdParc.setProperty("CODPROPARC", newCodProParc);
			relProdParc.setProperty("DESCRPROPARC", newDescrProParc);
			
			DynamicVO produtoVo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] {codProd});
			relProdParc.setProperty("UNIDADE", produtoVo.asString("CODVOL"));
			relProdParc.setProperty("UNIDADEPARC", produtoVo.asString("CODVOL"));			
			
			dwfEntityFacade.createEntity("RelacionamentoParceiroProduto", (EntityVO)relProdParc);	
		}
	}
	
	/**
	 * Fills the staged value object from every attribute of the request element, using the
	 * ItemCotacaoParceiro DAO metadata. It then overwrites CODLOCAL and STATUSPROD, so the request
	 * cannot set them freely. For example, with locations off, CODLOCAL becomes -1 whatever was
	 * sent.
	 */
	private void preencheItemParceiroVo(DynamicVO itemCotacaoParceiroVO, Element row) throws Exception {		
		
    	EntityDAO dao = DataDictionaryUtils.getDao("ItemCotacaoParceiro", EntityFacadeFactory.getDWFFacade());
		ValueObjectManager.getSingleton().updateValueObject(itemCotacaoParceiroVO, row, dao, true, true);
		
		boolean exibeLocalCot =(Boolean)MGECoreParameter.getParameter("mge.cotacao.exibe.local.cot");	
		BigDecimal codLocal = BigDecimal.ZERO;
		
		if(exibeLocalCot){
			codLocal = XMLUtils.getAttributeAsBigDecimal(row, "CODLOCAL");			
		}else{			
			Long codLocalParamOff = new Long(-1);
			codLocal = BigDecimal.valueOf(codLocalParamOff);			
		}
		
		itemCotacaoParceiroVO.setProperty("CODLOCAL", codLocal);
		itemCotacaoParceiroVO.setProperty("STATUSPROD", "P");
	}
	
	
	/**
	 * Turns every remaining row of the result set into a JSON object keyed by column name, with
	 * string values, and returns the array as text, "[]" when there are no rows. DHENTREGA and
	 * DTLIMITE are formatted dd/MM/yyyy and DTCOLETAPRECO dd/MM/yyyy HH:mm, in the JVM time zone.
	 * For example, a DTCOLETAPRECO value of 5 March at 14:30 becomes "05/03/... 14:30", and a null
	 * date becomes "".
	 */
	private String resultSetToJsonObject(ResultSet rs) throws SQLException {
	      JsonObject element = null;
	      JsonArray ja = new JsonArray();
	      ResultSetMetaData rsmd = null;
	      SimpleDateFormat sdfD = new SimpleDateFormat("dd/MM/yyyy");
	      SimpleDateFormat sdfDH = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	      String columnValue = null;
	      
	      try {
	                rsmd = rs.getMetaData();
	                while (rs.next()) {
	                          element = new JsonObject();
	                          for (int i = 0; i < rsmd.getColumnCount(); i++) {
	                                    String columnName = rsmd.getColumnName(i + 1);
	                                    ArrayList<String> datas = new ArrayList<String>();
	                                    datas.add("DHENTREGA");
	                                    datas.add("DTLIMITE");
	                                    datas.add("DTCOLETAPRECO");
	                                    
	                                    if (datas.contains(columnName)) {
	                                              Timestamp ts = rs.getTimestamp(columnName);
	                                              Date date = null;
	                                              	                                              
	                                              if(ts != null) {
	                                                  date = new Date(ts.getTime());
	                                              }	                                                                                                                               
	                                              
	                                              if(columnName.equals("DTCOLETAPRECO")) {
	                                                  columnValue = (date != null) ? "" + sdfDH.format(date) : "";
	                                              }else{
	                                                  columnValue = (date != null) ? "" + sdfD.format(date) : "";
	                                              }
	                                    }else{
	                                    	// The test is a substring match against the literal,
	                                    	// which both REFERENCIA and REFFORN pass. Those
	                                    	// columns also get a REFERENCIA_LABEL or REFFORN_LABEL
	                                    	// property holding the Produto dictionary description.
	                                    	if("REFERENCIA-REFFORN".indexOf(columnName) > -1){
	                                    		try{
	                                    			FieldMetadata fm = DataDictionaryUtils.getFieldMetadata("Produto", columnName);
	                                    			
	                                    			if(fm != null){
	                                    				if("REFERENCIA".equals(columnName))
	                                    					element.addProperty("REFERENCIA_LABEL", fm.getDescription());
	                                    				else
	                                    					element.addProperty("REFFORN_LABEL", fm.getDescription());
	                                    			}
	                                    			
	                                    			columnValue = rs.getString(columnName);
	                                    		}catch(Exception ex){	                                    			
	                                    		}
	                                    	}else{
	                                                columnValue = rs.getString(columnName);
	                                    	}
	                                    }
	                                    // Gson stores a null string as JSON null, so SQL NULLs
	                                    // outside the date columns come out as null rather than
	                                    // "".
	                                    element.addProperty(columnName, columnValue);
	                          }
	                          ja.add(element);
	                }
	                
	                // The result set is read to the end here but not closed.
	                return ja.toString();
	                
	      } catch (SQLException e) {
	                e.printStackTrace();
	                throw e;
	      }
	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        // Keeping the context is what lets throwsMGEExceptionRollingBack call setRollbackOnly.
        context = ctx;
	}

	/**
	 * The bean holds no resources of its own, so activation, passivation and removal have nothing
	 * to do.
	 */
	@Override
	public void ejbActivate() throws EJBException, RemoteException {
		
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {

	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {

	}
	
	/**
	 * Called only from the three writing methods. It marks the container transaction rollback-only
	 * first, so no partial entity changes are committed, and then rethrows as MGEModelException.
	 */
	private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
		context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}
	
	private boolean isNumber(String s) {	
	    // matches() needs the whole string to match, so "123" is true, while "12a", "-5", "1.5"
	    // and "" are false. Callers check for null and empty first, because a null argument would
	    // throw.
	    return (s.matches("\\d+$"));	  
	}
	
	// Doubles single quotes so the value stays inside an SQL string literal
	private String escapeSql(String s) {
		// For example, "O'NEIL" becomes "O''NEIL". Only quotes are changed; LIKE wildcards such as
		// % pass through unchanged.
		return s.replace("'", "''");
	}
	
	// Only digits go into a numeric SQL filter; anything else matches no row
	private String sqlNumero(String s) {
		// For example, "42" stays "42", and "4a" becomes "NULL", so the comparison is "= NULL".
		return isNumber(s) ? s : "NULL";
	}
	
	// Accepts only plain column names and ASC/DESC in ORDER BY
	private boolean isOrdenacaoValida(String campo, String direcao) {
		// \w allows letters, digits and underscore, plus dots for alias-qualified names. For
		// example, "PRO.DESCRPROD" with "desc" is accepted, and "DTLIMITE DESC" is rejected
		// because of the space.
		return campo.matches("[\\w.]+") && ("ASC".equalsIgnoreCase(direcao) || "DESC".equalsIgnoreCase(direcao));
	}
	
	private boolean isOraclDb() throws Exception{
		// Dialect code 0 is treated as Oracle and any other code as not Oracle. A fresh wrapper is
		// fetched from the facade on every call.
		return EntityFacadeFactory.getDWFFacade().getJdbcWrapper().getDialect() == 0 ? true: false;
	}			
	
	/**
	 * Reads the form field list from the stored configuration and falls back to the bundled
	 * camposPreferencias.xml beside this class when there is no configuration or its
	 * camposFormulario is missing or empty. Each field becomes a JSON object with name, table,
	 * description, type, options for combo boxes, required and enabled.
	 */
	private List<JsonObject> getCamposFormulario() throws Exception{
		Element config = ConfiguracaoRecursoHelper.getConfigAsElement("br.com.meldaria.swb.cotacao.rotinas.cotacao", BigDecimal.ZERO);
		List<JsonObject> lstObj = new ArrayList<JsonObject>(); 
		List<Element> lstElements = null;
		
		if(config != null){
			Element camposFormulario = config.getChild("camposFormulario");
			
			if(camposFormulario != null)
				lstElements = camposFormulario.getChildren();				
		}
		
		if(lstElements == null || lstElements.size() == 0) {		
			Document doc = XMLUtils.buildDocumentFromStream(PortalCotacaoSPBean.class.getResourceAsStream("camposPreferencias.xml"));			
			Element regrasElem = doc.getRootElement();							
			lstElements = regrasElem.getChild("camposFormulario").getChildren();		
		}
		
		for(Element c: lstElements) {
			JsonObject obj = new JsonObject();
			
			String name = c.getAttributeValue("nome");			
			// Metadata is searched across four entities in a fixed order, and the first match
			// decides the type and options.
			FieldMetadata fm = getFieldMetadata(name);
			
			String type = getFieldType(name, fm);
			obj.addProperty("name", c.getAttributeValue("nome"));
			obj.addProperty("tab", c.getAttributeValue("tabela"));
			obj.addProperty("desc", c.getAttributeValue("descricao"));			
			obj.addProperty("type", type);			
			
			// Options are listed only for combo boxes. Check-box fields also have options but are
			// sent without them.
			if(fm != null &&  "comboBox".equals(type)){
				JsonArray jsOptions = new JsonArray();
				
				for(FieldOption option : fm.getOptions()){
					JsonObject jsOption = new JsonObject();
					jsOption.addProperty("value", option.getValue());
					jsOption.addProperty("description", option.getDescription());
					jsOptions.add(jsOption);					
				}
				
				obj.add("options", jsOptions);	
			}
			
			// Boolean.valueOf treats a missing attribute as false, so a field without
			// "obrigatorio" is optional and a field without "protegido" is enabled.
			obj.addProperty("required", Boolean.valueOf(c.getAttributeValue("obrigatorio")));
			
			obj.addProperty("enabled", !Boolean.valueOf(c.getAttributeValue("protegido")));			
			lstObj.add(obj);
		}
		
		return lstObj;		
	}
	
	/**
	 * Reads the grid column list with the same configuration-then-bundled-file fallback as
	 * getCamposFormulario. It adds the entity instance for each table and the presentation field
	 * the grid uses for lookups.
	 */
	private List<JsonObject> getCamposGrade() throws Exception {
		Element config = ConfiguracaoRecursoHelper.getConfigAsElement("br.com.meldaria.swb.cotacao.rotinas.cotacao", BigDecimal.ZERO);
		List<JsonObject> lstObj = new ArrayList<JsonObject>(); 
		List<Element> lstElements = null;
		
		if(config != null){
			Element camposGrade = config.getChild("camposGrade");
			
			if(camposGrade != null)
				lstElements = camposGrade.getChildren();				
		}
		
		if(lstElements == null || lstElements.size() == 0) {		
			Document doc = XMLUtils.buildDocumentFromStream(PortalCotacaoSPBean.class.getResourceAsStream("camposPreferencias.xml"));			
			Element regrasElem = doc.getRootElement();							
			lstElements = regrasElem.getChild("camposGrade").getChildren();		
		}
		
		for(Element c: lstElements) {
			JsonObject obj = new JsonObject();			
			String name = c.getAttributeValue("nome");
			obj.addProperty("name", name);					
			obj.addProperty("tab", c.getAttributeValue("tabela"));
			obj.addProperty("inst", getTableInstance(c.getAttributeValue("tabela")));
			obj.addProperty("desc", c.getAttributeValue("descricao"));
			obj.addProperty("type", getFieldType(name, getFieldMetadata(name)));
			obj.addProperty("userField", c.getAttributeValue("userField"));
			obj.addProperty("required", Boolean.valueOf(c.getAttributeValue("obrigatorio")));		
			obj.addProperty("enabled", !Boolean.valueOf(c.getAttributeValue("protegido")));			
			
			// Only four columns get a presentation field. The others get an empty string, so the
			// property is always present.
			if(c.getAttributeValue("nome").equals("DESCRVOL"))
				obj.addProperty("campoApres", "Volume.campoApresentacao");
			else if(c.getAttributeValue("nome").equals("APEMPRESA"))
				obj.addProperty("campoApres", "Empresa.campoApresentacao");			
			else if(c.getAttributeValue("nome").equals("DESCRPROD"))
				obj.addProperty("campoApres", "Produto.campoApresentacao");
			else if(c.getAttributeValue("nome").equals("DESCRLOCAL"))
				obj.addProperty("campoApres", "LocalEstoque.DESCRLOCAL");
			else
				obj.addProperty("campoApres", "");				
			
			lstObj.add(obj);
		}
		
		return lstObj;		
		
	}
	
	/**
	 * Defaults to true when there is no configuration or no exibeHistoricoPortal element. Once the
	 * element exists, only the text "true" (in any case) keeps it true; empty or other text gives
	 * false.
	 */
	private boolean getExibeHistoricoPortal() throws Exception {		 
		boolean exibeHistoricoPortal = true;
		Element config = ConfiguracaoRecursoHelper.getConfigAsElement("br.com.meldaria.swb.cotacao.rotinas.cotacao", BigDecimal.ZERO);
		
		if(config != null) {
			Element element = config.getChild("exibeHistoricoPortal");
			
			if(element != null) {
			  	exibeHistoricoPortal = Boolean.valueOf(config.getChild("exibeHistoricoPortal").getValue());
			}
		}
			
		return exibeHistoricoPortal;
	}	
	
	/**
	 * The do-while tries ItemCotacaoParceiro, ItemCotacao, CabecalhoCotacao and Produto in that
	 * order and stops at the first entity that knows the field. A field defined in several of them
	 * takes the metadata from the earliest. It returns null when none has it.
	 */
	private FieldMetadata getFieldMetadata(String fieldName) throws Exception {
		String[] entityNames = new String[] { "ItemCotacaoParceiro", "ItemCotacao", "CabecalhoCotacao", "Produto" };
		int i = 0;
		FieldMetadata fm = null;
		
		do {
			fm = DataDictionaryUtils.getFieldMetadata(entityNames[i], fieldName);
			i++;
		} while ( (i < entityNames.length) && (fm == null) );
		
		return fm;
	}	
	
	private String getFieldType(String fieldName, FieldMetadata fm) throws Exception {
		// Precedence runs as follows. Two field names have fixed types. Next, text areas give
		// "textArea". Fields with options give "checkBox" or "comboBox". Any other known field
		// gives its dictionary user type. A field with no metadata gives "S".
		if("OBSCOMPRADOR".equals(fieldName)) {
			return "textArea";
		}
		if("PRECOTOTAL".equals(fieldName)) {
			return "PRECOTOTAL";
		}
		if (fm != null) {
			if (fm.isTextArea()) {
				return "textArea";
			}
			if (!fm.getOptions().isEmpty()) {
				return fm.isCheckBox() ? "checkBox" : "comboBox";				
			}
			
			return fm.getUserType();
		} 
		return "S";
	}
	
	/**
	 * Maps a table name to its entity name, returning "" for an unknown table. A null table name
	 * throws at the first equals call.
	 */
	private String getTableInstance(String tableName) throws Exception {
		String valueInstance = "";		
        
        if(tableName.equals("TGFITC")) valueInstance = "ItemCotacao";
        if(tableName.equals("TGFITC_COT")) valueInstance = "ItemCotacaoParceiro";
        if(tableName.equals("TGFPRO")) valueInstance = "Produto";
        if(tableName.equals("TGFCOT")) valueInstance = "CabecalhoCotacao";
        if(tableName.equals("TSIEMP")) valueInstance = "Empresa";
        if(tableName.equals("TGFVOL")) valueInstance = "Volume";
        if(tableName.equals("TGFPAP")) valueInstance = "RelacionamentoParceiroProduto";
        
        return valueInstance;
	}
	
	/**
	 * Returns the grid column definitions from getCamposGrade as JSON in a "camposGrade" CDATA
	 * element, inside an open JapeSession.
	 */
	public void getGridFields(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			List<JsonObject> lstGradeObj = getCamposGrade();
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "camposGrade", lstGradeObj.toString());
		}
		catch (final Exception e) {
			MGEModelException.throwMe(e);
		}
		finally {
			JapeSession.close(hnd);
		}
	}	
}
