// Stand-in for the ERP platform's parameters: read from the parameter table TSIPAR
// (TIPO L logical as Boolean, I integer as BigDecimal, T text as String).
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.JdbcWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class MGECoreParameter {

	public static Object getParameter(String chave) throws Exception {
		try (PreparedStatement ps = JdbcWrapper.getConnection().prepareStatement("SELECT TIPO, LOGICO, INTEIRO, TEXTO FROM TSIPAR WHERE CHAVE = ?")) {
			ps.setString(1, chave);
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) {
				return null;
			}
			String tipo = rs.getString("TIPO");
			return "L".equals(tipo) ? Boolean.valueOf("S".equals(rs.getString("LOGICO"))) : "I".equals(tipo) ? rs.getBigDecimal("INTEIRO") : rs.getString("TEXTO");
		}
	}

	public static boolean getParameterAsBoolean(String chave) throws Exception {
		return Boolean.TRUE.equals(getParameter(chave));
	}
}
