// Stand-in for the ERP platform's com.meldaria.util.TimeUtils: only the members the module calls.
package com.meldaria.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class TimeUtils {

	private static final String[] FORMATOS = { "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy HH:mm", "dd/MM/yyyy",
			"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd" };

	public static Timestamp getNow() {
		return new Timestamp(System.currentTimeMillis());
	}

	public static int compareOnlyDates(Timestamp a, Timestamp b) {
		return a.toLocalDateTime().toLocalDate().compareTo(b.toLocalDateTime().toLocalDate());
	}

	/** Lê uma data nos formatos que as telas enviam (dd/MM/yyyy [HH:mm[:ss]] ou ISO). */
	public static Timestamp toTimestamp(String texto) {
		if (StringUtils.isEmpty(texto)) {
			return null;
		}
		for (String formato : FORMATOS) {
			SimpleDateFormat sdf = new SimpleDateFormat(formato);
			sdf.setLenient(false);
			try {
				if (texto.trim().length() == formato.replace("'", "").length()) {
					return new Timestamp(sdf.parse(texto.trim()).getTime());
				}
			} catch (ParseException e) {
			}
		}
		throw new IllegalArgumentException("Data inválida: " + texto);
	}
}
