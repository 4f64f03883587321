package mailservice;

import java.io.File;

/**
 * Ein Speicherort fuer Konten (Ordner mit dem Kontenordner).
 */
public class MailStore {

	public File absoluteAccountsFolder = null;
	public String pathToMailStore = "";
	public String accountsFolderPathSep = "";
}
