// Stand-in for the ERP application server's generic CRUD service. loadRecords: the rows of an entity by
// criteria, then the CRUD listener registered for the entity and the dynaform helper registered for the
// screen resource and entity (ignored fields left out, invisible ones marked, toolbar flags returned).
// saveRecord: one row, update by key, else create. removeRecord: one row by key. Request:
// <entidade nome=".." recurso=".."><criterio expressao="this.NUMCOTACAO = ?"><parametro>1</parametro></criterio></entidade>
// (load) or <entidade nome=".."><CAMPO>valor</CAMPO>...</entidade> (save, remove).
package br.com.meldaria.ws;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.XMLUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class CRUDServiceProvider {

	public void loadRecords(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element entidadeElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "entidade");
			String nome = entidadeElem.getAttributeValue("nome");
			Element criterio = entidadeElem.getChild("criterio");
			List<Object> parametros = new ArrayList<Object>();
			if (criterio != null) {
				for (Object p : criterio.getChildren("parametro")) {
					parametros.add(((Element) p).getText());
				}
			}
			Collection<DynamicVO> registros = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(
					new FinderWrapper(nome, criterio == null ? null : criterio.getAttributeValue("expressao"), parametros.toArray()));

			String classe = EntityDAO.getClasseRegistrada("crudListener", nome, null);
			if (classe != null) {
				((CRUDServiceListenerAdapter) Class.forName(classe).getDeclaredConstructor().newInstance()).afterResult(registros);
			}
			classe = EntityDAO.getClasseRegistrada("dynaform", nome, entidadeElem.getAttributeValue("recurso"));
			DynaformHelperAdapter helper = classe == null ? new DynaformHelperAdapter()
					: (DynaformHelperAdapter) Class.forName(classe).getDeclaredConstructor().newInstance();
			helper.setMainEntityName(nome);

			Element resposta = new Element("entidade").setAttribute("nome", nome);
			Element barra = new Element("barraFerramentas");
			for (Map.Entry<String, Boolean> flag : helper.getToolBarManager().getFlags().entrySet()) {
				XMLUtils.addAttributeElement(barra, flag.getKey(), flag.getValue());
			}
			resposta.addContent(barra);
			Collection<String> ignorados = helper.getIgnoredFields();
			Collection<String> invisiveis = helper.getInvisibleFields();
			for (DynamicVO vo : registros) {
				resposta.addContent(getRegistro(vo, ignorados, invisiveis));
			}
			ctx.getBodyElement().addContent(resposta);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/** Os campos do registro ("TABELA.CAMPO" ignorados fora, salvo os da chave; invisíveis com invisivel="S"). */
	private static Element getRegistro(DynamicVO vo, Collection<String> ignorados, Collection<String> invisiveis) {
		List<String> chave = Arrays.asList(vo.getDAO().getChave());
		Element registro = new Element("registro");
		for (Map.Entry<String, Object> campo : vo.getProperties().entrySet()) {
			String nomeCompleto = vo.getDAO().getTabela() + "." + campo.getKey();
			if (!ignorados.contains(nomeCompleto) || chave.contains(campo.getKey())) {
				Element campoElem = new Element(campo.getKey()).setText(XMLUtils.toText(campo.getValue()));
				if (invisiveis.contains(nomeCompleto)) {
					campoElem.setAttribute("invisivel", "S");
				}
				registro.addContent(campoElem);
			}
		}
		return registro;
	}

	public void saveRecord(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade facade = EntityFacadeFactory.getDWFFacade();
			DynamicVO valores = getValores(ctx);
			EntityDAO dao = valores.getDAO();
			PersistentLocalEntity entidade;
			if (dao.buscarPorChave(dao.getValoresChave(valores)) != null) {
				entidade = facade.findEntityByPrimaryKey(dao.getNome(), dao.getValoresChave(valores));
				DynamicVO vo = (DynamicVO) entidade.getValueObject();
				vo.getProperties().putAll(valores.getProperties());
				entidade.setValueObject(vo);
			} else {
				entidade = facade.createEntity(dao.getNome(), valores);
			}
			ctx.getBodyElement().addContent(new Element("entidade").setAttribute("nome", dao.getNome())
					.addContent(getRegistro((DynamicVO) entidade.getValueObject(), Collections.<String>emptyList(), Collections.<String>emptyList())));
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void removeRecord(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			DynamicVO valores = getValores(ctx);
			EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey(valores.getDAO().getNome(), valores.getDAO().getValoresChave(valores)).remove();
		} finally {
			JapeSession.close(hnd);
		}
	}

	/** Os campos do registro da requisição (elementos filhos de entidade), com os tipos da entidade. */
	private static DynamicVO getValores(ServiceContext ctx) throws Exception {
		Element entidadeElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "entidade");
		EntityDAO dao = EntityDAO.getInstance(entidadeElem.getAttributeValue("nome"));
		DynamicVO valores = new DynamicVO(dao);
		for (Object c : entidadeElem.getChildren()) {
			Element campo = (Element) c;
			valores.setProperty(campo.getName(), dao.getFieldTypedValue(campo.getText(), campo.getName()));
		}
		return valores;
	}
}
