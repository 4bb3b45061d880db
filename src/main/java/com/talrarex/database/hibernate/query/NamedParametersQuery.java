package com.talrarex.database.hibernate.query;

import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.query.NativeQuery;
import org.hibernate.transform.Transformers;
import org.hibernate.type.Type;

/**
 * A native SQL query with named parameters whose rows come back as maps of column alias to value; the scalars
 * give the columns read and their types. Without a session it runs in (or joins) a transaction of its own.
 */
public class NamedParametersQuery {

	private final String sql;
	private final Map<String, Object> parameters;
	private final Session session;
	private Map<String, Type> scalars = new LinkedHashMap<>();

	public NamedParametersQuery(String sql, Map<String, Object> parameters, Session session) {
		this.sql = sql;
		this.parameters = parameters;
		this.session = session;
	}

	public void setScalars(Map<String, Type> scalars) {
		this.scalars = scalars;
	}

	/**
	 * The rows from firstResult on; maxResults 0 gives all of them.
	 */
	public List<Map<String, Object>> list(int firstResult, int maxResults) {
		if (session != null) {
			return list(session, firstResult, maxResults);
		}
		return TransactionWrapper.get().doInHibernateTransaction(s -> {
			return list(s, firstResult, maxResults);
		});
	}

	@SuppressWarnings({ "unchecked", "deprecation" })
	private List<Map<String, Object>> list(Session s, int firstResult, int maxResults) {
		NativeQuery<?> query = s.createNativeQuery(sql);
		if (parameters != null) {
			for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
				if (parameter.getValue() instanceof Collection) {
					query.setParameterList(parameter.getKey(), (Collection<?>) parameter.getValue());
				} else {
					query.setParameter(parameter.getKey(), parameter.getValue());
				}
			}
		}
		if (scalars != null) {
			for (Map.Entry<String, Type> scalar : scalars.entrySet()) {
				query.addScalar(scalar.getKey(), scalar.getValue());
			}
		}
		query.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
		if (firstResult > 0) {
			query.setFirstResult(firstResult);
		}
		if (maxResults > 0) {
			query.setMaxResults(maxResults);
		}
		return new ArrayList<>((List<Map<String, Object>>) query.list());
	}
}
