// Stand-in for the ERP platform's persistence event: new and old value objects and the fields being changed.
package br.com.meldaria.jape.event;

import br.com.meldaria.jape.vo.DynamicVO;

import java.util.Set;

public class PersistenceEvent {

	public static class ModifingFields {

		private final Set<String> campos;

		public ModifingFields(Set<String> campos) {
			this.campos = campos;
		}

		public boolean isModifing(String campo) {
			return campos.contains(campo.toUpperCase());
		}

		public void setReavaliate(boolean reavaliar) {
		}
	}

	private final DynamicVO vo;
	private final DynamicVO oldVO;
	private final ModifingFields modifingFields;

	public PersistenceEvent(DynamicVO vo, DynamicVO oldVO, Set<String> campos) {
		this.vo = vo;
		this.oldVO = oldVO;
		this.modifingFields = new ModifingFields(campos);
	}

	public Object getVo() {
		return vo;
	}

	public Object getOldVO() {
		return oldVO;
	}

	public ModifingFields getModifingFields() {
		return modifingFields;
	}
}
