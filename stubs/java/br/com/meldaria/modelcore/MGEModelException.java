// Stand-in for the ERP platform's model exception.
package br.com.meldaria.modelcore;

public class MGEModelException extends Exception {

	private static final long serialVersionUID = 1L;

	public MGEModelException(String msg, Throwable causa) {
		super(msg, causa);
	}

	public static void throwMe(Throwable e) throws MGEModelException {
		if (e instanceof MGEModelException) {
			throw (MGEModelException) e;
		}
		throw new MGEModelException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
	}
}
