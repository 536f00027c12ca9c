// Stand-in for the ERP platform's message bundles: the properties bundle beside the class.
package br.com.meldaria.modelcore.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class I18nServerSideBundle {

	/** A mensagem da chave, ou null quando o pacote de mensagens não a tem. */
	public static String getString(String chave, Class<?> classe) {
		try {
			return ResourceBundle.getBundle(classe.getName()).getString(chave);
		} catch (MissingResourceException e) {
			return null;
		}
	}
}
