/*
 * Holds one suggested partner for a quotation: code, name, whether they have portal access, last
 * negotiation date and number of negotiated notes. createFromResultSet builds a fresh instance
 * from a positional row and leaves the receiver untouched.
 */
package br.com.meldaria.cotacao.model.to;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class Sugestao{
	private BigDecimal codParc;
	private String nomeParc;
	private String acessoPortalCotacao;
	private Date dataUltimaNegociacao;
	private BigDecimal qtdNotasNegociadas;
	
	public BigDecimal getCodParc() {
		return codParc;
	}
	public void setCodParc(BigDecimal codParc) {
		this.codParc = codParc;
	}
	public String getNomeParc() {
		return nomeParc;
	}
	public void setNomeParc(String nomeParc) {
		this.nomeParc = nomeParc;
	}
	public String getAcessoPortalCotacao() {
		return acessoPortalCotacao;
	}
	public void setAcessoPortalCotacao(String acessoPortalCotacao) {
		this.acessoPortalCotacao = acessoPortalCotacao;
	}
	
	public Date getDataUltimaNegociacao() {
		return dataUltimaNegociacao;
	}
	public void setDataUltimaNegociacao(Date dataUltimaNegociacao) {
		this.dataUltimaNegociacao = dataUltimaNegociacao;
	}

	public BigDecimal getQtdNotasNegociadas() {
		return qtdNotasNegociadas;
	}
	public void setQtdNotasNegociadas(BigDecimal qtdNotasNegociadas) {
		this.qtdNotasNegociadas = qtdNotasNegociadas;
	}
	
	/**
	 * Columns are read by position, so the query must return code, name, access count, last date
	 * and note count in that order. Per JDBC, SQL NULL in columns 1, 3 or 5 reads as 0.
	 */
	public Sugestao createFromResultSet(ResultSet rsSugestao) throws SQLException{
		Sugestao sugestao = new Sugestao();
		sugestao.setCodParc(new BigDecimal(rsSugestao.getInt(1)));
		sugestao.setNomeParc(rsSugestao.getString(2));
		int qtdAcessoPortal = rsSugestao.getInt(3);
		// A count of 2 gives "S"; zero or a negative count gives "N".
		sugestao.setAcessoPortalCotacao(qtdAcessoPortal>0?"S":"N");
		sugestao.setDataUltimaNegociacao(rsSugestao.getDate(4));
		sugestao.setQtdNotasNegociadas(new BigDecimal(rsSugestao.getInt(5)));
		return sugestao;
	}
}
