// Stand-in for the ERP's sign-in service: the signed-in user comes from settings (usuario, codParc, codContato).
package br.com.meldaria.modelcore.auth;

import java.math.BigDecimal;

public class AuthenticationInfo {

	public BigDecimal getUserID() {
		return new BigDecimal(System.getProperty("usuario", "0"));
	}

	public BigDecimal getCodParc() {
		String codParc = System.getProperty("codParc");
		return codParc == null ? null : new BigDecimal(codParc);
	}

	public BigDecimal getCodContato() {
		String codContato = System.getProperty("codContato");
		return codContato == null ? null : new BigDecimal(codContato);
	}

	public String getLocale() {
		return System.getProperty("locale", "pt_BR");
	}
}
