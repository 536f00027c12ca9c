// Stand-in for the ERP platform's screen toolbar flags.
package br.com.meldaria.modelcore.util;

import java.util.Map;
import java.util.TreeMap;

public class DynaformToolBarManager {

	private final Map<String, Boolean> flags = new TreeMap<String, Boolean>();

	public Map<String, Boolean> getFlags() {
		return flags;
	}

	public void setUsePersonalizedFilter(boolean b) { flags.put("usePersonalizedFilter", b); }
	public void setUseGridConfigger(boolean b) { flags.put("useGridConfigger", b); }
	public void setUseDBNavigator(boolean b) { flags.put("useDBNavigator", b); }
	public void setUseGridPrinter(boolean b) { flags.put("useGridPrinter", b); }
	public void setUseFormConfigger(boolean b) { flags.put("useFormConfigger", b); }
	public void setUseDBNavNavigationButtons(boolean b) { flags.put("useDBNavNavigationButtons", b); }
	public void setUseDBNavAddButton(boolean b) { flags.put("useDBNavAddButton", b); }
	public void setUseDBNavCopyButton(boolean b) { flags.put("useDBNavCopyButton", b); }
	public void setUseDBNavRemoveButton(boolean b) { flags.put("useDBNavRemoveButton", b); }
	public void setUseDBNavRefreshButton(boolean b) { flags.put("useDBNavRefreshButton", b); }
	public void setUseDBNavCancelButton(boolean b) { flags.put("useDBNavCancelButton", b); }
	public void setUseDBNavSaveButton(boolean b) { flags.put("useDBNavSaveButton", b); }
	public void setUseDBNavAttachmentButton(boolean b) { flags.put("useDBNavAttachmentButton", b); }
}
