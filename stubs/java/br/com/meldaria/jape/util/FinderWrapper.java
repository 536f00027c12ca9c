// Stand-in for the ERP platform's dynamic finder: entity, criteria on "this" with ? parameters.
package br.com.meldaria.jape.util;

public class FinderWrapper {

	private final String entityName;
	private final String criteria;
	private final Object[] params;

	public FinderWrapper(String entityName, String criteria, Object[] params) {
		this.entityName = entityName;
		this.criteria = criteria;
		this.params = params == null ? new Object[0] : params;
	}

	public FinderWrapper(String entityName, String criteria) {
		this(entityName, criteria, null);
	}

	public String getEntityName() {
		return entityName;
	}

	public String getCriteria() {
		return criteria;
	}

	public Object[] getParams() {
		return params;
	}
}
