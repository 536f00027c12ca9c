// Stand-in for the ERP platform's cost engine (issue 6).
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.dao.JdbcWrapper;

import java.math.BigDecimal;

public class PrecoCustoHelper {

	public void calcularCustoEntradaNota(BigDecimal nuNota, JdbcWrapper jdbc) throws Exception {
		throw new UnsupportedOperationException("Simulação de custos e impostos: issue 6");
	}
}
