// Stand-in for the ERP platform's cost engine: the entry costs of each item of a note (TGFCUSITE).
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

import java.math.BigDecimal;

public class PrecoCustoHelper {

	public void calcularCustoEntradaNota(BigDecimal nuNota, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("MERGE INTO TGFCUSITE (NUNOTA, SEQUENCIA, ENTRADACOMICMS, ENTRADASEMICMS, CUSREP, CUSVARIAVEL, CUSGER) KEY (NUNOTA, SEQUENCIA)"
				+ " SELECT NUNOTA, SEQUENCIA, COMICMS, COMICMS - ICMS, COMICMS, COMICMS - ICMS, COMICMS - ICMS FROM (SELECT NUNOTA, SEQUENCIA,"
				+ " (VLRTOT + COALESCE(VLRIPI, 0) + COALESCE(VLRSUBST, 0)) / QTDNEG AS COMICMS, COALESCE(VLRICMS, 0) / QTDNEG AS ICMS"
				+ " FROM TGFITE WHERE NUNOTA = :NUNOTA) C");
		sql.setNamedParameter("NUNOTA", nuNota);
		sql.executeUpdate();
	}
}
