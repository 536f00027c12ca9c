/*
 * Holds one supplier grouping for a quotation: six codes (partner, sale type, company, cost
 * centre, nature, project) with their paired texts, plus delivery days, currency, currency value,
 * freight mode and item totals. Equality and the default hash use only the six codes. Two extra
 * hash methods add delivery days or freight mode to split groups further. Instances are built from
 * a JDBC row, either a full item row read by column position or a short partner row read by label,
 * and can be turned into a JDOM element named cabPedido.
 */
package br.com.meldaria.cotacao.model.to;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdom.Element;

public class FornecedorResumo {
	private BigDecimal codParc;
	private String apresParceiro;
	private BigDecimal codTipoVenda;
	private String apresTipoVenda;
	private BigDecimal codEmpresa;
	private String apresEmpresa;
	private BigDecimal codCenCus;
	private String apresCentCus;
	private BigDecimal codNat;
	private String apresNatureza;
	private BigDecimal codProjeto;
	private String apresProjeto;
	/**
	 * Neither parse method fills qtdItens or totalItens, so both stay null unless set explicitly.
	 */
	private Float qtdItens;
	private BigDecimal totalItens;
	/**
	 * Set from column 16 in parseItemFromResult, where SQL NULL arrives as 0 rather than null.
	 */
	private Integer prazoEntrega;
	private BigDecimal codMoeda;
	private BigDecimal vlrMoeda;
	private String modFrete;

	public BigDecimal getCodParc() {
		return codParc;
	}

	public void setCodParc(BigDecimal codParc) {
		this.codParc = codParc;
	}

	public String getApresParceiro() {
		return apresParceiro;
	}

	public void setApresParceiro(String apresParceiro) {
		this.apresParceiro = apresParceiro;
	}

	public BigDecimal getCodTipoVenda() {
		return codTipoVenda;
	}

	public void setCodTipoVenda(BigDecimal codTipoVenda) {
		this.codTipoVenda = codTipoVenda;
	}

	public String getApresTipoVenda() {
		return apresTipoVenda;
	}

	public void setApresTipoVenda(String apresTipoVenda) {
		this.apresTipoVenda = apresTipoVenda;
	}

	public BigDecimal getCodEmpresa() {
		return codEmpresa;
	}

	public void setCodEmpresa(BigDecimal codEmpresa) {
		this.codEmpresa = codEmpresa;
	}

	public String getApresEmpresa() {
		return apresEmpresa;
	}

	public void setApresEmpresa(String apresEmpresa) {
		this.apresEmpresa = apresEmpresa;
	}

	public BigDecimal getCodCenCus() {
		return codCenCus;
	}

	public void setCodCenCus(BigDecimal codCenCus) {
		this.codCenCus = codCenCus;
	}

	public String getApresCentCus() {
		return apresCentCus;
	}

	public void setApresCentCus(String apresCentCus) {
		this.apresCentCus = apresCentCus;
	}

	public BigDecimal getCodNat() {
		return codNat;
	}

	public void setCodNat(BigDecimal codNat) {
		this.codNat = codNat;
	}

	public String getApresNatureza() {
		return apresNatureza;
	}

	public void setApresNatureza(String apresNatureza) {
		this.apresNatureza = apresNatureza;
	}

	public BigDecimal getCodProjeto() {
		return codProjeto;
	}

	public void setCodProjeto(BigDecimal codProjeto) {
		this.codProjeto = codProjeto;
	}

	public String getApresProjeto() {
		return apresProjeto;
	}

	public void setApresProjeto(String apresProjeto) {
		this.apresProjeto = apresProjeto;
	}

	public Float getQtdItens() {
		return qtdItens;
	}

	public void setQtdItens(Float qtdItens) {
		this.qtdItens = qtdItens;
	}

	public BigDecimal getTotalItens() {
		return totalItens;
	}

	public void setTotalItens(BigDecimal totalItens) {
		this.totalItens = totalItens;
	}

	public Integer getPrazoEntrega() {
		return prazoEntrega;
	}

	public void setPrazoEntrega(Integer prazoEntrega) {
		this.prazoEntrega = prazoEntrega;
	}

	public BigDecimal getCodMoeda() {
		return codMoeda;
	}

	public void setCodMoeda(BigDecimal codMoeda) {
		this.codMoeda = codMoeda;
	}

	public BigDecimal getVlrMoeda() {
		return vlrMoeda;
	}

	public void setVlrMoeda(BigDecimal vlrMoeda) {
		this.vlrMoeda = vlrMoeda;
	}

	public String getModFrete() {
		return modFrete;
	}

	public void setModFrete(String modFrete) {
		this.modFrete = modFrete;
	}

	/**
	 * Hashes the same six codes that equals compares, in a fixed order, so equal objects always
	 * share a hash. With all six null the result is 31^6 = 887503681.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((codCenCus == null) ? 0 : codCenCus.hashCode());
		result = prime * result + ((codEmpresa == null) ? 0 : codEmpresa.hashCode());
		result = prime * result + ((codNat == null) ? 0 : codNat.hashCode());
		result = prime * result + ((codParc == null) ? 0 : codParc.hashCode());
		result = prime * result + ((codProjeto == null) ? 0 : codProjeto.hashCode());
		result = prime * result + ((codTipoVenda == null) ? 0 : codTipoVenda.hashCode());
		return result;
	}
	
	/**
	 * Adds prazoEntrega as a seventh term, so groups with the same six codes but different
	 * delivery days get different keys unless the int values collide. With all seven null, 31^7 =
	 * 27512614111 overflows and wraps to 1742810335. Because equals does not back this key,
	 * HashMap and HashSet never use it.
	 */
	public int hashCodePrazoEntrega(){
		final int prime = 31;
		int result = 1;
		result = prime * result + ((codCenCus == null) ? 0 : codCenCus.hashCode());
		result = prime * result + ((codEmpresa == null) ? 0 : codEmpresa.hashCode());
		result = prime * result + ((codNat == null) ? 0 : codNat.hashCode());
		result = prime * result + ((codParc == null) ? 0 : codParc.hashCode());
		result = prime * result + ((codProjeto == null) ? 0 : codProjeto.hashCode());
		result = prime * result + ((codTipoVenda == null) ? 0 : codTipoVenda.hashCode());
		result = prime * result + ((prazoEntrega == null) ? 0 : prazoEntrega.hashCode());
		return result;
	}
	
	/**
	 * The same six-code hash with modFrete as the seventh term in place of delivery days; like
	 * hashCodePrazoEntrega, it is independent of equals.
	 */
	public int hashCodeModFrete(){
		final int prime = 31;
		int result = 1;
		result = prime * result + ((codCenCus == null) ? 0 : codCenCus.hashCode());
		result = prime * result + ((codEmpresa == null) ? 0 : codEmpresa.hashCode());
		result = prime * result + ((codNat == null) ? 0 : codNat.hashCode());
		result = prime * result + ((codParc == null) ? 0 : codParc.hashCode());
		result = prime * result + ((codProjeto == null) ? 0 : codProjeto.hashCode());
		result = prime * result + ((codTipoVenda == null) ? 0 : codTipoVenda.hashCode());
		result = prime * result + ((modFrete == null) ? 0 : modFrete.hashCode());
		return result;
	}

	/**
	 * Compares only the six codes with null-safe BigDecimal.equals. That method also compares
	 * scale, so 5 and 5.0 are unequal. Texts, totals, delivery days, currency and freight mode are
	 * ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FornecedorResumo other = (FornecedorResumo) obj;
		if (codCenCus == null) {
			if (other.codCenCus != null)
				return false;
		} else if (!codCenCus.equals(other.codCenCus))
			return false;
		if (codEmpresa == null) {
			if (other.codEmpresa != null)
				return false;
		} else if (!codEmpresa.equals(other.codEmpresa))
			return false;
		if (codNat == null) {
			if (other.codNat != null)
				return false;
		} else if (!codNat.equals(other.codNat))
			return false;
		if (codParc == null) {
			if (other.codParc != null)
				return false;
		} else if (!codParc.equals(other.codParc))
			return false;
		if (codProjeto == null) {
			if (other.codProjeto != null)
				return false;
		} else if (!codProjeto.equals(other.codProjeto))
			return false;
		if (codTipoVenda == null) {
			if (other.codTipoVenda != null)
				return false;
		} else if (!codTipoVenda.equals(other.codTipoVenda))
			return false;
		return true;
	}

	/**
	 * Reads the current row of a cursor the caller has already advanced. Columns 1 to 12 are read
	 * by position as code/text pairs. getInt turns SQL NULL into 0, so an absent code becomes a
	 * zero BigDecimal with scale 0 instead of null. Columns 13 to 15 are not read.
	 */
	public static FornecedorResumo parseItemFromResult(ResultSet rs) throws SQLException {
		FornecedorResumo fornecedor = new FornecedorResumo();
		fornecedor.setCodParc(new BigDecimal(rs.getInt(1)));
		fornecedor.setApresParceiro(rs.getString(2));
		fornecedor.setCodTipoVenda(new BigDecimal(rs.getInt(3)));
		fornecedor.setApresTipoVenda(rs.getString(4));
		fornecedor.setCodEmpresa(new BigDecimal(rs.getInt(5)));
		fornecedor.setApresEmpresa(rs.getString(6));
		fornecedor.setCodCenCus(new BigDecimal(rs.getInt(7)));
		fornecedor.setApresCentCus(rs.getString(8));
		fornecedor.setCodNat(new BigDecimal(rs.getInt(9)));
		fornecedor.setApresNatureza(rs.getString(10));
		fornecedor.setCodProjeto(new BigDecimal(rs.getInt(11)));
		fornecedor.setApresProjeto(rs.getString(12));
		// Autoboxed to Integer, so a NULL in column 16 yields 0.
		fornecedor.setPrazoEntrega(rs.getInt(16)); 
		// Read by label, where SQL NULL stays null. The row must carry CODMOEDA, VLRMOEDA and
		// MODFRETE, or the getter throws SQLException.
		fornecedor.setCodMoeda(rs.getBigDecimal("CODMOEDA"));
		fornecedor.setVlrMoeda(rs.getBigDecimal("VLRMOEDA"));
		fornecedor.setModFrete(rs.getString("MODFRETE"));
		

		return fornecedor;
	}
	
	/**
	 * Fills only the partner code and name, by label, and leaves the other five codes null, so two
	 * results with the same CODPARC are equal. Equality with a parseItemFromResult result also
	 * needs the CODPARC scale to match the scale-0 value built there from getInt.
	 */
	public static FornecedorResumo parseFornFromResult(ResultSet rs) throws SQLException {
		FornecedorResumo fornecedor = new FornecedorResumo();
		fornecedor.setCodParc(rs.getBigDecimal("CODPARC"));
		fornecedor.setApresParceiro(rs.getString("NOMEPARC"));
		return fornecedor;
	}


	/**
	 * Delegates to XMLUtils.buildXMLElementFromObject with root name "cabPedido"; the annotation
	 * suppresses deprecation warnings for this declaration.
	 */
	public static Element getXmlItemFornecedorResumo(FornecedorResumo f) throws Exception {
		@SuppressWarnings("deprecation")
		Element fornecedores = XMLUtils.buildXMLElementFromObject(f, "cabPedido");
		return fornecedores;
	}
}
