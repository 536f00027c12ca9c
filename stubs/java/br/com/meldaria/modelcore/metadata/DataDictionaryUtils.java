// Stand-in for the ERP platform's data dictionary: answers from the entity definitions.
package br.com.meldaria.modelcore.metadata;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;

import java.util.ArrayList;
import java.util.Collection;

public class DataDictionaryUtils {

	public static EntityDAO getDao(String entidade, EntityFacade facade) throws Exception {
		return EntityDAO.getInstance(entidade);
	}

	public static Collection<FieldMetadata> getFieldsMetadata(String entidade) throws Exception {
		EntityDAO dao = EntityDAO.getInstance(entidade);
		Collection<FieldMetadata> campos = new ArrayList<FieldMetadata>();
		for (EntityPropertyDescriptor campo : dao.getAllFieldsByName().values()) {
			campos.add(new FieldMetadata(dao, campo));
		}
		return campos;
	}

	public static Collection<FieldMetadata> getFieldsMetadata(String entidade, Collection<String> nomes, boolean todos) throws Exception {
		Collection<FieldMetadata> campos = new ArrayList<FieldMetadata>();
		for (String nome : nomes) {
			FieldMetadata campo = getFieldMetadata(entidade, nome);
			if (campo != null) {
				campos.add(campo);
			}
		}
		return campos;
	}

	public static FieldMetadata getFieldMetadata(String entidade, String nome) throws Exception {
		EntityDAO dao = EntityDAO.getInstance(entidade);
		EntityPropertyDescriptor campo = nome == null ? null : dao.getAllFieldsByName().get(nome.toUpperCase());
		return campo == null ? null : new FieldMetadata(dao, campo);
	}

	public static String getPresentationField(EntityFacade facade, String entidade) throws Exception {
		return EntityDAO.getInstance(entidade).getCampoApresentacao();
	}
}
