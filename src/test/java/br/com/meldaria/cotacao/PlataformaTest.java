/*
 * Checks the quotation module's platform services end to end. Each test seeds or changes rows with
 * sql, calls a service by name through ok or erro, and inspects the XML response body or queries
 * the database with valor. It runs on TesteCotacao, whose @Before drops all database objects and
 * clears the codParc and codContato system properties before every test. The services covered read
 * parameters and product settings, merge a saved preference with the available form fields, report
 * the portal profile, and roll back a call that fails part way.
 */
package br.com.meldaria.cotacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.jdom.Element;
import org.junit.Test;

public class PlataformaTest extends TesteCotacao {

	@Test
	public void carregarParametrosLeATabelaDeParametros() throws Exception {
		// The parameter row's INTEIRO value is what the service must report as ALERTRESPMINCOT, so
		// changing it to 3 proves the value is read from the table rather than fixed.
		sql("UPDATE TSIPAR SET INTEIRO = 3 WHERE CHAVE = 'mge.cotacao.minimo.respostas'");
		Element body = ok("CotacaoSP.carregarParametros", "");
		assertEquals("3", body.getChildText("ALERTRESPMINCOT"));
		// Nothing in this test sets this flag, so the expected true comes from whatever the fresh
		// database seeds.
		assertEquals("true", body.getChildText("TRABMOECOT"));
	}

	@Test
	public void carregaConfigProdutoDesconhecidoRespondeVazio() throws Exception {
		assertEquals("Fixa", ok("CotacaoSP.carregaConfigProduto", "<parametros codProd='100'/>").getChild("produto").getChildText("MARCA"));
		// For an unknown product the body must have no children at all, not an empty produto
		// element.
		assertTrue(ok("CotacaoSP.carregaConfigProduto", "<parametros codProd='999'/>").getChildren().isEmpty());
	}

	@Test
	public void getPreferencesListaCamposEConfiguracaoSalva() throws Exception {
		// Stores a saved configuration under the same key the call asks for, so the response must
		// carry the saved content (salvo) alongside the generated camposFormDisponiveis list.
		sql("INSERT INTO TSICFG VALUES (0, 'cotacao.portal', '<config><salvo/></config>')");
		Element config = ok("CotacaoSP.getPreferences", "<config chave='cotacao.portal'/>").getChild("config");
		assertTrue(config.getChild("salvo") != null);
		Element preco = null;
		// Scans every available field and keeps the last one named PRECO; the checks below then
		// read its table, protection flag and description.
		for (Object c : config.getChild("camposFormDisponiveis").getChildren()) {
			if ("PRECO".equals(((Element) c).getAttributeValue("nome"))) {
				preco = (Element) c;
			}
		}
		assertEquals("TGFITC_COT", preco.getAttributeValue("tabela"));
		assertEquals("false", preco.getAttributeValue("protegidoSistema"));
		assertEquals("Preço unitário", preco.getChildText("descricao"));
	}

	@Test
	public void portalParametrosEPerfil() throws Exception {
		assertEquals("true", ok("PortalCotacaoSP.carregaParametros", "").getChildText("EXIBELOCALCOT"));
		// The profile is taken from the perfil system property. The base class clears only codParc
		// and codContato, so this test removes perfil itself to keep it out of later tests.
		System.setProperty("perfil", "FORNECEDOR");
		assertEquals("FORNECEDOR", ok("PortalCotacaoSP.getProfileID", "").getChild("resposta").getAttributeValue("profileID"));
		System.clearProperty("perfil");
	}

	@Test
	public void chamadaComErroDesfazATransacao() throws Exception {
		// A call without the parametros element must answer status 0 with this message.
		assertEquals("Elemento obrigatório não informado: parametros", erro("CotacaoSP.carregaConfigProduto", ""));
		// One header row (CABECALHO 'S', partner 0) and one row for partner 10, both on quotation
		// 1, product 100, location 101.
		sql("INSERT INTO TGFITC (NUMCOTACAO, CODPROD, CODPARC, CONTROLE, CODLOCAL, CABECALHO, DIFERENCIADOR, QTDCOTADA, SITUACAO) VALUES"
				+ " (1, 100, 0, ' ', 101, 'S', 0, 10, NULL), (1, 100, 10, ' ', 101, 'N', 0, 10, 'P')");
		String item = "<NUMCOTACAO>1</NUMCOTACAO><CODPROD>100</CODPROD><CODLOCAL>101</CODLOCAL><DIFERENCIADOR>0</DIFERENCIADOR><CODPRODESP>300</CODPRODESP>";
		ok("CotacaoSP.definirProdutoEspecifico", "<params><item>" + item + "<CODPARC>10</CODPARC></item></params>");
		assertEquals("300", valor("SELECT CODPRODESP FROM TGFITC WHERE CODPARC = 10"));
		// Partner 20 has no row for this item. The call must fail, and the next check shows that
		// the first item's change of partner 10 to 200 was undone as well, so the whole call is
		// rolled back, not just the failing item.
		erro("CotacaoSP.definirProdutoEspecifico", "<params><item>" + item.replace("300", "200") + "<CODPARC>10</CODPARC></item><item>" + item + "<CODPARC>20</CODPARC></item></params>");
		assertEquals("300", valor("SELECT CODPRODESP FROM TGFITC WHERE CODPARC = 10"));
	}
}
