/*
 * Mutable holder for what is needed to e-mail one business partner: partner and company codes,
 * contact name, address and password, company name, and the message subject and body. It does no
 * validation. Its two text forms are short summaries: toString shows only the codes, and toString2
 * shows the contact and partner names.
 */
package br.com.meldaria.cotacao.model.to;

import java.math.BigDecimal;

public class DadosNotificacaoParceiro {
	private BigDecimal codParceiro;
	private BigDecimal codEmp;
	
	private String nomeParceiro;
	private String nomeContato;
	private String emailContato;
	private String senhaContato;
	private String razaoSocialParc; 	
	private String corpoEmail;
	private String assuntoEmail;

	public BigDecimal getCodParceiro() {
		return codParceiro;
	}

	public void setCodParceiro(BigDecimal codParceiro) {
		this.codParceiro = codParceiro;
	}

	public String getNomeParceiro() {
		return nomeParceiro;
	}

	public void setNomeParceiro(String nomeParceiro) {
		this.nomeParceiro = nomeParceiro;
	}

	public String getNomeContato() {
		return nomeContato;
	}

	public void setNomeContato(String nomeContato) {
		this.nomeContato = nomeContato;
	}

	public String getEmailContato() {
		return emailContato;
	}

	public void setEmailContato(String emailContato) {
		this.emailContato = emailContato;
	}

	public String getSenhaContato() {
		return senhaContato;
	}

	public void setSenhaContato(String senhaContato) {
		this.senhaContato = senhaContato;
	}

	public String getRazaoSocialParc() {
		return razaoSocialParc;
	}

	public void setRazaoSocialParc(String razaoSocialParc) {
		this.razaoSocialParc = razaoSocialParc;
	}

	public String getCorpoEmail() {
		return corpoEmail;
	}

	public void setCorpoEmail(String corpoEmail) {
		this.corpoEmail = corpoEmail;
	}

	public String getAssuntoEmail() {
		return assuntoEmail;
	}

	public void setAssuntoEmail(String assuntoEmail) {
		this.assuntoEmail = assuntoEmail;
	}

	public BigDecimal getCodEmp() {
		return codEmp;
	}

	public void setCodEmp(BigDecimal codEmp) {
		this.codEmp = codEmp;
	}
	
	@Override
	public String toString(){
		// String.format prints null fields as "null"; codParceiro 10 and codEmp 1 give
		// "Parc:10/Emp:1".
		String str = String.format("Parc:%s/Emp:%s" ,codParceiro, codEmp);  
		return str;
	}
	
	public String toString2(){
		// Leaves out the e-mail address and password. With nomeContato "C", codParceiro 10 and
		// nomeParceiro "P", the result is "Contato: C - 10 - P".
		String str = String.format("Contato: %s - %s - %s" ,nomeContato, codParceiro, nomeParceiro);  
		return str;
	}
}
