// Stand-in for the ERP platform's service context: request body in, response body out, signed-in user.
package br.com.meldaria.ws;

import org.jdom.Element;

public class ServiceContext {

	private final Element requestBody;
	private final Element bodyElement = new Element("responseBody");
	private final Object autentication;

	public ServiceContext(Element requestBody, Object autentication) {
		this.requestBody = requestBody;
		this.autentication = autentication;
	}

	public Element getRequestBody() {
		return requestBody;
	}

	public Element getBodyElement() {
		return bodyElement;
	}

	public Object getAutentication() {
		return autentication;
	}
}
