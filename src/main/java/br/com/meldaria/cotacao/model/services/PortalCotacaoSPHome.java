/*
 * Home interface used to look up and create PortalCotacaoSP instances under the JNDI and
 * component-environment names it declares.
 */
package br.com.meldaria.cotacao.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface PortalCotacaoSPHome extends EJBHome {

	public static final String JNDI_NAME = "br/com/meldaria/cotacao/model/services/PortalCotacaoSP";

	public static final String COMP_NAME = "java:comp/env/ejb/PortalCotacaoSP";

	public PortalCotacaoSP create() throws CreateException, RemoteException;

}
