// Stand-in for the ERP platform's user configurations (same table as ConfiguracaoRecursoHelper).
package br.com.meldaria.modelcore.util;

import br.com.meldaria.modelcore.helper.ConfiguracaoRecursoHelper;

import java.math.BigDecimal;

import org.jdom.Element;

public class ConfigUtils {

	public static Element getConfigAsXML(BigDecimal usuario, String chave) throws Exception {
		return ConfiguracaoRecursoHelper.getConfigAsElement(chave, usuario);
	}
}
