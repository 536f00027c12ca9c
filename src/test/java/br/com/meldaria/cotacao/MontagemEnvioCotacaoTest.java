/*
 * Tests assembling a quote and sending it. salvarCotacao creates or updates the quote and its item
 * headers. The supplier services suggest, check and attach suppliers. enviarProdutosCotacao sends
 * ONLINE collections and writes notification emails, and the currency services look up and store
 * exchange rates. The cotacao helper builds quote 1 through the services themselves, so later
 * calls in each test depend on those services having filled in the header and collection rows.
 * Effects are read back from TGFITC, TMDFMG or the returned Element.
 */
package br.com.meldaria.cotacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.junit.Test;

/** Montagem da cotação, escolha de fornecedores, envio e moeda. */
public class MontagemEnvioCotacaoTest extends TesteCotacao {

	/**
	 * Key with quote, product and location only; the services are expected to fill in the rest of
	 * the row key.
	 */
	private static String chave(int codProd) {
		return "<NUMCOTACAO>1</NUMCOTACAO><CODPROD>" + codProd + "</CODPROD><CODLOCAL>101</CODLOCAL>";
	}

	private static String itens(int... produtos) {
		StringBuilder sb = new StringBuilder("<itensCotacao>");
		for (int p : produtos) {
			sb.append("<itemCotacao>").append(chave(p)).append("</itemCotacao>");
		}
		return sb.append("</itensCotacao>").toString();
	}

	/**
	 * Turns a comma list into one CODPARC element per supplier: "10,30" becomes
	 * <CODPARC>10</CODPARC><CODPARC>30</CODPARC>.
	 */
	private void fornecedores(String parceiros, int... produtos) throws Exception {
		ok("CotacaoSP.salvarSugestoesFornecedores", "<parametros>" + itens(produtos) + "<parceiros><CODPARC>"
				+ parceiros.replace(",", "</CODPARC><CODPARC>") + "</CODPARC></parceiros></parametros>");
	}

	/** Cotação 1 (empresa 1) com os produtos no local 101 e os fornecedores em todos os itens. */
	private void cotacao(String parceiros, int... produtos) throws Exception {
		// Uses quote number 1 with no NUMCOTACAO given, so the quote must be created before
		// fornecedores attaches suppliers to it.
		ok("CotacaoSP.salvarCotacao", "<parametros><cotacao><CODEMP>1</CODEMP></cotacao>" + itens(produtos) + "</parametros>");
		fornecedores(parceiros, produtos);
	}

	/**
	 * Reads one supplier's collection and skips the header row.
	 */
	private String coleta(int codParc, String campos) throws Exception {
		return valor("SELECT " + campos + " FROM TGFITC WHERE CABECALHO = 'N' AND CODPARC = " + codParc);
	}

	/**
	 * Collects the named child's text from each child element, in document order.
	 */
	private static List<String> textos(Element lista, String filho) {
		List<String> textos = new ArrayList<String>();
		for (Object e : lista.getChildren()) {
			textos.add(((Element) e).getChildText(filho));
		}
		return textos;
	}

	@Test
	public void salvarCotacaoCriaAtualizaERecusaProdutoInexistente() throws Exception {
		// The first quote gets number 1. Missing fields fall back to defaults: supplier 0,
		// location 0, status 'O', unit UN and minimum answers 2 for product 100. Explicit values
		// are kept.
		Element cotacao = ok("CotacaoSP.salvarCotacao", "<parametros><cotacao><CODEMP>1</CODEMP></cotacao><itensCotacao>"
				+ "<itemCotacao><CODPROD>100</CODPROD><QTDCOTADA>10</QTDCOTADA><DTLIMITE>20/12/2026</DTLIMITE></itemCotacao>"
				+ "<itemCotacao><CODPROD>200</CODPROD><CODVOL>UN</CODVOL><RESPMINCOT>3</RESPMINCOT></itemCotacao></itensCotacao></parametros>");
		assertEquals("1", cotacao.getChild("cotacao").getAttributeValue("NUMCOTACAO"));
		assertEquals("1|0| |0|S|O|10.0000|UN|2|2026-12-20", valor("SELECT NUMCOTACAO||'|'||CODPARC||'|'||CONTROLE||'|'||CODLOCAL||'|'||CABECALHO"
				+ "||'|'||STATUSPRODCOT||'|'||QTDCOTADA||'|'||CODVOL||'|'||RESPMINCOT||'|'||CAST(DTLIMITE AS DATE) FROM TGFITC WHERE CODPROD = 100"));
		assertEquals("UN|3", valor("SELECT CODVOL||'|'||RESPMINCOT FROM TGFITC WHERE CODPROD = 200"));

		// Saving with NUMCOTACAO 1 updates the company and quantity in place and keeps item 200,
		// so there are still 2 item rows.
		ok("CotacaoSP.salvarCotacao", "<parametros><cotacao><NUMCOTACAO>1</NUMCOTACAO><CODEMP>2</CODEMP></cotacao>"
				+ "<itensCotacao><itemCotacao><CODPROD>100</CODPROD><QTDCOTADA>12</QTDCOTADA></itemCotacao></itensCotacao></parametros>");
		assertEquals("2|12.0000|2", valor("SELECT CODEMP||'|'||QTDCOTADA||'|'||(SELECT COUNT(*) FROM TGFITC) FROM TGFCOT, TGFITC WHERE CODPROD = 100"));
		assertEquals("2", ok("CotacaoSP.salvarCotacao", "<parametros><cotacao/>" + itens(300) + "</parametros>")
				.getChild("cotacao").getAttributeValue("NUMCOTACAO"));

		// An unknown product fails the whole call, naming 999, and no third quote is created.
		assertTrue(erro("CotacaoSP.salvarCotacao", "<parametros><cotacao/>" + itens(100, 999) + "</parametros>").contains("999"));
		assertEquals("2", valor("SELECT COUNT(*) FROM TGFCOT"));
	}

	@Test
	public void buscaSugestaoFornecedoresPorCriteriosEData() throws Exception {
		cotacao("20", 100);
		String item = itens(100);
		// Supplier 20 is already on the item and is absent from the suggestions, which list 10 and
		// 50.
		Element sugestoes = ok("CotacaoSP.buscaSugestaoFornecedores", "<parametros>" + item + "<JAFORNECERAM>S</JAFORNECERAM>"
				+ "<PERFILCONSUMO>S</PERFILCONSUMO><JACOTARAM>N</JACOTARAM></parametros>").getChild("sugestoes");
		assertEquals("[10, 50]", textos(sugestoes, "codParc").toString());
		Element alfa = (Element) sugestoes.getChildren().get(0);
		assertEquals("Alfa Distribuidora|S|10/11/2026|1", alfa.getChildText("nomeParc") + "|" + alfa.getChildText("acessoPortalCotacao")
				+ "|" + alfa.getChildText("dataUltimaNegociacao") + "|" + alfa.getChildText("qtdNotasNegociadas"));
		// Alfa's last negotiation was on 10/11/2026, so a start date of 15/11/2026 leaves no
		// suggestions.
		assertTrue(ok("CotacaoSP.buscaSugestaoFornecedores", "<parametros>" + item + "<JAFORNECERAM>S</JAFORNECERAM>"
				+ "<DATAINICIO>15/11/2026</DATAINICIO></parametros>").getChild("sugestoes").getChildren().isEmpty());
		assertEquals("[10, 50, 30]", textos(ok("CotacaoSP.buscaSugestaoFornecedores", "<parametros>" + item
				+ "<PERFILCONSUMOTODOS>S</PERFILCONSUMOTODOS></parametros>").getChild("sugestoes"), "codParc").toString());
	}

	@Test
	public void buscaDadosNovoFornecedorDizSeJaEstaNoItem() throws Exception {
		cotacao("10", 100);
		String item = itens(100);
		// Alfa has portal access and is already on the item. Gama has neither. Codes 40 and 99 are
		// rejected, with the code in the message.
		Element alfa = ok("CotacaoSP.buscaDadosNovoFornecedor", "<parametros>" + item + "<CODPARC>10</CODPARC></parametros>").getChild("sugestao");
		assertEquals("S|S", alfa.getChildText("acessoPortalCotacao") + "|" + alfa.getChildText("vinculadoItem"));
		Element gama = ok("CotacaoSP.buscaDadosNovoFornecedor", "<parametros>" + item + "<CODPARC>30</CODPARC></parametros>").getChild("sugestao");
		assertEquals("Gama Industrial|N|N", gama.getChildText("nomeParc") + "|" + gama.getChildText("acessoPortalCotacao") + "|" + gama.getChildText("vinculadoItem"));
		assertTrue(erro("CotacaoSP.buscaDadosNovoFornecedor", "<parametros>" + item + "<CODPARC>40</CODPARC></parametros>").contains("40"));
		assertTrue(erro("CotacaoSP.buscaDadosNovoFornecedor", "<parametros>" + item + "<CODPARC>99</CODPARC></parametros>").contains("99"));
	}

	@Test
	public void salvarSugestoesFornecedoresDisparaListenerSemDuplicar() throws Exception {
		// Saving 10 and 20 again adds only 20, giving 4 rows. Each supplier gets its own
		// collection type and sale type, while unit and situation come from defaults.
		cotacao("10,30,50", 100);
		fornecedores("10,20", 100);
		assertEquals("4", valor("SELECT COUNT(*) FROM TGFITC WHERE CABECALHO = 'N'"));
		assertEquals("ONLINE|1|P|UN", coleta(10, "TIPOCOLPRECO||'|'||CODTIPVENDA||'|'||SITUACAO||'|'||CODVOL"));
		assertEquals("ONLINE|2", coleta(20, "TIPOCOLPRECO||'|'||CODTIPVENDA"));
		assertEquals("MANUAL|0", coleta(30, "TIPOCOLPRECO||'|'||CODTIPVENDA"));
		assertEquals("MANUAL|0", coleta(50, "TIPOCOLPRECO||'|'||CODTIPVENDA"));
		assertEquals("ONLINE", ok("CotacaoSP.buscaTipoColetaPreco", "<parametros><CODPARC>20</CODPARC></parametros>").getChildText("TIPOCOLPRECO"));
		assertEquals("MANUAL", ok("CotacaoSP.buscaTipoColetaPreco", "<parametros><CODPARC>30</CODPARC></parametros>").getChildText("TIPOCOLPRECO"));
	}

	@Test
	public void buscaUltimasComprasDesdeAData() throws Exception {
		// Only the purchase on or after the start date is returned.
		Element compras = ok("CotacaoSP.buscaUltimasCompras", "<parametros><CODPROD>100</CODPROD><DATAINIC>15/11/2026</DATAINIC></parametros>")
				.getChild("ultimasCompras");
		assertEquals(1, compras.getChildren().size());
		Element compra = compras.getChild("ultimaCompra");
		assertEquals("1002|20|Beta Suprimentos|30.0000|20/11/2026 10:00:00|2.0500", compra.getChildText("NUMNOTA") + "|" + compra.getChildText("CODPARC")
				+ "|" + compra.getChildText("NOMEPARC") + "|" + compra.getChildText("QTDNEG") + "|" + compra.getChildText("DTNEG") + "|" + compra.getChildText("VLRUNIT"));
	}

	@Test
	public void enviarProdutosCotacaoEnviaOnlineENotificaContatos() throws Exception {
		cotacao("10,20,30", 100, 200, 300);
		// Leaves supplier 30, which is MANUAL, as the only supplier on products 200 and 300, and
		// marks 300 as approved.
		sql("DELETE FROM TGFITC WHERE CODPROD > 100 AND CODPARC IN (10, 20)", "UPDATE TGFITC SET STATUSPRODCOT = 'A' WHERE CODPROD = 300");
		String envio = "<parametros><preferenciasCotacao numCotacao='1'/>" + itens(100, 200, 300) + "</parametros>";
		String msg = ok("CotacaoSP.enviarProdutosCotacao", envio).getChildText("MSG");
		// Item 200 is reported for lacking an ONLINE supplier, and 300 for its status. Only item
		// 100 is sent: its ONLINE collections become 'E' and its header gets 'E' and a send date.
		assertTrue(msg, msg.matches("Itens sem fornecedor online.*200 - Cimento CP-II 50kg.*aprovados, fechados ou cancelados.*300 - Tinta acrílica 18L\\."));
		assertEquals("E", coleta(10, "SITUACAO"));
		assertEquals("E", coleta(20, "SITUACAO"));
		assertEquals("MANUAL|P", valor("SELECT MAX(TIPOCOLPRECO||'|'||SITUACAO) FROM TGFITC WHERE CODPARC = 30"));
		assertEquals("E|TRUE", valor("SELECT STATUSPRODCOT||'|'||(DTENVIOCOT IS NOT NULL) FROM TGFITC WHERE CABECALHO = 'S' AND CODPROD = 100"));
		assertEquals("O|FALSE", valor("SELECT STATUSPRODCOT||'|'||(DTENVIOCOT IS NOT NULL) FROM TGFITC WHERE CABECALHO = 'S' AND CODPROD = 200"));
		// Each ONLINE supplier contact gets one email, and it lists only the items sent to that
		// supplier.
		assertEquals("ana@alfa.example,bruno@beta.example", valor("SELECT LISTAGG(EMAIL, ',') WITHIN GROUP (ORDER BY EMAIL) FROM TMDFMG"));
		String email = valor("SELECT ASSUNTO||'|'||MENSAGEM FROM TMDFMG WHERE EMAIL LIKE 'ana%'");
		assertTrue(email, email.startsWith("Cotação de compra nº 1|Prezado(a) Ana Alfa") && email.contains("- 100 - Parafuso sextavado 10mm") && !email.contains("Cimento"));

		// Sending item 100 again reports nothing and adds no email rows.
		assertEquals(null, ok("CotacaoSP.enviarProdutosCotacao", "<parametros><preferenciasCotacao numCotacao='1'/>" + itens(100) + "</parametros>")
				.getChildText("MSG"));
		assertEquals("2", valor("SELECT COUNT(*) FROM TMDFMG"));
	}

	@Test
	public void podeAtualizaProdutoParceirosSoComFornecedorNaoPendente() throws Exception {
		cotacao("10,30", 100);
		String pode = "<parametros>" + chave(100) + "</parametros>";
		// The result stays false while every collection is pending and becomes true once one is
		// 'E'.
		assertEquals("false", ok("CotacaoSP.podeAtualizaProdutoParceiros", pode).getChildText("possuiFornecNaoPendenete"));
		sql("UPDATE TGFITC SET SITUACAO = 'E' WHERE CODPARC = 10");
		assertEquals("true", ok("CotacaoSP.podeAtualizaProdutoParceiros", pode).getChildText("possuiFornecNaoPendenete"));
	}

	@Test
	public void atualizaProdutoParceirosCopiaQuantidadeEUnidade() throws Exception {
		cotacao("10,30", 100);
		// The new quantity and unit go to the header and to every supplier's collection.
		ok("CotacaoSP.atualizaProdutoParceiros", "<parametros>" + chave(100) + "<QTDCOTADA>25</QTDCOTADA><CODVOL>CX</CODVOL>"
				+ "<DTLIMITE>31/12/2026</DTLIMITE></parametros>");
		assertEquals("25.0000|CX|2026-12-31", valor("SELECT QTDCOTADA||'|'||CODVOL||'|'||CAST(DTLIMITE AS DATE) FROM TGFITC WHERE CABECALHO = 'S'"));
		assertEquals("25.0000|CX", coleta(10, "QTDCOTADA||'|'||CODVOL"));
		assertEquals("25.0000|CX", coleta(30, "QTDCOTADA||'|'||CODVOL"));
	}

	@Test
	public void buscarValorMoedaUltimaCotacaoAteAData() throws Exception {
		// Returns the latest rate on or before the date: 20/11 gives 5.41, 15/11 gives 5.32, and
		// 01/11 has no rate and fails.
		assertEquals("5.410000", ok("CotacaoSP.buscarValorMoeda", "<parametros><CODMOEDA>1</CODMOEDA><DTMOEDA>20/11/2026</DTMOEDA></parametros>")
				.getChild("moeda").getChildText("VLRMOEDA"));
		assertEquals("5.320000", ok("CotacaoSP.buscarValorMoeda", "<parametros><CODMOEDA>1</CODMOEDA><DTMOEDA>15/11/2026</DTMOEDA></parametros>")
				.getChild("moeda").getChildText("VLRMOEDA"));
		assertEquals("Erro ao buscar o valor de moeda.", erro("CotacaoSP.buscarValorMoeda", "<parametros><CODMOEDA>1</CODMOEDA>"
				+ "<DTMOEDA>01/11/2026</DTMOEDA></parametros>"));
	}

	@Test
	public void calcularValorMoedaGravaNasColetas() throws Exception {
		cotacao("10,30", 100);
		String coletas = "<coletaItensCotacao><coletaItemCotacao>" + chave(100) + "<CODPARC>10</CODPARC></coletaItemCotacao></coletaItensCotacao>";
		// With the default-date parameter on, today's date replaces the given one, so the latest
		// rate is stored. With it off, the given date 10/11 is kept and gives 5.32. Supplier 30,
		// which was not listed, stays empty.
		ok("CotacaoSP.calcularValorMoeda", "<parametros><CODMOEDA>1</CODMOEDA><DTMOEDA>10/11/2026</DTMOEDA>" + coletas + "</parametros>");
		assertEquals("1|5.410000|TRUE", coleta(10, "CODMOEDA||'|'||VLRMOEDA||'|'||(CAST(DTMOEDA AS DATE) = CURRENT_DATE)"));
		sql("UPDATE TSIPAR SET LOGICO = 'N' WHERE CHAVE = 'mge.cotacao.data.padrao.moeda.cotacao'");
		ok("CotacaoSP.calcularValorMoeda", "<parametros><CODMOEDA>1</CODMOEDA><DTMOEDA>10/11/2026</DTMOEDA>" + coletas + "</parametros>");
		assertEquals("5.320000|2026-11-10", coleta(10, "VLRMOEDA||'|'||CAST(DTMOEDA AS DATE)"));
		assertEquals(null, coleta(30, "VLRMOEDA"));
	}
}
