// Stand-in for the ERP platform's entity listener base class: every event does nothing.
package br.com.meldaria.jape.event;

import java.io.Serializable;

public class PersistenceEventAdapter implements Serializable {

	private static final long serialVersionUID = 1L;

	public void beforeInsert(PersistenceEvent event) throws Exception {
	}

	public void afterInsert(PersistenceEvent event) throws Exception {
	}

	public void beforeUpdate(PersistenceEvent event) throws Exception {
	}

	public void afterUpdate(PersistenceEvent event) throws Exception {
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
	}

	public void afterDelete(PersistenceEvent event) throws Exception {
	}
}
