// Stand-in for the ERP platform's entity DAO. Entities come from the entity definitions
// (META-INF/erp-entidades.xml of the platform, META-INF/cotacao-entidades.xml of the module): table,
// row filter, key, key generation, references, calculated fields, field descriptions and listener.
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class EntityDAO {

	private static Map<String, EntityDAO> definicoes;
	private static List<Element> registros;
	/** O registro excluído durante o seu afterDelete: o cache de entidades da plataforma ainda o acha pela chave. */
	private static final ThreadLocal<DynamicVO> EXCLUIDO = new ThreadLocal<DynamicVO>();

	private final Element definicao;
	private final String[] chave;
	private Map<String, EntityPropertyDescriptor> campos;
	private PersistenceEventAdapter listener;

	private EntityDAO(Element definicao) {
		this.definicao = definicao;
		this.chave = definicao.getAttributeValue("chave").split(",");
	}

	public static synchronized Collection<EntityDAO> getDefinicoes() throws Exception {
		if (definicoes == null) {
			definicoes = new LinkedHashMap<String, EntityDAO>();
			registros = new ArrayList<Element>();
			for (String arquivo : new String[] { "erp-entidades.xml", "cotacao-entidades.xml" }) {
				Element raiz = XMLUtils.buildDocumentFromStream(EntityDAO.class.getResourceAsStream("/META-INF/" + arquivo)).getRootElement();
				for (Object e : raiz.getChildren("entidade")) {
					definicoes.put(((Element) e).getAttributeValue("nome"), new EntityDAO((Element) e));
				}
				registros.addAll(raiz.getChildren("crudListener"));
				registros.addAll(raiz.getChildren("dynaform"));
			}
		}
		return definicoes.values();
	}

	public static EntityDAO getInstance(String nome) throws Exception {
		getDefinicoes();
		EntityDAO dao = definicoes.get(nome);
		if (dao == null) {
			throw new IllegalArgumentException("Entidade não definida: " + nome);
		}
		return dao;
	}

	/** Classe registrada (elemento crudListener, ou dynaform do recurso de tela) para a entidade; null quando não há. */
	public static String getClasseRegistrada(String tipo, String entidade, String recurso) throws Exception {
		getDefinicoes();
		for (Element registro : registros) {
			if (registro.getName().equals(tipo) && entidade.equals(registro.getAttributeValue("entidade"))
					&& java.util.Objects.equals(recurso, registro.getAttributeValue("recurso"))) {
				return registro.getAttributeValue("classe");
			}
		}
		return null;
	}

	public Element getDefinicao() {
		return definicao;
	}

	public String getNome() {
		return definicao.getAttributeValue("nome");
	}

	public String getTabela() {
		return definicao.getAttributeValue("tabela");
	}

	public String[] getChave() {
		return chave;
	}

	public String getCampoApresentacao() {
		return definicao.getAttributeValue("apresentacao");
	}

	public EntityDAO getSQLProvider() {
		return this;
	}

	/** Colunas da tabela (lidas do banco) seguidas dos campos calculados da definição. */
	public synchronized Map<String, EntityPropertyDescriptor> getAllFieldsByName() throws Exception {
		if (campos == null) {
			campos = new LinkedHashMap<String, EntityPropertyDescriptor>();
			try (PreparedStatement ps = JdbcWrapper.getConnection().prepareStatement("SELECT * FROM " + getTabela() + " WHERE 1 = 0")) {
				ResultSetMetaData md = ps.executeQuery().getMetaData();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					String nome = md.getColumnName(i).toUpperCase();
					campos.put(nome, new EntityPropertyDescriptor(nome, tipo(md.getColumnType(i), md.getPrecision(i), md.getScale(i)),
							md.getPrecision(i), null));
				}
			}
			for (Object c : definicao.getChildren("campo")) {
				Element campo = (Element) c;
				if (campo.getAttributeValue("expressao") != null) {
					String nome = campo.getAttributeValue("nome");
					campos.put(nome, new EntityPropertyDescriptor(nome, campo.getAttributeValue("tipo", "S"), 0, campo.getAttributeValue("expressao")));
				}
			}
		}
		return campos;
	}

	private static String tipo(int sqlType, int tamanho, int escala) {
		switch (sqlType) {
		case Types.NUMERIC: case Types.DECIMAL: case Types.DOUBLE: case Types.FLOAT: case Types.REAL:
			return escala > 0 ? "F" : "I";
		case Types.INTEGER: case Types.BIGINT: case Types.SMALLINT: case Types.TINYINT:
			return "I";
		case Types.TIMESTAMP:
			return "H";
		case Types.DATE:
			return "D";
		case Types.CLOB:
			return "C";
		default:
			return tamanho >= 1000 ? "C" : "S";
		}
	}

	public Map<String, Object> getPersistentFieldsByName() throws Exception {
		Map<String, Object> persistentes = new LinkedHashMap<String, Object>();
		for (EntityPropertyDescriptor campo : getAllFieldsByName().values()) {
			if (campo.isPersistent()) {
				persistentes.put(campo.getName(), campo);
			}
		}
		return persistentes;
	}

	public EntityPrimaryKey getPrimaryKeyFromMap(Map<String, Object> valores) {
		Object[] chaveValores = new Object[chave.length];
		for (int i = 0; i < chave.length; i++) {
			chaveValores[i] = valores.get(chave[i]);
		}
		return new EntityPrimaryKey(chaveValores);
	}

	public Object getFieldTypedValue(String valor, String nomeCampo) throws Exception {
		EntityPropertyDescriptor campo = getAllFieldsByName().get(nomeCampo.toUpperCase());
		String tipo = campo == null ? "S" : campo.getUserType();
		if ("IF".contains(tipo)) {
			return valor == null || valor.trim().isEmpty() ? null : new BigDecimal(valor.trim().replace(",", "."));
		}
		return "DH".contains(tipo) ? TimeUtils.toTimestamp(valor) : valor;
	}

	public Object[] getValoresChave(DynamicVO vo) {
		Object[] valores = new Object[chave.length];
		for (int i = 0; i < chave.length; i++) {
			valores[i] = vo.getProperty(chave[i]);
		}
		return valores;
	}

	public String getCriterioChave() {
		return "this." + String.join(" = ? AND this.", chave) + " = ?";
	}

	/** Registros da entidade que atendem ao critério (sobre "this", com parâmetros ?). */
	public List<DynamicVO> buscar(String criterio, Object[] parametros) throws Exception {
		StringBuilder sql = new StringBuilder("SELECT this.*");
		for (EntityPropertyDescriptor campo : getAllFieldsByName().values()) {
			if (!campo.isPersistent()) {
				sql.append(", (").append(campo.getExpression()).append(") AS ").append(campo.getName());
			}
		}
		sql.append(" FROM ").append(getTabela()).append(" this WHERE 1 = 1");
		if (definicao.getAttributeValue("filtro") != null) {
			sql.append(" AND (").append(definicao.getAttributeValue("filtro")).append(")");
		}
		if (criterio != null && !criterio.trim().isEmpty()) {
			sql.append(" AND (").append(criterio).append(")");
		}
		List<DynamicVO> registros = new ArrayList<DynamicVO>();
		try (PreparedStatement ps = preparar(sql.toString(), parametros)) {
			ResultSet rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				DynamicVO vo = new DynamicVO(this);
				for (int i = 1; i <= md.getColumnCount(); i++) {
					vo.setProperty(md.getColumnLabel(i), rs.getObject(i));
				}
				registros.add(vo);
			}
		}
		return registros;
	}

	public DynamicVO buscarPorChave(Object[] valores) throws Exception {
		List<DynamicVO> registros = buscar(getCriterioChave(), valores);
		DynamicVO excluido = EXCLUIDO.get();
		if (registros.isEmpty() && excluido != null && excluido.getDAO() == this && java.util.Arrays.equals(getValoresChave(excluido), valores)) {
			return excluido;
		}
		return registros.isEmpty() ? null : registros.get(0);
	}

	public DynamicVO buscarReferencia(DynamicVO vo, String nome) {
		for (Object r : definicao.getChildren("referencia")) {
			Element ref = (Element) r;
			if (ref.getAttributeValue("nome").equals(nome)) {
				try {
					String[] camposRef = ref.getAttributeValue("campos").split(",");
					Object[] valores = new Object[camposRef.length];
					for (int i = 0; i < camposRef.length; i++) {
						valores[i] = vo.getProperty(camposRef[i]);
					}
					List<DynamicVO> alvo = getInstance(ref.getAttributeValue("entidade"))
							.buscar("this." + String.join(" = ? AND this.", camposRef) + " = ?", valores);
					return alvo.isEmpty() ? null : alvo.get(0);
				} catch (Exception e) {
					throw new IllegalStateException(e.getMessage(), e);
				}
			}
		}
		throw new IllegalArgumentException("Referência não definida: " + getNome() + "." + nome);
	}

	public void inserir(DynamicVO vo) throws Exception {
		String gerar = definicao.getAttributeValue("gerarChave");
		if (gerar != null && vo.getProperty(gerar) == null) {
			List<String> outros = new ArrayList<String>();
			List<Object> valores = new ArrayList<Object>();
			for (String c : chave) {
				if (!c.equals(gerar) && vo.getProperty(c) != null) {
					outros.add("this." + c + " = ?");
					valores.add(vo.getProperty(c));
				}
			}
			try (PreparedStatement ps = preparar("SELECT COALESCE(MAX(this." + gerar + "), 0) + 1 FROM " + getTabela() + " this WHERE 1 = 1"
					+ (outros.isEmpty() ? "" : " AND " + String.join(" AND ", outros)), valores.toArray())) {
				ResultSet rs = ps.executeQuery();
				rs.next();
				vo.setProperty(gerar, rs.getBigDecimal(1));
			}
		}
		List<String> colunas = new ArrayList<String>();
		List<Object> valores = new ArrayList<Object>();
		for (String campo : getPersistentFieldsByName().keySet()) {
			if (vo.getProperty(campo) != null) {
				colunas.add(campo);
				valores.add(vo.getProperty(campo));
			}
		}
		executar("INSERT INTO " + getTabela() + " (" + String.join(", ", colunas) + ") VALUES ("
				+ String.join(", ", java.util.Collections.nCopies(colunas.size(), "?")) + ")", valores);
	}

	public void atualizar(DynamicVO vo, Object[] chaveAntiga, Collection<String> alterados) throws Exception {
		if (alterados.isEmpty()) {
			return;
		}
		List<Object> valores = new ArrayList<Object>();
		for (String campo : alterados) {
			valores.add(vo.getProperty(campo));
		}
		valores.addAll(java.util.Arrays.asList(chaveAntiga));
		executar("UPDATE " + getTabela() + " this SET " + String.join(" = ?, ", alterados) + " = ? WHERE " + getCriterioChave(), valores);
	}

	public void excluir(Object[] valoresChave) throws Exception {
		executar("DELETE FROM " + getTabela() + " this WHERE " + getCriterioChave(), java.util.Arrays.asList(valoresChave));
	}

	/** Campos da tabela cujo valor no novo registro difere do antigo. */
	public List<String> getAlterados(DynamicVO antigo, DynamicVO novo) throws Exception {
		List<String> alterados = new ArrayList<String>();
		for (String campo : getPersistentFieldsByName().keySet()) {
			if (novo.getProperties().containsKey(campo) && !iguais(antigo == null ? null : antigo.getProperty(campo), novo.getProperty(campo))) {
				alterados.add(campo);
			}
		}
		return alterados;
	}

	private static boolean iguais(Object a, Object b) {
		if (a instanceof Number && b instanceof Number) {
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
		}
		return a == null ? b == null : b != null && a.toString().equals(b.toString());
	}

	/** Dispara o evento (beforeInsert, afterUpdate, ...) no listener da definição, quando há. */
	public void disparar(String evento, PersistenceEvent event) throws Exception {
		if (listener == null && definicao.getAttributeValue("listener") != null) {
			listener = (PersistenceEventAdapter) Class.forName(definicao.getAttributeValue("listener")).getDeclaredConstructor().newInstance();
		}
		if (listener == null) {
			return;
		}
		switch (evento) {
		case "beforeInsert": listener.beforeInsert(event); break;
		case "afterInsert": listener.afterInsert(event); break;
		case "beforeUpdate": listener.beforeUpdate(event); break;
		case "afterUpdate": listener.afterUpdate(event); break;
		case "beforeDelete": listener.beforeDelete(event); break;
		default:
			EXCLUIDO.set((DynamicVO) event.getVo());
			try {
				listener.afterDelete(event);
			} finally {
				EXCLUIDO.remove();
			}
		}
	}

	private static PreparedStatement preparar(String sql, Object[] parametros) throws Exception {
		PreparedStatement ps = JdbcWrapper.getConnection().prepareStatement(sql);
		for (int i = 0; i < parametros.length; i++) {
			ps.setObject(i + 1, parametros[i]);
		}
		return ps;
	}

	private static void executar(String sql, List<Object> parametros) throws Exception {
		try (PreparedStatement ps = preparar(sql, parametros.toArray())) {
			ps.executeUpdate();
		}
	}
}
