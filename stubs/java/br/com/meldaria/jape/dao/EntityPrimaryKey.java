// Stand-in for the ERP platform's primary key: the key values in the order of the entity definition.
package br.com.meldaria.jape.dao;

public class EntityPrimaryKey {

	private final Object[] values;

	public EntityPrimaryKey(Object[] values) {
		this.values = values;
	}

	public Object[] getValues() {
		return values;
	}
}
