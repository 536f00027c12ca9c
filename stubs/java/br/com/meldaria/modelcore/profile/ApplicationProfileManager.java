// Stand-in for the ERP platform's profile manager: the profile comes from the setting "perfil".
package br.com.meldaria.modelcore.profile;

public class ApplicationProfileManager {

	private static final ApplicationProfileManager INSTANCE = new ApplicationProfileManager();

	public static ApplicationProfileManager getInstance() {
		return INSTANCE;
	}

	public String getProfileId() {
		return System.getProperty("perfil", "PADRAO");
	}
}
