/*
 * Simulates the taxes, costs and sale price of a single purchase item. It builds a temporary note
 * header and one item from the given maps inside a transaction and lets ImpostosHelpper and
 * PrecoCustoHelper compute values on them. It then reads the results back through SQL into a
 * DadosSimulacao. When calculaImpostos is false, the quoted tax figures from itemCotVO overwrite
 * the computed ones before anything is read. The block always ends by throwing
 * CanceledTransactionException, so all results must be copied into the returned object before that
 * point.
 */
package br.com.meldaria.cotacao.simulador;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.PrecoCustoHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Map;

import javax.ejb.FinderException;

public class SimuladorCustoImpostos {

	/**
	 * Holds the simulation results. Every field starts at zero and keeps that value when its query
	 * finds no row, but a row whose column is SQL NULL sets the field to null, since
	 * ResultSet.getBigDecimal returns null there.
	 */
	public static class DadosSimulacao {
		public BigDecimal aliquotaICMS = BigDecimal.ZERO;
		public BigDecimal aliquotaIPI = BigDecimal.ZERO;
		public BigDecimal vlrICMS = BigDecimal.ZERO;
		public BigDecimal vlrIPI = BigDecimal.ZERO;
		public BigDecimal vlrST = BigDecimal.ZERO;
		public BigDecimal entradaComICMS = BigDecimal.ZERO;
		public BigDecimal entradaSemICMS = BigDecimal.ZERO;
		public BigDecimal custoReposicao = BigDecimal.ZERO;
		public BigDecimal custoVariavel = BigDecimal.ZERO;
		public BigDecimal custoGerencial = BigDecimal.ZERO;
		public BigDecimal preco = BigDecimal.ZERO;
	}
	
	/**
	 * calculaCusto and calculaImpostos are unboxed, so neither may be null. itemCotVO is read only
	 * when calculaImpostos is false.
	 */
	public static DadosSimulacao simular(Map<String, Object> cabecalho, Map<String, Object> item, DynamicVO itemCotVO, Boolean calculaCusto, Boolean calculaImpostos) throws Exception {
		
		// Final so the anonymous transaction block can fill it, because doWithTx returns nothing
		// and this object is the only way results leave the block.
		final DadosSimulacao dados = new DadosSimulacao();
		
		JapeSession.SessionHandle hnd = null;
		
        try {
        	
        	hnd = JapeSession.open();
        	
			hnd.execWithTX(
					new JapeSession.TXBlock() {
						
						@Override
						public void doWithTx() throws Exception {
							
							EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				            // The header starts from the entity's default values and is then
				            // overlaid with the cabecalho map.
				            DynamicVO cabVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CabecalhoNota");
							ValueObjectManager.getSingleton().updateValueObject(cabVO, cabecalho);

							// Set after the map is merged, so this status wins over any STATUSNOTA
							// the caller passes.
							cabVO.setProperty("STATUSNOTA","L");
							
							JdbcWrapper jdbc = null;
							
							PersistentLocalEntity persistCabNota = dwfEntityFacade.createEntity("CabecalhoNota", (EntityVO) cabVO);
							
							// Re-read after creation so the NUNOTA assigned on insert is available
							// for the item and the queries.
							cabVO = (DynamicVO) persistCabNota.getValueObject();
							
							BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
							
							DynamicVO itemVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
							itemVO.setProperty("NUNOTA", nuNota);
							
							ValueObjectManager.getSingleton().updateValueObject(itemVO, item);
							
							PersistentLocalEntity persistItemNota = dwfEntityFacade.createEntity("ItemNota", (EntityVO) itemVO);
							
							// Re-read to obtain the item's persisted fields, such as SEQUENCIA,
							// which the tax-row lookups below use.
							itemVO = (DynamicVO) persistItemNota.getValueObject();
							
							// Tax calculation runs on the persisted header with forced
							// recalculation before any override, so the quoted values below
							// replace the computed ones rather than being replaced by them.
							ImpostosHelpper impostosHelper = new ImpostosHelpper();
							impostosHelper.setForcarRecalculo(true);
							impostosHelper.carregarNota(cabVO);
							impostosHelper.calculaICMS(true);

							if (!calculaImpostos) {
								
								itemVO.setProperty("ALIQICMS", itemCotVO.asBigDecimalOrZero("ALIQICMS"));
								itemVO.setProperty("ALIQIPI", itemCotVO.asBigDecimalOrZero("ALIQIPI"));
								// ICMS and IPI in the quotation are per unit and are multiplied by
								// quantity, e.g. ICMS 1.50 with QTDCOTADA 10 gives 15.00. VLRSUBST
								// is already a total and is copied unchanged.
								itemVO.setProperty("VLRICMS", itemCotVO.asBigDecimalOrZero("ICMS").multiply(itemCotVO.asBigDecimalOrZero("QTDCOTADA")));
								itemVO.setProperty("VLRIPI", itemCotVO.asBigDecimalOrZero("IPI").multiply(itemCotVO.asBigDecimalOrZero("QTDCOTADA")));
								itemVO.setProperty("VLRSUBST", itemCotVO.asBigDecimalOrZero("VLRSUBST"));
								
								persistItemNota.setValueObject((EntityVO) itemVO);
								
								// Header totals equal the item values because the simulated note
								// holds only this item.
								cabVO.setProperty("VLRICMS", itemCotVO.asBigDecimalOrZero("ICMS").multiply(itemCotVO.asBigDecimalOrZero("QTDCOTADA")));
								cabVO.setProperty("VLRIPI", itemCotVO.asBigDecimalOrZero("IPI").multiply(itemCotVO.asBigDecimalOrZero("QTDCOTADA")));
								cabVO.setProperty("VLRSUBST", itemCotVO.asBigDecimalOrZero("VLRSUBST"));
								
								persistCabNota.setValueObject((EntityVO) cabVO);

								// The tax-row key is note, item sequence, a tax code and 1. The
								// row with code 1 gets the ICMS figures, code 3 the IPI figures
								// and code 2 the ST value. If a row is not found, only that
								// override is skipped.
								try {
									
									PersistentLocalEntity persistIcms = dwfEntityFacade.findEntityByPrimaryKey("ImpostoItemNota",
											new Object[] { nuNota, itemVO.asBigDecimal("SEQUENCIA"), BigDecimal.ONE, BigDecimal.ONE});
									
									DynamicVO icmsVO = (DynamicVO) persistIcms.getValueObject();
									
									icmsVO.setProperty("ALIQUOTA", itemCotVO.asBigDecimalOrZero("ALIQICMS"));
									icmsVO.setProperty("VALOR", itemCotVO.asBigDecimalOrZero("ICMS").multiply(itemCotVO.asBigDecimalOrZero("QTDCOTADA")));
									
									persistIcms.setValueObject((EntityVO) icmsVO);
									
								} catch (FinderException ignored) {
									
								}
								
								try {
									
									PersistentLocalEntity persistIpi = dwfEntityFacade.findEntityByPrimaryKey("ImpostoItemNota",
											new Object[] { nuNota, itemVO.asBigDecimal("SEQUENCIA"), new BigDecimal(3), BigDecimal.ONE});
									
									DynamicVO ipiVO = (DynamicVO) persistIpi.getValueObject();
									
									ipiVO.setProperty("ALIQUOTA", itemCotVO.asBigDecimalOrZero("ALIQIPI"));
									ipiVO.setProperty("VALOR", itemCotVO.asBigDecimalOrZero("IPI").multiply(itemCotVO.asBigDecimalOrZero("QTDCOTADA")));
									
									persistIpi.setValueObject((EntityVO) ipiVO);
									
								} catch (FinderException ignored) {
									
								}
								
								try {
									
									PersistentLocalEntity persistSt = dwfEntityFacade.findEntityByPrimaryKey("ImpostoItemNota",
											new Object[] { nuNota, itemVO.asBigDecimal("SEQUENCIA"), new BigDecimal(2), BigDecimal.ONE});
									
									DynamicVO stVO = (DynamicVO) persistSt.getValueObject();
									
									stVO.setProperty("VALOR", itemCotVO.asBigDecimalOrZero("VLRSUBST"));
									
									persistSt.setValueObject((EntityVO) stVO);
									
								} catch (FinderException ignored) {
									
								}
								
							}
							
							PrecoCustoHelper precoCusto = new PrecoCustoHelper();
							
							try {

								jdbc = dwfEntityFacade.getJdbcWrapper();

								if (calculaCusto) {

									// A PRECIFICA other than S or C aborts the simulation with
									// this message, which propagates out of simular.
									if (!Arrays.asList("S", "C").contains(cabVO.asDymamicVO("TipoOperacao").asString("PRECIFICA"))) {

										throw new Exception("Para que o cálculo de custos seja realizado, a TOP usada no 'Modelo de nota para simulação de compra' deve ter o campo <b>Precifica: Atualiza custo e preço de venda</b> ou <b>Precifica: Atualiza somente custo</b>.");

									} else {
										
										// Writes the entry cost rows for the note that the
										// following query reads back.
										precoCusto.calcularCustoEntradaNota(nuNota, jdbc);
								
										NativeSql query = new NativeSql(jdbc);

										query.appendSql(" SELECT ");
										query.appendSql("       * ");
										query.appendSql(" FROM ");
										query.appendSql("       TGFCUSITE ");
										query.appendSql(" WHERE ");
										// Reads only the item with sequence 1, the first item of
										// the simulated note.
										query.appendSql("       SEQUENCIA = 1 ");
										query.appendSql("       AND NUNOTA = :NUNOTA ");

										query.setNamedParameter("NUNOTA", nuNota);

										ResultSet rs = query.executeQuery();

										if (rs.next()) {
											
											dados.custoVariavel = rs.getBigDecimal("CUSVARIAVEL");
											dados.custoReposicao = rs.getBigDecimal("CUSREP");
											dados.entradaComICMS = rs.getBigDecimal("ENTRADACOMICMS");
											dados.entradaSemICMS = rs.getBigDecimal("ENTRADASEMICMS");
											dados.custoGerencial = rs.getBigDecimal("CUSGER");
											
										}

										rs.close();
									
									}
									
								}
								
								// Runs whether or not costs were calculated, so tax figures are
								// always returned. They are either the computed values or the
								// quoted overrides.
								NativeSql query = new NativeSql(jdbc);

								query.appendSql(" SELECT ");
								query.appendSql("       * ");
								query.appendSql(" FROM ");
								query.appendSql("       TGFITE ITE ");
								query.appendSql(" WHERE ");
								query.appendSql("       ITE.SEQUENCIA = 1 ");
								query.appendSql("       AND ITE.NUNOTA = :NUNOTA ");

								query.setNamedParameter("NUNOTA", nuNota);

								ResultSet rs = query.executeQuery();

								if (rs.next()) {
									dados.aliquotaICMS = rs.getBigDecimal("ALIQICMS");
									dados.aliquotaIPI = rs.getBigDecimal("ALIQIPI");
									dados.vlrICMS = rs.getBigDecimal("VLRICMS");
									dados.vlrIPI = rs.getBigDecimal("VLRIPI");
									dados.vlrST = rs.getBigDecimal("VLRSUBST");
								}

								rs.close();
							
							} catch (Exception e) {
								
								// Rethrown unchanged; the finally block still closes the JDBC
								// session on failure.
								throw e;
								
							} finally {
								
								JdbcWrapper.closeSession(jdbc);
								
							}
							
							// Only S (update cost and sale price) fetches a price. With C, preco
							// stays zero.
							if ("S".equals(cabVO.asDymamicVO("TipoOperacao").asString("PRECIFICA"))) {

								// The price comes from the zero price table for the item's
								// product, origin location and control at the header's negotiation
								// date.
								dados.preco = ComercialUtils.obtemPrecoTabelaZero(
										itemVO.asBigDecimal("CODPROD"), 
										itemVO.asBigDecimal("CODLOCALORIG"), 
										cabVO.asTimestamp("DTNEG"), 
										itemVO.asString("CONTROLE")).getValorVenda();
								
							}
							
							// Desfaz a transação: a nota criada serve apenas para a simulação
							throw new JapeSession.CanceledTransactionException();
							
						}
						
					});
			
		} catch (Exception e) {
			
			throw e;
			
		} finally {
			
			// Runs even when the transaction block fails, so the session opened above is always
			// released.
			JapeSession.close(hnd);
            
        }
        
        // Holds whatever the transaction block copied in before cancelling it.
        return dados;
        
	}
	
}
