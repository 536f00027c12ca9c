// Stand-in for the ERP platform's commercial utilities: only the members the module calls.
package br.com.meldaria.modelcore.comercial;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class ComercialUtils {

	public static class PrecoTabela {
		public BigDecimal getValorVenda() {
			throw new UnsupportedOperationException("Simulação de custos e impostos: issue 6");
		}
	}

	/** O controle usado nos custos: o próprio controle, ou " " quando vazio. */
	public static String getControleParaCusto(String controle) {
		return controle == null || controle.isEmpty() ? " " : controle;
	}

	public static PrecoTabela obtemPrecoTabelaZero(BigDecimal codProd, BigDecimal codLocal, Timestamp dtNeg, String controle) {
		throw new UnsupportedOperationException("Simulação de custos e impostos: issue 6");
	}
}
