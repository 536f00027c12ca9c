/*
 * Declares the remote business contract of a second session component, obtained through
 * PortalCotacaoSPHome.create(). Every operation takes a ServiceContext, returns void and declares
 * MGEModelException plus RemoteException. Replies must therefore be carried by the context or by
 * side effects, and callers handle a single domain exception type throughout.
 */
package br.com.meldaria.cotacao.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote view, so arguments cross the container boundary and each method also declares
 * RemoteException.
 */
public interface PortalCotacaoSP extends EJBObject {

	/**
	 * Spelled carregaParametros here but carregarParametros in CotacaoSP; the two are distinct
	 * remote methods on distinct components.
	 */
	public void carregaParametros(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

	public void validaSessaoParceiroB2b(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

	public void getProfileID(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

	public void getMetadados(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

	public void buscaTotalColetaParceiro(ServiceContext paramServiceContext)
			throws MGEModelException, RemoteException;

	public void buscaUltimaNegociacaoProdutos(ServiceContext paramServiceContext)
			throws MGEModelException, RemoteException;

	public void buscaTresUltimasNegociacoesProduto(ServiceContext paramServiceContext)
			throws MGEModelException, RemoteException;

	public void salvaColetaParceiro(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

	public void recusarCotacaoProduto(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

	public void responderCotacao(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

	public void getTotalRejeicaoOutrosSemObs(ServiceContext paramServiceContext)
			throws MGEModelException, RemoteException;

	public void buscaColetaParceiro(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

	public void getGridFields(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
	
}
