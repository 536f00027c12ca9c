/*
 * Hooks into the persistence events of ColetaItemCotacao records to validate them, fill in
 * defaults and keep the parent ItemCotacao status current. Before insert and update, nulls are
 * turned into zeros, the payment condition is checked, and the price-collection type and SITUACAO
 * are adjusted. After insert, update or delete, atualizaNovoStatusProduto works out a new
 * STATUSPRODCOT from the parent's response and send counters. beforeInsert sets the session
 * property that enables that recalculation, and beforeDelete can block a removal. A JdbcWrapper
 * session is opened for CotacaoHelper calls and closed in finally.
 */
package br.com.meldaria.cotacao.model.entitylisteners;

import br.com.meldaria.cotacao.model.services.CotacaoHelper;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import javax.ejb.ObjectNotFoundException;

public class ColetaItemCotacaoListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = -8119146176324858701L;

	/**
	 * For example, CONDPAGT "V" with PRAZOPARC 30 fails the first check. A CONDPAGT other than "P"
	 * (null included) with QTDPARCPAGT 3 fails the second. Values are cut to int, so 0.5 counts as
	 * zero and passes.
	 */
	private void validaCondicaoPagamento(DynamicVO vo) {

		if ("V".equals(vo.asString("CONDPAGT"))
				&& ((vo.asBigDecimalOrZero("PRAZOPARC").intValue() != 0)
						|| vo.asBigDecimalOrZero("QTDPARCPAGT").intValue() != 0)) {
			throw new IllegalStateException(
					I18nServerSideBundle.getString("msgErroCondPagtAvista", ColetaItemCotacaoListener.class));
		} else if (!"P".equals(vo.asString("CONDPAGT")) && vo.asBigDecimalOrZero("QTDPARCPAGT").intValue() != 0)
			throw new IllegalStateException(
					I18nServerSideBundle.getString("msgErroCondPagtParcelada", ColetaItemCotacaoListener.class));
	}

	/*
	 * (não Javadoc)
	 * 
	 * @see
	 * br.com.meldaria.jape.event.PersistenceEventAdapter#beforeInsert(br.com.meldaria
	 * .jape.event.PersistenceEvent)
	 */
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		// Stored in the session before the insert, so the later afterInsert call to
		// atualizaNovoStatusProduto reads true.
		JapeSession.putProperty("habilita.atualizacao.statusproduto.rotina.cotacao", "true");
		DynamicVO vo = (DynamicVO) event.getVo();
		// Zeroing comes before validation, so the parcel checks compare numbers rather than nulls.
		setZeroParaValoresNulos(vo);
		validaCondicaoPagamento(vo);
	
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			CotacaoHelper helper = new CotacaoHelper(dwfEntityFacade, jdbc);		
			// A partner whose contact can use the quotation portal gets ONLINE collection. If no
			// contact was given (zero or null), the first portal contact the helper returns is
			// used.
			if (helper.contatoAcessaPortalCotacao(vo.asBigDecimal("CODPARC"))) {
				vo.setProperty("TIPOCOLPRECO", "ONLINE");
				if(java.math.BigDecimal.ZERO.compareTo(vo.asBigDecimalOrZero("CODCONTATO")) == 0)
                    vo.setProperty("CODCONTATO", helper.getContatosPortalCotacao(vo.asBigDecimal("CODPARC")).iterator().next().asBigDecimal("CODCONTATO"));
			} else {
				vo.setProperty("TIPOCOLPRECO", "MANUAL");
			}
			
			// Only a missing or zero sale type is filled in. It comes from the partner's
			// ComplementoParc suggestion, and zero is used when the partner has no complement
			// record.
			if (BigDecimal.ZERO.compareTo(vo.asBigDecimalOrZero("CODTIPVENDA")) == 0) {
				BigDecimal sugTipNegEntr;
				try {
					DynamicVO complementoParcVo =  ((DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(
																												"ComplementoParc",
																													new Object[] { vo.asBigDecimal("CODPARC") }));
					sugTipNegEntr = complementoParcVo.asBigDecimalOrZero("SUGTIPNEGENTR");
				} catch (ObjectNotFoundException e) {
					sugTipNegEntr = BigDecimal.ZERO;
				}
				vo.setProperty("CODTIPVENDA", sugTipNegEntr);
			}
			// Runs last, so it sees the TIPOCOLPRECO chosen above and may switch ONLINE back to
			// MANUAL when a price is already present.
			validaSituacaoFornecedor(vo);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

	}

	/*
	 * (não Javadoc)
	 * 
	 * @see
	 * br.com.meldaria.jape.event.PersistenceEventAdapter#beforeUpdate(br.com.meldaria
	 * .jape.event.PersistenceEvent)
	 */
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO newVO = (DynamicVO) event.getVo();
		DynamicVO oldVO = (DynamicVO) event.getOldVO();
		
		// Only the MANUAL-to-ONLINE change is checked: the update is refused when the partner has
		// no contact with portal access.
		if ("MANUAL".equalsIgnoreCase(oldVO.asString("TIPOCOLPRECO")) && "ONLINE".equalsIgnoreCase(newVO.asString("TIPOCOLPRECO"))) {
			JdbcWrapper jdbc = null;
			try {
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfEntityFacade.getJdbcWrapper();
				jdbc.openSession();
				CotacaoHelper helper = new CotacaoHelper(dwfEntityFacade, jdbc);		
				if (!helper.contatoAcessaPortalCotacao(newVO.asBigDecimal("CODPARC"))) {
					throw new Exception(I18nServerSideBundle.getString("msgErroContatoHabilitadoPortal", ColetaItemCotacaoListener.class));
				}
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}
		}

		setZeroParaValoresNulos(newVO);
		validaCondicaoPagamento(newVO);
		// QTDCOTADA and CODVOL are copied from the parent ItemCotacao on every update, so values
		// set on this record are overwritten.
		setValoresDefaultFromItemCotacao(newVO);
		// Updates that change CODPRODESP skip the situation rules. afterUpdate skips the status
		// recalculation under the same condition.
		if (!event.getModifingFields().isModifing("CODPRODESP")) {
			validaSituacaoFornecedor(newVO);
		}

		// Asks the framework to evaluate the fields again after this listener changed the VO.
		event.getModifingFields().setReavaliate(true);
	}

	/*
	 * (não Javadoc)
	 * 
	 * @see
	 * br.com.meldaria.jape.event.PersistenceEventAdapter#afterInsert(br.com.meldaria
	 * .jape.event.PersistenceEvent)
	 */
	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		atualizaNovoStatusProduto(vo);
	}

	/*
	 * (não Javadoc)
	 * 
	 * @see
	 * br.com.meldaria.jape.event.PersistenceEventAdapter#afterUpdate(br.com.meldaria
	 * .jape.event.PersistenceEvent)
	 */
	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		if (!event.getModifingFields().isModifing("CODPRODESP"))
			atualizaNovoStatusProduto(vo);
	}

	/*
	 * (não Javadoc)
	 * 
	 * @see
	 * br.com.meldaria.jape.event.PersistenceEventAdapter#afterDelete(br.com.meldaria
	 * .jape.event.PersistenceEvent)
	 */
	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		atualizaNovoStatusProduto(vo);
	}

	/**
	 * Deletion passes only when the parent STATUSPRODCOT is not "A" and SITUACAO is none of "A",
	 * "F" or "N". A null SITUACAO counts as none of them.
	 */
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		String situacao = vo.asString("SITUACAO");
		DynamicVO itemCotacaoVO = vo.asDymamicVO("ItemCotacao");
		if (!"A".equals(itemCotacaoVO.asString("STATUSPRODCOT")) && !"A".equals(situacao)
				&& !"F".equals(situacao)
				&&  !"N".equals(situacao)) {
			return;
		} else {
			throw new Exception(
					I18nServerSideBundle.getString("msgErroExclusaoForn", ColetaItemCotacaoListener.class));
		}
	}

	/**
	 * Reloads this record's entity and then its parent ItemCotacao entity through the helper, and
	 * reads the counters stored as "count/total" strings. Worked examples: STATUSPRECIFICACAO
	 * "3/5" with RESPMINCOT 2 gives "P". STATUSPRECIFICACAO "0/5" with STATUSENVIO "4/4" gives
	 * "E". STATUSPRECIFICACAO "0/5" with STATUSENVIO "2/4" gives "O". The result is always null;
	 * the effect is the entity write.
	 */
	public String atualizaNovoStatusProduto(DynamicVO vo) throws Exception {

		Boolean habilitaAtualizacaoStatusProduto = JapeSession
				.getPropertyAsBoolean("habilita.atualizacao.statusproduto.rotina.cotacao", true);
		if (habilitaAtualizacaoStatusProduto) {
			JdbcWrapper jdbc = null;
			try {

				boolean atinguiMinRespPrecificacao = false;
				boolean atingiuQtdEnvio = false;
				String divisor = "/";

				EntityFacade dwfFaced = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfFaced.getJdbcWrapper();
				jdbc.openSession();
				CotacaoHelper helper = new CotacaoHelper(dwfFaced, jdbc);


				PersistentLocalEntity coletaItemCotacaoLocalEntity = helper.getColetaItemCotacaoLocalEntityByVo(vo);

				DynamicVO coletaItemCotacao = (DynamicVO) coletaItemCotacaoLocalEntity.getValueObject();

				DynamicVO produtoVo = coletaItemCotacao.asDymamicVO("ItemCotacao");

				PersistentLocalEntity itemCotacaoLocalEntity = helper.getItemCotacaoLocalEntityByVo(produtoVo);

				DynamicVO itemCotacaoVO = (DynamicVO) itemCotacaoLocalEntity.getValueObject();

				int minRespostas = itemCotacaoVO.asInt("RESPMINCOT");
				String statusPrecificacao = itemCotacaoVO.asString("STATUSPRECIFICACAO");
				String[] divPrecificacao = statusPrecificacao.split(divisor);
				if (divPrecificacao != null && divPrecificacao.length != 0) {
					int qtdRespostas = Integer.valueOf(divPrecificacao[0]);
					// A count of zero never counts as reaching the minimum, even when RESPMINCOT
					// is zero.
					if (qtdRespostas != 0 && qtdRespostas >= minRespostas) {
						atinguiMinRespPrecificacao = true;
					}
				}
				if (!atinguiMinRespPrecificacao) {
					String statusEnvioProduto = itemCotacaoVO.asString("STATUSENVIO");
					String[] divEnvio = statusEnvioProduto.split(divisor);
					if (divEnvio != null && divEnvio.length != 0) {
						int qtdEnviados = Integer.valueOf(divEnvio[0]);
						int totalFornOnline = Integer.valueOf(divEnvio[1]);
						// Send status is checked only when the response minimum was not met, and
						// only when every online supplier (total above zero) has been sent to.
						if (qtdEnviados == totalFornOnline && totalFornOnline > 0) {
							atingiuQtdEnvio = true;
						}
					}
				}

				String statusProdCotacao = itemCotacaoVO.asString("STATUSPRODCOT");
				String novoStatus;
				if (atinguiMinRespPrecificacao) {
					novoStatus = "P";
				} else if (atingiuQtdEnvio) {
					novoStatus = "E";
				} else {
					novoStatus = "O";
				}
				// The parent entity is written only when the status actually changes, which avoids
				// a redundant update.
				if (novoStatus != null && !novoStatus.equals(statusProdCotacao)) {
					itemCotacaoVO.setProperty("STATUSPRODCOT", novoStatus);
					itemCotacaoLocalEntity.setValueObject((EntityVO) itemCotacaoVO);
				}
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}
		}
		return null;
	}

	public void setValoresDefaultFromItemCotacao(DynamicVO vo) throws Exception {
		DynamicVO itemCotacaoVO = vo.asDymamicVO("ItemCotacao");
		vo.setProperty("QTDCOTADA", itemCotacaoVO.asBigDecimal("QTDCOTADA"));
		vo.setProperty("CODVOL", itemCotacaoVO.asString("CODVOL"));
	}

	/**
	 * Fourteen price, tax, discount, surcharge, currency and freight fields are rewritten with
	 * their value or zero, so the record is stored with numbers in place of nulls.
	 */
	public void setZeroParaValoresNulos(DynamicVO vo) {
		vo.setProperty("PRECO", vo.asBigDecimalOrZero("PRECO"));
		vo.setProperty("ALIQIPI", vo.asBigDecimalOrZero("ALIQIPI"));
		vo.setProperty("IPI", vo.asBigDecimalOrZero("IPI"));
		vo.setProperty("ALIQICMS", vo.asBigDecimalOrZero("ALIQICMS"));
		vo.setProperty("ICMS", vo.asBigDecimalOrZero("ICMS"));
		vo.setProperty("VLRACRESC", vo.asBigDecimalOrZero("VLRACRESC"));
		vo.setProperty("VLRDESC", vo.asBigDecimalOrZero("VLRDESC"));
		vo.setProperty("PERCDESC", vo.asBigDecimalOrZero("PERCDESC"));
		vo.setProperty("PERCACRESC", vo.asBigDecimalOrZero("PERCACRESC"));
		vo.setProperty("CODMOEDA", vo.asBigDecimalOrZero("CODMOEDA"));
		vo.setProperty("FRETE", vo.asBigDecimalOrZero("FRETE"));
		vo.setProperty("OUTROS", vo.asBigDecimalOrZero("OUTROS"));
		vo.setProperty("VLRSUBST", vo.asBigDecimalOrZero("VLRSUBST"));
		vo.setProperty("DIFALIQICMS", vo.asBigDecimalOrZero("DIFALIQICMS"));
	}
	
	/**
	 * Does nothing while the session property transferindoItensEntreFornecedores is true.
	 * Otherwise, SITUACAO "P" or "E" with a positive price becomes "R": it gets the current time
	 * as collection date, and ONLINE becomes MANUAL. SITUACAO "R" or "G" with a zero price goes
	 * back to "P" as MANUAL. For example, "E" with PRECO 12.50 becomes "R".
	 */
	public void validaSituacaoFornecedor(DynamicVO vo ) {
		
		if (!JapeSession.getPropertyAsBoolean("transferindoItensEntreFornecedores", false))  {
			BigDecimal preco = vo.asBigDecimalOrZero("PRECO");
			String situacao = vo.asString("SITUACAO");
			
			if (("P".equals(situacao) || "E".equals(situacao)) && preco.compareTo(BigDecimal.ZERO) > 0) {
			
				vo.setProperty("SITUACAO", "R");
				vo.setProperty("DTCOLETAPRECO", new Timestamp(new Date().getTime()));
				
				String tipColPreco = vo.asString("TIPOCOLPRECO");
				if ("ONLINE".equalsIgnoreCase(tipColPreco)) {
					vo.setProperty("TIPOCOLPRECO", "MANUAL");
				}
			} else if (("R".equals(situacao) || "G".equals(situacao)) && BigDecimal.ZERO.compareTo(preco)==0) {
				vo.setProperty("SITUACAO", "P");
				vo.setProperty("TIPOCOLPRECO", "MANUAL");
			}
		}
	}
}
