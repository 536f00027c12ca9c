/*
 * Fills calculated cost fields on each item returned by a read. It builds one native SELECT over
 * TGFITC whose columns come from ExpressoesCamposCalculados. It then runs that query once per
 * item, with the item's key fields bound as parameters. When a row is found, its four values are
 * copied onto the item's DynamicVO.
 */
package br.com.meldaria.cotacao.model.crudlisteners;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.sql.ResultSet;
import java.util.Collection;

public class ItemCotacaoCRUDListener extends CRUDServiceListenerAdapter {

	public void afterResult(Collection result) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql query = new NativeSql(jdbc);
			// The SQL text is the same for every item and only the bound values change, so reusing
			// the prepared statement avoids preparing it again on each pass of the loop.
			query.setReuseStatements(true);
			query.appendSql(" SELECT ");
			query.appendSql(ExpressoesCamposCalculados.getSqlUltCusVar("ULTCUSVAR"));
			query.appendSql(",");
			query.appendSql(ExpressoesCamposCalculados.getSqlUltCusRep("ULTCUSREP"));
			query.appendSql(",");
			query.appendSql(ExpressoesCamposCalculados.getSqlUltCusGer("ULTCUSGER"));
			query.appendSql(",");
			// When the session property is false or absent, a constant zero column keeps the
			// ULTVLRUNITCOMP alias in the result set, so the read below works either way.
			if(JapeSession.getPropertyAsBoolean("usa.ultimo.valor.unitario.compra", false)) {
	            query.appendSql(ExpressoesCamposCalculados.getSqlUltVlrUnitComp("ULTVLRUNITCOMP"));
			} else {
				query.appendSql(" 0 AS ULTVLRUNITCOMP ");
			}
			
			query.appendSql(" FROM TGFITC WHERE ");
			query.appendSql(" TGFITC.NUMCOTACAO = :NUMCOTACAO ");
			query.appendSql(" AND TGFITC.CODPROD = :CODPROD ");
			query.appendSql(" AND TGFITC.CODPARC = :CODPARC ");
			query.appendSql(" AND TGFITC.CONTROLE = :CONTROLE ");
			query.appendSql(" AND TGFITC.CODLOCAL = :CODLOCAL ");
			query.appendSql(" AND TGFITC.CABECALHO = :CABECALHO ");
			query.appendSql(" AND TGFITC.DIFERENCIADOR = :DIFERENCIADOR ");

			// All seven bound values come from the item itself, so the WHERE clause matches the
			// TGFITC row of that same item.
			for (DynamicVO itemCotacaoVO : (Collection<DynamicVO>) result) {
				query.setNamedParameter("NUMCOTACAO", itemCotacaoVO.getProperty("NUMCOTACAO"));
				query.setNamedParameter("CODPROD", itemCotacaoVO.getProperty("CODPROD"));
				query.setNamedParameter("CODPARC", itemCotacaoVO.getProperty("CODPARC"));
				query.setNamedParameter("CONTROLE", itemCotacaoVO.getProperty("CONTROLE"));
				query.setNamedParameter("CODLOCAL", itemCotacaoVO.getProperty("CODLOCAL"));
				query.setNamedParameter("CABECALHO", itemCotacaoVO.getProperty("CABECALHO"));
				query.setNamedParameter("DIFERENCIADOR", itemCotacaoVO.getProperty("DIFERENCIADOR"));
				ResultSet rs = query.executeQuery();
				// Only the first row is read. If no row matches, the item keeps whatever values it
				// already had for these four properties.
				if (rs.next()) {
					itemCotacaoVO.setProperty("ULTCUSVAR", rs.getBigDecimal("ULTCUSVAR"));
					itemCotacaoVO.setProperty("ULTCUSREP", rs.getBigDecimal("ULTCUSREP"));
					itemCotacaoVO.setProperty("ULTCUSGER", rs.getBigDecimal("ULTCUSGER"));
					itemCotacaoVO.setProperty("ULTVLRUNITCOMP", rs.getBigDecimal("ULTVLRUNITCOMP"));
				}
				rs.close();
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
