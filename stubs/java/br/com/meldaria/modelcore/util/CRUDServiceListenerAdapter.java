// Stand-in for the ERP platform's CRUD service listener base class.
package br.com.meldaria.modelcore.util;

import java.util.Collection;

public class CRUDServiceListenerAdapter {

	public void afterResult(Collection result) throws Exception {
	}
}
