/*
 * Home interface through which clients look up and create CotacaoSP instances, published under the
 * JNDI and component-environment names declared here.
 */
package br.com.meldaria.cotacao.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface CotacaoSPHome extends EJBHome {

	public static final String JNDI_NAME = "br/com/meldaria/cotacao/model/services/CotacaoSP";

	public static final String COMP_NAME = "java:comp/env/ejb/CotacaoSP";

	public CotacaoSP create() throws CreateException, RemoteException;

}
