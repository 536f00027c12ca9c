// Stand-in for the ERP platform's entity-layer session: properties live while the thread's outermost
// session is open; execWithTX runs its block under a savepoint.
package br.com.meldaria.jape.core;

import br.com.meldaria.jape.dao.JdbcWrapper;

import java.sql.Connection;
import java.sql.Savepoint;
import java.util.HashMap;
import java.util.Map;

public class JapeSession {

	private static final ThreadLocal<Map<String, Object>> PROPRIEDADES = ThreadLocal.withInitial(HashMap::new);
	private static final ThreadLocal<int[]> NIVEL = ThreadLocal.withInitial(() -> new int[1]);

	public interface TXBlock {
		void doWithTx() throws Exception;
	}

	public static class CanceledTransactionException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	public static class SessionHandle {

		public void setFindersMaxRows(int max) {
		}

		public void execWithTX(TXBlock bloco) throws Exception {
			Connection con = JdbcWrapper.getConnection();
			Savepoint sp = con.setSavepoint();
			try {
				bloco.doWithTx();
				con.releaseSavepoint(sp);
			} catch (CanceledTransactionException e) {
				con.rollback(sp);
			} catch (Exception e) {
				con.rollback(sp);
				throw e;
			}
		}
	}

	public static SessionHandle open() {
		NIVEL.get()[0]++;
		return new SessionHandle();
	}

	public static void close(SessionHandle hnd) {
		if (hnd != null && --NIVEL.get()[0] <= 0) {
			reset();
		}
	}

	/** Fim da requisição no servidor de aplicação: as sessões que ficaram abertas são encerradas. */
	public static void reset() {
		NIVEL.get()[0] = 0;
		PROPRIEDADES.get().clear();
	}

	public static void putProperty(String nome, Object valor) {
		PROPRIEDADES.get().put(nome, valor);
	}

	public static Object getProperty(String nome) {
		return PROPRIEDADES.get().get(nome);
	}

	public static boolean getPropertyAsBoolean(String nome, boolean padrao) {
		Object valor = PROPRIEDADES.get().get(nome);
		return valor == null ? padrao : Boolean.parseBoolean(valor.toString());
	}
}
