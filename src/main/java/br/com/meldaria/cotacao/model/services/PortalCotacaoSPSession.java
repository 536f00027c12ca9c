/*
 * Session bean class the container instantiates for PortalCotacaoSP; it inherits business logic
 * from PortalCotacaoSPBean and passes lifecycle callbacks up to it.
 */
package br.com.meldaria.cotacao.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class PortalCotacaoSPSession extends PortalCotacaoSPBean implements SessionBean {

	public PortalCotacaoSPSession() {
	}

	public void ejbActivate() throws EJBException, RemoteException {
		super.ejbActivate();
	}

	/**
	 * Matches the no-argument create() of the home and does no setup, so nothing is prepared here
	 * when an instance is created.
	 */
	public void ejbCreate() throws CreateException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
		super.ejbPassivate();
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		super.setSessionContext(ctx);
	}

	public void unsetSessionContext() {
	}

	public void ejbRemove() throws EJBException, RemoteException {
		super.ejbRemove();
	}

}
