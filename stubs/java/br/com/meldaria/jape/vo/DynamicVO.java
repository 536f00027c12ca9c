// Stand-in for the ERP platform's dynamic value object: the fields of one row of an entity.
package br.com.meldaria.jape.vo;

import br.com.meldaria.jape.dao.EntityDAO;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicVO implements EntityVO {

	private final EntityDAO dao;
	private final Map<String, Object> propriedades = new LinkedHashMap<String, Object>();

	public DynamicVO(EntityDAO dao) {
		this.dao = dao;
	}

	public EntityDAO getDAO() {
		return dao;
	}

	public Map<String, Object> getProperties() {
		return propriedades;
	}

	public Object getProperty(String nome) {
		return propriedades.get(nome.toUpperCase());
	}

	public void setProperty(String nome, Object valor) {
		propriedades.put(nome.toUpperCase(), valor);
	}

	public String asString(String nome) {
		Object valor = getProperty(nome);
		return valor == null ? null : valor instanceof BigDecimal ? ((BigDecimal) valor).toPlainString() : valor.toString();
	}

	public BigDecimal asBigDecimal(String nome) {
		Object valor = getProperty(nome);
		if (valor == null || valor instanceof BigDecimal) {
			return (BigDecimal) valor;
		}
		return valor.toString().trim().isEmpty() ? null : new BigDecimal(valor.toString().trim());
	}

	public BigDecimal asBigDecimalOrZero(String nome) {
		BigDecimal valor = asBigDecimal(nome);
		return valor == null ? BigDecimal.ZERO : valor;
	}

	public int asInt(String nome) {
		return asBigDecimalOrZero(nome).intValue();
	}

	public boolean asBoolean(String nome) {
		Object valor = getProperty(nome);
		return valor instanceof Boolean ? (Boolean) valor : "S".equalsIgnoreCase(asString(nome)) || "true".equalsIgnoreCase(asString(nome));
	}

	public Timestamp asTimestamp(String nome) {
		Object valor = getProperty(nome);
		if (valor == null || valor instanceof Timestamp) {
			return (Timestamp) valor;
		}
		return valor instanceof Date ? new Timestamp(((Date) valor).getTime()) : TimeUtils.toTimestamp(valor.toString());
	}

	/** O registro da referência (definida na entidade) que este registro aponta; null quando não há. */
	public DynamicVO asDymamicVO(String referencia) {
		return dao.buscarReferencia(this, referencia);
	}

	public DynamicVO buildClone() {
		DynamicVO clone = new DynamicVO(dao);
		clone.propriedades.putAll(propriedades);
		return clone;
	}
}
