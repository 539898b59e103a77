package ru.galtatra.common.kis.perso;

/**
 * Implementations are notified through changeStatus each time the personalization stage changes.
 * Status lists every stage that can be reported.
 */
public abstract class PersonalizationStatusCallback {
	/**
	 * Status can take one of the following values
	 */
	public enum Status {
		APP_INIT,
		APP_INIT_ERROR,
		NOTHING_HAPPENS, 
		APPLET_LOADING,      // applet loading
		APPLET_INSTALLING,	 // applet install for personalization
		APPLET_PERSONALIZING,// applet perso process take place
		APPLET_DELETING,	 // applet being deleted
		QUALITY_CONTROL,     // Quality Control of perso
		PIN_PRINTING,        // PIN Mailer is being printed
		KEY_CHANGING,        // keys in card are changed
		PERSO_SUCCESS,       // perso successful finished
		PERSO_ERROR,		 // perso finished with exception
		EXIT                 // application exited
	};
	
    public abstract void changeStatus(Status status);
}
