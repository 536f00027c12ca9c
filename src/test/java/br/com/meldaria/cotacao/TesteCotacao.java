package br.com.meldaria.cotacao;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.ws.ServiceBroker;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Before;

/** Base dos testes: banco em memória novo a cada teste, chamadas pelo service broker. */
public abstract class TesteCotacao {

	@Before
	public void novaBase() throws Exception {
		Connection con = JdbcWrapper.getConnection();
		// Drops every table and object, so nothing an earlier test wrote is left.
		con.createStatement().execute("DROP ALL OBJECTS");
		con.close();
		System.clearProperty("codParc");
		System.clearProperty("codContato");
	}

	protected Element chamar(String servico, String corpo) throws Exception {
		// The wrapper lets corpo be empty or several sibling elements. detach frees the body from
		// the parsed Document before it is handed on.
		Element body = new SAXBuilder().build(new StringReader("<requestBody>" + corpo + "</requestBody>")).getRootElement();
		return ServiceBroker.executar(servico, (Element) body.detach());
	}

	/** Chama o serviço, exige status 1 e devolve o responseBody. */
	protected Element ok(String servico, String corpo) throws Exception {
		Element resposta = chamar(servico, corpo);
		// The service's statusMessage is the assertion message, so a failing call shows its error.
		assertEquals(resposta.getChildText("statusMessage"), "1", resposta.getAttributeValue("status"));
		return resposta.getChild("responseBody");
	}

	/** Chama o serviço, exige status 0 e devolve a mensagem. */
	protected String erro(String servico, String corpo) throws Exception {
		Element resposta = chamar(servico, corpo);
		assertEquals("0", resposta.getAttributeValue("status"));
		return resposta.getChildText("statusMessage");
	}

	protected void sql(String... comandos) throws Exception {
		Connection con = JdbcWrapper.getConnection();
		try (Statement st = con.createStatement()) {
			for (String comando : comandos) {
				st.execute(comando);
			}
		}
		// The commit keeps test setup in place when a failing service call rolls back its own
		// work.
		con.commit();
	}

	/** A primeira coluna da primeira linha, como texto (null quando não há linha ou valor). */
	protected String valor(String consulta) throws Exception {
		try (Statement st = JdbcWrapper.getConnection().createStatement(); ResultSet rs = st.executeQuery(consulta)) {
			return rs.next() && rs.getObject(1) != null ? rs.getObject(1).toString() : null;
		}
	}
}
