// Stand-in for the ERP platform's commercial utilities: only the members the module calls.
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.sql.NativeSql;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;

public class ComercialUtils {

	public static class PrecoTabela {
		private final BigDecimal valorVenda;

		PrecoTabela(BigDecimal valorVenda) {
			this.valorVenda = valorVenda;
		}

		public BigDecimal getValorVenda() {
			return valorVenda;
		}
	}

	/** O controle usado nos custos: o próprio controle, ou " " quando vazio. */
	public static String getControleParaCusto(String controle) {
		return controle == null || controle.isEmpty() ? " " : controle;
	}

	/** O preço do produto na tabela de preço 0 em vigor na data (zero quando não há). */
	public static PrecoTabela obtemPrecoTabelaZero(BigDecimal codProd, BigDecimal codLocal, Timestamp dtNeg, String controle) throws Exception {
		NativeSql sql = new NativeSql(null);
		sql.appendSql("SELECT EXC.VLRVENDA FROM TGFEXC EXC JOIN TGFTAB TAB ON TAB.NUTAB = EXC.NUTAB WHERE TAB.CODTAB = 0"
				+ " AND EXC.CODPROD = :CODPROD AND TAB.DTVIGOR <= :DTNEG ORDER BY TAB.DTVIGOR DESC FETCH FIRST 1 ROWS ONLY");
		sql.setNamedParameter("CODPROD", codProd);
		sql.setNamedParameter("DTNEG", dtNeg);
		ResultSet rs = sql.executeQuery();
		return new PrecoTabela(rs.next() ? rs.getBigDecimal(1) : BigDecimal.ZERO);
	}
}
