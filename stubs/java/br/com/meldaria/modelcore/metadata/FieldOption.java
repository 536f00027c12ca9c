// Stand-in for the ERP platform's field option (value and description), from the entity definitions.
package br.com.meldaria.modelcore.metadata;

public class FieldOption {

	private final String value;
	private final String description;

	public FieldOption(String value, String description) {
		this.value = value;
		this.description = description;
	}

	public String getValue() {
		return value;
	}

	public String getDescription() {
		return description;
	}
}
