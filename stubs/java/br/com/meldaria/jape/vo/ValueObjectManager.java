// Stand-in for the ERP platform's value object manager: copies values into a value object.
package br.com.meldaria.jape.vo;

import br.com.meldaria.jape.dao.EntityDAO;

import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Element;

public class ValueObjectManager {

	private static final ValueObjectManager SINGLETON = new ValueObjectManager();

	public static ValueObjectManager getSingleton() {
		return SINGLETON;
	}

	public void updateValueObject(DynamicVO vo, Map<String, Object> valores) {
		for (Map.Entry<String, Object> e : valores.entrySet()) {
			vo.setProperty(e.getKey(), e.getValue());
		}
	}

	/** Copia os atributos do elemento que são campos da entidade, convertidos ao tipo de cada campo. */
	public void updateValueObject(DynamicVO vo, Element linha, EntityDAO dao, boolean a, boolean b) throws Exception {
		for (Object atributo : linha.getAttributes()) {
			String nome = ((Attribute) atributo).getName().toUpperCase();
			if (dao.getAllFieldsByName().containsKey(nome)) {
				vo.setProperty(nome, dao.getFieldTypedValue(((Attribute) atributo).getValue(), nome));
			}
		}
	}
}
