/*
 * Carries one quoted item of a quotation: product, volume, stock location, quantity, price with
 * its surcharge and discount amounts and percentages, freight and delivery date. Four static
 * factories fill it from different sources. Two take codes and display texts from a DynamicVO or
 * an XML element and the quoted figures from a ResultSet; the other two read everything from a
 * ResultSet. Each reads the row the cursor currently sits on, so the caller must have advanced it
 * first. getXmlItemProdutoResumo turns a filled instance back into a produto XML element.
 */
package br.com.meldaria.cotacao.model.to;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Date;

import org.jdom.Element;

public class ProdutoResumo {

	/**
	 * Fields are package-visible and have no defaults, so anything a factory does not set stays
	 * null (or false for generico).
	 */
	BigDecimal codProd;
	String apresProd;
	String codVol;
	String apresVol;
	BigDecimal qtde;
	BigDecimal preco;
	String controle;
	BigDecimal numCotacao;
	BigDecimal codLocal;
	String apresLocal;
	String obs;
	BigDecimal diferenciador;
	String cabecalho;
	BigDecimal numeroOs;
	/**
	 * The absolute discount and surcharge amounts feed getPrecoAcrescDesc. The percentage fields
	 * are only stored and take part in no calculation here.
	 */
	BigDecimal vlrDesc;
	BigDecimal percDesc;
	BigDecimal vlrAcresc;
	BigDecimal percAcresc;
	BigDecimal frete;
	Date dhEntrega;
	
	boolean generico; //mgecom.usa.produto.generico
	BigDecimal codProdEsp; //mgecom.usa.produto.generico

	public BigDecimal getCodProd() {
		return codProd;
	}

	public void setCodProd(BigDecimal codProd) {
		this.codProd = codProd;
	}

	public String getApresProd() {
		return apresProd;
	}

	public void setApresProd(String apresProd) {
		this.apresProd = apresProd;
	}

	public String getCodVol() {
		return codVol;
	}

	public void setCodVol(String codVol) {
		this.codVol = codVol;
	}

	public String getApresVol() {
		return apresVol;
	}

	public void setApresVol(String apresVol) {
		this.apresVol = apresVol;
	}

	public BigDecimal getQtde() {
		return qtde;
	}

	public void setQtde(BigDecimal qtde) {
		this.qtde = qtde;
	}

	public BigDecimal getPreco() {
		return preco;
	}

	public void setPreco(BigDecimal preco) {
		this.preco = preco;
	}
	
	/**
	 * Returns vlrAcresc, the same value getVlrAcres returns further down.
	 */
	public BigDecimal getVlrAcresc() {
		return vlrAcresc;
	}

	public String getControle() {
		return controle;
	}

	public void setControle(String controle) {
		this.controle = controle;
	}

	public BigDecimal getNumCotacao() {
		return numCotacao;
	}

	public void setNumCotacao(BigDecimal numCotacao) {
		this.numCotacao = numCotacao;
	}

	public BigDecimal getCodLocal() {
		return codLocal;
	}

	public void setCodLocal(BigDecimal codLocal) {
		this.codLocal = codLocal;
	}

	public String getApresLocal() {
		return apresLocal;
	}

	public void setApresLocal(String apresLocal) {
		this.apresLocal = apresLocal;
	}

	public String getObs() {
		return obs;
	}

	public void setObs(String obs) {
		this.obs = obs;
	}

	public BigDecimal getDiferenciador() {
		return diferenciador;
	}

	public void setDiferenciador(BigDecimal diferenciador) {
		this.diferenciador = diferenciador;
	}

	public String getCabecalho() {
		return cabecalho;
	}

	public void setCabecalho(String cabecalho) {
		this.cabecalho = cabecalho;
	}

	public BigDecimal getNumeroOs() {
		return numeroOs;
	}

	public void setNumeroOs(BigDecimal numeroOs) {
		this.numeroOs = numeroOs;
	}

	public BigDecimal getVlrDesc() {
		return vlrDesc;
	}

	public void setVlrDesc(BigDecimal vlrDesc) {
		this.vlrDesc = vlrDesc;
	}

	public BigDecimal getPercDesc() {
		return percDesc;
	}

	public void setPercDesc(BigDecimal percDesc) {
		this.percDesc = percDesc;
	}

	public BigDecimal getVlrAcres() {
		return vlrAcresc;
	}

	public void setVlrAcresc(BigDecimal vlrAcresc) {
		this.vlrAcresc = vlrAcresc;
	}

	public BigDecimal getPercAcresc() {
		return percAcresc;
	}

	public void setPercAcresc(BigDecimal percAcresc) {
		this.percAcresc = percAcresc;
	}
	
	/**
	 * Net unit price is preco plus vlrAcresc minus vlrDesc, with both adjustments passed through
	 * getValueOrZero. For example, preco 10.00, vlrAcresc 1.50 and vlrDesc 0.50 give 11.00. preco
	 * has no such guard, so it must be set before calling or a NullPointerException follows.
	 */
	public BigDecimal getPrecoAcrescDesc(){
		return this.preco.add(BigDecimalUtil.getValueOrZero(this.vlrAcresc)).subtract(BigDecimalUtil.getValueOrZero(this.vlrDesc));
	}

	public BigDecimal getFrete() {
		return frete;
	}

	public void setFrete(BigDecimal frete) {
		this.frete = frete;
	}

	public Date getDhEntrega() {
		return dhEntrega;
	}

	public void setDhEntrega(Date dhEntrega) {
		this.dhEntrega = dhEntrega;
	}

	public boolean isGenerico() {
		return generico;
	}

	public void setGenerico(boolean produtoGenerico) {
		this.generico = produtoGenerico;
	}
	
	public void setProdutoEspecifico(BigDecimal codProdEsp){
		this.codProdEsp = codProdEsp;
	}
	
	public BigDecimal getProdutoEspecifico() {
		return codProdEsp;
	}	
	
	/**
	 * Takes codes, control, quotation, location, differentiator and header from the item VO. The
	 * quoted figures (quantity, price, observation, OS number, adjustments, freight) come from rs.
	 * Unlike the XML and full-row factories, it sets neither dhEntrega nor the generic-product
	 * fields.
	 */
	public static ProdutoResumo parseFromVOeRS(DynamicVO itemCotacaoVO, ResultSet rs) throws Exception {
		EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
		ProdutoResumo produto = new ProdutoResumo();
		produto.setCodProd(itemCotacaoVO.asBigDecimal("CODPROD"));
		// The description key is built at run time from the entity name, an underscore and that
		// entity's presentation field from the data dictionary. It therefore follows whichever
		// field the dictionary designates, and the same pattern is used for Volume and
		// LocalEstoque.
		produto.setApresProd(itemCotacaoVO.asString("Produto_"+ DataDictionaryUtils.getPresentationField(dwf, "Produto")));
		produto.setCodVol(itemCotacaoVO.asString("CODVOL"));
		produto.setApresVol(itemCotacaoVO.asString("Volume_"+ DataDictionaryUtils.getPresentationField(dwf, "Volume")));
		produto.setQtde(rs.getBigDecimal("QTDCOTADA"));
		produto.setPreco(rs.getBigDecimal("PRECO"));
		produto.setControle(itemCotacaoVO.asString("CONTROLE"));
		produto.setNumCotacao(itemCotacaoVO.asBigDecimal("NUMCOTACAO"));
		produto.setCodLocal(itemCotacaoVO.asBigDecimal("CODLOCAL"));
		produto.setApresLocal(itemCotacaoVO.asString("LocalEstoque_"+ DataDictionaryUtils.getPresentationField(dwf, "LocalEstoque")));
		produto.setObs(rs.getString("OBS"));
		produto.setDiferenciador(itemCotacaoVO.asBigDecimal("DIFERENCIADOR"));
		produto.setCabecalho(itemCotacaoVO.asString("CABECALHO"));
		produto.setNumeroOs(rs.getBigDecimal("NUMEROOS"));
		produto.setVlrAcresc(rs.getBigDecimal("VLRACRESC"));
		produto.setPercAcresc(rs.getBigDecimal("PERCACRESC"));
		produto.setVlrDesc(rs.getBigDecimal("VLRDESC"));
		produto.setPercDesc(rs.getBigDecimal("PERCDESC"));
		produto.setFrete(rs.getBigDecimal("FRETE"));
		return produto;
	}
	
	/**
	 * Same mapping as parseFromVOeRS, but codes and descriptions come from child elements of the
	 * XML item. It also reads DHENTREGA from rs. When the parameter is on it reads CODPRODESP and
	 * GENERICO too, so the query must supply those columns in that case.
	 */
	public static ProdutoResumo parseFromXMLeRS(Element itemCotacao, ResultSet rs) throws Exception {
		EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
		ProdutoResumo produto = new ProdutoResumo();
		produto.setCodProd(XMLUtils.getContentChildAsBigDecimal(itemCotacao,"CODPROD"));
		produto.setApresProd(XMLUtils.getContentChildAsString(itemCotacao,"Produto_"+ DataDictionaryUtils.getPresentationField(dwf, "Produto")));
		produto.setCodVol(XMLUtils.getContentChildAsString(itemCotacao,"CODVOL"));
		produto.setApresVol(XMLUtils.getContentChildAsString(itemCotacao,"Volume_"+ DataDictionaryUtils.getPresentationField(dwf, "Volume")));
		produto.setQtde(rs.getBigDecimal("QTDCOTADA"));
		produto.setPreco(rs.getBigDecimal("PRECO"));
		produto.setControle(XMLUtils.getContentChildAsString(itemCotacao,"CONTROLE"));
		produto.setNumCotacao(XMLUtils.getContentChildAsBigDecimal(itemCotacao,"NUMCOTACAO"));
		produto.setCodLocal(XMLUtils.getContentChildAsBigDecimal(itemCotacao,"CODLOCAL"));
		produto.setApresLocal(XMLUtils.getContentChildAsString(itemCotacao,"LocalEstoque_"+ DataDictionaryUtils.getPresentationField(dwf, "LocalEstoque")));
		produto.setObs(rs.getString("OBS"));
		produto.setDiferenciador(XMLUtils.getContentChildAsBigDecimal(itemCotacao,"DIFERENCIADOR"));
		produto.setCabecalho(XMLUtils.getContentChildAsString(itemCotacao,"CABECALHO"));
		produto.setNumeroOs(rs.getBigDecimal("NUMEROOS"));
		produto.setVlrAcresc(rs.getBigDecimal("VLRACRESC"));
		produto.setPercAcresc(rs.getBigDecimal("PERCACRESC"));
		produto.setVlrDesc(rs.getBigDecimal("VLRDESC"));
		produto.setPercDesc(rs.getBigDecimal("PERCDESC"));
		produto.setFrete(rs.getBigDecimal("FRETE"));
		produto.setDhEntrega(rs.getDate("DHENTREGA"));
		if(MGECoreParameter.getParameterAsBoolean("mgecom.usa.produto.generico")){
			produto.setProdutoEspecifico(rs.getBigDecimal("CODPRODESP"));
			// Only the exact string "S" marks the item as generic; null, "N" or any other value
			// leaves it false.
			produto.setGenerico("S".equals(rs.getString("GENERICO"))? true : false); 
		}
		return produto;
	}
	
	/**
	 * Reads every field from a single joined row. Descriptions come from the DESCRPROD, DESCRVOL
	 * and DESCRLOCAL columns instead of dictionary-derived names.
	 */
	public static ProdutoResumo parseProdFromResultCompleto(ResultSet rs) throws Exception {
		ProdutoResumo produto = new ProdutoResumo();
		produto.setCodProd(rs.getBigDecimal("CODPROD"));
		produto.setApresProd(rs.getString("DESCRPROD"));
		produto.setCodVol(rs.getString("CODVOL"));
		produto.setApresVol(rs.getString("DESCRVOL"));
		produto.setQtde(rs.getBigDecimal("QTDCOTADA"));
		produto.setPreco(rs.getBigDecimal("PRECO"));
		produto.setControle(rs.getString("CONTROLE"));
		produto.setNumCotacao(rs.getBigDecimal("NUMCOTACAO"));
		produto.setCodLocal(rs.getBigDecimal("CODLOCAL"));
		produto.setApresLocal(rs.getString("DESCRLOCAL"));
		produto.setObs(rs.getString("OBS"));
		produto.setDiferenciador(rs.getBigDecimal("DIFERENCIADOR"));
		produto.setCabecalho(rs.getString("CABECALHO"));
		produto.setNumeroOs(rs.getBigDecimal("NUMEROOS"));
		produto.setVlrAcresc(rs.getBigDecimal("VLRACRESC"));
		produto.setPercAcresc(rs.getBigDecimal("PERCACRESC"));
		produto.setVlrDesc(rs.getBigDecimal("VLRDESC"));
		produto.setPercDesc(rs.getBigDecimal("PERCDESC"));
		produto.setFrete(rs.getBigDecimal("FRETE"));
		produto.setDhEntrega(rs.getDate("DHENTREGA"));
		if(MGECoreParameter.getParameterAsBoolean("mgecom.usa.produto.generico")){
			produto.setProdutoEspecifico(rs.getBigDecimal("CODPRODESP"));
			produto.setGenerico("S".equals(rs.getString("GENERICO"))? true : false);
		}
		return produto;
	}
	
	/**
	 * Lighter row mapping that sets only product, volume description, quantity, price, control,
	 * quotation, location, differentiator and header. codVol, apresLocal, obs, numeroOs, the
	 * adjustments, freight, the date and the generic-product fields keep their unset values.
	 */
	public static ProdutoResumo parseProdFromResult(ResultSet rs) throws Exception {
		ProdutoResumo produto = new ProdutoResumo();
		produto.setCodProd(rs.getBigDecimal("CODPROD"));
		produto.setApresProd(rs.getString("DESCRPROD"));
		produto.setQtde(rs.getBigDecimal("QTDCOTADA"));
		produto.setPreco(rs.getBigDecimal("PRECO"));
		produto.setControle(rs.getString("CONTROLE"));		
		produto.setNumCotacao(rs.getBigDecimal("NUMCOTACAO"));		
		produto.setCodLocal(rs.getBigDecimal("CODLOCAL"));	
		produto.setDiferenciador(rs.getBigDecimal("DIFERENCIADOR"));
		produto.setCabecalho(rs.getString("CABECALHO"));
		produto.setNumCotacao(rs.getBigDecimal("NUMCOTACAO"));
		produto.setApresVol(rs.getString("DESCRVOL"));
		return produto;
	}
	
	/**
	 * Serialises the given instance, not the receiver, through XMLUtils.buildXMLElementFromObject
	 * under the element name produto.
	 */
	public static Element getXmlItemProdutoResumo(ProdutoResumo f) throws Exception{
		Element produto = XMLUtils.buildXMLElementFromObject(f, "produto");
		return produto;
	}
}
