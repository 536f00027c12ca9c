// Stand-in for the ERP's application server: runs one service call. It finds the session bean in
// META-INF/ejb-jar.xml, creates it with a SessionContext that honours setRollbackOnly, calls the method
// with a ServiceContext inside one transaction (commit, or rollback on rollback-only or exception)
// and answers the serviceResponse XML. Usage: ServiceBroker <Bean.metodo> <requisicao.xml>
package br.com.meldaria.ws;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.Iterator;

import javax.ejb.SessionContext;

import org.jdom.Element;
import org.jdom.filter.ElementFilter;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Runs one service call: the bean named before the dot comes from ejb-jar.xml's session entries,
 * else the built-in CRUDServiceProvider; the method after the dot gets a ServiceContext; the
 * shared connection then commits, or rolls back if setRollbackOnly was called or anything after
 * connecting threw; any failure gives status 0, with the unwrapped cause's message.
 * JapeSession.reset always ends the call.
 */
public class ServiceBroker {

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("Uso: ServiceBroker <Servico.metodo> <arquivo de requisicao>");
			System.exit(2);
		}
		Element requisicao = new SAXBuilder().build(new File(args[1])).getRootElement();
		Element resposta = executar(args[0], requisicao.getChild("requestBody"));
		System.out.println(new XMLOutputter(Format.getPrettyFormat().setTextMode(Format.TextMode.PRESERVE)).outputString(resposta));
		System.exit("1".equals(resposta.getAttributeValue("status")) ? 0 : 1);
	}

	public static Element executar(String servico, Element requestBody) {
		Element resposta = new Element("serviceResponse").setAttribute("serviceName", servico);
		boolean[] rollbackOnly = { false };
		try {
			Connection con = JdbcWrapper.getConnection();
			try {
				String[] partes = servico.split("\\.");
				Object bean = criarBean(partes[0], rollbackOnly);
				ServiceContext ctx = new ServiceContext(requestBody == null ? new Element("requestBody") : requestBody, new AuthenticationInfo());
				bean.getClass().getMethod(partes[1], ServiceContext.class).invoke(bean, ctx);
				if (rollbackOnly[0]) {
					con.rollback();
				} else {
					con.commit();
				}
				resposta.setAttribute("status", "1").addContent(ctx.getBodyElement());
			} catch (Throwable e) {
				con.rollback();
				throw e;
			}
		} catch (Throwable e) {
			Throwable causa = e instanceof InvocationTargetException ? e.getCause() : e;
			resposta.setAttribute("status", "0");
			resposta.addContent(new Element("statusMessage").setText(causa.getMessage() != null ? causa.getMessage() : causa.toString()));
		} finally {
			JapeSession.reset();
		}
		return resposta;
	}

	private static Object criarBean(String nome, boolean[] rollbackOnly) throws Exception {
		Element ejbJar = new SAXBuilder().build(ServiceBroker.class.getResource("/META-INF/ejb-jar.xml")).getRootElement();
		for (Iterator<?> it = ejbJar.getDescendants(new ElementFilter("session")); it.hasNext();) {
			Element session = (Element) it.next();
			if (nome.equals(session.getChildText("ejb-name", session.getNamespace()))) {
				Object bean = Class.forName(session.getChildText("ejb-class", session.getNamespace())).getDeclaredConstructor().newInstance();
				SessionContext contexto = (SessionContext) Proxy.newProxyInstance(SessionContext.class.getClassLoader(),
						new Class<?>[] { SessionContext.class }, (proxy, metodo, argumentos) -> {
							if ("setRollbackOnly".equals(metodo.getName())) {
								rollbackOnly[0] = true;
							}
							return "getRollbackOnly".equals(metodo.getName()) ? rollbackOnly[0] : null;
						});
				bean.getClass().getMethod("setSessionContext", SessionContext.class).invoke(bean, contexto);
				try {
					bean.getClass().getMethod("ejbCreate").invoke(bean);
				} catch (NoSuchMethodException e) {
				}
				return bean;
			}
		}
		// o serviço genérico de CRUD do próprio servidor de aplicação
		if ("CRUDServiceProvider".equals(nome)) {
			return new CRUDServiceProvider();
		}
		throw new IllegalArgumentException("Serviço não encontrado: " + nome);
	}
}
