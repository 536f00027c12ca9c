// Stand-in for the ERP platform's entity facade: finds, creates, updates and removes entities through
// their definitions and fires the entity listener named in each definition.
package br.com.meldaria.jape;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;

import javax.ejb.ObjectNotFoundException;

public class EntityFacade {

	private final JdbcWrapper jdbc = new JdbcWrapper();

	public JdbcWrapper getJdbcWrapper() {
		return jdbc;
	}

	public EntityDAO getDAOInstance(String entidade) throws Exception {
		return EntityDAO.getInstance(entidade);
	}

	public EntityVO getDefaultValueObjectInstance(String entidade) throws Exception {
		return new DynamicVO(EntityDAO.getInstance(entidade));
	}

	public PersistentLocalEntity findEntityByPrimaryKey(String entidade, Object chave) throws Exception {
		EntityDAO dao = EntityDAO.getInstance(entidade);
		Object[] valores = chave instanceof EntityPrimaryKey ? ((EntityPrimaryKey) chave).getValues() : (Object[]) chave;
		if (dao.buscarPorChave(valores) == null) {
			throw new ObjectNotFoundException(entidade + ": registro não encontrado.");
		}
		return new PersistentLocalEntity(dao, valores);
	}

	public EntityVO findEntityByPrimaryKeyAsVO(String entidade, Object chave) throws Exception {
		return findEntityByPrimaryKey(entidade, chave).getValueObject();
	}

	public Collection<PersistentLocalEntity> findByDynamicFinder(FinderWrapper finder) throws Exception {
		EntityDAO dao = EntityDAO.getInstance(finder.getEntityName());
		Collection<PersistentLocalEntity> entidades = new ArrayList<PersistentLocalEntity>();
		for (DynamicVO vo : dao.buscar(finder.getCriteria(), finder.getParams())) {
			entidades.add(new PersistentLocalEntity(dao, dao.getValoresChave(vo)));
		}
		return entidades;
	}

	public Collection<DynamicVO> findByDynamicFinderAsVO(FinderWrapper finder) throws Exception {
		return EntityDAO.getInstance(finder.getEntityName()).buscar(finder.getCriteria(), finder.getParams());
	}

	public void removeByCriteria(FinderWrapper finder) throws Exception {
		for (PersistentLocalEntity entidade : findByDynamicFinder(finder)) {
			entidade.remove();
		}
	}

	public PersistentLocalEntity createEntity(String entidade, EntityVO valueObject) throws Exception {
		EntityDAO dao = EntityDAO.getInstance(entidade);
		DynamicVO vo = (DynamicVO) valueObject;
		PersistenceEvent event = new PersistenceEvent(vo, null, new LinkedHashSet<String>(dao.getAlterados(null, vo)));
		dao.disparar("beforeInsert", event);
		dao.inserir(vo);
		dao.disparar("afterInsert", event);
		return new PersistentLocalEntity(dao, dao.getValoresChave(vo));
	}
}
