// Stand-in for the ERP platform's screen (dynaform) helper base class: shows every field.
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.DynaformToolBarManager;

import java.util.ArrayList;
import java.util.Collection;

import org.jdom.Element;

public class DynaformHelperAdapter {

	public Collection<String> getIgnoredFields() throws Exception {
		return new ArrayList<String>();
	}

	public Collection<String> getInvisibleFields() throws Exception {
		return new ArrayList<String>();
	}

	public void setMainEntityName(String mainEntityName) {
	}

	public DynaformToolBarManager getToolBarManager() throws Exception {
		return new DynaformToolBarManager();
	}

	public void visitDataSetElement(Element dataSet) throws Exception {
	}
}
