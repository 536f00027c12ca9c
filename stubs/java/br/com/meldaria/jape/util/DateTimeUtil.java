// Stand-in for the ERP platform's date utility: the database's current time.
package br.com.meldaria.jape.util;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

import java.sql.ResultSet;
import java.sql.Timestamp;

public class DateTimeUtil {

	public static Timestamp getCurrentDateTimeFromDB(JdbcWrapper jdbc) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("SELECT dbDate()");
		ResultSet rs = sql.executeQuery();
		return rs.next() ? rs.getTimestamp(1) : null;
	}
}
