/*
 * Declares the remote business contract of a session component for purchase quotations. Every
 * operation takes a ServiceContext and returns void, so any reply has to travel back through that
 * context or through side effects. Clients obtain an implementation from CotacaoSPHome.create()
 * rather than constructing one. Each call can fail with RemoteException as well as with a domain
 * exception.
 */
package br.com.meldaria.cotacao.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Extending EJBObject makes this the remote view: arguments cross the container boundary, and
 * every method must declare RemoteException.
 */
public interface CotacaoSP extends EJBObject {

	/**
	 * This operation and a few others declare the broad Exception type, so callers cannot rely on
	 * catching only MGEModelException.
	 */
	public void carregarParametros(ServiceContext paramServiceContext) throws Exception, RemoteException;

	public void carregaConfigProduto(ServiceContext paramServiceContext) throws Exception, RemoteException;

	public void aprovarCotacao(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

	public void desaprovarCotacao(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

	public void atualizaProdutoParceiros(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

	/**
	 * Has the same signature as atualizaProdutoParceiros but is a separate remote method. A caller
	 * that needs both must make two calls, and this interface imposes no order between them.
	 */
	public void podeAtualizaProdutoParceiros(ServiceContext paramServiceContext)
			throws MGEModelException, RemoteException;

	public void buscarValorMoeda(ServiceContext paramServiceContext) throws Exception, RemoteException;

	public void calcularValorMoeda(ServiceContext paramServiceContext) throws Exception, RemoteException;

	public void cancelarCotacao(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

	public void enviarProdutosCotacao(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

	public void aprovarMelhorFornecedor(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

	public void salvarCotacao(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

	public void buscaSugestaoFornecedores(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

	public void buscaDadosNovoFornecedor(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

	public void salvarTransferenciaFornecedor(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

	public void salvarSugestoesFornecedores(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

	public void buscaUltimasCompras(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

	public void buscaFornTransfItens(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

	public void buscaResumoItensAprovForn(ServiceContext paramServiceContext)
			throws MGEModelException, RemoteException;

	public void buscaTipoColetaPreco(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

	public void fecharItensCotacao(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

	public void sugerirMelhorFornecedor(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

	/**
	 * Declares the broad Exception type, as do carregarParametros, carregaConfigProduto,
	 * buscarValorMoeda and calcularValorMoeda.
	 */
	public void calcularCustosImpostos(ServiceContext paramServiceContext) throws Exception, RemoteException;

	public void salvarProvisaoEntrega(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

	public void definirProdutoEspecifico(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

	public void getPreferences(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

}
