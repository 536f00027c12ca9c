// Stand-in for the ERP platform's tax engine: for each item of the loaded note, ICMS at the rate of the
// partner's state to the company's state (TGFICM) and IPI at the product's rate (TGFPRO.ALIQIPI), written
// on the item, its tax rows (TGFDIN: 1 ICMS, 2 ST, 3 IPI, incidence 1) and the note's totals.
package br.com.meldaria.modelcore.comercial.impostos;

import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;

public class ImpostosHelpper {

	private static final BigDecimal CEM = new BigDecimal(100);

	private boolean forcarRecalculo;
	private BigDecimal nuNota;

	public void setForcarRecalculo(boolean forcar) {
		forcarRecalculo = forcar;
	}

	public void carregarNota(DynamicVO cabecalho) throws Exception {
		nuNota = cabecalho.asBigDecimal("NUNOTA");
	}

	/** Calcula os itens ainda sem impostos (ou todos, quando o recálculo é forçado). */
	public void calculaICMS(boolean recalcular) throws Exception {
		ResultSet rs = sql("SELECT ITE.SEQUENCIA, ITE.VLRTOT, COALESCE(ICM.ALIQUOTA, 0), COALESCE(PRO.ALIQIPI, 0) FROM TGFITE ITE"
				+ " JOIN TGFCAB CAB ON CAB.NUNOTA = ITE.NUNOTA LEFT JOIN TSIEMP EMP ON EMP.CODEMP = CAB.CODEMP"
				+ " LEFT JOIN TGFPAR PAR ON PAR.CODPARC = CAB.CODPARC LEFT JOIN TGFPRO PRO ON PRO.CODPROD = ITE.CODPROD"
				+ " LEFT JOIN TGFICM ICM ON ICM.UFORIG = PAR.UF AND ICM.UFDEST = EMP.UF"
				+ " WHERE ITE.NUNOTA = :NUNOTA AND (:FORCAR = 'S' OR ITE.ALIQICMS IS NULL)", null, null).executeQuery();
		while (rs.next()) {
			BigDecimal seq = rs.getBigDecimal(1);
			BigDecimal aliqIcms = rs.getBigDecimal(3);
			BigDecimal aliqIpi = rs.getBigDecimal(4);
			BigDecimal vlrIcms = rs.getBigDecimal(2).multiply(aliqIcms).divide(CEM, 2, RoundingMode.HALF_UP);
			BigDecimal vlrIpi = rs.getBigDecimal(2).multiply(aliqIpi).divide(CEM, 2, RoundingMode.HALF_UP);
			sql("UPDATE TGFITE SET ALIQICMS = :ALIQICMS, VLRICMS = :VLRICMS, ALIQIPI = :ALIQIPI, VLRIPI = :VLRIPI, VLRSUBST = 0"
					+ " WHERE NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA", seq, new BigDecimal[] { aliqIcms, vlrIcms, aliqIpi, vlrIpi }).executeUpdate();
			sql("DELETE FROM TGFDIN WHERE NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA", seq, null).executeUpdate();
			sql("INSERT INTO TGFDIN (NUNOTA, SEQUENCIA, CODIMP, CODINC, ALIQUOTA, VALOR) VALUES (:NUNOTA, :SEQUENCIA, 1, 1, :ALIQICMS, :VLRICMS),"
					+ " (:NUNOTA, :SEQUENCIA, 2, 1, 0, 0), (:NUNOTA, :SEQUENCIA, 3, 1, :ALIQIPI, :VLRIPI)", seq,
					new BigDecimal[] { aliqIcms, vlrIcms, aliqIpi, vlrIpi }).executeUpdate();
		}
		rs.close();
		sql("UPDATE TGFCAB CAB SET (VLRICMS, VLRIPI, VLRSUBST) = (SELECT SUM(VLRICMS), SUM(VLRIPI), SUM(VLRSUBST) FROM TGFITE ITE"
				+ " WHERE ITE.NUNOTA = CAB.NUNOTA) WHERE NUNOTA = :NUNOTA", null, null).executeUpdate();
	}

	private NativeSql sql(String texto, BigDecimal sequencia, BigDecimal[] valores) {
		NativeSql sql = new NativeSql(null);
		sql.appendSql(texto);
		sql.setNamedParameter("NUNOTA", nuNota);
		sql.setNamedParameter("FORCAR", forcarRecalculo ? "S" : "N");
		sql.setNamedParameter("SEQUENCIA", sequencia);
		String[] nomes = { "ALIQICMS", "VLRICMS", "ALIQIPI", "VLRIPI" };
		for (int i = 0; valores != null && i < nomes.length; i++) {
			sql.setNamedParameter(nomes[i], valores[i]);
		}
		return sql;
	}
}
