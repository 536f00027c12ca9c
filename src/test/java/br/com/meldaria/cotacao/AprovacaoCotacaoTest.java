/*
 * Tests how a quote's collections are compared, approved, disapproved, moved between suppliers,
 * cancelled and closed, and how delivery forecasts are checked. Each test seeds quote 1 with
 * cotacao() and calls a CotacaoSP service through the inherited ok or erro helpers. Inputs are XML
 * strings built by chave, lista, itens and coleta. Results are read back from TGFITC with campo,
 * or from the returned Element. Supplier 0 marks the item's header row and the other codes mark
 * one supplier's collection for that item, so every assertion works on those two kinds of row.
 */
package br.com.meldaria.cotacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.jdom.Element;
import org.junit.Test;

/** Comparação, aprovação, transferência e fechamento dos itens da cotação; previsão de entrega. */
public class AprovacaoCotacaoTest extends TesteCotacao {

	/** Cotação 1: item 100 (10 un.) com Alfa (R, 2,00, 10 dias), Beta (G, 2,50, 2 dias) e Gama (E, sem preço); item 200 só com Gama. */
	private void cotacao() throws Exception {
		// Both inserts share this column prefix. The first adds the two header rows (CODPARC 0,
		// CABECALHO 'S', RESPMINCOT 2). The second adds one collection per supplier, where
		// SITUACAO 'R', 'G' and 'E' give Alfa, Beta and Gama different starting states.
		String colunas = "INSERT INTO TGFITC (NUMCOTACAO, CONTROLE, CODLOCAL, DIFERENCIADOR, CODPROD, CODPARC, CABECALHO, QTDCOTADA, CODVOL, ";
		sql("INSERT INTO TGFCOT (NUMCOTACAO, CODEMP, CODCENCUS, CODNAT, CODPROJ) VALUES (1, 1, 100, 1000, 0)",
				colunas + "RESPMINCOT, STATUSPRODCOT) VALUES (1, ' ', 101, 0, 100, 0, 'S', 10, 'UN', 2, 'P'), (1, ' ', 101, 0, 200, 0, 'S', 5, 'SC', 2, 'O')",
				colunas + "SITUACAO, PRECO, PRAZOENTREGA, TIPOCOLPRECO, CODTIPVENDA, OBS) VALUES"
						+ " (1, ' ', 101, 0, 100, 10, 'N', 10, 'UN', 'R', 2, 10, 'ONLINE', 1, NULL),"
						+ " (1, ' ', 101, 0, 100, 20, 'N', 10, 'UN', 'G', 2.5, 2, 'ONLINE', 2, 'Frete à parte'),"
						+ " (1, ' ', 101, 0, 100, 30, 'N', 10, 'UN', 'E', 0, NULL, 'MANUAL', 1, NULL),"
						+ " (1, ' ', 101, 0, 200, 30, 'N', 5, 'SC', 'E', 0, NULL, 'MANUAL', 1, NULL)");
	}

	/**
	 * Identifies an item by quote, product, location and differentiator only; the supplier is
	 * added separately by coleta.
	 */
	private static String chave(int prod) {
		return "<NUMCOTACAO>1</NUMCOTACAO><CODPROD>" + prod + "</CODPROD><CODLOCAL>101</CODLOCAL><DIFERENCIADOR>0</DIFERENCIADOR>";
	}

	private static String lista(int... prods) {
		StringBuilder sb = new StringBuilder("<itensCotacao>");
		for (int prod : prods) {
			sb.append("<itemCotacao>").append(chave(prod)).append("</itemCotacao>");
		}
		return sb.append("</itensCotacao>").toString();
	}

	/**
	 * Wraps the item list in the parametros root that the item-based services read.
	 */
	private static String itens(int... prods) {
		return "<parametros>" + lista(prods) + "</parametros>";
	}

	/**
	 * Targets one supplier's collection of one item, for approve and disapprove.
	 */
	private static String coleta(int prod, int parc) {
		return "<parametros><coletaItensCotacao><coletaItemCotacao>" + chave(prod) + "<CODPARC>" + parc
				+ "</CODPARC></coletaItemCotacao></coletaItensCotacao></parametros>";
	}

	/** Campo da linha de TGFITC (parceiro 0: o item). */
	private String campo(int prod, int parc, String campo) throws Exception {
		return valor("SELECT " + campo + " FROM TGFITC WHERE CODPROD = " + prod + " AND CODPARC = " + parc);
	}

	/**
	 * Joins the apresParceiro text of each fornecedor child with commas, in response order, so the
	 * assertions also check the order of the list.
	 */
	private static String nomes(Element fornecedores) {
		StringBuilder sb = new StringBuilder();
		for (Object f : fornecedores.getChildren("fornecedor")) {
			sb.append(sb.length() == 0 ? "" : ",").append(((Element) f).getChildText("apresParceiro"));
		}
		return sb.toString();
	}

	@Test
	public void sugerirMelhorFornecedorSemPesosUsaOPreco() throws Exception {
		cotacao();
		ok("CotacaoSP.sugerirMelhorFornecedor", itens(100));
		assertEquals("S", campo(100, 10, "MELHOR"));
		assertEquals("N", campo(100, 20, "MELHOR"));
		// Without weights only price counts, and the cheapest price scores 100. Beta's 2.50 gets
		// 2.00 / 2.50 × 100 = 80.
		assertEquals("100.0000", campo(100, 10, "RESULTCOT"));
		assertEquals("80.0000", campo(100, 20, "RESULTCOT"));
		assertEquals("10", campo(100, 0, "MELHORFORNEC"));
		assertEquals("2.0000", campo(100, 0, "MELHORPRECO"));
	}

	@Test
	public void pesosFazemOMaisBaratoPerderEItemSemRespostaEhErro() throws Exception {
		cotacao();
		sql("INSERT INTO TGFPPC (CRITERIO, PESO) VALUES ('PRECO', 1), ('PRAZOENTREGA', 3)");
		ok("CotacaoSP.sugerirMelhorFornecedor", itens(100));
		// The expected scores fit a weighted mean of price and deadline scores. Alfa gets (100 × 1
		// + 20 × 3) / 4 = 40, because its deadline score is 2 / 10 × 100 = 20. Beta gets (80 × 1 +
		// 100 × 3) / 4 = 95, so Beta wins despite the higher price.
		assertEquals("40.0000", campo(100, 10, "RESULTCOT"));
		assertEquals("95.0000", campo(100, 20, "RESULTCOT"));
		assertEquals("S", campo(100, 20, "MELHOR"));
		assertEquals("N", campo(100, 10, "MELHOR"));
		assertEquals("2.5000", campo(100, 0, "MELHORPRECO"));
		// Item 200's only collection is Gama's, which has no price, so the call fails and names
		// the product.
		assertTrue(erro("CotacaoSP.sugerirMelhorFornecedor", itens(200)).contains("200 - Cimento"));
		// Once Beta has no deadline it scores 0 on that criterion: (80 × 1 + 0 × 3) / 4 = 20, and
		// Alfa becomes best again.
		sql("UPDATE TGFITC SET PRAZOENTREGA = NULL WHERE CODPARC = 20");
		ok("CotacaoSP.sugerirMelhorFornecedor", itens(100));
		assertEquals("S", campo(100, 10, "MELHOR"));
		assertEquals("20.0000", campo(100, 20, "RESULTCOT"));
	}

	@Test
	public void aprovarCotacaoAprovaUmFornecedorEReprovaOsRespondidos() throws Exception {
		cotacao();
		// Approving Alfa marks Beta, which had answered, as not approved ('N'). Gama, which never
		// answered, keeps 'E'. The header becomes 'A' and records Alfa.
		ok("CotacaoSP.aprovarCotacao", coleta(100, 10));
		assertEquals("A", campo(100, 10, "SITUACAO"));
		assertEquals("N", campo(100, 20, "SITUACAO"));
		assertEquals("E", campo(100, 30, "SITUACAO"));
		assertEquals("A", campo(100, 0, "STATUSPRODCOT"));
		assertEquals("10", campo(100, 0, "FORNECAPROVADO"));
	}

	@Test
	public void coletaNaoRespondidaNaoEhAprovada() throws Exception {
		cotacao();
		// A collection still 'E' cannot be approved, and the failed call leaves both the
		// collection and the header unchanged.
		assertTrue(erro("CotacaoSP.aprovarCotacao", coleta(100, 30)).contains("não respondeu"));
		assertEquals("E", campo(100, 30, "SITUACAO"));
		assertEquals("P", campo(100, 0, "STATUSPRODCOT"));
	}

	@Test
	public void aprovarDesaprovarEAprovarDeNovo() throws Exception {
		cotacao();
		ok("CotacaoSP.aprovarCotacao", coleta(100, 10));
		// A second supplier cannot be approved while one already is. Disapproving restores each
		// collection's prior state ('R' and 'G'), returns the header to 'P' and clears
		// FORNECAPROVADO.
		assertTrue(erro("CotacaoSP.aprovarCotacao", coleta(100, 20)).contains("já está aprovado"));
		ok("CotacaoSP.desaprovarCotacao", coleta(100, 10));
		assertEquals("R", campo(100, 10, "SITUACAO"));
		assertEquals("G", campo(100, 20, "SITUACAO"));
		assertEquals("P", campo(100, 0, "STATUSPRODCOT"));
		assertEquals(null, campo(100, 0, "FORNECAPROVADO"));
		ok("CotacaoSP.aprovarCotacao", coleta(100, 20));
		assertEquals("N", campo(100, 10, "SITUACAO"));
		assertEquals("A", campo(100, 20, "SITUACAO"));
		assertEquals("20", campo(100, 0, "FORNECAPROVADO"));
	}

	@Test
	public void aprovarMelhorFornecedorAprovaASugestao() throws Exception {
		cotacao();
		// Approving the best supplier fails until a suggestion exists, so sugerirMelhorFornecedor
		// must run first.
		assertTrue(erro("CotacaoSP.aprovarMelhorFornecedor", itens(100)).contains("100 - Parafuso"));
		ok("CotacaoSP.sugerirMelhorFornecedor", itens(100));
		ok("CotacaoSP.aprovarMelhorFornecedor", itens(100));
		assertEquals("A", campo(100, 10, "SITUACAO"));
		assertEquals("N", campo(100, 20, "SITUACAO"));
		assertEquals("A", campo(100, 0, "STATUSPRODCOT"));
	}

	@Test
	public void buscaFornTransfItensListaOsFornecedoresDosItens() throws Exception {
		cotacao();
		Element fornecedores = ok("CotacaoSP.buscaFornTransfItens", itens(100, 200)).getChild("fornecedores");
		// Suppliers from both items appear once each, sorted by name.
		assertEquals("Alfa Distribuidora,Beta Suprimentos,Gama Industrial", nomes(fornecedores));
	}

	@Test
	public void salvarTransferenciaFornecedorMoveAColeta() throws Exception {
		cotacao();
		// Template with origin and destination supplier codes, filled in by String.format on each
		// call.
		String transferir = "<parametros><CODPARCORIGEM>%d</CODPARCORIGEM><CODPARCDESTINO>%d</CODPARCDESTINO>" + lista(100) + "</parametros>";
		Element fornecedores = ok("CotacaoSP.salvarTransferenciaFornecedor", String.format(transferir, 20, 50)).getChild("fornecedores");
		assertEquals("Alfa Distribuidora,Epsilon Atacado,Gama Industrial", nomes(fornecedores));
		// After the move Beta's row no longer exists, so the query yields null. Epsilon inherits
		// situation, price, note and sale type, but its collection type becomes MANUAL instead of
		// ONLINE.
		assertEquals(null, campo(100, 20, "SITUACAO"));
		assertEquals("G|2.5000|Frete à parte|2|MANUAL", campo(100, 50, "SITUACAO || '|' || PRECO || '|' || OBS || '|' || CODTIPVENDA || '|' || TIPOCOLPRECO"));
		// A transfer to a supplier already on the item is refused.
		assertTrue(erro("CotacaoSP.salvarTransferenciaFornecedor", String.format(transferir, 30, 10)).contains("já está no item"));
		ok("CotacaoSP.aprovarCotacao", coleta(100, 10));
		// After an approval, transfers are refused and the collections keep their situations.
		assertTrue(erro("CotacaoSP.salvarTransferenciaFornecedor", String.format(transferir, 10, 20)).contains("aprovado"));
		assertEquals("A", campo(100, 10, "SITUACAO"));
		assertEquals("E", campo(100, 30, "SITUACAO"));
	}

	@Test
	public void cancelarCotacaoCancelaOsItensENomeiaOsFechados() throws Exception {
		cotacao();
		// Marks item 100 as closed so the cancellation has to skip it.
		sql("UPDATE TGFITC SET STATUSPRODCOT = 'F' WHERE CODPROD = 100 AND CABECALHO = 'S'");
		Element body = ok("CotacaoSP.cancelarCotacao", itens(100, 200));
		// The closed item is named in MSG and keeps 'F' along with its collections. Item 200 and
		// its collection become 'C'.
		assertTrue(body.getChildText("MSG").contains("100 - Parafuso"));
		assertEquals("C", campo(200, 0, "STATUSPRODCOT"));
		assertEquals("C", campo(200, 30, "SITUACAO"));
		// A cancelled item rejects disapproval and stays cancelled.
		assertTrue(erro("CotacaoSP.desaprovarCotacao", coleta(200, 30)).contains("cancelado"));
		assertEquals("C", campo(200, 0, "STATUSPRODCOT"));
		assertEquals("F", campo(100, 0, "STATUSPRODCOT"));
		assertEquals("R", campo(100, 10, "SITUACAO"));
	}

	@Test
	public void fecharItensCotacaoFechaOAprovado() throws Exception {
		cotacao();
		// Closing fails while no supplier is approved. After approval, only the approved
		// collection becomes 'F'.
		assertTrue(erro("CotacaoSP.fecharItensCotacao", itens(100)).contains("100 - Parafuso"));
		ok("CotacaoSP.aprovarCotacao", coleta(100, 10));
		ok("CotacaoSP.fecharItensCotacao", itens(100));
		assertEquals("F", campo(100, 0, "STATUSPRODCOT"));
		assertEquals("F", campo(100, 10, "SITUACAO"));
		assertEquals("N", campo(100, 20, "SITUACAO"));
		assertTrue(erro("CotacaoSP.desaprovarCotacao", coleta(100, 10)).contains("fechado"));
		assertEquals("F", campo(100, 10, "SITUACAO"));
	}

	@Test
	public void buscaResumoItensAprovFornAgrupaPorFornecedor() throws Exception {
		cotacao();
		// Gives Alfa an approved collection on both items, with item 200 priced at 30.
		sql("UPDATE TGFITC SET SITUACAO = 'A' WHERE CODPARC = 10",
				"INSERT INTO TGFITC (NUMCOTACAO, CONTROLE, CODLOCAL, DIFERENCIADOR, CODPROD, CODPARC, CABECALHO, QTDCOTADA, CODVOL, SITUACAO, PRECO,"
						+ " CODTIPVENDA) VALUES (1, ' ', 101, 0, 200, 10, 'N', 5, 'SC', 'A', 30, 1)");
		Element pedidos = ok("CotacaoSP.buscaResumoItensAprovForn", itens(100, 200)).getChild("fornecedores");
		assertEquals(1, pedidos.getChildren("cabPedido").size());
		Element cab = pedidos.getChild("cabPedido");
		// Both of Alfa's approved items are grouped under one order header.
		assertEquals("Alfa Distribuidora|À vista|Compras|2.0", cab.getChildText("apresParceiro") + "|" + cab.getChildText("apresTipoVenda") + "|"
				+ cab.getChildText("apresCentCus") + "|" + cab.getChildText("qtdItens"));
		// The total is 10 × 2.00 + 5 × 30 = 170, compared with compareTo so that the scale does
		// not matter.
		assertEquals(0, new java.math.BigDecimal("170").compareTo(new java.math.BigDecimal(cab.getChildText("totalItens"))));
		assertEquals("30.0000", ((Element) cab.getChildren("produto").get(1)).getChildText("preco"));
		// Filtering by Beta, which has no approved collection, returns an empty supplier list.
		String soBeta = itens(100, 200).replace("<parametros>", "<parametros><CODPARC>20</CODPARC>");
		assertEquals(0, ok("CotacaoSP.buscaResumoItensAprovForn", soBeta).getChild("fornecedores").getChildren().size());
	}

	@Test
	public void salvarProvisaoEntregaTrocaAsDatasEValida() throws Exception {
		cotacao();
		// The date is 10 days after today in dd/MM/yyyy, so it always counts as a future date.
		String futura = LocalDate.now().plusDays(10).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
		String params = "<params NUMCOTACAO='1' CODPROD='100' CODPARC='10' CODLOCAL='101' CABECALHO='N' DIFERENCIADOR='0' QTDCOTADA='10'>%s</params>";
		String previsao = "<previsao><QTDENTREGA>%s</QTDENTREGA><DATAENTREGA>%s</DATAENTREGA></previsao>";
		ok("CotacaoSP.salvarProvisaoEntrega", String.format(params, String.format(previsao, 10, futura)));
		// Saving again replaces the earlier forecast: afterwards there are 2 rows adding up to 10,
		// not 3 rows adding up to 20.
		ok("CotacaoSP.salvarProvisaoEntrega", String.format(params, String.format(previsao, 4, futura) + String.format(previsao, 6, futura)));
		String contagem = "SELECT COUNT(*) || '/' || SUM(QTDENTREGA) FROM TGFMDE WHERE CODPARC = 10";
		assertEquals("2/10.0000", valor(contagem));
		// Rejected calls cover a zero quantity, a past date, and a total of 9 that does not match
		// QTDCOTADA 10. None of them changes the stored rows.
		assertTrue(erro("CotacaoSP.salvarProvisaoEntrega", String.format(params, String.format(previsao, 0, futura) + String.format(previsao, 10, futura)))
				.contains("valor zero"));
		assertTrue(erro("CotacaoSP.salvarProvisaoEntrega", String.format(params, String.format(previsao, 10, "01/01/2020"))).contains("posterior"));
		assertTrue(erro("CotacaoSP.salvarProvisaoEntrega", String.format(params, String.format(previsao, 9, futura))).contains("não bate"));
		assertEquals("2/10.0000", valor(contagem));
	}
}
