// Stand-in for the ERP platform's persistent entity: one row, read fresh from the database; changes go
// through the entity's listener.
package br.com.meldaria.jape.bmp;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import java.util.HashSet;
import java.util.LinkedHashSet;

import javax.ejb.ObjectNotFoundException;

public class PersistentLocalEntity {

	private final EntityDAO dao;
	private Object[] chave;

	public PersistentLocalEntity(EntityDAO dao, Object[] chave) {
		this.dao = dao;
		this.chave = chave;
	}

	public EntityVO getValueObject() throws Exception {
		DynamicVO vo = dao.buscarPorChave(chave);
		if (vo == null) {
			throw new ObjectNotFoundException(dao.getNome() + ": registro não encontrado.");
		}
		return vo;
	}

	public void setValueObject(EntityVO valueObject) throws Exception {
		DynamicVO vo = (DynamicVO) valueObject;
		DynamicVO antigo = (DynamicVO) getValueObject();
		PersistenceEvent event = new PersistenceEvent(vo, antigo, new LinkedHashSet<String>(dao.getAlterados(antigo, vo)));
		dao.disparar("beforeUpdate", event);
		dao.atualizar(vo, chave, dao.getAlterados(antigo, vo));
		Object[] novaChave = dao.getValoresChave(vo);
		for (int i = 0; i < novaChave.length; i++) {
			novaChave[i] = novaChave[i] == null ? chave[i] : novaChave[i];
		}
		chave = novaChave;
		dao.disparar("afterUpdate", event);
	}

	public void remove() throws Exception {
		DynamicVO vo = (DynamicVO) getValueObject();
		PersistenceEvent event = new PersistenceEvent(vo, vo, new HashSet<String>());
		dao.disparar("beforeDelete", event);
		dao.excluir(chave);
		dao.disparar("afterDelete", event);
	}
}
