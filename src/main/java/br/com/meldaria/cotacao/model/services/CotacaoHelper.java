package br.com.meldaria.cotacao.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;
import java.sql.ResultSet;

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
