// Stand-in for the ERP platform's saved configurations: XML kept per user and key in TSICFG.
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.dao.JdbcWrapper;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class ConfiguracaoRecursoHelper {

	public static Element getConfigAsElement(String recurso, BigDecimal usuario) throws Exception {
		try (PreparedStatement ps = JdbcWrapper.getConnection().prepareStatement("SELECT CONFIG FROM TSICFG WHERE CHAVE = ? AND CODUSU = ?")) {
			ps.setString(1, recurso);
			ps.setBigDecimal(2, usuario);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? (Element) new SAXBuilder().build(new StringReader(rs.getString(1))).getRootElement().detach() : null;
		}
	}
}
