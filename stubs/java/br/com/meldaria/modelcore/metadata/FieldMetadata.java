// Stand-in for the ERP platform's field metadata: a field of an entity with the description, options and
// user-field flag of its entity definition.
package br.com.meldaria.modelcore.metadata;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class FieldMetadata {

	public static final int TIPO_CALCULADO = 4;

	private final EntityDAO dao;
	private final EntityPropertyDescriptor campo;
	private final Element definicao;

	public FieldMetadata(EntityDAO dao, EntityPropertyDescriptor campo) {
		this.dao = dao;
		this.campo = campo;
		Element encontrado = null;
		for (Object c : dao.getDefinicao().getChildren("campo")) {
			if (campo.getName().equals(((Element) c).getAttributeValue("nome"))) {
				encontrado = (Element) c;
			}
		}
		this.definicao = encontrado;
	}

	private String atributo(String nome) {
		return definicao == null ? null : definicao.getAttributeValue(nome);
	}

	public String getName() {
		return campo.getName();
	}

	public String getTableName() {
		return dao.getTabela();
	}

	public String getDescription() {
		return atributo("descricao") == null ? campo.getName() : atributo("descricao");
	}

	public int getSize() {
		return campo.getSize();
	}

	public String getUserType() {
		return campo.getUserType();
	}

	public boolean isUserField() {
		return "S".equals(atributo("userField"));
	}

	/** 4 para campo calculado, 1 para coluna da tabela. */
	public int getEntityType() {
		return campo.isPersistent() ? 1 : TIPO_CALCULADO;
	}

	public boolean isTextArea() {
		return "C".equals(campo.getUserType());
	}

	public List<FieldOption> getOptions() {
		List<FieldOption> opcoes = new ArrayList<FieldOption>();
		if (definicao != null) {
			for (Object o : definicao.getChildren("opcao")) {
				opcoes.add(new FieldOption(((Element) o).getAttributeValue("valor"), ((Element) o).getText()));
			}
		}
		return opcoes;
	}

	public boolean isCheckBox() {
		List<FieldOption> opcoes = getOptions();
		return opcoes.size() == 2 && "S".equals(opcoes.get(0).getValue()) && "N".equals(opcoes.get(1).getValue());
	}
}
