/*
 * Tests the generic CRUDServiceProvider services on quote entities: the screen configuration and
 * fields returned by loadRecords, the values filled in by the load listener, and the rules applied
 * when saving or removing a supplier's price collection. Each test seeds product 100 with a header
 * and three suppliers. Loads go through carregar, and saves go through corpo, which builds a
 * ColetaItemCotacao record. Effects are read back from TGFITC with coleta, so the header's
 * STATUSPRODCOT can be seen following the suppliers' states.
 */
package br.com.meldaria.cotacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import br.com.meldaria.jape.core.JapeSession;

import org.jdom.Element;
import org.junit.Test;

/** Serviços genéricos de CRUD: dynaform helpers, CRUD listener e o listener da coleta de preço. */
public class CrudGenericoTest extends TesteCotacao {

	/**
	 * Resource name of the quote screen; the output of loadRecords depends on both the resource
	 * and the entity.
	 */
	private static final String COTACAO = "br.com.meldaria.swb.cotacao.rotinas.cotacao";
	/**
	 * Full key of a collection row except CODPARC, which corpo appends.
	 */
	private static final String CHAVE = "<NUMCOTACAO>1</NUMCOTACAO><CODPROD>100</CODPROD><CONTROLE> </CONTROLE><CODLOCAL>101</CODLOCAL><CABECALHO>N</CABECALHO><DIFERENCIADOR>0</DIFERENCIADOR>";

	/** Cotação 1 do produto 100 (resposta mínima 1): fornecedor 10 ONLINE enviado, 30 e 50 MANUAL pendentes. */
	private void cotacao() throws Exception {
		sql("INSERT INTO TGFCOT (NUMCOTACAO, CODEMP) VALUES (1, 1)",
				"INSERT INTO TGFITC (NUMCOTACAO, CODPROD, CODPARC, CONTROLE, CODLOCAL, CABECALHO, DIFERENCIADOR, QTDCOTADA, CODVOL, RESPMINCOT, STATUSPRODCOT, SITUACAO, TIPOCOLPRECO, PRECO) VALUES"
						+ " (1, 100, 0, ' ', 101, 'S', 0, 10, 'UN', 1, 'O', NULL, NULL, NULL), (1, 100, 10, ' ', 101, 'N', 0, 10, 'UN', NULL, NULL, 'E', 'ONLINE', 0),"
						+ " (1, 100, 30, ' ', 101, 'N', 0, NULL, NULL, NULL, NULL, 'P', 'MANUAL', 0), (1, 100, 50, ' ', 101, 'N', 0, 10, 'UN', NULL, NULL, 'P', 'MANUAL', 0)");
	}

	/**
	 * Loads only rows with CODPARC 0 or 10, that is the header and Alfa's collection, so
	 * getChild("registro") returns the first of these.
	 */
	private Element carregar(String entidade, String recurso) throws Exception {
		return ok("CRUDServiceProvider.loadRecords", "<entidade nome='" + entidade + "' recurso='" + recurso + "'>"
				+ "<criterio expressao='this.CODPARC IN (0, ?)'><parametro>10</parametro></criterio></entidade>").getChild("entidade");
	}

	/**
	 * Builds a save or remove body for one supplier's collection; campos holds the fields to
	 * change and is empty for removals.
	 */
	private String corpo(int codParc, String campos) {
		return "<entidade nome='ColetaItemCotacao'>" + CHAVE + "<CODPARC>" + codParc + "</CODPARC>" + campos + "</entidade>";
	}

	private String coleta(String coluna, int codParc) throws Exception {
		return valor("SELECT " + coluna + " FROM TGFITC WHERE CODPARC = " + codParc);
	}

	@Test
	public void dynaformHelpersPorTelaEEntidade() throws Exception {
		cotacao();
		// For the item entity, PRICE is left out and STATUSPRECIFICACAO shows 0/3, which matches
		// three suppliers on the item and none with a nonzero price.
		Element item = carregar("ItemCotacao", COTACAO);
		assertEquals("true", item.getChild("barraFerramentas").getAttributeValue("useDBNavAddButton"));
		assertNull(item.getChild("registro").getChild("PRECO"));
		assertEquals("0/3", item.getChild("registro").getChildText("STATUSPRECIFICACAO"));
		Element coleta = carregar("ColetaItemCotacao", COTACAO);
		Element registro = coleta.getChild("registro");
		assertEquals("false", coleta.getChild("barraFerramentas").getAttributeValue("useDBNavCopyButton"));
		assertEquals("S", registro.getChild("QTDCOTADA").getAttributeValue("invisivel"));
		assertEquals("1", registro.getChildText("NUMCOTACAO"));
		assertNull(registro.getChild("RESPMINCOT"));
		assertNotNull(registro.getChild("VLRMOEDA"));
		assertNull(registro.getChild("NUMEROOS"));

		// The CASE inverts each of the two flags, so the currency field and the service-order
		// field swap presence.
		sql("UPDATE TSIPAR SET LOGICO = CASE LOGICO WHEN 'S' THEN 'N' ELSE 'S' END WHERE CHAVE IN ('mge.cotacao.trabalha.moeda', 'mge.cotacao.usa.numero.os.requisicao')");
		registro = carregar("ColetaItemCotacao", COTACAO).getChild("registro");
		assertNull(registro.getChild("VLRMOEDA"));
		assertNotNull(registro.getChild("NUMEROOS"));

		// The manual collection screen disables removal, drops STATUSPRODCOT and shows QTDCOTADA.
		Element manual = carregar("ColetaItemCotacao", "br.com.meldaria.swb.cotacao.rotinas.coletaPrecoManual");
		assertEquals("false", manual.getChild("barraFerramentas").getAttributeValue("useDBNavRemoveButton"));
		assertNull(manual.getChild("registro").getChild("STATUSPRODCOT"));
		assertNull(manual.getChild("registro").getChild("QTDCOTADA").getAttribute("invisivel"));

		// A positional insert, so the values follow the column order of TGFPPC.
		sql("INSERT INTO TGFPPC VALUES ('PRECO', 60, NULL, 0)");
		Element peso = ok("CRUDServiceProvider.loadRecords", "<entidade nome='PesoCriterioCotacao' recurso='" + COTACAO + "'/>").getChild("entidade");
		assertEquals("60.00", peso.getChild("registro").getChildText("PESO"));
		assertNull(peso.getChild("registro").getChild("CODUSU"));
		Element datas = ok("CRUDServiceProvider.loadRecords", "<entidade nome='MultiplasDatasEntrega' recurso='" + COTACAO + "'/>").getChild("entidade");
		assertEquals("false", datas.getChild("barraFerramentas").getAttributeValue("useFormConfigger"));
	}

	@Test
	public void crudListenerTrazUltimosCustosDoFornecedor() throws Exception {
		cotacao();
		Element registro = carregar("ColetaItemCotacao", COTACAO).getChild("registro");
		// The last-cost fields are filled in on load. ULTVLRUNITCOMP stays 0 until the session
		// property is set.
		assertEquals("1.9500", registro.getChildText("ULTCUSVAR"));
		assertEquals("2.0500", registro.getChildText("ULTCUSREP"));
		assertEquals("2.0000", registro.getChildText("ULTCUSGER"));
		assertEquals("0", registro.getChildText("ULTVLRUNITCOMP"));
		JapeSession.putProperty("usa.ultimo.valor.unitario.compra", true);
		assertEquals("2.1000", carregar("ColetaItemCotacao", COTACAO).getChild("registro").getChildText("ULTVLRUNITCOMP"));
	}

	@Test
	public void precoManualEVoltaAPendente() throws Exception {
		cotacao();
		// A manual price turns an ONLINE 'E' collection into MANUAL 'R', stamps the collection
		// date and puts the header in 'P'.
		Element salvo = ok("CRUDServiceProvider.saveRecord", corpo(10, "<PRECO>5</PRECO>")).getChild("entidade").getChild("registro");
		assertEquals("R", salvo.getChildText("SITUACAO"));
		assertEquals("MANUAL", salvo.getChildText("TIPOCOLPRECO"));
		assertNotNull(coleta("DTCOLETAPRECO", 10));
		assertEquals("P", coleta("STATUSPRODCOT", 0));
		// Supplier 30 had no quantity or unit, and the save copies 10 UN from the header.
		ok("CRUDServiceProvider.saveRecord", corpo(30, "<PRECO>4</PRECO>"));
		assertEquals("10.0000 UN", coleta("QTDCOTADA || ' ' || CODVOL", 30));
		// Resetting both prices to zero returns supplier 30 to 'P' and the header to 'O'.
		ok("CRUDServiceProvider.saveRecord", corpo(10, "<PRECO>0</PRECO>"));
		ok("CRUDServiceProvider.saveRecord", corpo(30, "<PRECO>0</PRECO>"));
		assertEquals("P", coleta("SITUACAO", 30));
		assertEquals("O", coleta("STATUSPRODCOT", 0));
		sql("UPDATE TGFITC SET TIPOCOLPRECO = 'ONLINE', SITUACAO = 'E' WHERE CODPARC = 10");
		// With Alfa back to ONLINE 'E', a save that changes only the note leaves the header in
		// 'E'.
		ok("CRUDServiceProvider.saveRecord", corpo(50, "<OBS>sem preço</OBS>"));
		assertEquals("E", coleta("STATUSPRODCOT", 0));
	}

	@Test
	public void condicaoDePagamentoEColetaOnlineSemPortal() throws Exception {
		cotacao();
		// A cash payment condition rejects a term, parcels are allowed only for parcelled payment,
		// and ONLINE collection needs portal access. A rejected save leaves TIPOCOLPRECO as it
		// was.
		assertEquals("Condição de pagamento à vista não pode ter prazo nem parcelas.",
				erro("CRUDServiceProvider.saveRecord", corpo(30, "<CONDPAGT>V</CONDPAGT><PRAZOPARC>30</PRAZOPARC>")));
		assertEquals("Somente a condição de pagamento parcelada pode ter quantidade de parcelas.",
				erro("CRUDServiceProvider.saveRecord", corpo(30, "<QTDPARCPAGT>3</QTDPARCPAGT>")));
		assertEquals("O parceiro não tem contato ativo com acesso ao portal de cotação: a coleta não pode ser ONLINE.",
				erro("CRUDServiceProvider.saveRecord", corpo(30, "<TIPOCOLPRECO>ONLINE</TIPOCOLPRECO>")));
		assertEquals("MANUAL", coleta("TIPOCOLPRECO", 30));
		ok("CRUDServiceProvider.saveRecord", corpo(30, "<CONDPAGT>P</CONDPAGT><QTDPARCPAGT>3</QTDPARCPAGT>"));
		assertEquals("3", coleta("QTDPARCPAGT", 30));
	}

	@Test
	public void exclusaoDoFornecedor() throws Exception {
		cotacao();
		// Removing supplier 50 leaves two supplier rows, and the header moves to 'E'.
		ok("CRUDServiceProvider.removeRecord", corpo(50, ""));
		assertEquals("2", valor("SELECT COUNT(*) FROM TGFITC WHERE CABECALHO = 'N'"));
		assertEquals("E", coleta("STATUSPRODCOT", 0));
		String mensagem = "Não é possível excluir um fornecedor aprovado, não aprovado ou fechado, nem de um item aprovado.";
		// Removal is refused for a not-approved supplier and for any supplier of an approved item,
		// and the row count does not change.
		sql("UPDATE TGFITC SET SITUACAO = 'N' WHERE CODPARC = 30");
		assertEquals(mensagem, erro("CRUDServiceProvider.removeRecord", corpo(30, "")));
		sql("UPDATE TGFITC SET STATUSPRODCOT = 'A' WHERE CODPARC = 0");
		assertEquals(mensagem, erro("CRUDServiceProvider.removeRecord", corpo(10, "")));
		assertEquals("2", valor("SELECT COUNT(*) FROM TGFITC WHERE CABECALHO = 'N'"));
	}
}
