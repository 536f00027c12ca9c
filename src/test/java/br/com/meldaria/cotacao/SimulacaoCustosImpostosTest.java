package br.com.meldaria.cotacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SimulacaoCustosImpostosTest extends TesteCotacao {

	private static final String SERVICO = "CotacaoSP.calcularCustosImpostos";
	private static final String CUSTOS = "SELECT CONCAT_WS(' ', ALIQICMS, ICMS, ALIQIPI, IPI, CUSMEDICM, CUSSEMICM, CUSREP, CUSVARIAVEL, CUSGER,"
			+ " PRECOCALC, PRECO) FROM TGFITC WHERE CODPARC = 20";

	/** Cotação da empresa 1 (SP), item do produto 100 (10 UN) e o fornecedor 20 (MG) com impostos digitados. */
	private void cotacao() throws Exception {
		// The supplier row is priced at 4, with ALIQICMS 7, ICMS 0.3, ALIQIPI 10 and IPI 0.4 typed
		// in.
		sql("INSERT INTO TGFCOT (NUMCOTACAO, CODEMP, CODCENCUS, CODNAT) VALUES (1, 1, 100, 1000)",
				"INSERT INTO TGFITC (NUMCOTACAO, CODPROD, CODPARC, CONTROLE, CODLOCAL, CABECALHO, DIFERENCIADOR, QTDCOTADA, CODVOL, RESPMINCOT,"
						+ " STATUSPRODCOT, SITUACAO, PRECO, ALIQICMS, ICMS, ALIQIPI, IPI, VLRSUBST) VALUES"
						+ " (1, 100, 0, ' ', 101, 'S', 0, 10, 'UN', 1, 'O', NULL, NULL, NULL, NULL, NULL, NULL, NULL),"
						+ " (1, 100, 20, ' ', 101, 'N', 0, 10, 'UN', NULL, NULL, 'R', 4, 7, 0.3, 10, 0.4, 0)");
	}

	private String corpo(boolean custo, boolean impostos, String nuNota, String preco, String codTipVenda) {
		return "<parametros><calculaCusto>" + custo + "</calculaCusto><calculaImpostos>" + impostos + "</calculaImpostos>" + nuNota
				+ "<coletaItensCotacao><coletaItemCotacao><NUMCOTACAO>1</NUMCOTACAO><CODPROD>100</CODPROD><CODPARC>20</CODPARC>"
				+ "<CONTROLE> </CONTROLE><CODLOCAL>101</CODLOCAL><DIFERENCIADOR>0</DIFERENCIADOR><PRECO>" + preco + "</PRECO>"
				+ codTipVenda + "</coletaItemCotacao></coletaItensCotacao></parametros>";
	}

	private void semNotaSimulada() throws Exception {
		// The counts must stay at the base data: three TGFCAB, two TGFITE, and no TGFDIN or
		// TGFCUSITE rows. This shows the simulated note is not left behind.
		assertEquals("3 2 0 0", valor("SELECT CONCAT_WS(' ', (SELECT COUNT(*) FROM TGFCAB), (SELECT COUNT(*) FROM TGFITE),"
				+ " (SELECT COUNT(*) FROM TGFDIN), (SELECT COUNT(*) FROM TGFCUSITE))"));
	}

	@Test
	public void calculaImpostosECustosDoPrecoEnviado() throws Exception {
		cotacao();
		ok(SERVICO, corpo(true, true, "<nuNota>3</nuNota>", "4", "<CODTIPVENDA>2</CODTIPVENDA>"));
		// ICMS MG->SP 12% e IPI 5% sobre 10 x 4,00; entrada = (40 + 2) / 10, sem ICMS = 4,20 - 4,80 / 10; preço da tabela 0
		assertEquals("12.0000 0.4800 5.0000 0.2000 4.2000 3.7200 4.2000 3.7200 3.7200 3.5000 4.0000", valor(CUSTOS));
		assertEquals("2", valor("SELECT CODTIPVENDA FROM TGFITC WHERE CODPARC = 20"));
		semNotaSimulada();
	}

	@Test
	public void regrasDaSimulacao() throws Exception {
		cotacao();
		// Sem cálculo de impostos: os impostos digitados na coleta (ICMS 0,30 e IPI 0,40 por unidade) formam o custo.
		ok(SERVICO, corpo(true, false, "<nuNota>3</nuNota>", "5", ""));
		// Price 5 plus IPI 0.40 gives 5.40. Minus ICMS 0.30 that gives 5.10.
		String custos = "7.0000 0.3000 10.0000 0.4000 5.4000 5.1000 5.4000 5.1000 5.1000 3.5000 5.0000";
		assertEquals(custos, valor(CUSTOS));
		semNotaSimulada();
		// Nada a calcular: nada muda.
		ok(SERVICO, corpo(false, false, "<nuNota>3</nuNota>", "9", ""));
		assertEquals(custos, valor(CUSTOS));
		// A TOP do modelo não precifica: o cálculo de custos é recusado.
		sql("UPDATE TGFCAB SET CODTIPOPER = 377 WHERE NUNOTA = 3");
		assertTrue(erro(SERVICO, corpo(true, true, "<nuNota>3</nuNota>", "5", "")).contains("<b>Precifica: Atualiza custo e preço de venda</b>"));
		// Sem nota modelo e sem tipo de negociação.
		String msg = erro(SERVICO, corpo(true, true, "", "5", ""));
		assertTrue(msg, msg.startsWith("Não encontramos tipo de negociação para o modelo de notas"));
		// The failed calls leave the stored costs from the first call untouched.
		assertEquals(custos, valor(CUSTOS));
		semNotaSimulada();
		// Quantidade cotada zero: impostos sem valor por unidade, sem divisão por zero.
		sql("UPDATE TGFITC SET QTDCOTADA = 0 WHERE CODPROD = 100");
		ok(SERVICO, corpo(false, true, "<nuNota>3</nuNota>", "5", "<CODTIPVENDA>2</CODTIPVENDA>"));
		assertEquals("12.0000 0.0000 5.0000 0.0000", valor("SELECT CONCAT_WS(' ', ALIQICMS, ICMS, ALIQIPI, IPI) FROM TGFITC WHERE CODPARC = 20"));
	}
}
