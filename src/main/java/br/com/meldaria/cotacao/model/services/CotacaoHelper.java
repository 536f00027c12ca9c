package br.com.meldaria.cotacao.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.List;

import org.jdom.Element;

public class CotacaoHelper {

	private final EntityFacade dwfFacade;
	private final JdbcWrapper jdbc;

	public CotacaoHelper(EntityFacade dwfFacade, JdbcWrapper jdbc) {
		this.dwfFacade = dwfFacade;
		this.jdbc = jdbc;
	}

	public boolean contatoAcessaPortalCotacao(BigDecimal codParc) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("SELECT COUNT(1) FROM TGFCTT WHERE CODPARC = :CODPARC AND ENVIANOTIFCOTA = 'S' AND ATIVO = 'S'");
		sql.setNamedParameter("CODPARC", codParc);
		ResultSet rs = sql.executeQuery();
		return rs.next() && rs.getInt(1) > 0;
	}

	public PersistentLocalEntity getItemCotacaoLocalEntityByVo(DynamicVO vo) throws Exception {
		return getEntityByVo("ItemCotacao", vo);
	}

	public PersistentLocalEntity getColetaItemCotacaoLocalEntityByVo(DynamicVO vo) throws Exception {
		return getEntityByVo("ColetaItemCotacao", vo);
	}

	private PersistentLocalEntity getEntityByVo(String entidade, DynamicVO vo) throws Exception {
		return dwfFacade.findEntityByPrimaryKey(entidade, dwfFacade.getDAOInstance(entidade).getPrimaryKeyFromMap(vo.getProperties()));
	}

	public String getDescricaoInternacionalizada(String chave, String padrao) {
		String descricao = I18nServerSideBundle.getString(chave, CotacaoHelper.class);
		return descricao == null ? padrao : descricao;
	}

	/** Chave de TGFITC a partir dos elementos NUMCOTACAO, CODPROD, CONTROLE, CODLOCAL e DIFERENCIADOR. */
	private Object[] getChaveItem(Element elem, BigDecimal codParc, String cabecalho) {
		String controle = XMLUtils.getContentChildAsString(elem, "CONTROLE");
		return new Object[] { XMLUtils.getContentChildAsBigDecimal(elem, "NUMCOTACAO"), XMLUtils.getContentChildAsBigDecimal(elem, "CODPROD"),
				codParc, StringUtils.isEmpty(controle) ? " " : controle,
				BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(elem, "CODLOCAL")), cabecalho,
				BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(elem, "DIFERENCIADOR")) };
	}

	private PersistentLocalEntity getItemCotacao(Element itemElem) throws Exception {
		return dwfFacade.findEntityByPrimaryKey("ItemCotacao", getChaveItem(itemElem, BigDecimal.ZERO, "S"));
	}

	private PersistentLocalEntity getColetaItemCotacao(Element coletaElem) throws Exception {
		return dwfFacade.findEntityByPrimaryKey("ColetaItemCotacao",
				getChaveItem(coletaElem, XMLUtils.getContentChildAsBigDecimal(coletaElem, "CODPARC"), "N"));
	}

	/** As coletas de preço (fornecedores) do item. */
	private Collection<PersistentLocalEntity> getColetasItem(DynamicVO itemVO) throws Exception {
		return dwfFacade.findByDynamicFinder(new FinderWrapper("ColetaItemCotacao", "this.NUMCOTACAO = ? AND this.CODPROD = ?"
				+ " AND this.CONTROLE = ? AND this.CODLOCAL = ? AND this.DIFERENCIADOR = ?", new Object[] { itemVO.asBigDecimal("NUMCOTACAO"),
				itemVO.asBigDecimal("CODPROD"), itemVO.asString("CONTROLE"), itemVO.asBigDecimal("CODLOCAL"), itemVO.asBigDecimal("DIFERENCIADOR") }));
	}

	/** Os elementos da lista de parametros (itensCotacao, coletaItensCotacao). */
	@SuppressWarnings("unchecked")
	private List<Element> getLista(ServiceContext ctx, String lista) throws Exception {
		return (List<Element>) XMLUtils.getRequiredChild(XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros"), lista).getChildren();
	}

	private static UnsupportedOperationException pendente(int issue) {
		return new UnsupportedOperationException("Ainda não disponível: issue " + issue);
	}

	public BigDecimal salvarCotacao(ServiceContext ctx) throws Exception {
		throw pendente(3);
	}

	public Element buscaSugestaoFornecedores(ServiceContext ctx, NativeSql nSql) throws Exception {
		throw pendente(3);
	}

	public Element buscaDadosNovoFornecedor(ServiceContext ctx, NativeSql nSql) throws Exception {
		throw pendente(3);
	}

	public void salvarSugestoesFornecedores(ServiceContext ctx, NativeSql nSql) throws Exception {
		throw pendente(3);
	}

	public Element buscaUltimasCompras(ServiceContext ctx, NativeSql nSql) throws Exception {
		throw pendente(3);
	}

	public Element buscaTipoColetaPreco(ServiceContext ctx, NativeSql nSql) throws Exception {
		throw pendente(3);
	}

	public String enviarItensCotacao(ServiceContext ctx) throws Exception {
		throw pendente(3);
	}

	public boolean possuiFornecedorNaoPendente(Element itemCotacaoElem) throws Exception {
		throw pendente(3);
	}

	public void atualizaProdutoParceiros(ServiceContext ctx) throws Exception {
		throw pendente(3);
	}

	public Element buscarValorMoeda(ServiceContext ctx) throws Exception {
		throw pendente(3);
	}

	public void calcularValorMoeda(ServiceContext ctx) throws Exception {
		throw pendente(3);
	}

	public void sugerirMelhorFornecedor(ServiceContext ctx) throws Exception {
		throw pendente(5);
	}

	public void aprovarColetaItemCotacao(ServiceContext ctx) throws Exception {
		throw pendente(5);
	}

	public void desaprovarColetaItemCotacao(ServiceContext ctx) throws Exception {
		throw pendente(5);
	}

	public void aprovarMelhorFornecedorItens(ServiceContext ctx) throws Exception {
		throw pendente(5);
	}

	public Element buscaFornecedorTransfItens(ServiceContext ctx) throws Exception {
		throw pendente(5);
	}

	public Element salvarTransferenciaFornecedor(ServiceContext ctx) throws Exception {
		throw pendente(5);
	}

	public String cancelarItensCotacao(ServiceContext ctx) throws Exception {
		throw pendente(5);
	}

	public void fecharItensCotacao(ServiceContext ctx) throws Exception {
		throw pendente(5);
	}

	public Element buscaResumoItensAprovForn(ServiceContext ctx) throws Exception {
		throw pendente(5);
	}
}
