// Stand-in for the ERP platform's field descriptor: a column of the table, or a calculated field.
package br.com.meldaria.jape.dao;

public class EntityPropertyDescriptor {

	private final String name;
	private final String userType;
	private final int size;
	private final String expression;

	public EntityPropertyDescriptor(String name, String userType, int size, String expression) {
		this.name = name;
		this.userType = userType;
		this.size = size;
		this.expression = expression;
	}

	public String getName() {
		return name;
	}

	/** S texto, C texto longo, I inteiro, F decimal, D data, H data e hora. */
	public String getUserType() {
		return userType;
	}

	public int getSize() {
		return size;
	}

	/** Expressão SQL do campo calculado; null para as colunas da tabela. */
	public String getExpression() {
		return expression;
	}

	public boolean isPersistent() {
		return expression == null;
	}
}
