// Stand-in for the ERP platform's com.meldaria.util.XMLUtils: only the members the module calls.
package com.meldaria.util;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class XMLUtils {

	public static String toText(Object valor) {
		if (valor == null) {
			return "";
		}
		if (valor instanceof BigDecimal) {
			return ((BigDecimal) valor).toPlainString();
		}
		if (valor instanceof Date) {
			return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format((Date) valor);
		}
		return String.valueOf(valor);
	}

	public static void addContentElement(Element pai, String nome, Object valor) {
		pai.addContent(new Element(nome).setText(toText(valor)));
	}

	public static void addCDATAContentElement(Element pai, String nome, Object valor) {
		pai.addContent(new Element(nome).addContent(new CDATA(toText(valor))));
	}

	public static void addAttributeElement(Element elem, String nome, Object valor) {
		elem.setAttribute(nome, toText(valor));
	}

	public static void setAttibuteValue(Element elem, String nome, Object valor) {
		elem.setAttribute(nome, toText(valor));
	}

	public static Document buildDocumentFromStream(InputStream in) throws Exception {
		try {
			return new SAXBuilder().build(in);
		} finally {
			in.close();
		}
	}

	public static Element buildXMLElementFromObject(Object obj, String nome) throws Exception {
		Element elem = new Element(nome);
		for (PropertyDescriptor p : Introspector.getBeanInfo(obj.getClass(), Object.class).getPropertyDescriptors()) {
			Object valor = p.getReadMethod() == null ? null : p.getReadMethod().invoke(obj);
			if (valor != null) {
				addContentElement(elem, p.getName(), valor instanceof Date && !(valor instanceof Timestamp)
						? new SimpleDateFormat("dd/MM/yyyy").format((Date) valor) : valor);
			}
		}
		return elem;
	}

	public static Element getRequiredChild(Element pai, String nome) throws Exception {
		Element filho = pai == null ? null : pai.getChild(nome);
		if (filho == null) {
			throw new Exception("Elemento obrigatório não informado: " + nome);
		}
		return filho;
	}

	public static String getAttributeAsString(Element elem, String nome) {
		return elem.getAttributeValue(nome);
	}

	public static BigDecimal getAttributeAsBigDecimal(Element elem, String nome) {
		return toBigDecimal(elem.getAttributeValue(nome));
	}

	public static String getRequiredAttributeAsString(Element elem, String nome) throws Exception {
		String valor = elem.getAttributeValue(nome);
		if (StringUtils.isEmpty(valor)) {
			throw new Exception("Atributo obrigatório não informado: " + nome);
		}
		return valor;
	}

	public static BigDecimal getRequiredAttributeAsBigDecimal(Element elem, String nome) throws Exception {
		return toBigDecimal(getRequiredAttributeAsString(elem, nome));
	}

	public static String getContentChildAsString(Element elem, String nome) {
		return elem.getChild(nome) == null ? null : elem.getChildText(nome);
	}

	public static BigDecimal getContentChildAsBigDecimal(Element elem, String nome) {
		return toBigDecimal(getContentChildAsString(elem, nome));
	}

	public static String getRequiredContentChildAsString(Element elem, String nome) throws Exception {
		String valor = getContentChildAsString(elem, nome);
		if (StringUtils.isEmpty(valor)) {
			throw new Exception("Elemento obrigatório não informado: " + nome);
		}
		return valor;
	}

	public static BigDecimal getRequiredContentChildAsBigDecimal(Element elem, String nome) throws Exception {
		return toBigDecimal(getRequiredContentChildAsString(elem, nome));
	}

	public static Timestamp getRequiredContentChildAsTimeStamp(Element elem, String nome) throws Exception {
		return TimeUtils.toTimestamp(getRequiredContentChildAsString(elem, nome));
	}

	private static BigDecimal toBigDecimal(String valor) {
		return StringUtils.isEmpty(valor) ? null : new BigDecimal(valor.trim().replace(",", "."));
	}
}
