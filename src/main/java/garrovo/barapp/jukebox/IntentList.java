package garrovo.barapp.jukebox;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Carries a list of rows between screens under the "arraylist" extra.
 */
public class IntentList implements Serializable {

	private static final long serialVersionUID = 1L;

	private ArrayList<HashMap<String, String>> list;

	public ArrayList<HashMap<String, String>> getList() {
		return list;
	}

	public void setList(ArrayList<HashMap<String, String>> list) {
		this.list = list;
	}
}
