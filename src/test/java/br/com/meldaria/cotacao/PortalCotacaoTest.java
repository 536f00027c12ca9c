/*
 * Exercises the supplier portal services as a logged-in partner whose identity comes from the
 * codParc and codContato system properties. Helpers build fixtures in SQL: item writes a quotation
 * header row plus one supplier row per partner, pendentes and historico compose that into open
 * quotation 1 and past quotation 2, and rascunho saves a draft answer through the service itself.
 * Tests then call searches, totals, metadata, answer and refusal services, and check either the
 * JSON arrays the responses carry as text or the tables left behind: TGFITC, the draft table
 * TGFITC_COT and the partner-product table TGFPAP.
 */
package br.com.meldaria.cotacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

/** Portal do fornecedor: itens pendentes, rascunhos de resposta, respostas, recusas e histórico de negociações. */
public class PortalCotacaoTest extends TesteCotacao {

	@Before
	public void contatoLogado() {
		System.setProperty("codParc", "10");
		System.setProperty("codContato", "1");
	}

	/** Item da cotação (CABECALHO 'S', CODPARC 0) e uma linha de fornecedor ONLINE por parceiro. */
	private void item(int cot, int prod, int dif, String statusProd, String situacao, String preco, int... parcs) throws Exception {
		// MERGE keyed on NUMCOTACAO creates the quotation header only once, even when item is
		// called several times for the same quotation.
		sql("MERGE INTO TGFCOT (NUMCOTACAO, CODEMP) KEY (NUMCOTACAO) VALUES (" + cot + ", 1)");
		// Shared column prefix for both row kinds. DTCOLETAPRECO is a fixed base plus dif days, so
		// a higher differentiator gets a later collection date; for example, dif 3 lands three
		// days after dif 0.
		String ins = "INSERT INTO TGFITC (NUMCOTACAO, CODPROD, CONTROLE, CODLOCAL, DIFERENCIADOR, QTDCOTADA, CODVOL, DTCOLETAPRECO, CODPARC,"
				+ " CABECALHO, RESPMINCOT, STATUSPRODCOT, SITUACAO, TIPOCOLPRECO, PRECO) VALUES (" + cot + ", " + prod + ", ' ', 101, " + dif
				+ ", 10, 'UN', DATEADD(DAY, " + dif + ", TIMESTAMP '2026-01-01 00:00:00'), ";
		// Header row: partner 0, RESPMINCOT 2, the product status given, and no situation, price
		// type or price.
		sql(ins + "0, 'S', 2, '" + statusProd + "', NULL, NULL, NULL)");
		for (int parc : parcs) {
			// preco is pasted in as raw SQL, so the text "NULL" stores a SQL null, while "10"
			// stores the number.
			sql(ins + parc + ", 'N', NULL, NULL, '" + situacao + "', 'ONLINE', " + preco + ")");
		}
	}

	/** Cotação 1 enviada: produto 100 aos parceiros 10 e 20, produto 200 ao parceiro 10. */
	private void pendentes() throws Exception {
		// Partner 10 ends up with two open items (products 100 and 200), and partner 20 with one.
		item(1, 100, 0, "E", "E", "NULL", 10, 20);
		item(1, 200, 0, "E", "E", "NULL", 10);
	}

	/** Negociações passadas do parceiro 10 no produto 100 (cotação 2), uma por diferenciador. */
	private void historico() throws Exception {
		// Seven rows for differentiators 0 to 6, each a different mix of product status, situation
		// and price; the filter test below expects differentiators 0 and 6 under GANHEI and none
		// of the five filters to match differentiator 5.
		item(2, 100, 0, "A", "A", "10", 10);
		item(2, 100, 1, "A", "N", "5", 10);
		item(2, 100, 2, "E", "C", "NULL", 10);
		item(2, 100, 3, "P", "R", "8", 10);
		item(2, 100, 4, "A", "N", "0", 10);
		item(2, 100, 5, "F", "F", "7", 10);
		item(2, 100, 6, "A", "A", "9", 10);
	}

	private void rascunho(int parc, int cot, int prod, int dif, String campos) throws Exception {
		// campos is appended as raw attribute text, and the fixed CONTROLE and CODLOCAL match the
		// rows that item creates.
		ok("PortalCotacaoSP.salvaColetaParceiro", "<parametros NUMCOTACAO='" + cot + "' CODPROD='" + prod + "' CODPARC='" + parc
				+ "' CONTROLE=' ' CODLOCAL='101' CABECALHO='N' DIFERENCIADOR='" + dif + "' " + campos + "/>");
	}

	private String responder(int parc) throws Exception {
		// Returns the count the service reports as answered, as text.
		return ok("PortalCotacaoSP.responderCotacao", "<parametros codParc='" + parc + "'/>").getChild("result").getAttributeValue("totalRespondido");
	}

	private String total(String filtros) throws Exception {
		// Always asks for partner 10; filtros is raw attribute text and may be empty.
		return ok("PortalCotacaoSP.buscaTotalColetaParceiro", "<parametros codParc='10' " + filtros + "/>").getChild("resposta")
				.getAttributeValue("totalColetasParceiro");
	}

	private static JsonArray json(Element body, String nome) {
		// The service returns JSON as the text of an XML element, so it is parsed here into an
		// array.
		return JsonParser.parseString(body.getChildText(nome)).getAsJsonArray();
	}

	private static String campo(JsonArray linhas, int i, String nome) {
		// Reads field nome of row i as a string; a missing row or field throws instead of
		// returning null.
		return linhas.get(i).getAsJsonObject().get(nome).getAsString();
	}

	@Test
	public void validaSessaoDoContatoLogado() throws Exception {
		// o sid de outro parceiro não troca o contato logado
		String sid = Base64.getEncoder().encodeToString("codParc=20&contato=2".getBytes());
		Element r = ok("PortalCotacaoSP.validaSessaoParceiroB2b", "<parametros sid='" + sid + "'/>").getChild("resposta");
		assertEquals("10", r.getAttributeValue("codParceiro"));
		assertEquals("true", r.getAttributeValue("acessaPortalCotacao"));
		assertEquals("true", r.getAttributeValue("exibeLocalCot"));
		// When the logged contact has access, no warning attribute is sent at all.
		assertNull(r.getAttributeValue("msgWarningAcessoPortal"));
	}

	@Test
	public void contatoSemAcessoAoPortalRecebeAviso() throws Exception {
		// With no logged contact, the partner now comes from the sid (20), and that partner is
		// refused access with a warning.
		System.clearProperty("codParc");
		System.clearProperty("codContato");
		String sid = Base64.getEncoder().encodeToString("codParc=20&contato=2".getBytes());
		Element r = ok("PortalCotacaoSP.validaSessaoParceiroB2b", "<parametros sid='" + sid + "'/>").getChild("resposta");
		assertEquals("20", r.getAttributeValue("codParceiro"));
		assertEquals("false", r.getAttributeValue("acessaPortalCotacao"));
		assertTrue(r.getAttributeValue("msgWarningAcessoPortal").startsWith("A tela do portal de cotação"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void getMetadadosDosCamposPedidos() throws Exception {
		// Metadata comes back in request order: PRECO first, then the presentation field of
		// Produto.
		List<Element> m = ok("PortalCotacaoSP.getMetadados", "<parametros><entidade nome='ItemCotacaoParceiro'><campo nome='PRECO'/></entidade>"
				+ "<entidade nome='Produto'><campo nome='campoApresentacao'/></entidade></parametros>").getChild("resposta").getChildren("metadata");
		assertEquals("Preço unitário", m.get(0).getAttributeValue("description"));
		assertEquals("Qtd. cotada", ok("PortalCotacaoSP.getMetadados", "<parametros><entidade nome='ItemCotacao'><campo nome='QTDCOTADA'/></entidade>"
				+ "</parametros>").getChild("resposta").getChild("metadata").getAttributeValue("description"));
		assertEquals("DESCRPROD", m.get(1).getAttributeValue("name"));
		// The presentation field resolves to DESCRPROD, while its grid column name keeps the
		// entity-qualified form.
		assertEquals("Produto.campoApresentacao", m.get(1).getAttributeValue("columnGridName"));
	}

	@Test
	public void buscaColetaParceiroPaginaOrdenaETotaliza() throws Exception {
		pendentes();
		// A page from row 1 to row 1 returns a single row. Ascending DESCRPROD puts product 200
		// first with the seeded descriptions, yet both totals still count both items of partner
		// 10.
		Element b = ok("PortalCotacaoSP.buscaColetaParceiro", "<parametros codParc='10' linhaInicial='1' linhaFinal='1' compoOrdenacao='DESCRPROD' direcaoOrdenacao='ASC'/>");
		JsonArray coletas = json(b, "coletas");
		assertEquals(1, coletas.size());
		assertEquals("200", campo(coletas, 0, "CODPROD"));
		assertEquals("Meldaria Matriz", campo(coletas, 0, "APEMPRESA"));
		assertEquals("2", b.getChild("totalItens").getAttributeValue("registrosServidor"));
		assertEquals("2", b.getChild("totalItens").getAttributeValue("qtdColetasParceiro"));
		JsonArray form = json(b, "camposFormulario");
		assertEquals("PRECO", campo(form, 0, "name"));
		// Form field at index 15 must be a combo box with four options.
		assertEquals("comboBox", campo(form, 15, "type"));
		assertEquals(4, form.get(15).getAsJsonObject().get("options").getAsJsonArray().size());
		assertEquals("true", b.getChildText("exibeHistoricoPortal"));
		// CODPROD / 100 is integer division, so the limit date is one day after the base for
		// product 100 and two days after it for product 200.
		sql("UPDATE TGFITC SET DTLIMITE = DATEADD(DAY, CODPROD / 100, TIMESTAMP '2026-12-17 00:00:00') WHERE CABECALHO = 'S'");
		// Every sortable column is tried in descending order. ok already fails the test on an
		// error status, and only the last result, sorted by DTLIMITE, is kept for the check below.
		for (String coluna : "CODPROD DESCRPROD CODPROPARC DESCRPROPARC QTDCOTADA DESCRVOL DESCRLOCAL PRECO PRECOTOTAL DTLIMITE".split(" ")) {
			coletas = json(ok("PortalCotacaoSP.buscaColetaParceiro", "<parametros codParc='10' linhaInicial='1' linhaFinal='1' compoOrdenacao='"
					+ coluna + "' direcaoOrdenacao='DESC'/>"), "coletas");
		}
		// Descending DTLIMITE puts product 200, the later date, first, and the date is expected
		// formatted as day/month/year.
		assertEquals("200 19/12/2026", campo(coletas, 0, "CODPROD") + " " + campo(coletas, 0, "DTLIMITE"));
	}

	@Test
	public void buscaTotalColetaParceiroComFiltros() throws Exception {
		pendentes();
		assertEquals("2", total(""));
		// Both filters combine: product 100 within quotation 1 leaves one of the two items.
		assertEquals("1", total("filtroProduto='100' filtroCotacao='1'"));
		assertEquals("0", total("filtroCotacao='2'"));
	}

	@Test
	public void getGridFieldsDaPreferenciaPadrao() throws Exception {
		// No parameters are sent, so the grid comes from the default preference.
		JsonArray grade = json(ok("PortalCotacaoSP.getGridFields", ""), "camposGrade");
		assertEquals("DESCRPROD", campo(grade, 1, "name"));
		assertEquals("Produto.campoApresentacao", campo(grade, 1, "campoApres"));
		assertEquals("RelacionamentoParceiroProduto", campo(grade, 2, "inst"));
	}

	@Test
	public void salvaColetaParceiroCriaEAtualizaORascunho() throws Exception {
		pendentes();
		rascunho(10, 1, 100, 0, "PRECO='12.5' OBS='Entrega imediata'");
		// The second save for the same key must update the draft rather than add one. The count of
		// 1 below shows this, and OBS, which is not sent again, keeps its earlier value.
		rascunho(10, 1, 100, 0, "PRECO='13'");
		assertEquals("1 13.0000 P 101 Entrega imediata", valor("SELECT COUNT(*) || ' ' || MAX(PRECO) || ' ' || MAX(STATUSPROD) || ' ' || MAX(CODLOCAL)"
				+ " || ' ' || MAX(OBS) FROM TGFITC_COT WHERE CODPARC = 10 AND CODPROD = 100"));
		// The search must show the draft price, even though the TGFITC row still has a null price.
		assertEquals("13.0000", campo(json(ok("PortalCotacaoSP.buscaColetaParceiro", "<parametros codParc='10' linhaInicial='1' linhaFinal='9'"
				+ " compoOrdenacao='CODPROD' direcaoOrdenacao='ASC'/>"), "coletas"), 0, "PRECO"));
	}

	@Test
	public void responderCotacaoLevaORascunhoAColetaEAoItem() throws Exception {
		pendentes();
		rascunho(10, 1, 100, 0, "PRECO='12' CODPROPARC='A-100' DESCRPROPARC='Parafuso Alfa'");
		// Answering copies the draft into the partner's TGFITC row (situation R, the price, and a
		// collection date), records the partner's own product code in TGFPAP, and empties the
		// draft table.
		assertEquals("1", responder(10));
		assertEquals("R 12.0000 TRUE", valor("SELECT SITUACAO || ' ' || PRECO || ' ' || (DTCOLETAPRECO IS NOT NULL) FROM TGFITC WHERE CODPARC = 10 AND CODPROD = 100"));
		assertEquals("A-100 Parafuso Alfa", valor("SELECT CODPROPARC || ' ' || DESCRPROPARC FROM TGFPAP WHERE CODPARC = 10 AND CODPROD = 100"));
		assertEquals("0", valor("SELECT COUNT(*) FROM TGFITC_COT"));
		// The header stays E because partner 20, the other supplier of product 100, has not
		// answered yet.
		assertEquals("E", valor("SELECT STATUSPRODCOT FROM TGFITC WHERE CODPARC = 0 AND CODPROD = 100"));
		// The logged partner must match the one answering, so the session is switched to 20 before
		// its draft is saved.
		System.setProperty("codParc", "20");
		rascunho(20, 1, 100, 0, "PRECO='11'");
		assertEquals("1", responder(20));
		// Partner 20 sent no product code, yet a TGFPAP row is still expected, with sequence 1 and
		// the item's unit.
		assertEquals("1 UN", valor("SELECT SEQUENCIA || ' ' || UNIDADE FROM TGFPAP WHERE CODPARC = 20 AND CODPROD = 100"));
		// With both suppliers answered, the header status must move to P.
		assertEquals("P", valor("SELECT STATUSPRODCOT FROM TGFITC WHERE CODPARC = 0 AND CODPROD = 100"));
	}

	@Test
	public void rejeicaoPorCadaMotivo() throws Exception {
		// One draft per differentiator of quotation 3: two priced answers, one with an
		// observation, and the three rejection reasons, the last with its own text.
		String[] campos = { "PRECO='5' OBS='Entrega em 2 dias'", "PRECO='6'", "REJEITADO='1'", "REJEITADO='2'", "REJEITADO='3' OBS='Fora de linha'" };
		for (int dif = 0; dif < campos.length; dif++) {
			item(3, 100, dif, "E", "E", "NULL", 10);
			rascunho(10, 3, 100, dif, campos[dif]);
		}
		assertEquals("5", responder(10));
		// All five count as answered. Rejection reasons 1 and 2 get fixed texts, reason 3 keeps
		// the partner's observation, and the priced draft with an observation ends as G while the
		// one without ends as R.
		assertEquals("G:Entrega em 2 dias|R:|C:Não trabalho com este produto/marca|C:Não tenho o produto em estoque|C:Fora de linha",
				valor("SELECT LISTAGG(SITUACAO || ':' || OBS, '|') WITHIN GROUP (ORDER BY DIFERENCIADOR) FROM TGFITC WHERE CODPARC = 10"));
	}

	@Test
	public void recusarCotacaoProdutoCancelaAsLinhasDoParceiro() throws Exception {
		pendentes();
		rascunho(10, 1, 100, 0, "PRECO='12'");
		ok("PortalCotacaoSP.recusarCotacaoProduto", "<parametros codParc='10' codProd='100' codLocal='101' controle=' ' diferenciador='0' numCotacao='1'"
				+ " motivoRecusa='Sem estoque'/>");
		// Refusing sets partner 10's row to C with the reason as OBS and drops the pending draft,
		// while partner 20's row for the same product stays E.
		assertEquals("C Sem estoque", valor("SELECT SITUACAO || ' ' || OBS FROM TGFITC WHERE CODPARC = 10 AND CODPROD = 100"));
		assertEquals("E", valor("SELECT SITUACAO FROM TGFITC WHERE CODPARC = 20"));
		assertEquals("0", valor("SELECT COUNT(*) FROM TGFITC_COT"));
	}

	@Test
	public void getTotalRejeicaoOutrosSemObsContaSoAsSemObservacao() throws Exception {
		pendentes();
		rascunho(10, 1, 100, 0, "REJEITADO='3'");
		rascunho(10, 1, 200, 0, "REJEITADO='3' OBS='Fora de linha'");
		// Of the two reason-3 rejections, only the one without an observation is counted.
		assertEquals("1", ok("PortalCotacaoSP.getTotalRejeicaoOutrosSemObs", "<parametros codParc='10'/>").getChild("result").getAttributeValue("countRejeitados"));
	}

	@Test
	public void filtroComAspaNoTexto() throws Exception {
		pendentes();
		// The doubled quote is SQL escaping, so the stored description contains a single
		// apostrophe.
		sql("UPDATE TGFPRO SET DESCRPROD = 'Cimento D''Ouro' WHERE CODPROD = 200");
		// The filter has an apostrophe and differs in case from the stored text, and it must still
		// find product 200.
		Element b = ok("PortalCotacaoSP.buscaColetaParceiro", "<parametros codParc='10' linhaInicial='1' linhaFinal='9' filtroProduto=\"d'ouro\"/>");
		assertEquals("200", campo(json(b, "coletas"), 0, "CODPROD"));
		assertEquals("1", b.getChild("totalItens").getAttributeValue("registrosServidor"));
		assertEquals("1", total("filtroProduto=\"d'ouro\""));
		// A quote in the quotation filter must be handled as text: the call succeeds and simply
		// matches nothing.
		assertEquals("0", total("filtroCotacao=\"1'\""));
	}

	@Test
	public void buscaUltimaNegociacaoProdutosPaginada() throws Exception {
		historico();
		Element b = ok("PortalCotacaoSP.buscaUltimaNegociacaoProdutos", "<parametros codParc='10' linhaInicial='1' linhaFinal='2' filtroSituacao='TODAS'/>");
		assertEquals(2, json(b, "ultimasNegociacoes").size());
		// The page holds two rows, but the total reports six of the seven history rows.
		assertEquals("6", b.getChild("totalItens").getAttributeValue("registrosServidor"));
		b = ok("PortalCotacaoSP.buscaUltimaNegociacaoProdutos", "<parametros codParc='10' linhaInicial='1' linhaFinal='9' filtroProduto='parafuso'/>");
		// The page from row 1 to row 9 covers every row that exists, so the rows returned must
		// equal the server total.
		assertEquals(json(b, "ultimasNegociacoes").size() + "", b.getChild("totalItens").getAttributeValue("registrosServidor"));
	}

	@Test
	public void filtroDeSituacaoDasNegociacoes() throws Exception {
		historico();
		// Each case gives the filter, the expected count, and the SITUACAO code expected in the
		// first row; the filter name is passed as the assertion message so a failure shows which
		// case broke.
		String[][] casos = { { "GANHEI", "2", "0" }, { "PERDI", "1", "1" }, { "RECUSEI", "1", "2" }, { "RESPONDIDO", "1", "3" }, { "NAORESPONDI", "1", "4" } };
		for (String[] caso : casos) {
			Element b = ok("PortalCotacaoSP.buscaUltimaNegociacaoProdutos", "<parametros codParc='10' linhaInicial='1' linhaFinal='9' filtroSituacao='"
					+ caso[0] + "'/>");
			JsonArray linhas = json(b, "ultimasNegociacoes");
			assertEquals(caso[0], caso[1], b.getChild("totalItens").getAttributeValue("registrosServidor"));
			assertEquals(caso[0], Integer.parseInt(caso[1]), linhas.size());
			assertEquals(caso[0], caso[2], campo(linhas, 0, "SITUACAO"));
		}
	}

	@Test
	public void buscaTresUltimasNegociacoesProduto() throws Exception {
		historico();
		JsonArray linhas = json(ok("PortalCotacaoSP.buscaTresUltimasNegociacoesProduto", "<parametros codParc='10' codProd='100' codLocal='101'/>"),
				"ultimasColetasParceiro");
		List<String> precos = new ArrayList<String>();
		for (int i = 0; i < linhas.size(); i++) {
			precos.add(campo(linhas, i, "PRECO"));
		}
		// Sorted because the test does not rely on the order the service returns. The expected
		// prices 5, 7 and 9 are those of differentiators 1, 5 and 6.
		Collections.sort(precos);
		assertEquals("[5.0000, 7.0000, 9.0000]", precos.toString());
	}
}
