// Stand-in for the ERP platform's tax engine (issue 6).
package br.com.meldaria.modelcore.comercial.impostos;

import br.com.meldaria.jape.vo.DynamicVO;

public class ImpostosHelpper {

	public void setForcarRecalculo(boolean forcar) {
	}

	public void carregarNota(DynamicVO cabecalho) throws Exception {
		throw new UnsupportedOperationException("Simulação de custos e impostos: issue 6");
	}

	public void calculaICMS(boolean recalcular) throws Exception {
		throw new UnsupportedOperationException("Simulação de custos e impostos: issue 6");
	}
}
