// Stand-in for the ERP platform's JDBC access: one embedded H2 database (setting db.url), created and
// loaded with the ERP tables, the module's tables and the demo data on the first connection.
package br.com.meldaria.jape.dao;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

public class JdbcWrapper {

	public static final int DIALETO_ORACLE = 0;
	public static final int DIALETO_SQLSERVER = 1;

	private static Connection conexao;

	public static synchronized Connection getConnection() throws SQLException {
		if (conexao == null || conexao.isClosed()) {
			conexao = DriverManager.getConnection(System.getProperty("db.url", "jdbc:h2:./data/cotacao"), "sa", "");
			conexao.setAutoCommit(false);
			try (Statement st = conexao.createStatement(); ResultSet rs = st.executeQuery(
					"SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'TSIPAR'")) {
				rs.next();
				if (rs.getInt(1) == 0) {
					st.execute("SET IGNORECASE TRUE"); // textos comparados sem caixa, como no banco do ERP
					for (String script : new String[] { "erp-tabelas.sql", "cotacao-tabelas.sql", "erp-dados.sql" }) {
						st.execute("RUNSCRIPT FROM 'classpath:/META-INF/" + script + "' CHARSET 'UTF-8'");
					}
					conexao.commit();
				}
			}
		}
		return conexao;
	}

	/** Função SNK_GET_DTULTIMOCUSTO: a última data de custo do produto até a data informada. */
	public static Timestamp dtUltimoCusto(Connection con, BigDecimal codEmp, BigDecimal codProd, BigDecimal codLocal,
			String controle, Timestamp data) throws SQLException {
		try (PreparedStatement ps = con.prepareStatement("SELECT MAX(DTATUAL) FROM TGFCUS WHERE CODEMP = ? AND CODPROD = ?"
				+ " AND CODLOCAL = ? AND CONTROLE = ? AND DTATUAL <= ?")) {
			ps.setBigDecimal(1, codEmp);
			ps.setBigDecimal(2, codProd);
			ps.setBigDecimal(3, codLocal);
			ps.setString(4, controle);
			ps.setTimestamp(5, data);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getTimestamp(1) : null;
		}
	}

	public void openSession() {
	}

	public void closeSession() {
	}

	public static void closeSession(JdbcWrapper jdbc) {
	}

	public int getDialect() {
		return DIALETO_SQLSERVER;
	}
}
