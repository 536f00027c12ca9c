// Stand-in for the ERP platform's native SQL: named parameters, dialect blocks and the platform's functions.
package br.com.meldaria.jape.sql;

import br.com.meldaria.jape.dao.JdbcWrapper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds SQL text and named parameters, then on each execute prepares a statement on the
 * connection: marked blocks are kept or cut in call order, nullValue( and dbDate() get H2 forms,
 * and each :name outside quotes and comments becomes a ? bound case-insensitively, failing if
 * unset; releaseResources closes them all.
 */
public class NativeSql {

	private final StringBuilder sql = new StringBuilder();
	private final Map<String, Object> parametros = new HashMap<String, Object>();
	private final List<String[]> blocos = new ArrayList<String[]>();
	private final List<PreparedStatement> comandos = new ArrayList<PreparedStatement>();

	public NativeSql(JdbcWrapper jdbc) {
	}

	public void appendSql(String trecho) {
		sql.append(trecho);
	}

	public void setNamedParameter(String nome, Object valor) {
		parametros.put(nome.toUpperCase(), valor);
	}

	/** Mantém o texto do bloco X. */
	public void removeSQLComment(String nome) {
		blocos.add(new String[] { nome, "$1" });
	}

	/** Remove o bloco X. */
	public void removeSQLBlock(String nome) {
		blocos.add(new String[] { nome, "" });
	}

	public void setReuseStatements(boolean reusar) {
	}

	/** Fecha os comandos executados (e os seus result sets). */
	public static void releaseResources(NativeSql sql) {
		if (sql != null) {
			for (PreparedStatement ps : sql.comandos) {
				try {
					ps.close();
				} catch (Exception e) {
				}
			}
			sql.comandos.clear();
		}
	}

	public static String loadSQLFromResource(Class<?> classe, String nome) throws Exception {
		try (InputStream in = classe.getResourceAsStream(nome)) {
			if (in == null) {
				throw new IllegalStateException("Recurso SQL não encontrado: " + nome);
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public ResultSet executeQuery() throws Exception {
		return preparar().executeQuery();
	}

	public int executeUpdate() throws Exception {
		return preparar().executeUpdate();
	}

	private PreparedStatement preparar() throws Exception {
		String texto = sql.toString();
		for (String[] bloco : blocos) {
			String nome = Pattern.quote(bloco[0]);
			texto = texto.replaceAll("(?s)/\\*" + nome + "(.*?)" + nome + "\\*/", bloco[1]);
		}
		texto = texto.replaceAll("(?i)\\bnullValue\\s*\\(", "COALESCE(").replaceAll("(?i)\\bdbDate\\s*\\(\\s*\\)", "CURRENT_TIMESTAMP")
				.replace("${user.name}", "PUBLIC");
		List<Object> valores = new ArrayList<Object>();
		StringBuilder saida = new StringBuilder();
		Matcher m = Pattern.compile("'[^']*'|--[^\\n]*|(?s)/\\*.*?\\*/|(?<![:\\w]):(\\w+)").matcher(texto);
		while (m.find()) {
			String trocar = m.group();
			if (m.group(1) != null) {
				String nome = m.group(1).toUpperCase();
				if (!parametros.containsKey(nome)) {
					throw new IllegalStateException("Parâmetro não informado: " + nome);
				}
				valores.add(parametros.get(nome));
				trocar = "?";
			}
			m.appendReplacement(saida, Matcher.quoteReplacement(trocar));
		}
		m.appendTail(saida);
		PreparedStatement ps = JdbcWrapper.getConnection().prepareStatement(saida.toString());
		comandos.add(ps);
		for (int i = 0; i < valores.size(); i++) {
			ps.setObject(i + 1, valores.get(i));
		}
		return ps;
	}
}
